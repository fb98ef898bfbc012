/*
 * Edits the order's meeting comment, porch and flat. The fields are filled from the order info;
 * the save button writes all three back, zeroes the planned distance and duration, and pops the
 * back stack.
 */
package com.galdara.taxi.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdara.taxi.R;
import com.galdara.taxi.models.ApiStructures;

public class OptionsFragment extends BaseFragment implements View.OnClickListener {

    TextView meet, porch, apart;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        meet = (TextView) view.findViewById(R.id.comment);
        porch = (TextView) view.findViewById(R.id.podyesd);
        apart = (TextView) view.findViewById(R.id.flat);

        // A null value leaves the field as the layout set it; save then writes whatever text the
        // field holds, so a null becomes a string.
        if (mUserInfo.getOrder().getOrderInfo().Meet != null) {
            meet.setText(mUserInfo.getOrder().getOrderInfo().Meet);
        }
        if (mUserInfo.getOrder().getOrderInfo().Porch != null) {
            porch.setText(mUserInfo.getOrder().getOrderInfo().Porch);
        }
        if (mUserInfo.getOrder().getOrderInfo().Apart != null) {
            apart.setText(mUserInfo.getOrder().getOrderInfo().Apart);
        }
        view.findViewById(R.id.save).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // The save button is the only view wired to this listener, so every click saves.
        mUserInfo.getOrder().getOrderInfo().Meet = meet.getText().toString();
        mUserInfo.getOrder().getOrderInfo().Apart = apart.getText().toString();
        mUserInfo.getOrder().getOrderInfo().Porch = porch.getText().toString();

        clearRouteCalculations();

        getMainActivity().getSupportFragmentManager().popBackStack();
    }

    private void clearRouteCalculations() {
        // сбрасываем запланированное расстояние и время
        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        orderInfo.PlannedDistance = 0;
        orderInfo.PlannedDuration = 0;
    }
}
