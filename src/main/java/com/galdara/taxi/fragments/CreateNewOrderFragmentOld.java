/*
 * Builds the new-order screen: a route list seeded with placeholder start and destination rows,
 * buttons that open editors for time, route, options, payment and extra options, a car-class
 * dialog, and a price picker in steps of ten. The order state lives in mUserInfo's order, which
 * every handler reads and writes. updateOrder() refreshes the labels from that state and asks the
 * server for an estimate when none is stored. Searching for a driver saves complete addresses to
 * history, submits the order, then queries its status and details before opening
 * GettingDriverFragment.
 */
package com.galdara.taxi.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.galdara.taxi.R;
import com.galdara.taxi.adapter.ChosenRouteAdapter;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.common.location.LocationProvider;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.List;

public class CreateNewOrderFragmentOld extends BaseFragment  {
    
    /**
     * Adapter over the order's chosen address list; its row count also sets the route area's
     * height in updateRouteView().
     */
    private ChosenRouteAdapter chosenAdapter;
    private View             mRouteLayout;
    private TextView         mCarClassTV;
    private TextView         mPayTypeTV;
    private TextView         mTimeTV;
    private TextView         mAdditionalOptionsTV;
    
    private TextView         mEstimatedPriceTV;
    private TextView         mEstimatedDistanceTV;
    private EditText mCostEd;
    /**
     * The order's chosen route, with index 0 as the start; placeholder entries keep two rows
     * visible until real addresses replace them.
     */
    private List<Address>    mAddresses;
    /**
     * Pending address-by-GPS lookup, kept so that the route-editor button and onDetach can cancel
     * it.
     */
    private Cancellable      mFirstAddressCommand;
    private View             mProgress;
    /**
     * Pending estimate request from calculateOrder(), cancelled in onDetach.
     */
    private Cancellable      mInfoCommand;
    private ListView m_addressOrderListView;
    /**
     * Price picker whose index i stands for a displayed price of i times ten.
     */
    private NumberPicker numberPicker;
       
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Views are looked up here because onViewCreated then calls updateOrder(), which writes to
        // these labels and reads the adapter set by initRouteListView().
        View rootView = inflater.inflate(R.layout.fragment_create_new_order,
                container, false);
        mRouteLayout = rootView.findViewById(R.id.button_buildOrder);
        mEstimatedDistanceTV = (TextView) rootView.findViewById(R.id.tv_estimated_distance);
        mEstimatedPriceTV = (TextView) rootView.findViewById(R.id.tv_estimated_price);
        initButtons(rootView);
        initRouteListView(rootView);
        initCostPicker(rootView);

