package com.galdara.taxi.fragments;

import android.widget.ListView;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.R;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.UserInfo;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RouteFragmentTest extends AppTestBase {

    @Test
    public void addressesTypedBeforeTheTownsLoadAreAddedAndEdited() {
        openNewOrder();
        // The route editor opens as the new order screen's edit button opens it; the user acts
        // before its town list has come from the database.
        activity.pushFragment(new RouteFragment());
        // This runs the pending transaction so the route screen has its view before the typing.
        activity.getFragmentManager().executePendingTransactions();
        // This is the order's own list, so the stop added below shows up in it without fetching it
        // again.
        List<Address> route = UserInfo.getInstance(app).getOrder().getChosenAddressList();
        int stops = route.size();
        type(R.id.edit_search, "проспект Достык, 52");
        assertTrue(screen().getView().findViewById(R.id.button_add).performClick());
        // The typed address adds exactly one stop, at the end.
        assertEquals(stops + 1, route.size());
        assertEquals("проспект Достык", route.get(stops).getStreet());

        // The editor is opened and closed once first, and the typed stop must survive that round
        // trip.
        click(R.id.button_adress_edit);
        waitForScreen(EditRouteMapFragment.class);
        activity.onBackPressed();
        waitForScreen(RouteFragment.class);

        // The typed stop has neither coordinates nor a stored town; it opens in the editor too.
        ListView list = (ListView) screen().getView().findViewById(R.id.chosenListView);
        assertTrue(list.getAdapter().getView(stops, null, list).performClick());
        click(R.id.button_adress_edit);
        waitForScreen(EditRouteMapFragment.class);
        // The house number is parsed from the typed text "проспект Достык, 52".
        assertEquals("52", text(R.id.house));
    }
}
