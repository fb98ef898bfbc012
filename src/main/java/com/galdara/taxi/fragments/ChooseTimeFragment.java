/*
 * Chooses when the current order should be served: the checkbox means "now", while the custom
 * TimePicker sets a day offset, an hour and a minute for a preorder. The two controls keep each
 * other consistent: checking the box moves the picker to the current time, and any picker change
 * unchecks the box. The opening state comes from the order's Preorder flag and PlannedSupply. Save
 * checks that a preorder is far enough ahead, writes the choice to the order, zeroes the planned
 * distance and duration, and goes back.
 */
package com.galdara.taxi.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galdara.taxi.R;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.view.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class ChooseTimeFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener,
        TimePicker.OnTimeChangedListener {


    private TimePicker mTimePicker;
    /**
     * Each of setStartValues, save and onCheckedChanged assigns a fresh instance, so no state
     * carries between them.
     */
    private Calendar calendar;
    private CheckBox mCheckBox;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.time_picker_dialog, container, false);
        rootView.findViewById(R.id.button_save).setOnClickListener(this);
        mTimePicker = (TimePicker) rootView.findViewById(R.id.time_picker);
        mCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox);
        mTimePicker.setIs24HourView(true);
        // The listeners are registered before setStartValues, so the initial setup already goes
        // through the syncing callbacks.
        mTimePicker.setOnTimeChangedListener(this);
        mCheckBox.setOnCheckedChangeListener(this);
        setStartValues();
        return rootView;
    }

    private void setStartValues() {
        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        if (!orderInfo.Preorder) {
            // An immediate order opens with the picker on the current time and the box checked.
            onCheckedChanged(mCheckBox, true);
        } else {
            Date date = mUserInfo.getOrder().getOrderInfo().PlannedSupply;
            // A preorder with no date starts from now, which gives a day offset of 0.
            if (date == null)
                date = new Date();
            calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar days from today to the planned date in local time, so tomorrow morning is 1
            // even when it is less than 24 hours away.
            long now = System.currentTimeMillis(), day = 1000L * 60 * 60 * 24;
            int daysFromToday = (int) ((date.getTime() + calendar.getTimeZone().getOffset(date.getTime())) / day
                    - (now + calendar.getTimeZone().getOffset(now)) / day);
            mTimePicker.setDaysFromToday(daysFromToday);
            mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            // Rounds the minute up to the picker step; with a step of 5, minute 42 becomes (42 +
            // 4) / 5 * 5 = 45.
            mTimePicker.setCurrentMinute(((calendar.get(Calendar.MINUTE) + TimePicker.MINUTE_STEP - 1) / TimePicker.MINUTE_STEP) * TimePicker.MINUTE_STEP);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.when));

    }

    private void save() {
        if (mCheckBox.isChecked()) {
            mUserInfo.getOrder().getOrderInfo().PlannedSupply = null;
            mUserInfo.getOrder().getOrderInfo().Preorder = false;
        } else {
            calendar = Calendar.getInstance();
            // Adding to DAY_OF_WEEK moves the date forward by whole days and rolls over month
            // ends; seconds are left at the current value.
            calendar.add(Calendar.DAY_OF_WEEK, mTimePicker.getDaysFromToday());
            calendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
            // Minutes until the chosen time. If the interval is 30 and the choice is 20 minutes
            // ahead, or in the past, the dialog is shown and nothing is saved.
            if (((calendar.getTimeInMillis() - System.currentTimeMillis()) / 60 / 1000) <=
                    getMainActivity().getSharedHelper().getPreorderStartInterval()) {
                showDialog();
                return;
            }
            mUserInfo.getOrder().getOrderInfo().PlannedSupply = calendar.getTime();
            mUserInfo.getOrder().getOrderInfo().Preorder = true;
        }
        clearRouteCalculations();
        getMainActivity().onBackPressed();
    }

    void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.info_message, getMainActivity().getSharedHelper().getPreorderStartInterval()))
                .setPositiveButton(R.string.for_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is reached only from the unchecked branch, so performClick
                        // checks the box, and through the listener the picker moves to now; save
                        // then takes the immediate-order branch.
                        mCheckBox.performClick();
                        save();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel leaves both the screen and the user's choice unchanged.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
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
        // Checking resets the picker to today at the current time, rounded up to the minute step.
        if (isChecked) {
            calendar = Calendar.getInstance();
            mTimePicker.setDaysFromToday(0);
            mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(((calendar.get(Calendar.MINUTE) + TimePicker.MINUTE_STEP - 1) / TimePicker.MINUTE_STEP) * TimePicker.MINUTE_STEP);
            // The box is checked only after the picker has moved, because onTimeChanged unchecks
            // it on any picker change. setChecked notifies the listener only when the state
            // actually changes, so re-entry here stops after one extra pass.
            mCheckBox.setChecked(true);
        } else {
            mCheckBox.setChecked(false);
        }
    }

    @Override
    public void onTimeChanged(com.galdara.taxi.view.TimePicker view, int currentHour, int currentMinute, int daysFromToday) {
        // Any manual time change switches the order to a preorder.
        if (mCheckBox.isChecked()) {
            mCheckBox.setChecked(false);
        }
    }
}
