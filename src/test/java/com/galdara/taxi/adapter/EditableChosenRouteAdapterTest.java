package com.galdara.taxi.adapter;

import android.view.View;
import android.widget.ListView;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.R;
import com.galdara.taxi.models.Address;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EditableChosenRouteAdapterTest extends AppTestBase {

    @Test
    public void aStopMovesDownOnlyWhenAnotherFollowsIt() {
        List<Address> stops = new ArrayList<>(Arrays.asList(new Address("Дом", Address.TYPE_HISTORY), new Address("Работа", Address.TYPE_HISTORY)));
        // The ListView only serves as the parent passed to getView.
        EditableChosenRouteAdapter adapter = new EditableChosenRouteAdapter(app, stops, null);
        ListView list = new ListView(app);
        // Clicking row 0's control swaps the two stops.
        assertTrue(adapter.getView(0, null, list).findViewById(R.id.route_row_change_places).performClick());
        assertEquals("Работа", stops.get(0).getName());
        // The last row has no stop below it, so its control is hidden.
        assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(R.id.route_row_change_places).getVisibility());
    }
}
