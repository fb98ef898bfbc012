/*
 * Shows address search results. Each row has an icon for the address type, an optional object
 * name, the address text and an add button. The button's tag carries the row's Address, so the
 * single listener passed in can tell which stop was chosen by reading the tag. Rows are built with
 * the view-holder pattern, and getItem reads the same list that was given to the superclass.
 */
package com.galdara.taxi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdara.taxi.R;
import com.galdara.taxi.common.utils.Helper;
import com.galdara.taxi.models.Address;

import java.util.List;

public class SearchRouteAdapter extends ArrayAdapter<Address> {

  private Context context;
  private LayoutInflater inflater = null;
  /**
   * Shared with the superclass, so changes to the list show up in both getItem and getCount.
   */
  private final List<Address> list;
  private final View.OnClickListener addClickListener;

  public SearchRouteAdapter(Context context, final List<Address> list,
                            final View.OnClickListener pAddressClickListener) {
    super(context, R.layout.route_row, list);
    this.context = context;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.list = list;
    addClickListener = pAddressClickListener;
  }

  @Override
  public View getView(int position, View convertView, final ViewGroup parent) {
    ViewHolderItem holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.route_row, parent, false);
      holder = new ViewHolderItem();
      holder.image = ((ImageView) convertView.findViewById(R.id.image_type));
      holder.top = ((TextView) convertView.findViewById(R.id.row_top));
      holder.bottom = ((TextView) convertView.findViewById(R.id.row_bottom));
      holder.addButton = convertView.findViewById(R.id.image_plus);
      convertView.setTag(holder);
    }
    else {
      holder = (ViewHolderItem) convertView.getTag();
    }
    final Address stop = this.getItem(position);
    // Set on every bind, because a recycled view still carries the previous row's Address.
    holder.addButton.setTag(stop);
    holder.addButton.setOnClickListener(addClickListener);
    // For unknown types the image is cleared, so a recycled view does not keep the icon from its
    // earlier row.
    int image = -1;
    switch (stop.getType()) {
      case Address.TYPE_GPS:
        image = R.drawable.icon_mark;
        break;
      case Address.TYPE_HISTORY:
        // History entries with a name show a star, and those without a name show the archive icon.
        if (Helper.isNotNullOrEmpty(stop.getName())) {
          image = R.drawable.icon_star;
        }
        else {
          image = R.drawable.icon_archive;
        }
        break;
      case Address.TYPE_STREET:
        image = R.drawable.icon_street;
        break;
      case Address.TYPE_OBJECT:
        image = R.drawable.icon_home;
        break;
    }
    if(image!=-1) {
      holder.image.setImageDrawable(context.getResources().getDrawable(image));
    }
    else {
      holder.image.setImageDrawable(null);
    }
    // The top line is hidden when the object name is empty, leaving only the address line.
    if(!TextUtils.isEmpty(stop.getObjectName())) {
      holder.top.setVisibility(View.VISIBLE);
      holder.top.setText(stop.getObjectName());
    }
    else{
      holder.top.setVisibility(View.GONE);
    }
    holder.bottom.setText(stop.getObjectAddress());
    return convertView;
  }

  @Override
  public Address getItem(int position) {
    return list.get(position);
  }

  static class ViewHolderItem {

    ImageView image;
    TextView top;
    TextView bottom;
    View addButton;
  }
}
