/*
 * Runs an order through a polling search for drivers. addOrder registers a new order on the
 * server, and startSearch picks up an order whose id UserInfo already holds; both arm the
 * repeating LooperRunnable after a 1000 ms delay. On each interval the state field decides which
 * commands go out through the activity's dispatchCommand: only the status query while ORDERED, and
 * order info, estimated drivers and status while CAR_SEARCH. Replies write status, sub-status and
 * order details into the shared UserInfo order and may move the state forward. Found drivers, and
 * failures of the add, status, driver and info requests, go to the listener, which may be null.
 */
package com.galdara.taxi.common.command;

import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galdara.taxi.BaseActivity;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.utils.LooperRunnable;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;

public class DriverSearcher {

    /**
     * Interval given to the LooperRunnable between polling ticks.
     */
    public static final int SEARCH_INTERVAL = 3000;
    private static final String TAG = DriverSearcher.class.getSimpleName();

    /**
     * NOT_ORDERED is the starting value, and a tick in that state sends nothing. ORDERED polls
     * only the status, and CAR_SEARCH also polls the drivers and the order info.
     */
    public enum SearchState {
        NOT_ORDERED, ORDERED, CAR_SEARCH
    }

    private final BaseActivity mBaseActivity;
    private final UserInfo mUserInfo;
    private SearchState mSearchState = SearchState.NOT_ORDERED;
    /**
     * Set once order info arrives. It gates onDriversFound and stops the info request from being
     * repeated on later ticks.
     */
    private boolean mIsOrderInfoGot;

    private OnDriverSearchListener mOnDriverSearchListener;

    /**
     * The tick reads the order id from UserInfo each time, so it follows whatever id addOrder last
     * stored.
     */
    private LooperRunnable mLooperRunnable = new LooperRunnable(SEARCH_INTERVAL, new LooperRunnable.ILooperCallback() {
        @Override
        public void onIntervalPassed() {
            if (mSearchState == SearchState.ORDERED) {
                checkStatus(mUserInfo.getOrder().getId());
            } else if (mSearchState == SearchState.CAR_SEARCH) {
                // In CAR_SEARCH each tick sends two requests: the driver list and the status, and
                // asks again for the order info while it has not arrived.
                if (!mIsOrderInfoGot) getOrderInfoById(mUserInfo.getOrder().getId());
                getEstimatedDrivers(mUserInfo.getOrder().getId());
                checkStatus(mUserInfo.getOrder().getId());
            }
        }
    });

    /**
     * UserInfo is fetched once through getInstance. Its order is the shared state that every
     * request reads and every reply updates.
     */
    public DriverSearcher(BaseActivity pBaseActivity, OnDriverSearchListener onDriverSearchListener) {
        mBaseActivity = pBaseActivity;
        mUserInfo = UserInfo.getInstance(pBaseActivity);
        mOnDriverSearchListener = onDriverSearchListener;
    }

    public void setSearchState(SearchState pSearchState) {
        mSearchState = pSearchState;
    }

    public void setDriverSearchListener(OnDriverSearchListener driverSearchListener) {
        mOnDriverSearchListener = driverSearchListener;
    }

    /**
     * Only stops the ticks. Commands already dispatched are not cancelled here, and their replies
     * still update UserInfo and reach the listener.
     */
    public void stopSearch() {
        mLooperRunnable.stop();
    }

    /**
     * Restarts ticking with the current state and order id. Nothing here resets the state.
     */
    public void resumeSearch() {
        mLooperRunnable.start();
    }

