/*
 * Lets the user pick a price for the current order from a number picker built around the order's
 * planned payment, and shows the planned duration in minutes. The picker's displayed strings and
 * the parallel intValues array share the same indexes, so the selected picker position maps
 * directly to an amount in hundredths. Save writes that amount to both the actual and the planned
 * payment and leaves through the activity's back handling.
 */
package com.galdara.taxi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galdara.taxi.R;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.view.TimePicker;

/**
 * Price picker that offers steps of 10 around the planned payment, from half of it up to
 * maxPriceFactor times it.
 */
public class ChoosePriceFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener,
        TimePicker.OnTimeChangedListener {


    /**
     * With a price of 1000, this gives (6500 - 1000) / 10 = 550 steps above the planned price.
     */
    private float maxPriceFactor = 6.5f;
    private NumberPicker mNumberPicker;
    /**
     * Amounts in hundredths, parallel to values. It stays null when the planned payment is zero,
     * so save then leaves the payment untouched.
     */
    private int[] intValues;
    private String[] values;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.price_picker_dialog, container, false);
        rootView.findViewById(R.id.button_save).setOnClickListener(this);
        mNumberPicker = (NumberPicker) rootView.findViewById(R.id.price_picker);
        TextView time = (TextView) rootView.findViewById(R.id.time);
        // PlannedDuration is divided by 60 and rounded, so 450 is shown as 8 minutes (7.5 rounds
        // up).
        time.setText(String.valueOf(Math.round(mUserInfo.getOrder().getOrderInfo().PlannedDuration / 60f)) + " " + getString(R.string.minutes_short));

        setStartValues();
        return rootView;
    }


    private void setStartValues() {
        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        // Integer division drops the hundredths, so 12345 becomes 123.
        int price = (orderInfo.PlannedPayment / 100);
        if (price == 0) {
            mNumberPicker.setValue(0);
        } else {
            // For price 1000: preCount = 500 / 10 = 50 steps below, nCount = 550 steps above, 600
            // entries in all.
            int preCount = (int) (price - price * 0.5) / 10;
            int nCount = (int) (price * maxPriceFactor - price) / 10;

            values = new String[preCount + nCount];
            intValues = new int[preCount + nCount];
            int i = 0;
            // Fills indexes 0 to preCount in ascending order; for price 1000 these are 500, 510,
            // …, 1000.
            for (i = preCount; i >= 0; i--) {
                values[preCount - i] = (price - 10 * i) + " " + getResources().getString(R.string.tng);
                intValues[preCount - i] = 100 * (price - 10 * i);
            }
            values[preCount] = price + " " + getResources().getString(R.string.tng);
            intValues[preCount] = price * 100;
            // Continues upward in steps of 10 from the next index, so for price 1000 the last
            // entry (index 599) is 6490.
            for (i = preCount + 1; i < values.length; i++) {
                values[i] = 10 * (i - preCount) + price + " " + getResources().getString(R.string.tng);
                intValues[i] = 100 * (10 * (i - preCount) + price);
            }

            mNumberPicker.setMaxValue(0);
            mNumberPicker.setMaxValue(values.length - 1);
            mNumberPicker.setDisplayedValues(values);
            mNumberPicker.setWrapSelectorWheel(false);
            // Opens on the planned price itself.
            mNumberPicker.setValue(preCount);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.when));

    }

    private void save() {
        if (intValues != null) {
            // The picker's minimum stays at the default 0, so its value is an array index.
            mUserInfo.getOrder().getOrderInfo().FactPayment = intValues[mNumberPicker.getValue()];
            mUserInfo.getOrder().getOrderInfo().PlannedPayment = intValues[mNumberPicker.getValue()];
        }

        getMainActivity().onBackPressed();
    }

    void showDialog() {

    }

    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.button_save:
                save();
                break;
        }
    }

    private void clearRouteCalculations() {
        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        orderInfo.PlannedDistance = 0;
        orderInfo.PlannedDuration = 0;

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public void onTimeChanged(TimePicker view, int currentHour, int currentMinute, int daysFromToday) {

    }
}
