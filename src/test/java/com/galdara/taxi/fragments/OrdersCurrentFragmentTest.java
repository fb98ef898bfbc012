package com.galdara.taxi.fragments;

import android.view.View;
import android.widget.ListView;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.R;
import com.galdara.taxi.models.UserInfo;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The open orders list shows the last week's orders, newest first, and refreshes itself while it
 * is open.
 */
public class OrdersCurrentFragmentTest extends AppTestBase {
    private static final long HOUR = 3600000L;

    @Test
    public void listsTheWeeksOpenOrdersNewestFirstRefreshedAndOpensOne() {
        registerFromSim();
        click(R.id.button_advance_order);
        waitForScreen(OrdersCurrentFragment.class);
        assertEquals("Текущие заказы", title());
        waitFor("no orders", () -> text(R.id.orders_infos).equals(app.getString(R.string.you_have_no_orders)));

        long now = System.currentTimeMillis();
        // This order is eight days old, outside the week, so it is not counted.
        placeOrderOnServer("{Created:'" + (now - 8 * 24 * HOUR) + "'}");
        // An open order from two hours ago whose only stop is in another town.
        int first = placeOrderOnServer("{Created:'" + (now - 2 * HOUR) + "',StreetName:'улица Майлина',House:'2',"
                + "OrderPoints:[{Number:1,TownName:'Каскелен',StreetName:'улица Наурызбай батыра',House:'20'}]}");
        // A preorder planned for tomorrow; once driver 1002 accepts it, the row shows its driver
        // and car.
        int second = placeOrderOnServer("{Preorder:true,PlannedSupply:'" + (now + 24 * HOUR) + "'}");
        server.driver(second, 1002, "accept");

        ListView list = (ListView) screen().getView().findViewById(R.id.lv_order_history);
        // The screen is already open, so the new orders must arrive through its own refresh.
        waitFor("the list's refresh", () -> list.getAdapter().getCount() == 2);
        assertEquals("2 заказа", text(R.id.second_title));
        assertEquals(second, list.getItemIdAtPosition(0));
        assertEquals("1500 тнг", rowText(R.id.lv_order_history, 0, R.id.tv_cost));
        assertEquals(app.getString(R.string.order_car_on_road), rowText(R.id.lv_order_history, 0, R.id.tv_status));
        // A preorder's row shows its planned supply time as HH:mm in the default time zone.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now + 24 * HOUR)), rowText(R.id.lv_order_history, 0, R.id.tv_time));
        // The preorder's JSON gives no addresses, so these come from what the test server fills
        // in.
        assertEquals("улица Сатпаева, 22", rowText(R.id.lv_order_history, 0, R.id.start_address));
        assertEquals("проспект Достык, 5", rowText(R.id.lv_order_history, 0, R.id.end_address));
        assertEquals("Дмитрий Ковалёв", rowText(R.id.lv_order_history, 0, R.id.driver_info));
        assertEquals("Hyundai Sonata, Серебристый", rowText(R.id.lv_order_history, 0, R.id.tv_car_number));

        assertEquals(first, list.getItemIdAtPosition(1));
        assertEquals(app.getString(R.string.serch_deriver_server), rowText(R.id.lv_order_history, 1, R.id.tv_status));
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now - 2 * HOUR)), rowText(R.id.lv_order_history, 1, R.id.tv_time));
        assertEquals("улица Майлина, 2", rowText(R.id.lv_order_history, 1, R.id.start_address));
        // The stop lies in another town, so that town name goes to end_address_city.
        assertEquals("Каскелен", rowText(R.id.lv_order_history, 1, R.id.end_address_city));
        // No driver has taken this order, so the driver field is empty.
        assertEquals("", rowText(R.id.lv_order_history, 1, R.id.driver_info));

        assertTrue(list.performItemClick(null, 1, first));
        waitForScreen(GettingDriverFragment.class);
        assertEquals(first, UserInfo.getInstance(app).getOrder().getOrderInfo().OrderId);
        assertTrue(UserInfo.getInstance(app).isArchive());
    }

    @Test
    public void eachPollReplacesWhatTheLastOneShowed() throws Exception {
        registerFromSim();
        // While this block runs, every request gets ServerError, and the screen must show the
        // no-orders message.
        try (AutoCloseable noOrders = serverReplying(body -> reply("{\"Result\":\"ServerError\"}"))) {
            click(R.id.button_advance_order);
            waitForScreen(OrdersCurrentFragment.class);
            waitFor("no orders", () -> text(R.id.orders_infos).equals(app.getString(R.string.you_have_no_orders)));
        }

        placeOrderOnServer("{}");
        ListView list = (ListView) screen().getView().findViewById(R.id.lv_order_history);
        View message = screen().getView().findViewById(R.id.orders_infos);
        waitFor("the orders", () -> list.getAdapter().getCount() > 0);
        // Once orders are listed, the no-orders message is hidden.
        assertEquals(View.GONE, message.getVisibility());

        try (AutoCloseable emptyList = serverReplying(body -> reply("{\"Result\":\"Success\",\"Orders\":[],\"OrderInfos\":[]}"))) {
            // An empty successful reply must empty the list and bring the message back, not leave
            // the last poll's rows.
            waitFor("the emptied list", () -> list.getAdapter().getCount() == 0);
            assertEquals(View.VISIBLE, message.getVisibility());
        }
    }
}
