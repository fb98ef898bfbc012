/*
 * Runs the driver search for the current order and lets the user pick one driver from the results.
 * A DriverSearcher, started when the view is created, reports estimated drivers to an anonymous
 * listener. That listener keeps only available drivers not flagged as bad for this order, sorts
 * them by estimated time to the start point, and fills a single-choice list. Picking a row stores
 * the driver on the shared order, and confirm needs that choice. After six empty results in a row,
 * or a network error, search stops and the screen polls the order status every ten seconds. While
 * resumed, a one-second task retitles the screen from the order's substatus.
 */
package com.galdara.taxi.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdara.taxi.R;
import com.galdara.taxi.adapter.DriverAdapter;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.command.DriverSearcher;
import com.galdara.taxi.common.utils.Helper;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class SearchCarFragment extends BaseFragment {
    private DriverAdapter mDriverAdapter;
    private DriverSearcher mDriverSearcher;
    private ListView mDriversLV;
    private TextView mOrderCostTextView;
    private View mWaitLayout;
    private View mConfirmBtn;
    private View mOutBtn;
    private View mRepeatSearchBtn;
    /**
     * Created with the fragment, so it posts to the looper of the thread that builds the fragment.
     * Both periodic runnables share it, and each lifecycle step cancels its runnable through it.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_car, container, false);
        mWaitLayout = rootView.findViewById(R.id.wait_layout);
        initDriverListView(rootView);
        mConfirmBtn = rootView.findViewById(R.id.button_confirm);
        mConfirmBtn.setOnClickListener(this);

        mOutBtn = rootView.findViewById(R.id.btn_out);
        mOutBtn.setOnClickListener(this);

        mRepeatSearchBtn = rootView.findViewById(R.id.btn_repeat_search);
        // Registered only when the layout provides this view.
        if (mRepeatSearchBtn != null)
            mRepeatSearchBtn.setOnClickListener(this);
        mOrderCostTextView = (TextView) rootView.findViewById(R.id.order_cost);

        initCostView();
        return rootView;
    }

    private void initCostView() {
        final ApiStructures.OrderInfo info = mUserInfo.getOrder().getOrderInfo();
        // Planned payment wins when it is non-zero, otherwise the fact payment is used. For
        // example, planned 0 and fact 350 shows 350.
        int cost = (info.PlannedPayment != 0 ? info.PlannedPayment : info.FactPayment);
        mOrderCostTextView.setText(initCost(cost));
    }

    private void initDriverListView(View rootView) {
        mDriversLV = (ListView) rootView.findViewById(R.id.driver_list);
        mDriversLV.setSelector(R.drawable.list_light_grey_yellow_selector);
        // Single choice keeps one highlighted row, matching the single driver the click listener
        // writes into the order.
        mDriversLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDriversLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ApiStructures.OrderEstimatedDriver item = (ApiStructures.OrderEstimatedDriver) parent.getAdapter().getItem(position);
                // remember the selected driver in the order
                mUserInfo.getOrder().setDriver(item);
            }
        });
        // The adapter's own list is what shouldUpdateDriverAdapter compares against each new
        // search result.
        mDriverAdapter = new DriverAdapter(getMainActivity());
        mDriversLV.setAdapter(mDriverAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.choose_driver));
        // The listener is an anonymous object, so its empty-result counter lives across all
        // callbacks of this one searcher.
        mDriverSearcher = new DriverSearcher(getMainActivity(),
                new DriverSearcher.OnDriverSearchListener() {

                    private static final int SEARCH_MAX_TIME = 20000; // 20 sec
                    // Integer division gives 120000 / 20000 = 6, so search gives up on the sixth
                    // empty result in a row.
                    private final int SEARCH_MAX_TIMES_COUNT = (int) Math.ceil(2 * 60 * 1000 / SEARCH_MAX_TIME); // two minutes
                    private int mUnsuccessfulSearchesCounter = 0;

                    @Override
                    public void onDriversFound(ApiStructures.OrderEstimatedDriver[] drivers) {
                        // The set arrives already sorted and filtered to available drivers. The
                        // iterator's own remove() then drops drivers the restore manager has
                        // marked bad for this order id, without breaking the ongoing traversal.
                        TreeSet<ApiStructures.OrderEstimatedDriver> freeDrivers = getDriversSet(drivers);
                        final int orderId = mUserInfo.getOrder().getId();
                        Iterator<ApiStructures.OrderEstimatedDriver> iterator = freeDrivers.iterator();
                        while (iterator.hasNext()) {
                            if (getMainActivity().getRestoreManager().mBadDrivers.containsDriver(orderId, iterator.next().DriverId)) {
                                iterator.remove();
                            }
                        }

                        if (!freeDrivers.isEmpty()) {
                            mUnsuccessfulSearchesCounter = 0;
                            // Rows are rebuilt only when the set of drivers changed, so an
                            // unchanged result keeps the user's current selection.
                            if (shouldUpdateDriverAdapter(freeDrivers)) {
                                // A choice made on the old list no longer matches its rows.
                                mUserInfo.getOrder().setDriver(null);
                                mDriversLV.clearChoices();
                                mDriverAdapter.getDrivers().clear();
                                for (ApiStructures.OrderEstimatedDriver driver : freeDrivers) {
                                    mDriverAdapter.getDrivers().add(driver);
                                }
                                mDriverAdapter.notifyDataSetChanged();

                                mDriversLV.setVisibility(View.VISIBLE);
                                mWaitLayout.setVisibility(View.GONE);
                            }
                        } else {
                            // The counter counts consecutive empty results only, because any
                            // non-empty result resets it above.
                            mUnsuccessfulSearchesCounter++;
                            // Clears the shown list and the chosen driver right away so no stale
                            // driver stays selectable or confirmable while waiting.
                            mUserInfo.getOrder().setDriver(null);
                            mDriverAdapter.setDrivers(new ArrayList<ApiStructures.OrderEstimatedDriver>(0));
                            mDriverAdapter.notifyDataSetChanged();

                            mDriversLV.setVisibility(View.GONE);
                            mWaitLayout.setVisibility(View.VISIBLE);

                            // On the sixth consecutive empty result, search stops and the counter
                            // is zeroed for a later resumeSearch. The screen then switches to
                            // non-search mode, which shows the repeat button and starts status
                            // polling.
                            if (mUnsuccessfulSearchesCounter >= SEARCH_MAX_TIMES_COUNT) {
                                mDriverSearcher.stopSearch();
                                mUnsuccessfulSearchesCounter = 0;
                                Toast.makeText(getActivity(), R.string.drivers_not_found, Toast.LENGTH_LONG).show();
                                setSearchMode(false);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable error, boolean isNetworkError) {
                        // Only network errors end the search. Any other error shows a toast, and
                        // the searcher keeps running.
                        String message = isNetworkError ? "Network error" : error.getMessage();
                        Toast.makeText(getActivity(), "Error while search " + message, Toast.LENGTH_LONG).show();
                        if (isNetworkError) {
                            mDriverSearcher.stopSearch();
                            setSearchMode(false);
                        }
                    }
                });
        // Search mode is entered right after starting, which also cancels any status poll left
        // pending.
        mDriverSearcher.startSearch();
        setSearchMode(true);
    }

    /**
     * Returns true unless the shown list has the same size as the new set and every shown driver
     * is found in it. Shown {A,B} and new {B,A} gives false; shown {A,B} and new {A,C} gives true.
     * Because contains() uses the set's comparator, a shown driver whose estimated duration
     * changed is not found, so the list is rebuilt.
     */
    private boolean shouldUpdateDriverAdapter(TreeSet<ApiStructures.OrderEstimatedDriver> freeDrivers) {
        boolean value = true;
        if (mDriverAdapter != null && mDriverAdapter.getDrivers().size() == freeDrivers.size()) {
            List<ApiStructures.OrderEstimatedDriver> adapterDrivers = mDriverAdapter.getDrivers();
            // no update needed only if every shown driver is still free
            value = false;
            for (ApiStructures.OrderEstimatedDriver driver : adapterDrivers) {
                if (!freeDrivers.contains(driver)) {
                    value = true;
                    break;
                }
            }
        }
        return value;
    }

    private TreeSet<ApiStructures.OrderEstimatedDriver> getDriversSet(ApiStructures.OrderEstimatedDriver[] drivers) {
        // Drivers are ordered by ascending estimated duration to the start point, so the shortest
        // estimate comes first. Two entries matching on duration, driver and provider compare
        // equal, and the set keeps only the first.
        TreeSet<ApiStructures.OrderEstimatedDriver> freeDrivers = new TreeSet<ApiStructures.OrderEstimatedDriver>(
                new Comparator<ApiStructures.OrderEstimatedDriver>() {
                    @Override
                    public int compare(ApiStructures.OrderEstimatedDriver driver1, ApiStructures.OrderEstimatedDriver driver2) {
                        // Equal durations are ordered by driver and provider, so only a driver equal
                        // to another (as equals has it) compares 0; contains() relies on that.
                        if (driver1.EstimatedDurationToStartPoint != driver2.EstimatedDurationToStartPoint)
                            return driver1.EstimatedDurationToStartPoint > driver2.EstimatedDurationToStartPoint ? 1 : -1;
                        if (driver1.DriverId != driver2.DriverId)
                            return driver1.DriverId > driver2.DriverId ? 1 : -1;
                        return Integer.compare(driver1.ProviderId, driver2.ProviderId);
                    }
                });
        // A null or empty array yields an empty set, which the listener counts as an unsuccessful
        // search.
        if (Helper.isNotNullOrEmpty(drivers)) {
            for (ApiStructures.OrderEstimatedDriver driver : drivers) {
                if (driver.DriverStatus == Enums.DriverShiftStt.Available) {
                    freeDrivers.add(driver);
                }
            }
        }
        return freeDrivers;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.button_confirm: {
                // The chosen driver is set by a list click and cleared whenever the rows are
                // rebuilt or emptied. Confirm therefore only proceeds with a driver from the rows
                // currently shown.
                if (mUserInfo.getOrder().getDriver() == null) {
                    Toast.makeText(getActivity(), getString(R.string.choose_item), Toast.LENGTH_SHORT).show();
                } else {
                    //stop driver search
                    mDriverSearcher.stopSearch();

                    // Search is stopped before leaving so the listener does not update this
                    // screen's views once it is gone. Not an archive order: the next screen asks
                    // the server for the chosen driver.
                    mUserInfo.setArchive(false);
                    getMainActivity().pushFragment(new GettingDriverFragment(), true);
                }
                break;
            }
            case R.id.btn_repeat_search: {
                restartOrder();
                break;
            }
            case R.id.btn_out: {
                // The back stack is cleared first, so going back from the orders list does not
                // return to this screen.
                getMainActivity().clearBackStack();
                getMainActivity().pushFragment(new CentralListOrdersFragment());
                break;
            }
        }
    }

    private void restartOrder() {
        // Asks the server to restart the order's process. On success the screen returns to search
        // mode, which also stops polling, and the same searcher resumes; its counter was already
        // zeroed when it gave up. On error only a toast appears, and the screen stays in
        // non-search mode with polling still running.
        getMainActivity().dispatchCommand(
                new NetworkCommands.RestartOrderApi(mUserInfo, new Request.OrderRestartProcessRequest(
                        mUserInfo.getOrder().getId())),
                new CallbackStub<Response.OrderRestartProcessResponse>() {
                    @Override
                    public void onSuccess(Response.OrderRestartProcessResponse response) {
                        setSearchMode(true);
                        mDriverSearcher.resumeSearch();
                    }

                    @Override
                    public void onError(Throwable error, boolean isNetworkError) {
                        String message = isNetworkError ? "Network error" : error.getMessage();
                        Toast.makeText(getActivity(), "Error while search " + message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Writes the server's status and substatus into the shared UserInfo order. updateRunable reads
     * that substatus every second to retitle the screen and to detect a client-rejection cancel.
     * The context is captured before the request, so the callback does not call getActivity().
     */
    private void checkStatus() {
        final Context context = getActivity();
        final Request.OrderStatusQueryRequest request = new Request.OrderStatusQueryRequest(mUserInfo, mUserInfo.getOrder().getId());
        dispatchCommand(new NetworkCommands.OrderStatusQueryApi(mUserInfo, request),
                new CallbackStub<Response.OrderStatusQueryResponse>() {
                    @Override
                    public void onSuccess(Response.OrderStatusQueryResponse response) {
                        UserInfo info = UserInfo.getInstance(context);
                        info.getOrder().setOrderStt(response.Response.Status);
                        info.getOrder().setOrderSubStt(response.Response.SubStatus);
                    }
                });
    }

    /**
     * Search mode shows confirm and the wait view, hides repeat, and cancels status polling.
     * Non-search mode does the reverse and schedules the first status poll ten seconds later.
     */
    private void setSearchMode(boolean isSearch) {
        if (isSearch) {
            mConfirmBtn.setVisibility(View.VISIBLE);
            mRepeatSearchBtn.setVisibility(View.GONE);
            mWaitLayout.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(updateStatusRunable);
        } else {
            mConfirmBtn.setVisibility(View.GONE);
            mRepeatSearchBtn.setVisibility(View.VISIBLE);
            mWaitLayout.setVisibility(View.GONE);
            mHandler.postDelayed(updateStatusRunable, 10000);
        }
    }

    /**
     * Retitles the screen from the order's substatus every second. On a client-rejection cancel it
     * leaves only the out button visible. Any exception is printed, and the next run is still
     * scheduled because the repost sits outside the try.
     */
    private Runnable updateRunable = new Runnable() {
        @Override
        public void run() {
            try {
                setTitle(getString(mUserInfo.getOrder().getOrderSubStt().getNameResId()));
                if (mUserInfo.getOrder().getOrderSubStt() == Enums.OrderSubStt.CancelledClientRejection) {
                    mOutBtn.setVisibility(View.VISIBLE);
                    mConfirmBtn.setVisibility(View.GONE);
                    mRepeatSearchBtn.setVisibility(View.GONE);
                    mWaitLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Polls the order status every ten seconds until setSearchMode(true) or onDetach removes it.
     */
    private Runnable updateStatusRunable = new Runnable() {
        @Override
        public void run() {
            checkStatus();
            mHandler.postDelayed(this, 10000);
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        //stop services and screen update callbacks
        mDriverSearcher.stopSearch();
        // The listener is detached so a result delivered after detach cannot reach this fragment's
        // views.
        mDriverSearcher.setDriverSearchListener(null);
        mDriverAdapter.clear();
        mHandler.removeCallbacks(updateRunable);
        mHandler.removeCallbacks(updateStatusRunable);
    }

    @Override
    public boolean onBackPressed() {
        // With no network, the rejection request is skipped and the app goes straight to the main
        // screen. Returning true in both branches consumes the back press.
        if (!getMainActivity().isNetworkConnected()) {
            Toast.makeText(getMainActivity(), getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
            getMainActivity().toMainScreen();
        } else {
            showRejectOrderDialog();
        }
        return true;
    }

    /**
     * OK sends the rejection; No only dismisses the dialog, and the search goes on.
     */
    private void showRejectOrderDialog() {
        final Context context = getActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(context.getString(R.string.regect_order_question));
        dialogBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                rejectOrder();
            }
        });
        dialogBuilder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted with no delay so the title reflects the current substatus as soon as the screen
        // resumes. onPause cancels it.
        mHandler.post(updateRunable);
    }

    @Override
    public void onPause() {
        super.onPause();

        mHandler.removeCallbacks(updateRunable);
    }

    /**
     * Sends the client-rejection request only while the fragment has an activity. On success the
     * local order is marked Cancelled. complete() returns to the main screen if the activity is
     * still there.
     */
    public void rejectOrder() {
        final UserInfo userInfo = UserInfo.getInstance(getMainActivity());
        final Request.OrderClientRejectionRequest request = new Request.OrderClientRejectionRequest(userInfo);
        if (getMainActivity() != null)
            getMainActivity().dispatchCommand(
                    new NetworkCommands.OrderClientRejectionApi(userInfo, request),
                    new CallbackStub<Response.OrderClientRejectionResponse>() {
                        @Override
                        public void onSuccess(Response.OrderClientRejectionResponse response) {
                            super.onSuccess(response);
                            userInfo.getOrder().setOrderStt(Enums.OrderStt.Cancelled);
                            Toast.makeText(getMainActivity(), getString(R.string.order_was_cancelled), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(Throwable error, boolean isNetworkError) {
                            super.onError(error, isNetworkError);
                            Toast.makeText(getMainActivity(), getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void complete() {
                            if (getMainActivity() != null)
                                getMainActivity().toMainScreen();
                        }
                    });
    }
}
