package com.galdara.taxi.fragments;

import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.R;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test places an order for one address and then moves it on through server.driver calls,
 * mostly as driver 1001.
 */
public class GettingDriverFragmentTest extends AppTestBase {

    /** Lets the screen's 3 s polling run until it shows the status. */
    private void waitForStatus(final Enums.OrderSubStt subStatus) {
        pollUntil(subStatus.name(), () -> app.getString(subStatus.getNameResId()).equals(text(R.id.tv_order_status)));
    }

    @Test
    public void followsTheOrderAsTheDriverTakesIt() {
        int id = placeOrder("проспект Достык 52");
        // Right after placing, no driver has acted, so the order is still in the broadcast search.
        assertEquals(app.getString(Enums.OrderSubStt.CarSearchBroadcast.getNameResId()), text(R.id.tv_order_status));
        assertEquals("200 тнг", text(R.id.tv_price));
        assertEquals("200 тнг", text(R.id.new_order_title));

        // The screen learns of each driver step only on a later poll, so every status below is
        // awaited rather than asserted at once.
        server.driver(id, 1001, "accept");
        waitForStatus(Enums.OrderSubStt.CarOnRoadDriverConfirmed);
        waitFor("driver panel", () -> text(R.id.tv_car_number).equals("123 ABC 02"));
        waitFor("car photo", () -> ((ImageView) screen().getView().findViewById(R.id.iv_car_photo)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(text(R.id.tv_driver_name).startsWith("Асхат"));
        waitFor("arrival time", () -> text(R.id.text_time).matches("\\d\\d:\\d\\d"));
        RouteMapFragment map = (RouteMapFragment) screen().getChildFragmentManager().findFragmentById(R.id.route_map_fragment);
        // The drawn route is exactly one polyline, not one per stop or per refresh of the panel.
        assertEquals(1, map.getMap().getPolylines().size());

        server.driver(id, 1001, "arrive");
        waitForStatus(Enums.OrderSubStt.CarWaitingDriverArrived);
        server.driver(id, 1001, "start");
        waitForStatus(Enums.OrderSubStt.InProgressWithClient);
        server.driver(id, 1001, "complete");
        waitForStatus(Enums.OrderSubStt.CompleteSuccessfullyPayed);
        // The title is awaited on its own, because it can lag behind the status text.
        pollUntil("the title", () -> app.getString(Enums.OrderSubStt.CompleteSuccessfullyPayed.getNameResId()).equals(title()));
    }

    @Test
    public void theRouteFitsTheMapOnScreen() {
        placeOrder("проспект Достык 52");
        RouteMapFragment map = (RouteMapFragment) screen().getChildFragmentManager().findFragmentById(R.id.route_map_fragment);
        LatLng[] route = UserInfo.getInstance(app).getOrder().getOrderInfo().getGeoRoute();
        LatLng start = route[0], finish = route[route.length - 1];
        // The larger of the two degree differences is used, so the check holds whichever way the
        // route runs.
        double span = Math.max(Math.abs(start.latitude - finish.latitude), Math.abs(start.longitude - finish.longitude));
        // A zoom above 2 shows that the camera has moved onto the route; at world zoom the size
        // check would pass without testing anything.
        waitFor("the camera on the route", () -> map.getMap().getCameraPosition().zoom > 2);
        // Pixels the route's ends lie apart at the camera's zoom, on the map's 256-pixel world.
        double pixels = span * 256 * Math.pow(2, map.getMap().getCameraPosition().zoom) / 360;
        // For example, a span of 0.01° at zoom 14 gives 0.01 × 256 × 16384 / 360 ≈ 116.5 pixels,
        // which must fit the map view's shorter side.
        assertTrue(pixels <= Math.min(map.getView().getWidth(), map.getView().getHeight()));
    }

    @Test
    public void noCarForThirtySecondsOffersToOrderAgainFiftyDearer() {
        int first = placeOrder("проспект Достык 52");
        // This is one second past the thirty in the test's name, so the offer has surely appeared.
        advance(Duration.ofSeconds(31));
        assertEquals(app.getString(R.string.increase_price_by_50tng), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The order id changes before its info does, so the two are awaited separately.
        waitFor("the new order", () -> UserInfo.getInstance(app).getOrder().getId() != first);
        assertEquals("CancelledClientRejection", serverStatus(first));
        waitFor("its info", () -> UserInfo.getInstance(app).getOrder().getOrderInfo().OrderId != first);
        assertEquals(25000, UserInfo.getInstance(app).getOrder().getOrderInfo().FactPayment);
    }

    @Test
    public void backOffersToCancelTheOrder() {
        int id = placeOrder("проспект Достык 52");
        activity.onBackPressed();
        assertEquals(app.getString(R.string.regect_order_question), shadowOf(dialog()).getMessage().toString());
        // On this screen the neutral button cancels the order and the positive one leaves it open.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitForScreen(CentralListOrdersFragment.class);
        assertEquals(app.getString(R.string.order_was_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals("CancelledClientRejection", serverStatus(id));
    }

    @Test
    public void backCanLeaveWithoutCancelling() {
        int id = placeOrder("проспект Достык 52");
        activity.onBackPressed();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(CentralListOrdersFragment.class);
        assertEquals("CarSearchBroadcast", serverStatus(id));
    }

    @Test
    public void commandsPopupCancelsAndOrdersAgain() {
        int first = placeOrder("проспект Достык 52");
        click(R.id.button_commands);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // performClick returns true only if a click listener ran, so this also checks that the
        // button is wired.
        assertTrue(popup.getContentView().findViewById(R.id.button_reorder).performClick());
        assertTrue(!popup.isShowing());
        waitFor("the new order", () -> UserInfo.getInstance(app).getOrder().getId() != first);
        assertEquals("CancelledClientRejection", serverStatus(first));
        assertNotEquals(first, UserInfo.getInstance(app).getOrder().getId());
        // The screen stays open and now tracks the new order.
        assertNotNull(screen().getView());
    }
}
