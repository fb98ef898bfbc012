package com.galdara.taxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdara.taxi.R;
import com.galdara.taxi.models.ApiStructures;

import java.util.ArrayList;
import java.util.List;

/**
 * Drivers the client can choose from: the car on the first line, the driver and the minutes to
 * the pickup (the server gives seconds) on the second.
 */
public class DriverAdapter extends BaseAdapter {
    private final Context mContext;
    private List<ApiStructures.OrderEstimatedDriver> mDrivers = new ArrayList<>();

    public DriverAdapter(Context context) {
        mContext = context;
    }

    /** The live backing list: changes show after notifyDataSetChanged. */
    public List<ApiStructures.OrderEstimatedDriver> getDrivers() {
        return mDrivers;
    }

    /**
     * Takes the caller's list as is and does not notify; the caller calls notifyDataSetChanged.
     */
    public void setDrivers(List<ApiStructures.OrderEstimatedDriver> drivers) {
        mDrivers = drivers;
    }

    public void clear() {
        // Empties the list now held, which after setDrivers is the caller's own.
        mDrivers.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDrivers.size();
    }

    @Override
    public ApiStructures.OrderEstimatedDriver getItem(int position) {
        return mDrivers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The DriverId stays the same when the list is reordered, unlike a position.
        return getItem(position).DriverId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The activated layout lets the chosen driver's row show as selected.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_activated_2, parent, false);
        }
        ApiStructures.OrderEstimatedDriver driver = getItem(position);
        // The colour is left out when null: "<model> <colour>, <number>" or "<model>, <number>".
        String car = driver.CarMakerModel + (driver.CarColorName != null ? " " + driver.CarColorName : "") + ", " + driver.CarNumber;
        // Falls back to the full name when there is no first name.
        String name = driver.DriverFirstName != null ? driver.DriverFirstName : driver.DriverName;
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(car);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(name + ", "
                + Math.round(driver.EstimatedDurationToStartPoint / 60f) + " " + mContext.getString(R.string.minutes_short));
        return convertView;
    }
}
