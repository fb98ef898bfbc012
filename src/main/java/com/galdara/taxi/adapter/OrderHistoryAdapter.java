/*
 * Lists orders from two server arrays that are matched by order id. The list items decide the row
 * count, order and ids, and the OrderInfo records supply the details shown. setItems stores both
 * arrays, sorts the list items with OrderUtil.sort and notifies the list. getView reuses one
 * ViewHolder per row view, and fill finds the matching OrderInfo and writes cost, status,
 * addresses, time and driver. mOrderInfos is read through its length, so setItems must run before
 * getOrderInfo is called or any row is filled.
 */
package com.galdara.taxi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdara.taxi.R;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.common.utils.OrderUtil;
import com.galdara.taxi.common.utils.TextUtil;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;

import java.text.SimpleDateFormat;

public class OrderHistoryAdapter extends BaseAdapter {

  private LayoutInflater mInflater;
  /**
   * Drives getCount, getItem and getItemId. It is null until setItems, which keeps the list at
   * zero rows.
   */
  private Response.OrderListQueryResponse.OrderListItem[] mOrderListItems;
  private ApiStructures.OrderInfo[] mOrderInfos;
  private boolean current;

  public OrderHistoryAdapter(Context context, boolean isCurrent) {
    mInflater = LayoutInflater.from(context);
    current = isCurrent;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // Inflates and looks up the child views only once per row view, then reuses the holder stored
    // in the tag.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.order_history_item, parent, false);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    holder.fill(position);
    return convertView;
  }

  public void setItems(ApiStructures.OrderInfo[] pItems, Response.OrderListQueryResponse.OrderListItem[] pOrderListItems) {
    mOrderInfos = pItems;
    mOrderListItems = pOrderListItems;
    // Sorted before notifying, so each position in getView and getItemId refers to the sorted
    // order.
    OrderUtil.sort(mOrderListItems);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mOrderListItems != null ? mOrderListItems.length : 0;
  }

  @Override
  public Object getItem(int position) {
    return mOrderListItems[position];
  }

