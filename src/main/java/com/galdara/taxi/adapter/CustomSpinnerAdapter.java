package com.galdara.taxi.adapter;

import android.content.Context;

import com.galdara.taxi.R;
import com.galdara.taxi.models.ApiStructures;

import java.util.List;

/**
 * Regions for the registration spinner, each shown by its RegionRU name. The list is the
 * caller's, which fills it later and then calls notifyDataSetChanged.
 */
public class CustomSpinnerAdapter extends android.widget.ArrayAdapter<ApiStructures.Region> {

    public CustomSpinnerAdapter(Context context, List<ApiStructures.Region> regions) {
        // The closed spinner and its drop-down rows share one layout.
        super(context, R.layout.spinner_item, regions);
        setDropDownViewResource(R.layout.spinner_item);
    }
}
