package com.galdara.taxi.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.galdara.taxi.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Preorder time picker: three wheels for the day (today, then the following dates), the hour and
 * the minute in steps of {@link #MINUTE_STEP}.
 */
public class TimePicker extends LinearLayout {

    /**
     * Told when the user turns a wheel; values set from code are not reported.
     */
    public interface OnTimeChangedListener {
        /**
         * daysFromToday is 0 for today and at most DAYS_COUNT - 1.
         */
        void onTimeChanged(TimePicker view, int hour, int minute, int daysFromToday);
    }

    public static final int MINUTE_STEP = 5;
    /** Days offered on the day wheel, today included. */
    public static final int DAYS_COUNT = 30;

    private NumberPicker mDayPicker;
    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    private boolean mIs24HourView = true;
    private OnTimeChangedListener mOnTimeChangedListener;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mOnTimeChangedListener != null) {
                    // All three wheels share this listener, so every change reports the whole
                    // time.
                    mOnTimeChangedListener.onTimeChanged(TimePicker.this, getCurrentHour(),
                            getCurrentMinute(), getDaysFromToday());
                }
            }
        };

        mDayPicker = addPicker(context, 2f, changeListener);
        // Value i is i days after today, 0 to 29.
        mDayPicker.setMaxValue(DAYS_COUNT - 1);
        mDayPicker.setDisplayedValues(getDayLabels(context));
        // Turning past the last day stops there instead of jumping back to today.
        mDayPicker.setWrapSelectorWheel(false);

        mHourPicker = addPicker(context, 1f, changeListener);
        // The value stays 0 to 23 in both displays; only the labels differ.
        mHourPicker.setMaxValue(23);
        mHourPicker.setDisplayedValues(getHourLabels());

        mMinutePicker = addPicker(context, 1f, changeListener);
        // 60 / 5 gives 12 positions. Value i stands for i × 5 minutes, so value 7 shows "35".
        String[] minutes = new String[60 / MINUTE_STEP];
        for (int i = 0; i < minutes.length; i++) {
            // Locale.US keeps Latin digits whatever the device language.
            minutes[i] = String.format(Locale.US, "%02d", i * MINUTE_STEP);
        }
        mMinutePicker.setMaxValue(minutes.length - 1);
        mMinutePicker.setDisplayedValues(minutes);
    }

    private NumberPicker addPicker(Context context, float weight, NumberPicker.OnValueChangeListener listener) {
        NumberPicker picker = new NumberPicker(context);
        // Every wheel starts at 0, matching the index-based labels set in init.
        picker.setMinValue(0);
        // The wheels are turned, not typed into.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(listener);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return picker;
    }

    /** "Today" for the first day, then dates such as "пт, 5 июн." in the device language. */
    private String[] getDayLabels(Context context) {
        String[] days = new String[DAYS_COUNT];
        // The dates are worked out once, from the moment the picker is built.
        Calendar calendar = Calendar.getInstance();
        days[0] = context.getString(R.string.today);
        for (int i = 1; i < DAYS_COUNT; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            days[i] = DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL);
        }
        return days;
    }

    private String[] getHourLabels() {
        String[] hours = new String[24];
        // Index 0 is the morning string and 1 the afternoon one, taken from the default locale.
        String[] amPm = DateFormatSymbols.getInstance().getAmPmStrings();
        for (int i = 0; i < 24; i++) {
            if (mIs24HourView) {
                hours[i] = String.format(Locale.US, "%02d", i);
            } else {
                // Hour 0 shows as 12 with the morning string, and hour 13 as 1 with the afternoon
                // one.
                hours[i] = (i % 12 == 0 ? 12 : i % 12) + " " + amPm[i < 12 ? 0 : 1];
            }
        }
        return hours;
    }

    public void setIs24HourView(boolean is24HourView) {
        if (mIs24HourView == is24HourView) {
            return;
        }
        mIs24HourView = is24HourView;
        // Only the labels change; the selected hour keeps its value.
        mHourPicker.setDisplayedValues(getHourLabels());
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mOnTimeChangedListener = listener;
    }

    /**
     * Values outside the day wheel are clamped to today or the last day offered.
     */
    public void setDaysFromToday(int daysFromToday) {
        // For example, -3 gives today and 45 gives day 29.
        mDayPicker.setValue(Math.max(0, Math.min(DAYS_COUNT - 1, daysFromToday)));
    }

    public int getDaysFromToday() {
        return mDayPicker.getValue();
    }

    /**
     * Hour of day, 0 to 23; 24 and more roll over into the following days.
     */
    public void setCurrentHour(int hour) {
        if (hour >= 24) {
            // Hour 50 moves two days on and leaves hour 2. The day move is clamped as in
            // setDaysFromToday.
            setDaysFromToday(getDaysFromToday() + hour / 24);
            hour %= 24;
        }
        // Negative hours become 0.
        mHourPicker.setValue(Math.max(0, hour));
    }

    /** Hour of day, 0 to 23, whatever the display. */
    public int getCurrentHour() {
        return mHourPicker.getValue();
    }

    /**
     * A minute between steps is rounded up to the next step; 60 and more roll over into the next
     * hour (and day), so 23:60 becomes 00:00 of the next day.
     */
    public void setCurrentMinute(int minute) {
        // Rounds up by ceiling division. Minute 7 gives (7 + 4) / 5 = 2, shown as "10". Negative
        // minutes become 0.
        int step = (Math.max(0, minute) + MINUTE_STEP - 1) / MINUTE_STEP;
        int stepsPerHour = 60 / MINUTE_STEP;
        if (step >= stepsPerHour) {
            // This can push the hour to 24, which setCurrentHour turns into the next day.
            setCurrentHour(getCurrentHour() + step / stepsPerHour);
            step %= stepsPerHour;
        }
        mMinutePicker.setValue(step);
    }

    public int getCurrentMinute() {
        return mMinutePicker.getValue() * MINUTE_STEP;
    }
}