        return rootView;
    }

    private void initCostPicker(View rootView) {
        numberPicker = (NumberPicker)rootView.findViewById(R.id.cost_picker);
        // Entry i shows i*10 followed by the suffix, so the 1000 entries cover 0 to 9990; index 25
        // shows 250.
        String[] values = new String[1000];
        for (int i=0;i<1000;i++){
            values[i] = (i * 10) + " тнг";
        }
        numberPicker.setDisplayedValues(values);

        // The maximum matches the last index of the displayed array. With wrapping off, the wheel
        // stops at 0 and 999 instead of cycling.
        numberPicker.setMaxValue(999);
        numberPicker.setDividerDrawable(null);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Stored payment is in hundredths of the displayed price. Index 25, shown as 250,
                // stores 25 * 100 * 10 = 25000 as both the actual and the planned payment.
                mUserInfo.getOrder().getOrderInfo().FactPayment = newVal * 100 * 10;
                mUserInfo.getOrder().getOrderInfo().PlannedPayment = newVal * 100 * 10;
            }
        });

        // hide the picker's selection divider via reflection
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        NumberPicker.class.getFields();
        for (Field pf : pickerFields)
        {
            // Only the first field with this name is changed. On any of the caught errors the
            // stack trace is logged and the default divider stays.
            if (pf.getName().equals("mSelectionDivider"))
            {
                pf.setAccessible(true);
                try
                {
                    pf.set(numberPicker, new ColorDrawable(getResources().getColor(R.color.transparent)));
                } 
                catch (IllegalArgumentException e) 
                { 
                    e.printStackTrace();
                } 

                catch (Resources.NotFoundException e) 
                {
                    e.printStackTrace();
                } 
                catch (IllegalAccessException e) 
                {
                    e.printStackTrace();
                }                 
                break;
            }                
        } 
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.create_new_order));
        // Runs after onCreateView, so the label views and the route adapter that updateOrder()
        // uses already exist.
        updateOrder();
    }
    

    
    /**
     * The fragment itself receives every click from these views; onClick() dispatches on the view
     * id.
     */
    private void initButtons(View rootView) {
        rootView.findViewById(R.id.button_search_driver).setOnClickListener(this);
        rootView.findViewById(R.id.image_edit).setOnClickListener(this);
        rootView.findViewById(R.id.btn_options).setOnClickListener(this);
        mCarClassTV = (TextView) rootView.findViewById(R.id.btn_car_class);
        mPayTypeTV = (TextView) rootView.findViewById(R.id.btn_pay_type);
        mTimeTV = (TextView) rootView.findViewById(R.id.btn_time);
        mAdditionalOptionsTV = (TextView) rootView.findViewById(R.id.btn_additional_options);
        mCarClassTV.setOnClickListener(this);
        mPayTypeTV.setOnClickListener(this);
        mTimeTV.setOnClickListener(this);
        mAdditionalOptionsTV.setOnClickListener(this);
    }

    private void initRouteListView(View rootView){
        m_addressOrderListView = (ListView)rootView.findViewById(R.id.adressOrderListView);
        mAddresses = mUserInfo.getOrder().getChosenAddressList();
        // type 5 marks a placeholder address
        if (mAddresses.isEmpty()) {
            // An empty route gets a start placeholder plus a GPS lookup that may later replace it
            // with the current address.
            mAddresses.add(new Address(getActivity().getString(R.string.first_address),
                    Address.TYPE_FAKE));
            getFirstAddress();
        }
        // Guarantees a destination row: a route that had zero or one address leaves this step with
        // exactly two entries.
        if(mAddresses.size()==1)
                mAddresses.add(new Address(getActivity().getString(R.string.second_address),
                        Address.TYPE_FAKE));
        chosenAdapter = new ChosenRouteAdapter(getActivity(),
                mUserInfo.getOrder().getChosenAddressList());
        m_addressOrderListView.setAdapter(chosenAdapter);
    }



    /**
     * Copies car class, payment type, time and options into the labels. When the route has rows,
     * it either shows the stored estimate or requests a new one, then resizes the route area.
     */
    private void updateOrder() {
        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        mCarClassTV.setText(orderInfo.CarClass.getNameResId());
        mPayTypeTV.setText(orderInfo.PayType.getNameResId());
        mTimeTV.setText(mUserInfo.getPlannedTimeString());
        // An empty options string shows the fixed default label instead.
        if(mUserInfo.getOrder().getOrderInfo().getAdditionalOptionsString(getActivity()).isEmpty()){
            mAdditionalOptionsTV.setText("Дополнительно");
        }
        else{
            mAdditionalOptionsTV.setText(mUserInfo.getOrder().getOrderInfo().getAdditionalOptionsString(getActivity()));
        }


        // The stored estimate counts only when both distance and duration are non-zero;
        // clearRouteCalculations() zeroes them to force a fresh request.
        if (m_addressOrderListView.getAdapter().getCount() > 0) {

            if (orderInfo.PlannedDuration != 0 && orderInfo.PlannedDistance !=0) {
                // Integer division truncates: a payment of 25490 shows 254 and a distance of 12345
                // shows 12.
                mEstimatedPriceTV.setText(""+Math.round(orderInfo.PlannedPayment)/100);
                mEstimatedDistanceTV.setText(""+Math.round(orderInfo.PlannedDistance)/1000);
            } else {
                calculateOrder();
            }
        }
        updateRouteView();
    }
    
    /**
     * Second stage of submission. After addOrder() gets an id, this fetches the order's status,
     * then its full info, storing each in the order before pushing GettingDriverFragment. The info
     * query is dispatched only from the status callback, so the two requests run one after the
     * other.
     */
    private void updateOrder(final int pId) {
        final Request.OrderStatusQueryRequest request = new Request.OrderStatusQueryRequest(mUserInfo,
                pId);
        getMainActivity().dispatchCommand(new NetworkCommands.OrderStatusQueryApi(mUserInfo,
                request),
                new CallbackStub<Response.OrderStatusQueryResponse>() {

                    @Override
                    public void onSuccess(Response.OrderStatusQueryResponse response) {
                        mUserInfo.getOrder().setOrderStt(response.Response.Status);
                        mUserInfo.getOrder().setOrderSubStt(response.Response.SubStatus);
                        dispatchCommand(new NetworkCommands.OrderInfoQueryApi(mUserInfo,
                                        new Request.OrderInfoQueryRequest(mUserInfo, pId)),
                                new CallbackStub<Response.OrderInfoQueryResponse>(){
                                    @Override
                                    public void onSuccess(Response.OrderInfoQueryResponse t) {
                                        super.onSuccess(t);
                                        mUserInfo.getOrder().setOrderInfo(t.Response.OrderInfo);
                                        // The progress bar started in addOrder is hidden here or
                                        // in either error handler.
                                        showProgress(false);
                                        CreateNewOrderFragmentOld.this.getMainActivity().pushFragment(
                                                new GettingDriverFragment(), false);
                                    }

                                    @Override
                                    public void onError(Throwable error, boolean isNetworkError) {
                                        super.onError(error, isNetworkError);
                                        Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG)
                                                .show();
                                        showProgress(false);
                                    }
                                }
                        );
                    }

                    @Override
                    public void onError(Throwable error, boolean isNetworkError) {
                        super.onError(error, isNetworkError);
                        Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG)
                                .show();
                        showProgress(false);
                    }
                });
        
    }

    /**
     * Sizes the route container to one fixed row height per address, then redraws the list. For
     * example, three addresses at a 48 px row give 144 px.
     */
    private void updateRouteView() {
        // layout params of parent layout for route's rows
        ViewGroup.LayoutParams params = mRouteLayout.getLayoutParams();
        params.height = chosenAdapter.getCount() * getActivity().getResources().getDimensionPixelSize(R.dimen.chosen_route_row_height);
        mRouteLayout.setLayoutParams(params);
        chosenAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the server to price the current order. It copies duration, distance and payment into
     * the stored order info, updates both labels and moves the picker to match. The handle is kept
     * in mInfoCommand so onDetach can cancel it.
     */
    private void calculateOrder() {
        showProgress(true);
        Request.OrderCalculateOnlyRequest request = new Request.OrderCalculateOnlyRequest(mUserInfo);
        mInfoCommand = dispatchCommand(new NetworkCommands.OrderCalculateOnlyApi(mUserInfo, request),
                new CallbackStub<Response.OrderCalculateOnlyResponse>() {

                    @Override
                    public void onSuccess(Response.OrderCalculateOnlyResponse response) {
                        // A response without order info leaves the stored values and labels
                        // unchanged.
                        if (response.Response != null && response.Response.OrderInfo != null) {
                            ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
                            orderInfo.PlannedDuration = response.Response.OrderInfo.PlannedDuration;
                            orderInfo.PlannedDistance = response.Response.OrderInfo.PlannedDistance;
                            orderInfo.PlannedPayment = response.Response.OrderInfo.PlannedPayment;
                            mEstimatedPriceTV.setText(""+Math.round(orderInfo.PlannedPayment)/100);
                            mEstimatedDistanceTV.setText(""+Math.round(orderInfo.PlannedDistance)/1000);
                            // Converts back to a picker index: a payment of 25490 gives 254, then
                            // 25, which the picker displays as 250.
                            numberPicker.setValue((Math.round(orderInfo.PlannedPayment)/100)/10);
                        }
                    }

                    @Override
                    public void complete() {
                        // Hides the progress indicator shown at the start of this method.
                        showProgress(false);
                    }

                });
    }

    /**
     * Turns the current GPS position into the start address. With no position yet, it registers a
     * listener that calls this method again on the next fix. With a position, it first clears that
     * listener so it does not fire again.
     */
    private void getFirstAddress() {
        if (LocationProvider.getCurrentLocation() != null) {
            LocationProvider.getInstance().setonLocationObtainedListener(null);
            Location current = LocationProvider.getCurrentLocation();
            NetworkCommands.AddressByGPSApi command = new NetworkCommands.AddressByGPSApi(
                    mUserInfo, new Request.AddressByGpsRequest(mUserInfo,
                            current.getLatitude(), current.getLongitude()));
            mFirstAddressCommand = dispatchCommand(command,
                    new CallbackStub<Response.AddressByGPSResponse>() {

                        @Override
                        public void onSuccess(Response.AddressByGPSResponse addressByGPSResponse) {
                            if (addressByGPSResponse != null && addressByGPSResponse.Response.Addresses != null
                                    && addressByGPSResponse.Response.Addresses.length > 0) {
                                // Only a first entry that is still a placeholder is replaced, so
                                // an address the user already picked is kept.
                                if (mAddresses.get(0).getType() == Address.TYPE_FAKE) {
                                    mAddresses.set(0, new Address(
                                            addressByGPSResponse.Response.Addresses[0]));
                                    chosenAdapter.notifyDataSetChanged();
                                }
                            }

                        }

                    });
        } else {
            LocationProvider.getInstance().setonLocationObtainedListener(
                    new LocationProvider.OnLocationObtainedListener() {

                        @Override
                        public void onLocationObtained(Location location) {
                            getFirstAddress();
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_time :
                getMainActivity().pushFragment(new ChooseTimeFragment());
                break;
       
            case R.id.image_edit :
                // Placeholders are removed and the GPS lookup is cancelled before the route editor
                // opens, so the lookup cannot write into the list the editor works on.
                clearFakeAddresses();
                if (mFirstAddressCommand != null) {
                    mFirstAddressCommand.cancel();
                    mFirstAddressCommand = null;
                }
                getMainActivity().pushFragment(new RouteFragment());
                break;
            case R.id.btn_options:
                getMainActivity().pushFragment(new OptionsFragment());
                break;
            case R.id.button_search_driver :
                if (!getMainActivity().isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                List<Address> addresses = mUserInfo.getOrder().getChosenAddressList();
                // Submission needs a real start address. Only index 0 is checked, so a route made
                // of just a start passes.
                if(addresses==null || addresses.size()<1 || addresses.get(0).type==Address.TYPE_FAKE ){
                    Toast.makeText(getActivity(),R.string.min_address_list_required,Toast.LENGTH_LONG).show();
                    break;
                }
                // Addresses are saved before the order is sent, whatever the outcome of the
                // request.
                saveToHistory();
                
                // These search parameters are set to the same fixed values on every submission,
                // replacing any earlier ones.
                mUserInfo.getOrder().getOrderInfo().Parameters.OrderSoftwareCarSearchAuto = false;
                mUserInfo.getOrder().getOrderInfo().Parameters.OrderSoftwareBroadcastImmediately = true;
                mUserInfo.getOrder().getOrderInfo().Parameters.OrderSoftwareBroadcastAfterUnsuccessfulSearch = false;
                addOrder();                
                
                break;
            case R.id.btn_car_class:
                    showCarDialog();
                break;
            case R.id.btn_pay_type:
                getMainActivity().pushFragment(new PaymentFragment());
                break;
            case R.id.btn_additional_options:
                getMainActivity().pushFragment(new AdditionalOptionsFragment());
                break;
            default :
                break;
        }
    }
    

    /**
     * Returns true only for a list of at least two entries whose second entry is not a
     * placeholder.
     */
    private boolean checkOrderAddresses() {
        List<Address> addresses = mUserInfo.getOrder().getChosenAddressList();
        if (addresses == null || addresses.size() < 2 || addresses.get(1).type == Address.TYPE_FAKE){
            return false;
        }
        return true;
    }
    
    private void clearFakeAddresses() {
        // Index 1 is checked before index 0, because removing index 0 first would shift the second
        // placeholder into slot 0 and leave it behind. The list can be shorter once the route
        // editor has cleared it.
        if(mAddresses.size() > 1 && mAddresses.get(1).type == Address.TYPE_FAKE)
            mAddresses.remove(1);
        if(!mAddresses.isEmpty() && mAddresses.get(0).type == Address.TYPE_FAKE)
            mAddresses.remove(0);        
    }

    /**
     * Only addresses with both a house and a street are retyped as history and upserted. A
     * database error on one address is logged, and the loop moves on to the next.
     */
    private void saveToHistory() {
        for(Address ad : mUserInfo.getOrder().getChosenAddressList()){
            try {
                if(TextUtils.isEmpty(ad.house) || TextUtils.isEmpty(ad.street))
                    continue;
                // type 2 marks a history address
                ad.setType(Address.TYPE_HISTORY);
                DatabaseHelper.getHelper(getActivity()).getAddressDao().createOrUpdateHistory(ad);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }        
    }

    @Override
    protected View initActionBar() {
        View actionBarView = super.initActionBar();
        // mProgress is assigned only here and showProgress() dereferences it, so the action bar
        // has to be built before any progress is shown.
        mProgress = actionBarView.findViewById(R.id.progress);
        showProgress(false);
        return actionBarView;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        clearFakeAddresses();
        // A location listener still waiting for the first fix would run the lookup for a gone
        // fragment.
        LocationProvider.getInstance().setonLocationObtainedListener(null);
        // Only the GPS lookup and the estimate request are tracked; the commands started by
        // addOrder() and updateOrder(int) are not cancelled here.
        if(mFirstAddressCommand!=null){
            mFirstAddressCommand.cancel();
            mFirstAddressCommand = null;
        }
        if(mInfoCommand!=null){
            mInfoCommand.cancel();
            mInfoCommand = null;
        }
    }
    
    @Override
    protected int getActionBarLayoutId() {
        return R.layout.action_bar_new_order_fragment;
    }
    
    
    public void showProgress(boolean isShow) {
        mProgress.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Sends the order built from mUserInfo. A non-zero id marks the order created, stores the id
     * and the archive flag, and chains into updateOrder(int), which hides the progress when it
     * finishes.
     */
    public void addOrder() {
        showProgress(true);
        Request.AddNewOrderRequest request = new Request.AddNewOrderRequest(mUserInfo);
        getMainActivity().dispatchCommand(new NetworkCommands.AddNewOrderApi(mUserInfo, request),
                new CallbackStub<Response.AddNewOrderResponse>() {

                    @Override
                    public void onSuccess(final Response.AddNewOrderResponse response) {
                        super.onSuccess(response);
                        int id = response.Response.Id;
                        // An id of 0 is treated as a rejected order and reported as a too-short
                        // address list.
                        if (id == 0) {
                            Toast.makeText(getActivity(), R.string.min_address_list_required,
                                    Toast.LENGTH_LONG).show();
                            showProgress(false);
                        } else {
                            mUserInfo.getOrder().setOrderStt(Enums.OrderStt.Created);
                            mUserInfo.getOrder().setId(id);
                            mUserInfo.getOrder().setId(id);
                            mUserInfo.setArchive(true);
                            updateOrder(id);
                        }
                    }

                    @Override
                    public void onError(Throwable error, boolean isNetworkError) {
                        super.onError(error, isNetworkError);
                        Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG)
                                .show();
                        showProgress(false);
                    }
                });
    }

    /**
     * Lists every car class in enum order, so the tapped index maps straight back to
     * Enums.CarClasses.values(). Picking one invalidates the estimate and refreshes the labels.
     */
    private void showCarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.class_car));
        CharSequence[] list = new CharSequence[Enums.CarClasses.values().length];
        for (int i = 0; i < list.length; i++) {
            list[i] = getString(Enums.CarClasses.values()[i].getNameResId());
        }
        builder.setItems(list, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUserInfo.getOrder().getOrderInfo().CarClass = Enums.CarClasses.values()[which];
                clearRouteCalculations();
                updateOrder();                
            }
        });
        builder.create().show();
    }
    
    /**
     * Zeroes distance and duration so that updateOrder() treats the estimate as missing, then
     * requests a new one.
     */
    private void clearRouteCalculations() {
        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        orderInfo.PlannedDistance = 0;
        orderInfo.PlannedDuration = 0;
        calculateOrder();
    }
    
    

}
