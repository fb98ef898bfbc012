package com.galdara.taxi.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.R;
import com.galdara.taxi.adapter.OrderHistoryAdapter;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;
import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class OrderHistoryFragmentTest extends AppTestBase {
    /**
     * One day is 86 400 000 ms.
     */
    private static final long DAY = 24 * 3600000L;

    /**
     * Places an order created at the given time in ms and runs driver 1001 through every step to
     * completion, then returns its id.
     */
    private static int finishedOrder(long created) {
        int order = placeOrderOnServer("{Created:'" + created + "'}");
        for (String step : new String[]{"accept", "arrive", "start", "complete"}) server.driver(order, 1001, step);
        return order;
    }

    @Test
    public void listsTheMonthsFinishedOrdersNewestFirstAndOpensOne() {
        registerFromSim();
        click(R.id.button_archieve);
        waitForScreen(OrderHistoryFragment.class);
        assertEquals("История заказов", title());
        waitFor("no orders", () -> text(R.id.orders_infos).equals(app.getString(R.string.you_have_no_orders)));
        activity.onBackPressed();
        waitForScreen(CentralListOrdersFragment.class);

        long now = System.currentTimeMillis();
        // This order is 31 days old, outside the month the list covers, so it must not be counted.
        finishedOrder(now - 31 * DAY);
        int first = finishedOrder(now - 2 * DAY);
        int second = finishedOrder(now - DAY);
        // This order is placed but never finished, so it is left out as well.
        placeOrderOnServer("{}");
        click(R.id.button_archieve);
        waitForScreen(OrderHistoryFragment.class);

        ListView list = (ListView) screen().getView().findViewById(R.id.lv_order_history);
        waitFor("the list", () -> list.getAdapter().getCount() == 2);
        assertEquals("2 заказа", text(R.id.second_title));
        // The row id is the order id; the order from a day ago comes before the one from two days
        // ago.
        assertEquals(second, list.getItemIdAtPosition(0));
        assertEquals(first, list.getItemIdAtPosition(1));
        assertEquals(app.getString(R.string.order_complete_successfully), rowText(R.id.lv_order_history, 0, R.id.tv_status));
        assertEquals("Асхат Нурланов", rowText(R.id.lv_order_history, 0, R.id.driver_info));

        // The click passes position 1 and the order id as the row id.
        assertTrue(list.performItemClick(null, 1, first));
        waitForScreen(GettingDriverFragment.class);
        assertEquals(first, UserInfo.getInstance(app).getOrder().getOrderInfo().OrderId);
        // Opening the order from the history shows the finished order on the tracking screen.
        assertEquals(Enums.OrderStt.CompleteSuccessfully, UserInfo.getInstance(app).getOrder().getOrderStt());
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnOrder() {
        registerFromSim();
        // Only one of the two infos has an end point, so a row reused for the other one must clear
        // its end address.
        Response.OrderListQueryResponse.OrderListQueryResponseInner reply = new Gson().fromJson("{Orders:[{Id:1},{Id:2}],OrderInfos:["
                + "{OrderId:2,TownName:'Алматы',StreetName:'улица Сатпаева',House:'22',OrderPoints:[{TownName:'Алматы',StreetName:'проспект Достык',House:'5'}]},"
                + "{OrderId:1,StreetName:'улица Абая',House:'10',OrderPoints:[]}]}", Response.OrderListQueryResponse.OrderListQueryResponseInner.class);
        OrderHistoryAdapter adapter = new OrderHistoryAdapter(activity, false);
        adapter.setItems(reply.OrderInfos, reply.Orders);
        ListView list = new ListView(activity);
        View row = adapter.getView(0, null, list);
        assertEquals("проспект Достык, 5", ((TextView) row.findViewById(R.id.end_address)).getText().toString());
        // The adapter hands back the convertView it was given, so any field left unset would keep
        // the text from position 0.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("улица Абая, 10", ((TextView) row.findViewById(R.id.start_address)).getText().toString());
        // Order 1 has no points, so its end address is empty.
        assertEquals("", ((TextView) row.findViewById(R.id.end_address)).getText().toString());
    }
}
