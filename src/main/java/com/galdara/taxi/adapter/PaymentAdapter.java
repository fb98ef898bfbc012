/*
 * Lists payment option names in the payment_row layout and highlights the row whose position
 * equals the ordinal of the current order's PayType.
 */
package com.galdara.taxi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.galdara.taxi.R;
import com.galdara.taxi.models.UserInfo;

import java.util.List;

public class PaymentAdapter extends ArrayAdapter<String> {

  public PaymentAdapter(Context context, List<String> objects) {
    super(context, R.layout.payment_row, R.id.name, objects);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = super.getView(position, convertView, parent);
    // The list order must match the PayType enum order, so ordinal 1 highlights the second row.
    // The transparent branch clears the highlight on recycled rows.
    v.setBackgroundColor(UserInfo.getInstance(getContext()).getOrder().getOrderInfo().PayType.ordinal() == position ? getContext().getResources().getColor(R.color.slight_white) : Color.TRANSPARENT);
    return v;
  }
}
