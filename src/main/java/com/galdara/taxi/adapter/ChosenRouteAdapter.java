package com.galdara.taxi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdara.taxi.R;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.view.EditDeleteImageView;

import java.util.List;

/**
 * Stops of the order's route, one row each: the object name on top (hidden when there is none)
 * and the street and house below. An empty slot (an Address of {@link #getLastAddressViewType()}
 * type, whose name is the prompt such as "first address") shows its name as a hint. The list is
 * the caller's own, so changes to it show after notifyDataSetChanged.
 */
public class ChosenRouteAdapter extends BaseAdapter {

  protected List<Address> list;
  private final LayoutInflater inflater;

  public ChosenRouteAdapter(Context context, List<Address> list) {
    this.list = list;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public int getCount() {
    return list.size();
  }

  @Override
  public Address getItem(int position) {
    return list.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is the position, so it changes when stops are moved or removed.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    AddressViewHolder holder;
    // Rows are recycled, so every bind must set each view's text, hint and visibility again.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.chosen_route_row, parent, false);
      holder = new AddressViewHolder(convertView);
      convertView.setTag(holder);
    }
    else {
      holder = (AddressViewHolder) convertView.getTag();
    }
    updateViews(holder, getItem(position), position);
    return convertView;
  }

  /**
   * Address type of an empty slot: a placeholder kept in the list until a real stop takes its
   * place.
   */
  protected int getLastAddressViewType() {
    return Address.TYPE_FAKE;
  }

  /**
   * Fills a row; called from getView for every row shown. Here the row only shows its address;
   * the edit icon and the change-places button stay hidden.
   */
  protected void updateViews(AddressViewHolder viewHolder, Address address, int position) {
    setAddressText(viewHolder, address);
    // Hidden on every bind. Subclasses override this method to show them.
    viewHolder.mEditIV.setVisibility(View.GONE);
    viewHolder.mChangePlacesBtn.setVisibility(View.GONE);
  }

  protected void setAddressText(AddressViewHolder viewHolder, Address address) {
    if (address.getType() == getLastAddressViewType()) {
      viewHolder.mTopTV.setVisibility(View.GONE);
      // The text is cleared because a hint shows only while the text is empty.
      viewHolder.mBottomTV.setText(null);
      viewHolder.mBottomTV.setHint(address.getName());
      return;
    }
    if (!TextUtils.isEmpty(address.getObjectName())) {
      viewHolder.mTopTV.setVisibility(View.VISIBLE);
      viewHolder.mTopTV.setText(address.getObjectName());
    }
    else {
      viewHolder.mTopTV.setVisibility(View.GONE);
    }
    // Clears a hint left by a placeholder that last used this recycled row.
    viewHolder.mBottomTV.setHint(null);
    viewHolder.mBottomTV.setText(address.getObjectAddress());
  }

  public static class AddressViewHolder {

    public final View mConvertView;
    public final EditDeleteImageView mEditIV;
    public final View mChangePlacesBtn;
    public final TextView mTopTV;
    public final TextView mBottomTV;

    AddressViewHolder(View convertView) {
      mConvertView = convertView;
      mEditIV = (EditDeleteImageView) convertView.findViewById(R.id.route_row_edit);
      mChangePlacesBtn = convertView.findViewById(R.id.route_row_change_places);
      mTopTV = (TextView) convertView.findViewById(R.id.route_row_top);
      mBottomTV = (TextView) convertView.findViewById(R.id.route_row_bottom);
    }
  }
}
