package com.galdara.taxi.view;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galdara.taxi.BaseActivity;
import com.galdara.taxi.R;
import com.galdara.taxi.fragments.GettingDriverFragment;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;

/**
 * The order's commands over the tracking screen: cancel the order, cancel it and order again 50
 * dearer (only while a car is still being searched for), or close. The commands are those of the
 * GettingDriverFragment on screen.
 */
public class CommandsPopupWindow extends PopupWindow implements View.OnClickListener {
    private final BaseActivity mActivity;

    /**
     * @param byUser opened with the commands button rather than on entering the screen; both
     *               offer the same commands
     */
    public CommandsPopupWindow(View content, BaseActivity activity, boolean byUser, UserInfo userInfo) {
        // Focusable, so the popup takes back presses and touches outside it.
        super(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mActivity = activity;
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.slight_white)));
        content.findViewById(R.id.button_cancel_order).setOnClickListener(this);
        View reorder = content.findViewById(R.id.button_reorder);
        reorder.setOnClickListener(this);
        Enums.OrderStt status = userInfo.getOrder().getOrderStt();
        // Depends on the declaration order of OrderStt: a status up to CarSearch shows reorder,
        // except Cancelled. A null status hides it.
        reorder.setVisibility(status != null && status.ordinal() <= Enums.OrderStt.CarSearch.ordinal()
                && status != Enums.OrderStt.Cancelled ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.button_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every button closes the popup, and close does nothing else.
        dismiss();
        // Assumes the content frame holds a GettingDriverFragment; any other fragment throws
        // ClassCastException.
        GettingDriverFragment fragment = (GettingDriverFragment) mActivity.getFragmentManager().findFragmentById(R.id.content_frame);
        switch (v.getId()) {
            case R.id.button_cancel_order:
                fragment.rejectOrder();
                break;
            case R.id.button_reorder:
                fragment.rejectAndCreateOrder();
                break;
        }
    }
}
