/*
 * Shows an order while the app waits for and then follows a driver: it renders price, status and
 * driver details from the order held in mUserInfo, draws the route on a child RouteMapFragment,
 * and polls the server. For a non-archive order with a stored driver entry, onCreateView asks the
 * server for driver selection and, once a status comes back, starts a looping task with interval
 * 3000 that queries status and order info; for an archive order the info is reloaded once and
 * onResume starts the same loop. Status replies update the stored order, move the driver marker,
 * reveal the driver panel once a driver is confirmed, and may open the car search when the driver
 * refuses. A 30-second timer, started while the order status ordinal is 1 or 2, offers to cancel
 * and re-create the order at a higher price; the back and drawer buttons offer exit or
 * cancellation depending on status.
 */
package com.galdara.taxi.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galdara.taxi.BaseActivity;
import com.galdara.taxi.R;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.NetworkCommands.AvailableDriversApi;
import com.galdara.taxi.common.api.NetworkCommands.OrderInfoQueryApi;
import com.galdara.taxi.common.api.NetworkCommands.OrderStatusQueryApi;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Request.AddNewOrderRequest;
import com.galdara.taxi.common.api.Request.AvailableDriversQueryRequest;
import com.galdara.taxi.common.api.Request.OrderInfoQueryRequest;
import com.galdara.taxi.common.api.Request.OrderStatusQueryRequest;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.api.Response.OrderInfoQueryResponse;
import com.galdara.taxi.common.api.Response.OrderStatusQueryResponse;
import com.galdara.taxi.common.network.cache.ImageCache;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.common.utils.LooperRunnable;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.ApiStructures.AddressInfo;
import com.galdara.taxi.models.ApiStructures.OrderEstimatedDriver;
import com.galdara.taxi.models.ApiStructures.OrderInfo;
import com.galdara.taxi.models.DriverInfo;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;
import com.galdara.taxi.view.CommandsPopupWindow;
import com.google.android.gms.maps.model.LatLng;

import static com.galdara.taxi.models.Enums.OrderStt.Cancelled;
import static com.galdara.taxi.models.Enums.OrderStt.CarOnRoad;
import static com.galdara.taxi.models.Enums.OrderStt.Created;
import static com.galdara.taxi.models.Enums.OrderStt.InProgress;

/**
 * Uses mUserInfo, dispatchCommand, setTitle and the onClick routing from BaseFragment; the
 * fragment registers itself as click listener for the driver panel, the open/close toggle and the
 * commands button.
 */
public class GettingDriverFragment extends BaseFragment {

    private static final String TAG = GettingDriverFragment.class.getSimpleName();
    private TextView mOrderCostTextView;
    private CommandsPopupWindow mPopupWindow;
    private DriverInfo[] drivers = new DriverInfo[0];
    /**
     * Shown when the order has no assigned driver and toggled by the driver panel or the
     * open_close icon; initOtherViews hides it each time it runs.
     */
    private View shortOrderView;
    private View view;
    /**
     * Null while no timer is running; initializeAndStartCountDownTimer tests for null so it never
     * starts a second timer, and stopCountDownTimer cancels it and resets it to null.
     */
    private CountDownTimer mIncreaseCostCountDownTimer;
    /**
     * True from onSaveInstanceState until the next onResume; checkStatus reads it so it does not
     * push a fragment while the state is saved.
     */
    private boolean mIsInSaveState;
    private View driverPanel;
    private ImageView mCarImage;
    private TextView mTimeTV;
    private TextView mStatusTV;
    /**
     * Found in onActivityCreated through the child fragment manager; the network callbacks and
     * checkStatus draw route, positions and available drivers through it.
     */
    private RouteMapFragment mRouteMapFragment;
    /**
     * Null until startMonitorDriver first runs; onResume treats a non-null value as a sign that
     * polling was started before and has to be restarted.
     */
    private LooperRunnable mLooperRunnable;
    /**
     * Its image tracks shortOrderView: addition_2 while the short view is hidden, addition_2_open
     * while it is shown.
     */
    private ImageView open_close;
    private View driverLocBtn;
    private View myLocBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The price timer starts at creation only when the status ordinal is 1 or 2; onTick and
        // onFinish test the same two ordinals, so the timer stops by itself once the status moves
        // on.
        if (mUserInfo.getOrder().getOrderStt().ordinal()==1 || mUserInfo.getOrder().getOrderStt().ordinal()==2)
            initializeAndStartCountDownTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getMainActivity().sendScreen(getClass().getSimpleName());

        view = inflater.inflate(R.layout.fragment_getting_driver, container, false);

