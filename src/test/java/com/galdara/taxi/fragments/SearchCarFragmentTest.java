package com.galdara.taxi.fragments;

import android.content.DialogInterface;
import android.widget.ListView;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.R;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test reaches the driver choice after a driver accepts and then refuses.
 */
public class SearchCarFragmentTest extends AppTestBase {

    /** Places an order that driver 1001 accepts and then refuses, which opens the driver choice. */
    private int refusedOrder() {
        placeOrder("проспект Достык 52");
        return refuse(1001);
    }

    /** The driver accepts the order on the tracking screen and then refuses it. */
    private int refuse(int driverId) {
        int id = UserInfo.getInstance(app).getOrder().getId();
        server.driver(id, driverId, "accept");
        // Waiting for the driver makes sure the app has seen the acceptance before the refusal
        // comes.
        pollUntil("the driver", () -> UserInfo.getInstance(app).getOrder().getDriver() != null);
        server.driver(id, driverId, "refuse");
        // The screen must have its view before its driver list is read.
        pollUntil("the driver choice", () -> screen() instanceof SearchCarFragment && screen().getView() != null);
        assertEquals(app.getString(R.string.driver_refused), ShadowToast.getTextOfLatestToast());
        return id;
    }

    private ListView drivers() {
        return (ListView) screen().getView().findViewById(R.id.driver_list);
    }

    private void waitForDrivers() {
        pollUntil("the drivers", () -> drivers().getAdapter().getCount() > 0);
    }

    @Test
    public void chosenDriverIsAskedForAndTakesTheOrder() {
        int id = refusedOrder();
        waitForDrivers();
        // The driver who refused is never offered again.
        for (int i = 0; i < drivers().getAdapter().getCount(); i++) {
            assertTrue(((ApiStructures.OrderEstimatedDriver) drivers().getAdapter().getItem(i)).DriverId != 1001);
        }
        // The chosen driver is kept before the click, because the list can refresh afterwards.
        ApiStructures.OrderEstimatedDriver chosen = (ApiStructures.OrderEstimatedDriver) drivers().getAdapter().getItem(0);
        shadowOf(drivers()).performItemClick(0);
        click(R.id.button_confirm);
        waitForScreen(GettingDriverFragment.class);
        waitFor("the driver's answer", () -> app.getString(Enums.OrderSubStt.CarSearchClientWaitingAnswer.getNameResId())
                .equals(text(R.id.tv_order_status)));
        // The app goes to the background and comes back.
        controller.pause().stop();
        controller.restart().resume();

        server.driver(id, chosen.DriverId, "accept");
        pollUntil("the car on its way", () -> app.getString(Enums.OrderSubStt.CarOnRoadDriverConfirmed.getNameResId())
                .equals(text(R.id.tv_order_status)));
        assertEquals(chosen.CarNumber, text(R.id.tv_car_number));
    }

    @Test
    public void chosenDriverWhoIsTakenElsewhereIsNoLongerChosen() {
        refusedOrder();
        waitForDrivers();
        final int chosen = ((ApiStructures.OrderEstimatedDriver) drivers().getAdapter().getItem(0)).DriverId;
        shadowOf(drivers()).performItemClick(0);
        // The other order has the same car class, so the chosen driver can take it.
        int other = placeOrderOnServer("{CarClass:'" + UserInfo.getInstance(app).getOrder().getOrderInfo().CarClass + "'}");
        server.driver(other, chosen, "accept");
        pollUntil("the list without the driver", () -> {
            for (int i = 0; i < drivers().getAdapter().getCount(); i++)
                if (((ApiStructures.OrderEstimatedDriver) drivers().getAdapter().getItem(i)).DriverId == chosen) return false;
            return true;
        });
        click(R.id.button_confirm);
        // The driver's removal also cleared the choice, so confirming asks the user to pick a
        // driver.
        assertEquals(app.getString(R.string.choose_item), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof SearchCarFragment);
        server.driver(other, chosen, "refuse");   // free for the other tests
    }

    @Test
    public void searchWithNoOtherCarCanBeRepeated() {
        // Driver 1004 is the region's only Comfort car.
        openNewOrder();
        click(R.id.btn_car_class);
        // The class is picked by the enum's ordinal, which relies on the dialog listing classes in
        // enum order.
        shadowOf(dialog()).clickOnItem(Enums.CarClasses.Comfort.ordinal());
        type(R.id.second_address_street, "проспект Достык 52");
        type(R.id.cost, "300");
        click(R.id.button_search_driver);
        waitForScreen(GettingDriverFragment.class);
        // After 1004 refuses there is no other Comfort car, so the search gives up.
        int id = refuse(1004);

        pollUntil("the search to give up", () -> screen().getView().findViewById(R.id.btn_repeat_search).isShown());
        assertEquals(app.getString(R.string.drivers_not_found), ShadowToast.getTextOfLatestToast());
        click(R.id.btn_repeat_search);
        waitFor("the search again", () -> screen().getView().findViewById(R.id.button_confirm).isShown());
        // Repeating puts the same order back into broadcast search; no new order is placed.
        assertEquals("CarSearchBroadcast", serverStatus(id));
    }

    @Test
    public void leavingCancelsTheOrder() {
        int id = refusedOrder();
        activity.onBackPressed();
        assertEquals(app.getString(R.string.regect_order_question), shadowOf(dialog()).getMessage().toString());
        // Here the positive button cancels, unlike on the tracking screen, where it leaves the
        // order open.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(CentralListOrdersFragment.class);
        assertEquals("CancelledClientRejection", serverStatus(id));
    }
}