    /**
     * Sends AddNewOrder built from the current UserInfo. Polling starts only after the server
     * returns a non-zero id.
     */
    public void addOrder() {

        Request.AddNewOrderRequest addNewOrderRequest = new Request.AddNewOrderRequest(mUserInfo);

        mBaseActivity.dispatchCommand(
                new NetworkCommands.AddNewOrderApi(mUserInfo, addNewOrderRequest),
                new CallbackStub<Response.AddNewOrderResponse>() {
                    @Override
                    public void onSuccess(Response.AddNewOrderResponse result) {
                        super.onSuccess(result);
                        // A null Response is logged, and the listener is told of it as an error.
                        if (result.Response == null) {
                            Crashlytics.logException(new RuntimeException(result.getReason()));
                            onError(new RuntimeException(result.getReason()), false);
                        } else {
                            // Example: an id of 0 is reported to the listener as "Invalid
                            // parameters" and no polling starts. An id such as 42 is stored, the
                            // state becomes ORDERED, and the first tick comes 1000 ms later.
                            int orderId = result.Response.Id;
                            Log.d(TAG, "order registered id=" + orderId);
                            if (orderId == 0) {
                                if (mOnDriverSearchListener != null) {
                                    mOnDriverSearchListener.onError(new RuntimeException("Invalid parameters"), false);
                                }
                            } else {
                                mUserInfo.getOrder().setOrderStt(Enums.OrderStt.Created);
                                mSearchState = SearchState.ORDERED;
                                mUserInfo.getOrder().setId(orderId);
                                // The running flag is set before posting. The Handler is created
                                // on the thread that runs this callback, so that thread must have
                                // a Looper.
                                mLooperRunnable.setRunning(true);
                                new Handler().postDelayed(mLooperRunnable, 1000);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e, boolean isNetworkError) {
                        super.onError(e, isNetworkError);
                        if (mOnDriverSearchListener != null) {
                            mOnDriverSearchListener.onError(e, isNetworkError);
                        }
                    }
                }
        );
    }

    /**
     * Same start-up as a successful addOrder but with no request, so UserInfo must already hold
     * the order id that the ticks will poll.
     */
    public void startSearch() {
        mUserInfo.getOrder().setOrderStt(Enums.OrderStt.Created);
        mSearchState = SearchState.ORDERED;
        mLooperRunnable.setRunning(true);
        new Handler().postDelayed(mLooperRunnable, 1000);
    }

    /**
     * Queries the server status of orderId. Every tick calls it in both polling states.
     */
    private void checkStatus(final int orderId) {

        Request.OrderStatusQueryRequest orderStatusQueryRequest = new Request.OrderStatusQueryRequest(mUserInfo, orderId);
        mBaseActivity.dispatchCommand(
                new NetworkCommands.OrderStatusQueryApi(mUserInfo, orderStatusQueryRequest),
                new CallbackStub<Response.OrderStatusQueryResponse>() {
                    @Override
                    public void onSuccess(Response.OrderStatusQueryResponse result) {
                        // A reply without its Response is a failed reply, told to the listener.
                        if (result.Response == null) {
                            onError(new RuntimeException(result.getReason()), false);
                            return;
                        }
                        Log.d(TAG, "CheckStatus response " + result.Response.Status + " sub " + result.Response.SubStatus);
                        // A null status stops the ticks and places a new order through addOrder.
                        // The lines below still run and store that null status.
                        if (result.Response.Status == null) {
                            mLooperRunnable.stop();
                            addOrder();
                        }

                        mUserInfo.getOrder().setOrderStt(result.Response.Status);
                        mUserInfo.getOrder().setOrderSubStt(result.Response.SubStatus);
                        // The switch to CAR_SEARCH happens once. It needs status CarSearch,
                        // sub-status CarSearchClientSelect and a state that is not yet CAR_SEARCH,
                        // and it then requests info and drivers at once instead of waiting for the
                        // next tick.
                        if (Enums.OrderStt.CarSearch.equals(result.Response.Status) &&
                                Enums.OrderSubStt.CarSearchClientSelect.equals(result.Response.SubStatus)
                                && mSearchState != SearchState.CAR_SEARCH) {

                            getOrderInfoById(orderId);
                            getEstimatedDrivers(mUserInfo.getOrder().getId());
                            mSearchState = SearchState.CAR_SEARCH;

                        }
                    }

                    @Override
                    public void onError(Throwable e, boolean isNetworkError) {
                        super.onError(e, isNetworkError);
                        if (mOnDriverSearchListener != null) {
                            mOnDriverSearchListener.onError(e, isNetworkError);
                        }
                    }
                }
        );

    }

    /**
     * Asks for the drivers estimated for the order. The result reaches the listener only after
     * order info has arrived.
     */
    private void getEstimatedDrivers(final int orderId) {
        Request.OrderEstimatedDriversQueryRequest estimatedDriversQueryRequest
                = new Request.OrderEstimatedDriversQueryRequest(mUserInfo, orderId);
        mBaseActivity.dispatchCommand(
                new NetworkCommands.OrderEstimatedDriversQueryApi(mUserInfo, estimatedDriversQueryRequest),
                new CallbackStub<Response.OrderEstimatedDriversQueryResponse>() {
                    @Override
                    public void onSuccess(Response.OrderEstimatedDriversQueryResponse result) {
                        if (result.Response == null) {
                            onError(new RuntimeException(result.getReason()), false);
                            return;
                        }
                        // Any successful driver reply forces CAR_SEARCH, so later ticks poll info,
                        // drivers and status.
                        mSearchState = SearchState.CAR_SEARCH;
                        mUserInfo.getOrder().setOrderStt(result.Response.Status);
                        mUserInfo.getOrder().setOrderSubStt(result.Response.SubStatus);
                        Log.d(TAG, "SearchDriver " + result.Response.Status + " sub " + result.Response.SubStatus + " drivers ");
                        // Drivers that come before the order info are dropped, not queued. The
                        // next CAR_SEARCH tick fetches them again.
                        if (mOnDriverSearchListener != null && mIsOrderInfoGot) {
                            mOnDriverSearchListener.onDriversFound(result.Response.Drivers);
                        }
                    }

                    @Override
                    public void onError(Throwable e, boolean isNetworkError) {
                        super.onError(e, isNetworkError);
                        if (mOnDriverSearchListener != null) {
                            mOnDriverSearchListener.onError(e, isNetworkError);
                        }
                    }
                }
        );
    }

    /**
     * Package-visible. Copies FactPayment and OrderRoute from the reply into the stored order info
     * and sets mIsOrderInfoGot, which allows onDriversFound to be called.
     */
    void getOrderInfoById(final int orderId) {
        Request.OrderInfoQueryRequest orderInfoQueryRequest = new Request.OrderInfoQueryRequest(mUserInfo, orderId);
        mBaseActivity.dispatchCommand(
                new NetworkCommands.OrderInfoQueryApi(mUserInfo, orderInfoQueryRequest),
                new CallbackStub<Response.OrderInfoQueryResponse>() {
                    @Override
                    public void onSuccess(Response.OrderInfoQueryResponse orderInfoQueryResponse) {
                        if (orderInfoQueryResponse.Response == null) {
                            onError(new RuntimeException(orderInfoQueryResponse.getReason()), false);
                            return;
                        }
                        ApiStructures.OrderInfo orderInfo = orderInfoQueryResponse.Response.OrderInfo;
                        mUserInfo.getOrder().getOrderInfo().FactPayment = orderInfo.FactPayment;
                        mUserInfo.getOrder().getOrderInfo().OrderRoute = orderInfo.OrderRoute;
                        mIsOrderInfoGot = true;
                        Log.d(TAG, "OrderInfo " + orderInfo.Address);
                    }

                    @Override
                    public void onError(Throwable e, boolean isNetworkError) {
                        super.onError(e, isNetworkError);
                        if (mOnDriverSearchListener != null) {
                            mOnDriverSearchListener.onError(e, isNetworkError);
                        }
                    }
                }
        );
    }

    /**
     * Sends a client rejection only when the stored order id is not -1. Success marks the order
     * Cancelled locally, while errors go only to the stub, not the listener. Polling is not
     * stopped here.
     */
    public void rejectOrder() {
        if (mUserInfo.getOrder().getId() != -1) {
            Request.OrderClientRejectionRequest orderClientRejection =
                    new Request.OrderClientRejectionRequest(mUserInfo);


            mBaseActivity.dispatchCommand(
                    new NetworkCommands.OrderClientRejectionApi(mUserInfo, orderClientRejection),
                    new CallbackStub<Response.OrderClientRejectionResponse>() {
                        @Override
                        public void onSuccess(Response.OrderClientRejectionResponse result) {
                            super.onSuccess(result);
                            mUserInfo.getOrder().setOrderStt(Enums.OrderStt.Cancelled);
                            Log.d("Casey", "rejected");
                        }

                        @Override
                        public void onError(Throwable e, boolean isNetworkError) {
                            super.onError(e, isNetworkError);
                        }
                    }
            );
        }
    }


    /**
     * Implemented by the caller that shows the search. onError gets failures of the add, status,
     * driver and info requests, with the network flag passed through unchanged.
     */
    public interface OnDriverSearchListener {
        void onDriversFound(ApiStructures.OrderEstimatedDriver[] drivers);
        void onError(Throwable e, boolean isNetworkError);
    }




}