        // The whole driver panel is clickable and, in onClick, toggles the short order view
        // exactly like the open_close icon.
        driverPanel = view.findViewById(R.id.smth);
        driverPanel.setOnClickListener(this);
        driverLocBtn = view.findViewById(R.id.to_dr_loc);
        myLocBtn = view.findViewById(R.id.to_my_loc);

        // initTextViews also fills the cost view, and initOtherViews hides shortOrderView, so the
        // no-driver check below has to come after these calls to be able to show it again.
        initTextViews(view);
        initOtherViews(view);
        initPopupWindow(view);

        // With no driver object, or a driver whose DriverId is -1, the driver panel is hidden and
        // the short order view shown; checkStatus reverses this once the server confirms a driver.
        if (mUserInfo.getOrder().getDriver() == null || mUserInfo.getOrder().getDriver().DriverId == -1) {
            driverPanel.setVisibility(View.GONE);
            shortOrderView.setVisibility(View.VISIBLE);
        }

        // An archive order is reloaded once by its OrderId and the stored OrderInfo is replaced by
        // the reply; any other order goes through requestDriver, which starts polling.
        if (mUserInfo.isArchive()) {
            dispatchCommand(new OrderInfoQueryApi(mUserInfo, new OrderInfoQueryRequest(mUserInfo, mUserInfo.getOrder().getOrderInfo().OrderId)),
                    new CallbackStub<OrderInfoQueryResponse>() {
                        @Override
                        public void onSuccess(OrderInfoQueryResponse t) {
                            super.onSuccess(t);

                            mUserInfo.getOrder().setOrderInfo(t.Response.OrderInfo);

                            // The route is redrawn from the fresh info; when it has no points, the
                            // address is geocoded and the map is drawn a second time when that
                            // reply arrives.
                            mRouteMapFragment.setRoute(mUserInfo.getOrder().getOrderInfo().getGeoRoute());

                            if (mUserInfo.getOrder().getOrderInfo().getGeoRoute().length == 0)
                                getCoordinatesByAddress(mUserInfo);

                            mRouteMapFragment.setMyPosition();
                            mRouteMapFragment.updateMap(true);

                            // mTimeTV is only assigned when the order has a driver, so the planned
                            // supply time is written only in that case.
                            if (t.Response.OrderInfo.PlannedSupply!=null && mTimeTV!=null) {
                                mTimeTV.setText(UserInfo.HOUR_MINUTE.format(t.Response.OrderInfo.PlannedSupply));
                            }
                        }
                    });
        } else {
            requestDriver();
        }

