/*
 * Shows the signed-in user's orders from the last seven days and refreshes them every five seconds
 * while the fragment is resumed. onResume schedules a timer task that calls updateOrders, which
 * dispatches an order-list query through the main activity. The reply is applied on the UI thread,
 * either showing a no-orders message or filling the adapter and a count title. onPause cancels the
 * timer, so polling stops whenever the fragment leaves the foreground. Tapping a row hands that
 * row's order info and list item to the UserInfo singleton and opens GettingDriverFragment.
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
import java.util.Timer;
import java.util.TimerTask;

public class OrdersCurrentFragment extends BaseDownloadToDBFragment {

    private ListView mHistoryLv;
    private OrderHistoryAdapter mAdapter;
    /**
     * Created in onCreateView and created again in onResume once onPause has cancelled it, because
     * a cancelled Timer accepts no new tasks.
     */
    private Timer mTimer;
    private View progress;
    private TextView mErrorMessage;
    private TextView mSecondTitle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initActionBar();
        mTimer = new Timer();
        return inflater.inflate(R.layout.fragment_order_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHistoryLv = (ListView) view.findViewById(R.id.lv_order_history);
        mAdapter = new OrderHistoryAdapter(getActivity(), true);
        mHistoryLv.setAdapter(mAdapter);
        progress = view.findViewById(R.id.progress);
        setTitle(getActivity().getString(R.string.current_orders_title));
        mSecondTitle = (TextView) view.findViewById(R.id.second_title);
        mErrorMessage = (TextView) view.findViewById(R.id.orders_infos);
        mHistoryLv.setOnItemClickListener(new ItemClicker());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on the timer's own thread rather than the UI thread, which is why the reply
        // handling below posts its view changes with runOnUiThread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                updateOrders();
            }
        };
        try {
            // The first run happens at once (delay 0), then every 5000 ms. After onPause has
            // cancelled the timer, Timer.schedule throws IllegalStateException, so the catch
            // builds a fresh Timer and schedules the same task on it.
            mTimer.schedule(task, 0, 5000);
        } catch (Exception e) {
            mTimer = new Timer();
            mTimer.schedule(task, 0, 5000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling drops every pending run, so no query is sent while the fragment is paused;
        // the next onResume has to replace this Timer.
        mTimer.cancel();
    }

    private void updateOrders() {
        // The window runs from seven days ago to now: 1000*60*60*24*7 = 604,800,000 ms, which fits
        // in an int before it is subtracted from the long time.
        getMainActivity().dispatchCommand(new NetworkCommands.OrderListQueryApi(mUserInfo, new Request.OrderListQueryRequest(mUserInfo, System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7, System.currentTimeMillis(), false, false)),
                new Callback<Response.OrderListQueryResponse>() {
                    @Override
                    public void onSuccess(final Response.OrderListQueryResponse result) {
                        // The reply can arrive after the fragment has left its activity; without
                        // an activity there are no views to update, so the reply is dropped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The progress view is hidden on every successful reply,
                                    // whether or not it holds orders.
                                    progress.setVisibility(View.INVISIBLE);
                                    // Each poll replaces what the last one showed.
                                    if (result.Response == null || result.Response.Orders == null || result.Response.Orders.length == 0) {
                                        mErrorMessage.setText(getString(R.string.you_have_no_orders));
                                        mErrorMessage.setVisibility(View.VISIBLE);
                                        mSecondTitle.setText("");
                                        mAdapter.setItems(null, new Response.OrderListQueryResponse.OrderListItem[0]);
                                    } else {
                                        mErrorMessage.setVisibility(View.GONE);
                                        Configuration configuration = new Configuration(getResources().getConfiguration());
                                        // Builds a separate Resources with the "ru" locale, on a
                                        // copy of the configuration, so the plural form follows
                                        // Russian rules regardless of the device locale.
                                        configuration.locale = new Locale("ru");
                                        DisplayMetrics defaultMetrics = new DisplayMetrics();
                                        getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(defaultMetrics);
                                        Resources resources = new Resources(getMainActivity().getAssets(), defaultMetrics, configuration);
                                        // The full count selects the form, as Russian rules need
                                        // (11 orders takes the form for many, not for 1).
                                        mSecondTitle.setText(resources.getQuantityString(R.plurals.plural_order,
                                                result.Response.Orders.length,
                                                result.Response.Orders.length));
                                        // OrderInfos travels with the orders so that ItemClicker
                                        // can later fetch a row's info through the adapter by row
                                        // id.
                                        mAdapter.setItems(result.Response.OrderInfos, result.Response.Orders);
                                    }
                                }
                            });
                        }
                    }

                    // A failed poll leaves the screen as it was, and the next timer run tries
                    // again.
                    @Override
                    public void onError(Throwable error, boolean isNetworkError) {

                    }

                    @Override
                    public void complete() {

                    }
                });

    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.title_action_bar;
    }

    private class ItemClicker implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The order info is looked up by row id and the list item by position, both from the
            // same adapter, and the two are handed on together.
            ApiStructures.OrderInfo orderInfo = mAdapter.getOrderInfo(id);
            Response.OrderListQueryResponse.OrderListItem listItem = (Response.OrderListQueryResponse.OrderListItem) mAdapter.getItem(position);
            UserInfo.getInstance(getActivity()).orderFromHistory(orderInfo, listItem);
            getMainActivity().pushFragment(new GettingDriverFragment(), true);
        }
    }
}
