package com.galdara.taxi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdara.taxi.R;
import com.galdara.taxi.adapter.PaymentAdapter;
import com.galdara.taxi.models.Enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses how the current order is paid; a tap sets the pay type and goes back.
 */
public class PaymentFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // Rows follow the enum's declaration order, as PaymentAdapter's highlight expects.
        List<String> names = new ArrayList<>();
        for (Enums.PayTypes payType : Enums.PayTypes.values()) {
            names.add(getString(payType.getNameResId()));
        }
        // Row i is PayTypes value i, which onItemClick relies on.
        listView.setAdapter(new PaymentAdapter(getActivity(), names));
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.payment_type));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the enum directly, so rows must keep the declaration order.
        mUserInfo.getOrder().getOrderInfo().PayType = Enums.PayTypes.values()[position];
        // The pay type is set before going back, so the previous screen shows the new one.
        getMainActivity().onBackPressed();
    }
}