        return view;
    }

    /**
     * Geocodes the stored order's house, street and town. Only a reply with at least one point
     * changes anything: the first point becomes a one-entry OrderRoute with PointNumber 0,
     * replacing the route, and the map is redrawn; a null or empty reply leaves route and map as
     * they were.
     */
    private void getCoordinatesByAddress(UserInfo user) {
        AddressInfo addressInfo = new AddressInfo();
        addressInfo.House = mUserInfo.getOrder().getOrderInfo().House;
        addressInfo.StreetName = mUserInfo.getOrder().getOrderInfo().StreetName;
        addressInfo.TownName = mUserInfo.getOrder().getOrderInfo().TownName;
        NetworkCommands.GPSByAddressApi command = new NetworkCommands.GPSByAddressApi(mUserInfo, new Request.PointsByGPSQueryRequest(mUserInfo, addressInfo));
        dispatchCommand(command, new CallbackStub<Response.GPSByAddressResponse>() {
            @Override
            public void onSuccess(Response.GPSByAddressResponse response) {
                if (response != null && response.Response != null && response.Response.Points != null && response.Response.Points.length > 0) {
                    double lat = response.Response.Points[0].GPSLat;
                    double lon = response.Response.Points[0].GPSLon;

                    ApiStructures.OrderRouteInfo routeInfo = new ApiStructures.OrderRouteInfo();
                    routeInfo.GPSlat = lat;
                    routeInfo.GPSlon = lon;
                    routeInfo.PointNumber = 0;
                    mUserInfo.getOrder().getOrderInfo().OrderRoute = new ApiStructures.OrderRouteInfo[1];
                    mUserInfo.getOrder().getOrderInfo().OrderRoute[0] = routeInfo;
                    mRouteMapFragment.setRoute(mUserInfo.getOrder().getOrderInfo().getGeoRoute());
                    mRouteMapFragment.setMyPosition();
                    mRouteMapFragment.updateMap(true);
                }
            }
        });
    }

    /**
     * Fills status, price and driver fields from the stored order. checkStatus calls it again on
     * the same view once driver info arrives, so each call overwrites the texts rather than adding
     * to them.
     */
    private void initTextViews(View view) {
        OrderEstimatedDriver driver = mUserInfo.getOrder().getDriver();
        OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();

        mStatusTV = (TextView) view.findViewById(R.id.tv_order_status);
        // getNameResId yields a string resource id, so setText resolves it to the localized status
        // name.
        mStatusTV.setText(mUserInfo.getOrder().getOrderSubStt().getNameResId());

        ((TextView) view.findViewById(R.id.tv_price)).setText((orderInfo.FactPayment / 100) + " " + (Flavour.getBuildType() == Flavour.Type.SIMPLE ? getActivity().getString(R.string.uah) : "тнг"));

        // This title view holds either the cost or, for a preorder, the processing message built
        // in initCostView.
        mOrderCostTextView = (TextView) view.findViewById(R.id.new_order_title);

        initCostView();

        // mTimeTV is set only here, so it stays null for an order without a driver. The colour
        // line falls back to an empty string and the shown name falls back to DriverName when
        // DriverFirstName is null.
        if (mUserInfo.getOrder().getDriver() != null) {
            mTimeTV = (TextView) view.findViewById(R.id.text_time);
            ((TextView) view.findViewById(R.id.tv_car_model_color)).setText(driver.CarMakerModel + "\n" + (driver.CarColorName != null ? driver.CarColorName : ""));
            ((TextView) view.findViewById(R.id.tv_car_number)).setText(driver.CarNumber);
            ((TextView) view.findViewById(R.id.tv_driver_name)).setText((driver.DriverFirstName != null ? driver.DriverFirstName : driver.DriverName));
        }
    }

    /**
     * Picks one of three displays. From InProgress on, FactPayment is shown divided by 100 with
     * integer division at 40sp, e.g. 12345 shows as "123" plus the flavour's suffix. A preorder
     * shows a message with the preorder start interval at 18sp. Otherwise initCost formats the
     * planned cost.
     */
    private void initCostView() {
        OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        if (mUserInfo.getOrder().getOrderStt().ordinal() >= Enums.OrderStt.InProgress.ordinal()) {
            mOrderCostTextView.setText((orderInfo.FactPayment / 100) + " " + getResources().getString(Flavour.isSimple() ? R.string.uah : R.string.tng));
            mOrderCostTextView.setTextSize(40f);
        } else {
            if (mUserInfo.getOrder().getOrderInfo().Preorder) {
                mOrderCostTextView.setText(getString(R.string.preorder_order_processing) + getMainActivity().getSharedHelper().getPreorderStartInterval() + getString(R.string.before_time_of_execution));
                mOrderCostTextView.setTextSize(18f);
            } else {
                // A PlannedPayment of 0 means no planned cost, so FactPayment is used; e.g.
                // planned 0 and fact 8000 passes 8000 to initCost.
                int cost = orderInfo.PlannedPayment != 0 ? orderInfo.PlannedPayment : orderInfo.FactPayment;
                mOrderCostTextView.setText(initCost(cost));
            }
        }
    }

    /**
     * Runs after every polled order info reply. It only changes the view once the sub-status
     * ordinal reaches InProgressWithClient, then shows FactPayment divided by 100 at 48sp; before
     * that the initial cost text stays. Any exception is swallowed.
     */
    private void updateCostView() {
        try {
            if (mUserInfo.getOrder().getOrderSubStt().ordinal() >= Enums.OrderSubStt.InProgressWithClient.ordinal()) {
                mOrderCostTextView.setText(mUserInfo.getOrder().getOrderInfo().FactPayment / 100 + " " + getResources().getString(Flavour.isSimple() ? R.string.uah : R.string.tng));
                mOrderCostTextView.setTextSize(48f);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the commands popup centred over the fragment view with the flag false, while the
     * commands button opens it with true. Archive orders return after inflation, so mPopupWindow
     * stays null for them and hidePopup does nothing.
     */
    private void initPopupWindow(View view) {
        try {
            LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.commands_popup, null);

            if (mUserInfo.isArchive()) return;

            mPopupWindow = new CommandsPopupWindow(popupView, getMainActivity(), false, mUserInfo);
            mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Wires the toggle and commands button, hides the short view and loads the car photo.
     * checkStatus calls it again once driver info is stored, which fetches the photo for the newly
     * assigned driver.
     */
    private void initOtherViews(View view) {
        open_close = (ImageView) view.findViewById(R.id.open_close);
        open_close.setOnClickListener(this);
        shortOrderView = view.findViewById(R.id.short_order_view);
        shortOrderView.setVisibility(View.GONE);
        view.findViewById(R.id.button_commands).setOnClickListener(this);

        mCarImage = (ImageView)view.findViewById(R.id.iv_car_photo);
        ImageCache imageCache = ImageCache.getInstance();
        if (mUserInfo.getOrder().getDriver() != null) {
            int driverId = mUserInfo.getOrder().getDriver().DriverId;
            // A cached bitmap is shown at once; on a miss a listener is set on the shared
            // ImageCache and the image is requested, and the listener shows the bitmap when it
            // arrives.
            Bitmap image = imageCache.get(driverId);
            if (image != null)
                mCarImage.setImageBitmap(image);
            else {
                imageCache.setOnImageReceivedListener(new ImageCache.OnImageReceivedListener() {
                    @Override
                    public void onImageReceived(Bitmap image, int driverId) {
                        mCarImage.setImageBitmap(image);
                    }
                });
                imageCache.requestImage(getMainActivity(), driverId);
            }
        }
    }

    /**
     * The title text depends on whether the build flavour is SIMPLE; initBackButton runs after the
     * title is set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (Flavour.getBuildType() == Flavour.Type.SIMPLE)
            setTitle(getResources().getString(R.string.get_driver_simple));
        else
            setTitle(getResources().getString(R.string.get_driver));
        initBackButton();
    }

    /**
     * The map fragment is a child declared in the layout, so it can only be looked up here, after
     * the views exist; it gets the two location buttons and the stored route before its first
     * update.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRouteMapFragment = (RouteMapFragment)getChildFragmentManager().findFragmentById(R.id.route_map_fragment);
        mRouteMapFragment.setButtons(driverLocBtn, myLocBtn);
        mRouteMapFragment.setRoute(mUserInfo.getOrder().getOrderInfo().getGeoRoute());
        mRouteMapFragment.setMyPosition();
        mRouteMapFragment.updateMap(true);
    }

    /**
     * Only runs when the stored order has a driver object. A reply with a non-null Status stores
     * status and sub-status and starts polling; a null status or an error leaves mLooperRunnable
     * null, so for a non-archive order onResume will not start polling either.
     */
    private void requestDriver() {
        if (mUserInfo.getOrder().getDriver() != null) {
            Request.OrderDriverSelectionRequest request = new Request.OrderDriverSelectionRequest(mUserInfo);
            dispatchCommand(new NetworkCommands.OrderDriverSelectionApi(mUserInfo, request), new CallbackStub<Response.OrderDriverSelectionResponse>() {
                @Override
                public void onSuccess(Response.OrderDriverSelectionResponse response) {
                    if (response.Response.Status != null) {
                        Log.d("Tester", "Driver requested " + response.Response.Status.toString());
                        mUserInfo.getOrder().setOrderStt(response.Response.Status);
                        mUserInfo.getOrder().setOrderSubStt(response.Response.SubStatus);
                        mStatusTV.setText(mUserInfo.getOrder().getOrderSubStt().getNameResId());
                        startMonitorDriver();
                    }
                }

                @Override
                public void onError(Throwable error, boolean isNetworkError) {
                    super.onError(error, isNetworkError);
                }
            });
        }
    }

    /**
     * Each interval queries status and order info for the stored order id and sets the title from
     * the sub-status; getString can throw when the fragment is detached, which is caught. Each
     * call replaces mLooperRunnable with a new loop, which is why onResume stops the old one
     * first.
     */
    private void startMonitorDriver() {
        mLooperRunnable = new LooperRunnable(3000, new LooperRunnable.ILooperCallback() {
            @Override
            public void onIntervalPassed() {
                checkStatus(mUserInfo.getOrder().getId());
                updateOrderInfo(mUserInfo.getOrder().getId());
                try{
                    setTitle(getString(mUserInfo.getOrder().getOrderSubStt().getNameResId()));
                }catch (Exception e) {e.printStackTrace();}
            }
        });

        mLooperRunnable.start();
    }

    /**
     * Sends one status query for order id and, in the BLACK flavour, one available-drivers query;
     * both are issued together, so the drivers query decides from the status stored by earlier
     * replies, not from this reply.
     */
    public void checkStatus(final int id) {
        OrderStatusQueryRequest request = new OrderStatusQueryRequest(mUserInfo, id);

        // Without an activity nothing is sent; the activity is captured so the callback can still
        // reach the restore manager and show toasts.
        if (getMainActivity() == null) return;
        final BaseActivity baseActivity = getMainActivity();

        dispatchCommand(new OrderStatusQueryApi(mUserInfo, request), new CallbackStub<OrderStatusQueryResponse>() {
                    @Override
                    public void onSuccess(OrderStatusQueryResponse response) {
                        UserInfo user = UserInfo.getInstance(baseActivity);
                        // An unsuccessful reply only shows a toast; stored status, map and views
                        // stay unchanged.
                        if (!response.Response.isSuccess()) {
                            Toast.makeText(getActivity().getApplicationContext(), "BAD RESPONCE FROM SERVER", Toast.LENGTH_SHORT).show();
                        } else {

                            // A driver counts as newly confirmed when none is stored and the
                            // sub-status ordinal is at least CarOnRoadDriverConfirmed but below
                            // CompleteWaitPay; the panel is shown and the order info is fetched to
                            // store the driver before the views are filled again.
                            if (user.getOrder().getDriver() == null && response.Response.SubStatus.ordinal() >= Enums.OrderSubStt.CarOnRoadDriverConfirmed.ordinal() &&
                                    response.Response.SubStatus.ordinal() <  Enums.OrderSubStt.CompleteWaitPay.ordinal()) {
                                driverPanel.setVisibility(View.VISIBLE);
                                shortOrderView.setVisibility(View.GONE);

                                dispatchCommand(new OrderInfoQueryApi(mUserInfo, new OrderInfoQueryRequest(mUserInfo, mUserInfo.getOrder().getOrderInfo().OrderId)),
                                        new CallbackStub<OrderInfoQueryResponse>() {
                                            @Override
                                            public void onSuccess(OrderInfoQueryResponse t) {
                                                super.onSuccess(t);

                                                mUserInfo.getOrder().setDriverInfo(t.Response.OrderInfo);

                                                initTextViews(getView());
                                                initOtherViews(getView());
                                            }
                                        });
                            }

                            // Checked again because the activity may be gone by the time this
                            // reply is handled.
                            if (getMainActivity() == null) return;

                            Log.d(TAG, "CheckStatus response " + response.Response.Status + " sub " + response.Response.SubStatus);

                            // A 0 in either coordinate is taken as no car position, so the driver
                            // marker is not moved, but the map is still refreshed.
                            if (response.Response.CarCurrentGPSlat != 0 && response.Response.CarCurrentGPSlon != 0) {
                                mRouteMapFragment.setMyPosition();
                                mRouteMapFragment.setDriverPosition(new LatLng(response.Response.CarCurrentGPSlat, response.Response.CarCurrentGPSlon));
                            }
                            mRouteMapFragment.updateMap(false);

                            // Detects the first switch to CarOnRoad by comparing with the stored
                            // status; this must come before the status is stored below, or the
                            // comparison would never see a change.
                            if (CarOnRoad.equals(response.Response.Status) && !user.getOrder().getOrderStt().equals(CarOnRoad)) {
                                getOrderInfoById(mUserInfo.getOrder().getId());
                                hidePopup();
                            }

                            // Any exception while storing the status or updating the label is
                            // swallowed, and the rest of this block is skipped with it.
                            try {
                                mUserInfo.getOrder().setOrderStt(response.Response.Status);
                                mUserInfo.getOrder().setOrderSubStt(response.Response.SubStatus);
                                mStatusTV.setText(mUserInfo.getOrder().getOrderSubStt().getNameResId());

                                // In non-Economy classes, returning to client selection means the
                                // driver turned the order down. The driver, if one is stored, is
                                // recorded as bad for this order and cleared, and the car search
                                // opens. This is skipped after onSaveInstanceState, when pushing a
                                // fragment is not allowed.
                                if (response.Response.SubStatus.equals(Enums.OrderSubStt.CarSearchClientSelect) && !mUserInfo.getOrder().getOrderInfo().CarClass.equals(Enums.CarClasses.Economy) && !mIsInSaveState) {
                                    if (user.getOrder().getDriver() != null)
                                        baseActivity.getRestoreManager().mBadDrivers.addDriver(id, user.getOrder().getDriver().DriverId);
                                    user.getOrder().setDriver(null);
                                    Toast.makeText(baseActivity, R.string.driver_refused, Toast.LENGTH_LONG).show();
                                    try {
                                            hidePopup();
                                            // Failing to push the car search screen is printed and
                                            // logged to Crashlytics instead of stopping the poll.
                                            getMainActivity().pushFragment(new SearchCarFragment(), false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Crashlytics.logException(e);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable error, boolean isNetworkError) {
                        super.onError(error, isNetworkError);
                    }
                });

            // In the BLACK flavour, while the status ordinal is at most CarSearch the map shows
            // available drivers; at later statuses the markers are cleared with an empty array.
            if (Flavour.getBuildType() == Flavour.Type.BLACK) {
               if (mUserInfo.getOrder().getOrderStt().ordinal() <= Enums.OrderStt.CarSearch.ordinal()) {

                dispatchCommand(new AvailableDriversApi(mUserInfo, new AvailableDriversQueryRequest(mUserInfo)),
                        new CallbackStub<Response.AvailableDriversQueryResponse>() {
                            @Override
                            public void onSuccess(Response.AvailableDriversQueryResponse availableDriversQueryResponse) {
                                super.onSuccess(availableDriversQueryResponse);
                                // A null driver list leaves the markers from the previous reply on
                                // the map.
                                if (availableDriversQueryResponse.Response.Drivers != null) {
                                    mRouteMapFragment.setDrivers(availableDriversQueryResponse.Response.Drivers);
                                }
                            }
                        });
            } else {
                   mRouteMapFragment.setDrivers(new DriverInfo[0]);
               }
            }

        }

    /**
     * Used on the switch to CarOnRoad and only writes the planned supply time; a failure to show
     * it is sent to Crashlytics along with the received PlannedSupply value.
     */
    private void getOrderInfoById(int id) {
        OrderInfoQueryRequest request = new OrderInfoQueryRequest(mUserInfo, id);

        dispatchCommand(new OrderInfoQueryApi(mUserInfo, request), new CallbackStub<OrderInfoQueryResponse>() {
            @Override
            public void onSuccess(OrderInfoQueryResponse response) {
                try {
                    // The time view is looked up, as this reply can come back before the driver
                    // details that set mTimeTV.
                    ((TextView) getView().findViewById(R.id.text_time)).setText(UserInfo.HOUR_MINUTE.format(response.Response.OrderInfo.PlannedSupply));
                } catch (Exception e) {
                    Crashlytics.logException(new Throwable("time error" + response.Response.OrderInfo.PlannedSupply));
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Hides the popup and stops polling; mLooperRunnable stays non-null, so onResume restarts
     * polling when the fragment comes back.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            hidePopup();
        } catch (Exception e) {
        }
        if (mLooperRunnable != null)
            mLooperRunnable.stop();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.smth:
            case R.id.open_close:
                // E.g. a visible short view is hidden and the icon set to addition_2; a hidden one
                // is shown and the icon set to addition_2_open.
                if (shortOrderView.getVisibility() == View.VISIBLE) {
                    open_close.setImageResource(R.drawable.addition_2);
                    shortOrderView.setVisibility(View.GONE);
                } else {
                    shortOrderView.setVisibility(View.VISIBLE);
                    open_close.setImageResource(R.drawable.addition_2_open);
                }

                break;
            case R.id.button_commands:
                LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.commands_popup, null);
                // Each press makes a new popup and replaces the stored reference, so hidePopup
                // dismisses only the most recent one.
                mPopupWindow = new CommandsPopupWindow(popupView, getMainActivity(), true, mUserInfo);
                mPopupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared here because fragment transactions are allowed again once the fragment is
        // resumed.
        mIsInSaveState = false;

        // Archive orders poll from the start; others once the driver request has started the
        // polling, which onStop stopped. One still running after a pause alone is replaced.
        if (mUserInfo.isArchive() || mLooperRunnable != null) {
            if (mLooperRunnable != null) mLooperRunnable.stop();
            startMonitorDriver();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after the state is saved so checkStatus skips pushing SearchCarFragment until the
        // next onResume.
        mIsInSaveState = true;
    }

    /**
     * Dismisses the popup only if one exists and is showing, and returns whether it did.
     */
    private boolean hidePopup() {
        boolean hidden = false;
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            hidden = true;
        }
        return hidden;
    }

    /**
     * Always consumes back. A showing popup is dismissed first. Otherwise a Cancelled order or one
     * past InProgress leaves the screen, as does Created; other statuses leave with a toast when
     * offline, and ask through the reject dialog when online. E.g. InProgress with network opens
     * the dialog.
     */
    @Override
    public boolean onBackPressed() {

        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        } else {
            if (!(mUserInfo.getOrder().getOrderStt() == Cancelled || mUserInfo.getOrder().getOrderStt().ordinal() > InProgress.ordinal())) {
                if (mUserInfo.getOrder().getOrderStt() == Created || mUserInfo.getOrder().getOrderStt() == Created) {
                    getMainActivity().getSupportFragmentManager().popBackStack();
                } else {
                    if (!getMainActivity().isNetworkConnected()) {
                        Toast.makeText(getMainActivity(), getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        getMainActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        showRejectOrderDialog();
                    }
                }
            } else {
                getMainActivity().getSupportFragmentManager().popBackStack();
            }
        }
        return true;
    }

    /**
     * Offers three choices: leave for the main screen and keep the order, cancel it through
     * rejectOrder, or dismiss the dialog and stay.
     */
    private void showRejectOrderDialog() {
        logStack();
        Context context = getActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(context.getString(R.string.regect_order_question));
        dialogBuilder.setPositiveButton(getString(R.string.exit_from_order), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getMainActivity().toMainScreen();
            }
        });
        dialogBuilder.setNeutralButton(getString(R.string.cancel_order), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rejectOrder();
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.back_command), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Sends the rejection through the activity's dispatcher; only on success is the stored status
     * set to Cancelled, a toast shown and the main screen opened. Errors go to the CallbackStub
     * default, and complete is overridden to do nothing.
     */
    public void rejectOrder() {
        final UserInfo userInfo = UserInfo.getInstance(getMainActivity());
        Request.OrderClientRejectionRequest request = new Request.OrderClientRejectionRequest(userInfo);

        if (getMainActivity() != null) {
            getMainActivity().dispatchCommand(new NetworkCommands.OrderClientRejectionApi(userInfo, request), new CallbackStub<Response.OrderClientRejectionResponse>() {
                @Override
                public void onSuccess(Response.OrderClientRejectionResponse response) {
                    super.onSuccess(response);
                    userInfo.getOrder().setOrderStt(Cancelled);
                    Toast.makeText(getMainActivity(), getString(R.string.order_was_cancelled), Toast.LENGTH_LONG).show();
                    getMainActivity().toMainScreen();
                }

                @Override
                public void onError(Throwable error, boolean isNetworkError) {
                    super.onError(error, isNetworkError);
                }

                @Override
                public void complete() {}
            });
        }
    }

    /**
     * Runs from the price timer's OK button. After a successful rejection the status is set to
     * Cancelled and FactPayment is raised by 5000 before a new order is built from the same data;
     * with the display dividing by 100, e.g. 30000 shown as 300 becomes 35000 shown as 350.
     */
    public void rejectAndCreateOrder() {
        final UserInfo userInfo = UserInfo.getInstance(getMainActivity());
        Request.OrderClientRejectionRequest request = new Request.OrderClientRejectionRequest(userInfo);

        if (getMainActivity() != null) {
            getMainActivity().dispatchCommand(new NetworkCommands.OrderClientRejectionApi(userInfo, request), new CallbackStub<Response.OrderClientRejectionResponse>() {
                @Override
                public void onSuccess(Response.OrderClientRejectionResponse response) {
                    super.onSuccess(response);
                    userInfo.getOrder().setOrderStt(Cancelled);
                    mUserInfo.getOrder().getOrderInfo().FactPayment += 5000;
                    AddNewOrderRequest request = new AddNewOrderRequest(mUserInfo);
                    createOrder(request);
                }

                @Override
                public void onError(Throwable error, boolean isNetworkError) {
                    super.onError(error, isNetworkError);
                }

                @Override
                public void complete() {

                }
            });
        }
    }

    /**
     * Polled each interval: the reply replaces the stored OrderInfo and refreshes the cost, unless
     * the fragment has lost its activity. Exceptions while dispatching are ignored.
     */
    private void updateOrderInfo(int pId) {
        try {
            dispatchCommand(new NetworkCommands.OrderInfoQueryApi(mUserInfo, new OrderInfoQueryRequest(mUserInfo, pId)),
                    new CallbackStub<OrderInfoQueryResponse>() {
                        @Override
                        public void onSuccess(OrderInfoQueryResponse t) {
                            super.onSuccess(t);
                            if (getMainActivity() != null) {
                                mUserInfo.getOrder().setOrderInfo(t.Response.OrderInfo);
                                updateCostView();
                            }
                        }
                    });
        } catch (Exception ignored) {

        }
    }

    /**
     * Installs a custom action bar view with the built-in title hidden. The drawer button asks
     * before leaving an active order; the back button calls onBackPressed, so its rules apply.
     */
    @Override
    protected View initActionBar() {
        View v = getActivity().getLayoutInflater().inflate(getActionBarLayoutId(), null);
        ActionBar actionBar = getMainActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(v);
        }

        ImageButton imageButton = (ImageButton) v.findViewById(R.id.drawer_button);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here InProgress itself counts as finished, unlike onBackPressed which uses a
                    // strict greater-than; so for an InProgress order the drawer button goes
                    // straight to the main screen while back opens the dialog.
                    if (!(mUserInfo.getOrder().getOrderStt() == Cancelled || mUserInfo.getOrder().getOrderStt().ordinal() >= InProgress.ordinal())) {
                        Context context = getActivity();
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                        dialogBuilder.setMessage(context.getString(R.string.regect_order_question));
                        dialogBuilder.setPositiveButton(getString(R.string.exit_from_order), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getMainActivity().toMainScreen();
                            }
                        });
                        dialogBuilder.setNeutralButton(getString(R.string.cancel_order), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rejectOrder();
                            }
                        });
                        dialogBuilder.setNegativeButton(getString(R.string.back_command), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialogBuilder.show();
                    } else {
                        getMainActivity().toMainScreen();
                    }
                }
            });
        }

        ImageButton imButtonBack = (ImageButton) v.findViewById(R.id.im_btn_back);
        if (imButtonBack != null) {
            imButtonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        return v;
    }

    /**
     * Reads the platform's status_bar_height dimension; getIdentifier returns 0 when it is not
     * found, and the method then returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);

        return result;
    }

    /**
     * Does nothing while a timer is held. The timer runs 30000 ms with 1000 ms ticks; each tick
     * stops it once the status ordinal is no longer 1 or 2. The field is cleared only by
     * stopCountDownTimer, so after onFinish with No chosen, later calls start nothing.
     */
    private void initializeAndStartCountDownTimer() {
        if (mIncreaseCostCountDownTimer == null) {
            mIncreaseCostCountDownTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinish) {
                    if (mUserInfo != null && mUserInfo.getOrder() != null && mUserInfo.getOrder().getOrderStt() != null) {
                        if (!(mUserInfo.getOrder().getOrderStt().ordinal() == 1 || mUserInfo.getOrder().getOrderStt().ordinal() == 2)) {
                            stopCountDownTimer();
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // The offer is only shown if the status is still ordinal 1 or 2 and the
                    // fragment has an activity; the dialog cannot be cancelled, so one of the two
                    // buttons must be chosen.
                    if ((mUserInfo.getOrder().getOrderStt().ordinal() == 1 || mUserInfo.getOrder().getOrderStt().ordinal() == 2)
                            && getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.app_name))
                                .setMessage(getString(R.string.increase_price_by_50tng))
                                .setIcon(R.drawable.ic_launcher)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Stopping clears the field, which lets createOrder
                                                // start a fresh 30-second timer for the new order.
                                                stopCountDownTimer();
                                                rejectAndCreateOrder();
                                            }
                                        })
                                .setNegativeButton(getString(R.string.no),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }.start();
        }
    }

    /**
     * Cancels and forgets the timer, which is what allows initializeAndStartCountDownTimer to
     * start a new one.
     */
    public void stopCountDownTimer() {
        if (mIncreaseCostCountDownTimer != null) {
            mIncreaseCostCountDownTimer.cancel();
            mIncreaseCostCountDownTimer = null;
        }
    }

    /**
     * Submits the re-created order. An Id of 0 in the reply is treated as a refused order and only
     * a toast is shown; any other id becomes the stored order id with status Created.
     */
    private void createOrder(Request.AddNewOrderRequest request) {
        getMainActivity().dispatchCommand(new NetworkCommands.AddNewOrderApi(mUserInfo, request), new CallbackStub<Response.AddNewOrderResponse>() {
                @Override
                public void onSuccess(Response.AddNewOrderResponse response) {
                    super.onSuccess(response);
                    int id = response.Response.Id;
                    if (id == 0) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.min_address_list_required, Toast.LENGTH_LONG).show();
                    } else {
                        mUserInfo.getOrder().setOrderStt(Enums.OrderStt.Created);
                        mUserInfo.getOrder().setId(id);
                        mUserInfo.getOrder().setId(id);
                        // Marking the order as archive makes onResume start polling for it on the
                        // next resume.
                        mUserInfo.setArchive(true);
                        // Restarts the price timer and loads the info of the new order so the cost
                        // view reflects the raised payment.
                        initializeAndStartCountDownTimer();
                        updateOrderInfo(id);
                    }
                }

                @Override
                public void onError(Throwable error, boolean isNetworkError) {
                    super.onError(error, isNetworkError);
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    // On error the search button is made visible again when the view still exists.
                    if (getView() != null)
                        getView().findViewById(R.id.button_search_driver).setVisibility(View.VISIBLE);
                }
            });

    }
}
