package com.galdara.taxi.fragments;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.R;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateNewOrderFragmentTest extends AppTestBase {

    private MapFragment map() {
        return (MapFragment) screen().getChildFragmentManager().findFragmentById(R.id.mapFragment);
    }

    @Test
    public void orderGoesFromTheLocationToTheTrackingScreen() {
        openNewOrder();
        // The shown street ends with a space, but the street that is sent has none.
        assertEquals("проспект Абая 10 ", text(R.id.first_address_street));
        assertEquals("Алматы", text(R.id.first_address_city));
        Spinner towns = (Spinner) screen().getView().findViewById(R.id.second_address_city);
        assertEquals("Алматы", towns.getSelectedItem());
        waitFor("free cars on the map", () -> !map().getMap().getMarkers().isEmpty());

        type(R.id.second_address_street, "проспект Достык 52");
        type(R.id.cost, "200");
        click(R.id.button_search_driver);
        waitForScreen(GettingDriverFragment.class);
        ApiStructures.OrderInfo sent = UserInfo.getInstance(app).getOrder().getOrderInfo();
        assertTrue(sent.OrderId > 0);
        assertEquals("проспект Абая 10", sent.StreetName);
        assertEquals("проспект Достык 52", sent.OrderPoints[0].StreetName);
        // A cost of 200 typed in goes out as 20000, so FactPayment is in hundredths.
        assertEquals(20000, sent.FactPayment);
    }

    @Test
    public void incompleteOrdersAreRefusedWithTheirMessages() {
        openNewOrder();
        click(R.id.button_search_driver);
        assertEquals("Введите второй адрес", ShadowToast.getTextOfLatestToast());

        type(R.id.second_address_street, "проспект Достык 52");
        type(R.id.cost, "149");
        click(R.id.button_search_driver);
        // 150 is the lowest cost accepted, so 149 is refused.
        assertEquals("Стоимость заказа не может быть меньше 150 тнг", ShadowToast.getTextOfLatestToast());

        type(R.id.first_address_street, "");
        click(R.id.button_search_driver);
        assertEquals("Введите первый адрес", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof CreateNewOrderFragment);
    }

    @Test
    public void carClassAndOptionsGoWithTheOrder() {
        openNewOrder();
        click(R.id.btn_car_class);
        assertEquals(Enums.CarClasses.values().length, dialog().getListView().getCount());
        // The list follows the order of the enum, so the ordinal picks Comfort.
        shadowOf(dialog()).clickOnItem(Enums.CarClasses.Comfort.ordinal());
        assertEquals(app.getString(R.string.comfort), text(R.id.btn_car_class));

        click(R.id.btn_options);
        waitForScreen(OptionsFragment.class);
        type(R.id.comment, "у шлагбаума");
        type(R.id.podyesd, "3");
        type(R.id.flat, "12");
        click(R.id.save);
        waitForScreen(CreateNewOrderFragment.class);
        type(R.id.second_address_street, "проспект Достык 52");
        type(R.id.cost, "300");
        click(R.id.button_search_driver);
        waitForScreen(GettingDriverFragment.class);

        // The tracking screen holds the order as the server stored it.
        ApiStructures.OrderInfo stored = UserInfo.getInstance(app).getOrder().getOrderInfo();
        assertEquals(Enums.CarClasses.Comfort, stored.CarClass);
        assertEquals("у шлагбаума", stored.Meet);
        assertEquals("3", stored.Porch);
        assertEquals("12", stored.Apart);
    }

    /** Leaves an order unfinished and asks for a new one, which offers to restore it. */
    private void leaveAnOrderAndAskForANewOne() {
        openNewOrder();
        type(R.id.second_address_street, "проспект Достык 52");
        type(R.id.cost, "250");
        // Going back from an unfinished order keeps it so it can be restored.
        activity.onBackPressed();
        waitForScreen(CentralListOrdersFragment.class);
        click(R.id.button_new_order);
    }

    @Test
    public void unfinishedOrderIsOfferedForRestore() {
        leaveAnOrderAndAskForANewOne();
        assertEquals(app.getString(R.string.restore_message), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(CreateNewOrderFragment.class);
        // trim because the street field can end with a space, as the first address does.
        assertEquals("проспект Достык 52", text(R.id.second_address_street).trim());
        assertEquals("250", text(R.id.cost));
        assertFalse(UserInfo.getInstance(app).isArchive());
    }

    @Test
    public void leavingARestoredOrderBeforeItsTownsLoadKeepsItsPickup() {
        leaveAnOrderAndAskForANewOne();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the click runs: the screen opens and is left again before its town query returns.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Commits the transaction at once, so the back press reaches the opened screen.
        activity.getFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        activity.getFragmentManager().executePendingTransactions();
        // Lets the town query answer after the screen has gone, and the pickup must still read
        // проспект Абая 10.
        idle();
        assertEquals("проспект Абая 10", UserInfo.getInstance(app).getOrder().getChosenAddressList().get(0).street);
    }

    /** Lets the server answer all but one command, which gets the given reply (null: fails). */
    private static AutoCloseable answer(String command, String reply) throws Exception {
        // Every other command goes to server.client unchanged.
        return serverReplying(body -> body.contains(command) ? reply : server.client(body));
    }

    @Test
    public void refusedOrFailedOrderStopsTheProgress() throws Exception {
        openNewOrder();
        type(R.id.second_address_street, "проспект Достык 52");
        type(R.id.cost, "200");
        View progress = activity.findViewById(R.id.progress);
        // The server accepts the order but returns Id 0, which the screen refuses with
        // min_address_list_required.
        AutoCloseable relay = answer("AddNewOrder", reply("{\"Result\":\"Success\",\"Id\":0}"));
        click(R.id.button_search_driver);
        waitFor("the refusal", () -> app.getString(R.string.min_address_list_required).equals(ShadowToast.getTextOfLatestToast()));
        // After a refusal the progress is hidden and the search button shows again.
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertTrue(screen().getView().findViewById(R.id.button_search_driver).isShown());
        // Closes the relay before the next step sets up its own.
        relay.close();

        // The order is made, but its info does not come.
        relay = answer("OrderInfoQuery", null);
        click(R.id.button_search_driver);
        // Waits until the progress is hidden, and the screen stays the same.
        waitFor("the error", () -> progress.getVisibility() == View.INVISIBLE);
        assertTrue(screen() instanceof CreateNewOrderFragment);
        relay.close();
    }
}
