package com.galdara.taxi.fragments;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galdara.taxi.R;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ticks the extra services of the current order (air conditioner, baggage, ...); every tap
 * updates the order at once, and back leaves the screen.
 */
public class AdditionalOptionsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Row i stands for enum value i; onItemClick relies on the same order.
        Enums.OrderTypes[] types = Enums.OrderTypes.values();
        List<String> names = new ArrayList<>();
        for (Enums.OrderTypes type : types) {
            names.add(getString(type.getNameResId()));
        }
        mListView.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, names));
        // The order must hold a non-null array, which is empty when nothing is chosen; a null
        // array throws here.
        List<Enums.OrderTypes> chosen = Arrays.asList(mUserInfo.getOrder().getOrderInfo().OrderTypes);
        for (int i = 0; i < types.length; i++) {
            mListView.setItemChecked(i, chosen.contains(types[i]));
        }
        mListView.setOnItemClickListener(this);
        return mListView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.additional));
    }

    /**
     * Rewrites the order's types from the ticked rows, in the enum's order.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Enums.OrderTypes[] types = Enums.OrderTypes.values();
        // The list has already toggled the tapped row when this runs, so the array holds the new
        // state.
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        List<Enums.OrderTypes> chosen = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            // Positions never ticked read as false.
            if (checked.get(i)) {
                chosen.add(types[i]);
            }
        }
        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        orderInfo.OrderTypes = chosen.toArray(new Enums.OrderTypes[chosen.size()]);
        // Extra services can change the price, so the estimate is cleared and worked out again.
        orderInfo.PlannedDistance = 0;
        orderInfo.PlannedDuration = 0;
    }
}
