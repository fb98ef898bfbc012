/*
 * Lists the user's orders from the last 30 days. When the view is created, one order list request
 * is sent. On success the count goes into the second title with Russian plural forms, and the
 * orders go into the adapter; an empty result or an error shows a message instead. Tapping a row
 * loads that order from history into the user's state and opens GettingDriverFragment.
 */
package com.galdara.taxi.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdara.taxi.R;
import com.galdara.taxi.adapter.OrderHistoryAdapter;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.command.Callback;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.UserInfo;

import java.util.Locale;

public class OrderHistoryFragment extends BaseDownloadToDBFragment {
    private ListView mHistoryLv;
    private OrderHistoryAdapter mAdapter;
    private TextView mSecondTitle;
    private TextView mErrorMessage;
    /**
     * Hidden once the request succeeds or fails.
     */
    private View progress;

    /**
     * The row id given by the adapter is used as the order id to find the order info, and the row
     * position gives the list item; both go to orderFromHistory.
     */
    private class ItemClicker implements ListView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long orderId)  {
            ApiStructures.OrderInfo orderInfo = mAdapter.getOrderInfo(orderId);
            Response.OrderListQueryResponse.OrderListItem orderListItem =(Response.OrderListQueryResponse.OrderListItem) mAdapter.getItem(position);

            UserInfo.getInstance(getActivity()).orderFromHistory(orderInfo,orderListItem);
            getMainActivity().pushFragment(new GettingDriverFragment(), true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The action bar and screen name are set up before the layout is inflated, each time the
        // view is created.
        initActionBar();
        getMainActivity().sendScreen(this.getClass().getSimpleName());
        return inflater.inflate(R.layout.fragment_order_history, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHistoryLv = (ListView) view.findViewById(R.id.lv_order_history);
        mAdapter = new OrderHistoryAdapter(getActivity(), false);
        mHistoryLv.setAdapter(mAdapter);
        progress = view.findViewById(R.id.progress);
        mSecondTitle = (TextView) view.findViewById(R.id.second_title);
        mErrorMessage = (TextView) view.findViewById(R.id.orders_infos);

        setTitle(getActivity().getString(R.string.history_title));

        // The window starts 30 days before now: 30L * 24 * 60 * 60 * 1000 = 2,592,000,000 ms. The
        // long suffix is needed because this exceeds the int maximum of 2,147,483,647.
        getMainActivity().dispatchCommand(
                new NetworkCommands.OrderListQueryApi(mUserInfo, new Request.OrderListQueryRequest(
                        mUserInfo,
                        (System.currentTimeMillis()) - 30L * 24L * 60L * 60L * 1000L,
                        System.currentTimeMillis(),
                        true,
                        false)),
                new Callback<Response.OrderListQueryResponse>() {
                    @Override
                    public void onSuccess(final Response.OrderListQueryResponse result) {
                        // The reply can arrive after the fragment is detached; with no activity
                        // the result is dropped. Otherwise the views are changed on the UI thread.
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setVisibility(View.INVISIBLE);
                                    // A null payload and an empty order array both show the
                                    // no-orders message and leave the list empty.
                                    if(result.Response == null){
                                        mErrorMessage.setText(R.string.you_have_no_orders);
                                    }else {
                                        if(result.Response.Orders == null || result.Response.Orders.length == 0){
                                            mErrorMessage.setText(R.string.you_have_no_orders);
                                        }else {
                                            Configuration conf = new Configuration(getResources().getConfiguration());
                                            // Builds Resources with the "ru" locale, on a copy of
                                            // the app's configuration, so the plural form follows
                                            // Russian rules.
                                            conf.locale = new Locale("ru");
                                            DisplayMetrics metrics = new DisplayMetrics();
                                            getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                            Resources resources = new Resources(getMainActivity().getAssets(), metrics, conf);
                                            // The full count chooses the plural form, as Russian
                                            // rules need (11 takes the form for many, not for 1).
                                            mSecondTitle.setText(resources.getQuantityString(R.plurals.plural_order, result.Response.Orders.length, result.Response.Orders.length));
                                            // Order infos and list items are passed as two arrays;
                                            // the click handler later reads them back by id and by
                                            // position.
                                            mAdapter.setItems(result.Response.OrderInfos,result.Response.Orders);
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable error, boolean isNetworkError) {
                        // When still attached, the list stays empty and the network error text is
                        // shown.
                        if(getActivity() != null) {
                            progress.setVisibility(View.INVISIBLE);
                            mErrorMessage.setText(R.string.network_error);
                        }
                    }

                    @Override
                    public void complete() {

                    }
                });

        // Set after the request is sent; until it succeeds, the list has no rows to click.
        mHistoryLv.setOnItemClickListener(new ItemClicker());
    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.title_action_bar;
    }
}