  /**
   * Linear search by order id that returns null when no record matches.
   */
  public ApiStructures.OrderInfo getOrderInfo(long id) {
    for (int i = 0; i < mOrderInfos.length; i++) {
      if (id == mOrderInfos[i].OrderId) return mOrderInfos[i];
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    return mOrderListItems[position].Id;
  }

  private class ViewHolder {

    ImageView driverImage;
    TextView cost;
    TextView status;
    TextView time;
    TextView date;
    TextView startAddress;
    TextView startAddressCity;
    TextView endAddress;
    TextView endAddressCity;
    TextView driverInfo;
    TextView carNumber;
    TextView order_status;

    public ViewHolder(View pView) {
      driverImage = (ImageView) pView.findViewById(R.id.im_driver_image);
      cost = (TextView) pView.findViewById(R.id.tv_cost);
      status = (TextView) pView.findViewById(R.id.tv_status);
      time = (TextView) pView.findViewById(R.id.tv_time);
      date = (TextView) pView.findViewById(R.id.tv_date);
      startAddress = (TextView) pView.findViewById(R.id.start_address);
      startAddressCity = (TextView) pView.findViewById(R.id.start_address_city);
      endAddress = (TextView) pView.findViewById(R.id.end_address);
      endAddressCity = (TextView) pView.findViewById(R.id.end_address_city);
      driverInfo = (TextView) pView.findViewById(R.id.driver_info);
      carNumber = (TextView) pView.findViewById(R.id.tv_car_number);
      order_status = (TextView) pView.findViewById(R.id.tv_order_status);
    }

    void fill(int position) {
      Response.OrderListQueryResponse.OrderListItem lItem = mOrderListItems[position];
      ApiStructures.OrderInfo lInfo = null;
      // Same id match as getOrderInfo. lInfo stays null when no detail record carries the list
      // item's id.
      for (int i = 0; i < mOrderInfos.length; i++) {
        if (lItem.Id == mOrderInfos[i].OrderId) {
          lInfo = mOrderInfos[i];
          break;
        }
      }
      // Any exception, such as a null lInfo, is swallowed, so the row keeps whatever it showed
      // before, possibly a recycled row's old data.
      try {

        // The amount is FactPayment divided by 100, followed by a currency label. SIMPLE builds
        // use the uah string and all others the tng string.
        int currencyResId = Flavour.getBuildType() == Flavour.Type.SIMPLE ? R.string.uah : R.string.tng;
        cost.setText(lInfo.FactPayment / 100 + " " + cost.getResources().getString(currencyResId));

        if (lItem.SubStatus != null && status != null) {
          status.setText(lItem.SubStatus.getNameResId());
        }

        fillAddress(lInfo);
        fillTime(lInfo);
        fillDriver(lInfo);

        if (lItem.SubStatus != null) {
          status.setText(lItem.SubStatus.getNameResId());
        }
        // Only non-simple builds color the status: red for CompleteUnsuccessfully, green for any
        // other status. Simple builds keep the layout's color.
        if(!Flavour.isSimple()){
          if(lItem.Status == Enums.OrderStt.CompleteUnsuccessfully){
            status.setTextColor(Color.RED);
          }
          else{
            status.setTextColor(Color.GREEN);
          }
        }
      } catch (Exception e) {

      }
    }

    /**
     * The driver block depends on CarNumber being present, although the car view shows the model
     * and color rather than the number.
     */
    private void fillDriver(ApiStructures.OrderInfo pInfo) {
      if (pInfo.CarNumber != null) {
        driverInfo.setText(pInfo.DriverName);
        carNumber.setText(pInfo.CarmakerModel + ", " + pInfo.CarColorName);
        driverInfo.setVisibility(View.VISIBLE);
        carNumber.setVisibility(View.VISIBLE);
      }
      else {
        driverInfo.setVisibility(View.GONE);
        carNumber.setVisibility(View.GONE);
      }
    }

    /**
     * The time comes from PlannedSupply when set, otherwise from Created, and both are blank when
     * neither exists. Planned times use UserInfo.HOUR_MINUTE, while creation times use the local
     * HH:mm formatter.
     */
    private void fillTime(ApiStructures.OrderInfo pInfo) {
      SimpleDateFormat tF = new SimpleDateFormat("HH:mm");
      SimpleDateFormat dF = new SimpleDateFormat("dd MMMM");
      if (pInfo.PlannedSupply != null) {
        time.setText(UserInfo.HOUR_MINUTE.format(pInfo.PlannedSupply));
        date.setText(dF.format(pInfo.PlannedSupply));
      }
      else if (pInfo.Created == null) {
        time.setText("");
        date.setText("");
      }
      else {
        time.setText(tF.format(pInfo.Created));
        date.setText(dF.format(pInfo.Created));
      }
    }

    /**
     * A city label appears only when the town differs from the user's region name. A null TownName
     * is not equal to it, and TextUtils.isEmpty(null) is true, so the label is hidden either way.
     */
    private void fillAddress(ApiStructures.OrderInfo pInfo) {
      String reg;
      UserInfo userInfo = UserInfo.getInstance(startAddress.getContext());
      if (userInfo.getRegion().RegionRU.equals(pInfo.TownName)) {
        reg = "";
      }
      else {
        reg = pInfo.TownName;
      }

      if (!TextUtils.isEmpty(reg)) {
        startAddressCity.setText(reg);
        startAddressCity.setVisibility(View.VISIBLE);
      }
      else {
        startAddressCity.setVisibility(View.GONE);
      }
      startAddress.setText(TextUtil.concat(pInfo.StreetName, pInfo.House));
      // The last order point is treated as the destination; with no points the end address is
      // cleared.
      if (pInfo.OrderPoints.length > 0) {
        ApiStructures.OrderPointInfo lInfo = pInfo.OrderPoints[pInfo.OrderPoints.length - 1];
        if (userInfo.getRegion().RegionRU.equals(lInfo.TownName)) {
          reg = "";
        }
        else {
          reg = lInfo.TownName;
        }
        if (!TextUtils.isEmpty(reg)) {
          endAddressCity.setText(reg);
          endAddressCity.setVisibility(View.VISIBLE);
        }
        else {
          endAddressCity.setVisibility(View.GONE);
        }
        endAddress.setText(TextUtil.concat(lInfo.StreetName, lInfo.House));
      }
      else {
        endAddressCity.setVisibility(View.GONE);
        endAddress.setText("");
      }
    }
  }
}
