/*
 * Screen for composing a taxi order: pickup and destination street and town, offered price, car
 * class and options, with a map of nearby drivers. onViewCreated loads towns from the local
 * database into the destination spinner, then asks the server for an address at the current GPS
 * position if the pickup field is still empty. onResume and onPause move field values into and out
 * of the order held by mUserInfo, and start or stop a timer that refreshes drivers on the map
 * every ten seconds. searchDriver validates the fields through initAddresses and saves history.
 * addOrder then creates the order, updateOrder(int) fetches its status and details, and
 * GettingDriverFragment is pushed.
 */
package com.galdara.taxi.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdara.taxi.R;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.common.dbase.GetTownsFromDbCommand;
import com.galdara.taxi.common.location.LocationProvider;
import com.galdara.taxi.common.utils.ProgressIndicatorManager;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;
import com.galdara.taxi.view.CustomEditText;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * mUserInfo's order is the state every step here reads and writes; database and network work goes
 * through dispatchCommand with callbacks.
 */
public class CreateNewOrderFragment extends BaseDownloadToDBFragment {

	/**
	 * Milliseconds for java.util.Timer, so drivers are requested once every 10 s.
	 */
	private static final int UPDATE_INTERVAL = 10000;

	@Bind(R.id.first_address_street) CustomEditText firstAS;
	@Bind(R.id.second_address_street) CustomEditText secondAS;
	@Bind(R.id.tv_estimated_price) TextView mEstimatedPriceTV;
	@Bind(R.id.tv_estimated_distance) TextView mEstimatedDistanceTV;
	@Bind(R.id.btn_car_class) TextView mCarClassTV;
	@Bind(R.id.btn_options) TextView mOptions;
	@Bind(R.id.first_address_city) TextView firstAddressCity;
	@Bind(R.id.second_address_city) Spinner secondAddressCity;
	@Bind(R.id.cost) CustomEditText cost;
	@Bind(R.id.scroll_view) ScrollView mScrollView;

	/**
	 * Town whose Name equals the region's RegionRU exactly, set by initTown; stays null when none
	 * matches.
	 */
	private ApiStructures.Town currentTown;
	private Timer updateCarsTimer;
	/**
	 * Bound to the looper of the thread creating the fragment, so timer ticks run updateCars there
	 * rather than on the Timer's own thread.
	 */
	Handler handler = new Handler(Looper.myLooper());

	private View mProgress;
	private MapFragment mMapFragment;

	View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			((EditText)v).selectAll();
		}
	};

	/**
	 * Slot 0 is the pickup, slot 1 the destination; slots are only overwritten, never cleared, so
	 * a slot keeps its last address when its field is later found empty in onPause.
	 */
	private Address[] addresses = new Address[2];
	/**
	 * Kept so onDetach can cancel these requests if they are still running.
	 */
	private Cancellable mFirstAddressCommand;
	private Cancellable mInfoCommand;

	/**
	 * townsArr[i] is townList.get(i).Name, so a spinner position indexes both arrays; only the
	 * unfiltered town query fills them.
	 */
	List<ApiStructures.Town> townList;
	String[] townsArr;

	/**
	 * Static, so the inflated layout outlives a single fragment instance.
	 */
	private static View view;
	private Cancellable m_addressFilterRequest;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The map is a child fragment of this layout; touching it stops the ScrollView from taking
		// the drag, so the map can pan.
		mMapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
		mMapFragment.setListener(new MapFragment.OnTouchListener() {
			@Override
			public void onTouch() {
				mScrollView.requestDisallowInterceptTouchEvent(true);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A layout from an earlier instance may still sit in its old parent, and a view can have
		// only one parent, so it is detached first. If inflation throws InflateException, the
		// previous view is returned.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		try {
			view = inflater.inflate(R.layout.fragment_new_order_lay, container, false);
		} catch (InflateException e) {
		}
		return  view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must run before anything below, since updateOrder and the rest read the bound fields.
		ButterKnife.bind(this, view);

		setTitle(getString(R.string.create_new_order));

        // init UI view based on current order
		updateOrder();
		// initTown also hides the progress view when its query ends, so mProgress must already be
		// set by initActionBar.
		initTown();

		initTv();

		// A null name loads every town; its callback fills townList and townsArr, builds the
		// spinner and may start the GPS lookup.
		getTowns(null);
		// Restores the order's saved route: entry 0 into the pickup field with its Meet note,
		// entry 1 into the destination field.
		if(mUserInfo.getOrder().getChosenAddressList().size() > 0) {
			if(mUserInfo.getOrder().getChosenAddressList().size() >= 1) {
				Address address = mUserInfo.getOrder().getChosenAddressList().get(0);

				// Pickup fields are joined with spaces, and null parts are skipped by setJoinedText.
				setJoinedText(firstAS, address.street, address.house, address.porch, mUserInfo.getOrder().getOrderInfo().Meet);
			}

			if(mUserInfo.getOrder().getChosenAddressList().size() >= 2) {
				Address address = mUserInfo.getOrder().getChosenAddressList().get(1);
				secondAS.setText(address.street + " " + address.house + " " + address.porch);
				setJoinedText(secondAS, address.street, address.house, address.porch);
			}
		}
	}

	/**
	 * Called only from the unfiltered town query, after townsArr is filled. Each town whose name
	 * ends with the region's RegionRU becomes the pickup city label and the spinner selection;
	 * e.g. region "X" with towns ["A X", "B"] selects index 0. Each match also runs a filtered
	 * getTowns, whose callback only hides the progress dialog.
	 */
	private void initSpinners() {
		if(getActivity() == null) return;
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, townsArr);

		secondAddressCity.setAdapter(spinnerArrayAdapter);
		for(int i = 0; i < townsArr.length; i++) {
			if(townsArr[i].endsWith(mUserInfo.getRegion().RegionRU)) {
				firstAddressCity.setText(townsArr[i]);
				secondAddressCity.setSelection(i);
				getTowns(mUserInfo.getRegion().RegionRU);
			}
		}
		// The pickup city label is locked; only the region match or the GPS lookup sets it.
		firstAddressCity.setEnabled(false);

		AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A named query changes no state in its callback beyond hiding the progress
				// dialog.
				getTowns(townsArr[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		};

		secondAddressCity.setOnItemSelectedListener(onItemSelectedListener);
	}

	/**
	 * On SQLException prep stays null and the command is still dispatched with it. Only a null
	 * townName makes the callback store towns and build the spinners.
	 */
	private void getTowns(final String townName) {
		PreparedQuery<ApiStructures.Town> prep = null;
		try {
			prep = mDBHelper.getTownDao().getPreparedQueryByName(townName);

		} catch (SQLException e) {
			e.printStackTrace();
		}
		dispatchCommand(new GetTownsFromDbCommand(mDBHelper, prep), new CallbackStub<GetTownsFromDbCommand.TownList>() {
			@Override
			public void onSuccess(GetTownsFromDbCommand.TownList towns) {
				if(towns.size() > 0) {

				}
				ProgressIndicatorManager.getInstance().hideProgressDialog("getFormDb");
				if(townName == null) {
					townList = towns;
					townsArr = new String[towns.size()];
					for (int i = 0; i < townsArr.length; i++) {
						townsArr[i] = towns.get(i).Name;
					}

					initSpinners();
					// If the first address is still empty, fill it from the current GPS location;
					// its reply reads townsArr, so it is asked for once the towns are loaded.
					if (TextUtils.isEmpty(firstAS.getText().toString())) {
						getFirstAddress();
					}
				}
			}

			@Override
			public void onError(Throwable error, boolean isNetworkError) {
				ProgressIndicatorManager.getInstance().hideProgressDialog("getFormDb");
			}
		});
	}

	/**
	 * Loads all towns and keeps the first whose Name equals RegionRU exactly, unlike initSpinners,
	 * which matches by suffix. complete hides the progress view whether or not the query
	 * succeeded.
	 */
	private void initTown(){
		dispatchCommand(new GetTownsFromDbCommand(mDBHelper, null), new CallbackStub<GetTownsFromDbCommand.TownList>(){

			@Override
			public void onSuccess(GetTownsFromDbCommand.TownList towns) {
				if(towns.size() != 0){
					for (ApiStructures.Town town: towns) {
						if(town.Name.equals(mUserInfo.getRegion().RegionRU)){
							currentTown = town;
							break;
						}
					}
				}
			}

			@Override
			public void complete() {
				showProgress(false);
			}
		});
	}

	/**
	 * Applies order data passed in the "user_info" argument to the fields, then refreshes the
	 * price and starts driver polling.
	 */
	public void onResume() {
		super.onResume();
		if(getArguments() != null) {
			if(getArguments().getSerializable("user_info") != null) {
				// Order info passed in arguments replaces the current order's info once; the key is
				// then dropped, so a later resume keeps what the user has entered since.
				mUserInfo.getOrder().setOrderInfo(((UserInfo) getArguments().getSerializable("user_info")).getOrder().getOrderInfo());
				getArguments().remove("user_info");

				// The first order point, if any, becomes the destination street.
				firstAS.setText(mUserInfo.getOrder().getOrderInfo().StreetName);
				if(mUserInfo.getOrder().getOrderInfo().OrderPoints.length != 0) {
					secondAS.setText(mUserInfo.getOrder().getOrderInfo().OrderPoints[0].StreetName);
				}
				// Payments are stored as the entered amount times 100 (see initAddresses), so they
				// are divided by 100 for display.
				cost.setText(mUserInfo.getOrder().getOrderInfo().FactPayment / 100 + "");
			}
		}

		// An order flagged for restart shows its PlannedPayment in the cost field instead.
		if(mUserInfo.getOrder().isNeedToRestart()) {
			cost.setText(mUserInfo.getOrder().getOrderInfo().PlannedPayment / 100 + "");
        }

		// Paired with stopUpdateCarsOnMap in onPause, so drivers are polled only while the screen
		// is resumed.
		startUpdateCarsOnMap();
	}

	/**
	 * Returns true only when both street fields are filled, townList is loaded and the cost is at
	 * least 150. Each failure shows a toast and focuses the field at fault. The route is written
	 * into the order before the cost check, so a rejected cost still leaves the addresses saved.
	 */
	private boolean initAddresses(boolean calculate) {
		boolean result = false;
		if(!firstAS.getText().toString().isEmpty() & townList != null) {
			Address address = new Address();
			address.street = firstAS.getText().toString().trim();

			// The pickup town is found by comparing the city label with each Name; without a
			// match, townId and townName stay unset.
			for(ApiStructures.Town town: townList) {
				if (town.Name.equals(firstAddressCity.getText().toString())) {
					address.townId = town.getCode();
					address.townName = town.Name;
				}
			}

			addresses[0] = address;
			if(!secondAS.getText().toString().isEmpty() & townList != null) {
				Address address1 = new Address();
				address1.street = secondAS.getText().toString().trim();
				// The destination town comes from the spinner position, which indexes townList
				// directly.
				address1.townId = townList.get(secondAddressCity.getSelectedItemPosition()).getCode();
				address1.townName = townList.get(secondAddressCity.getSelectedItemPosition()).Name;

				addresses[1] = address1;

				// The chosen list is rebuilt from the slots in pickup, destination order before
				// addAddressToOrderInfo is called.
				mUserInfo.getOrder().getChosenAddressList().clear();
				if (addresses[0] != null)
					mUserInfo.getOrder().getChosenAddressList().add(addresses[0]);
				if (addresses[1] != null)
					mUserInfo.getOrder().getChosenAddressList().add(addresses[1]);

				if (mUserInfo.getOrder().getChosenAddressList().size() > 0){
					mUserInfo.addAddressToOrderInfo();
				}
				Log.d("ADDRESS__",""+mUserInfo.getOrder().getChosenAddressList().size());

				// Empty or non-numeric text leaves enteredCost at 0, so it fails the minimum. For
				// example, "120" is rejected and cost gets focus; "200" stores 20000 in both
				// payments.
				int enteredCost = 0;
				try{
					enteredCost = Integer.parseInt(cost.getText().toString());
				}catch (Exception e){

				}

				if(enteredCost < 150){
					showToast("Стоимость заказа не может быть меньше 150 тнг");
					requestFocus(cost);

				}else{
					mUserInfo.getOrder().getOrderInfo().FactPayment = enteredCost * 100;
					mUserInfo.getOrder().getOrderInfo().PlannedPayment = enteredCost * 100;
					result = true;
				}
			}
			else{
				showToast("Введите второй адрес");
				requestFocus(secondAS);
			}
		}
		else{
			showToast("Введите первый адрес");
			requestFocus(firstAS);
		}

		return result;
	}

	private void showToast(String s) {
		Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
	}

	private void initTv() {
	}

	/**
	 * Saves whatever is entered, without the checks in initAddresses, so the order keeps the
	 * fields when the screen is left.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(!firstAS.getText().toString().isEmpty()) {
			Address address = new Address();
			address.street = firstAS.getText().toString().trim();

			// The town list may not have loaded yet; the street is kept without its town then.
			if (townList != null) {
				for(ApiStructures.Town town: townList) {
					if (town.Name.equals(firstAddressCity.getText().toString())) {
						address.townId = town.getCode();
						address.townName = town.Name;
					}
				}
			}
			addresses[0] = address;
		}

		// A position of -1 means the spinner has no selection, so no destination town can be read.
		if(secondAddressCity.getSelectedItemPosition() != -1 && !secondAS.getText().toString().isEmpty()) {
			Address address1 = new Address();
			address1.street = secondAS.getText().toString().trim();
			address1.townId = townList.get(secondAddressCity.getSelectedItemPosition()).getCode();
			address1.townName = townList.get(secondAddressCity.getSelectedItemPosition()).Name;

			addresses[1] = address1;
		}
		mUserInfo.getOrder().getChosenAddressList().clear();
		if (addresses[0] != null)
			mUserInfo.getOrder().putAddressToList(addresses[0]);
		if (addresses[1] != null)
			mUserInfo.getOrder().putAddressToList(addresses[1]);

		if(mUserInfo.getOrder().getChosenAddressList().size() > 0){
			mUserInfo.addAddressToOrderInfo();

		}
		Log.d("ADDRESS__",""+mUserInfo.getOrder().getChosenAddressList().size());

		// There is no minimum here; an empty or non-numeric cost stores 0 in both payments.
		int enteredCost = 0;
		try{
			enteredCost = Integer.parseInt(cost.getText().toString());
		}catch (Exception e){

		}

		mUserInfo.getOrder().getOrderInfo().FactPayment = enteredCost * 100;
		mUserInfo.getOrder().getOrderInfo().PlannedPayment = enteredCost * 100;

		// Cancels the polling timer started in onResume.
		stopUpdateCarsOnMap();
	}

	/**
	 * Shows the car class and estimated price of the current order
	 */
	private void updateOrder() {
		ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
		mCarClassTV.setText(orderInfo.CarClass.getNameResId());
		// The price is stored times 100 and the division is integer, so it truncates: a
		// PlannedPayment of 25049 shows "250".
		mEstimatedPriceTV.setText(Math.round(orderInfo.PlannedPayment) / 100 + "");
	}

	/**
	 * Chains two requests: the order status, then the full order info, which replaces the order's
	 * info before GettingDriverFragment is pushed. Either failure shows the error and hides
	 * progress; the search button, hidden by addOrder, stays hidden.
	 */
	private void updateOrder(final int orderId){
		final Request.OrderStatusQueryRequest statusRequest = new Request.OrderStatusQueryRequest(mUserInfo,orderId);
		if(getMainActivity() != null) {
			getMainActivity().dispatchCommand(new NetworkCommands.OrderStatusQueryApi(mUserInfo, statusRequest), new CallbackStub<Response.OrderStatusQueryResponse>() {
						@Override
						public void onSuccess(Response.OrderStatusQueryResponse response) {
							mUserInfo.getOrder().setOrderStt(response.Response.Status);
							mUserInfo.getOrder().setOrderSubStt(response.Response.SubStatus);

							Request.OrderInfoQueryRequest infoRequest = new Request.OrderInfoQueryRequest(mUserInfo, orderId);
							dispatchCommand(new NetworkCommands.OrderInfoQueryApi(mUserInfo, infoRequest), new CallbackStub<Response.OrderInfoQueryResponse>(){
								@Override
								public void onSuccess(Response.OrderInfoQueryResponse t) {
									super.onSuccess(t);
									mUserInfo.getOrder().setOrderInfo(t.Response.OrderInfo);
									showProgress(false);
									if(getMainActivity() != null) {
										getMainActivity().pushFragment(new GettingDriverFragment(), false);
									}
								}

								@Override
								public void onError(Throwable error, boolean isNetworkError) {
									super.onError(error, isNetworkError);
									Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
									showProgress(false);
								}
							});
						}

						@Override
						public void onError(Throwable error, boolean isNetworkError) {
							super.onError(error, isNetworkError);
							Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
							showProgress(false);
						}
					});
		}
	}


	/**
	 * Performs a network query to retrieve the first address by the current GPS location
	 */
	private void getFirstAddress(){
		// Runs only if the pickup field is empty and a location is known; the location-obtained
		// listener is cleared before the request. The handle is kept so onDetach can cancel it.
		if(firstAS.getText().toString().isEmpty() && LocationProvider.getCurrentLocation() != null){
			LocationProvider.getInstance().setonLocationObtainedListener(null);
			Location currentLocation = LocationProvider.getCurrentLocation();
			NetworkCommands.AddressByGPSApi command = new NetworkCommands.AddressByGPSApi(mUserInfo, new Request.AddressByGpsRequest(mUserInfo, currentLocation.getLatitude(), currentLocation.getLongitude()));
			mFirstAddressCommand = dispatchCommand(command, new CallbackStub<Response.AddressByGPSResponse>() {

				@Override
				public void onSuccess(Response.AddressByGPSResponse addressByGPSResponse) {
					// Only the first returned address is used: street and house fill the pickup
					// field, and any town whose name ends with its townName sets the pickup label
					// and spinner selection.
					if (addressByGPSResponse != null && addressByGPSResponse.Response.Addresses != null &&  addressByGPSResponse.Response.Addresses.length > 0) {
						final Address address = new Address(addressByGPSResponse.Response.Addresses[0]);
						setJoinedText(firstAS, address.street, address.house);
						// Reads townsArr, which the towns query filled before this was asked.
						for(int i = 0; i < townsArr.length; i++) {
							if(townsArr[i].endsWith(address.townName)) {
								firstAddressCity.setText(address.townName);
								secondAddressCity.setSelection(i);
							}
						}
					}
				}
			});
		}
	}

	@OnClick(R.id.btn_options) void openOption() {
		// Opens the order options screen on top of this one.
		getMainActivity().pushFragment(new OptionsFragment());
	}


	/**
	 * Steps run in order: field validation, network check, a non-empty route whose first entry is
	 * not TYPE_FAKE, history save, broadcast flags, then addOrder. The flags ask for immediate
	 * broadcast, with no automatic car search and no broadcast after a failed search.
	 */
	@OnClick(R.id.button_search_driver) void searchDriver() {
		if (initAddresses(false)) {
			if (!getMainActivity().isNetworkConnected()) {
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
			} else {
				List<Address> addresses = mUserInfo.getOrder().getChosenAddressList();
				if(addresses == null || addresses.size() < 1 || addresses.get(0).type == Address.TYPE_FAKE) {
					Toast.makeText(getActivity(), R.string.min_address_list_required, Toast.LENGTH_LONG).show();
				} else {
					saveToHistory();
					mUserInfo.getOrder().getOrderInfo().Parameters.OrderSoftwareCarSearchAuto = false;
					mUserInfo.getOrder().getOrderInfo().Parameters.OrderSoftwareBroadcastImmediately = true;
					mUserInfo.getOrder().getOrderInfo().Parameters.OrderSoftwareBroadcastAfterUnsuccessfulSearch = false;
					addOrder();
				}
			}
		}
	}

	private boolean checkOrderAddresses() {
		List<Address> addresses = mUserInfo.getOrder().getChosenAddressList();
		return addresses != null && addresses.size() >= 2 && addresses.get(1).type != Address.TYPE_FAKE;
	}

	/**
	 * Stores only addresses with both house and street, marking them TYPE_HISTORY; this changes
	 * their type in the order's own list too. A SQLException is logged and the loop goes on to the
	 * next address.
	 */
	private void saveToHistory() {
		for(Address address: mUserInfo.getOrder().getChosenAddressList()) {
			try {
				if(!TextUtils.isEmpty(address.house) && !TextUtils.isEmpty(address.street)) {
					address.setType(Address.TYPE_HISTORY);
					DatabaseHelper.getHelper(getActivity()).getAddressDao().createOrUpdateHistory(address);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected View initActionBar() {
		View view = super.initActionBar();

		mProgress = view.findViewById(R.id.progress);
		showProgress(false);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(mFirstAddressCommand != null) {
			mFirstAddressCommand.cancel();
			mFirstAddressCommand = null;
		}
		if(mInfoCommand != null) {
			mInfoCommand.cancel();
			mInfoCommand = null;
		}
	}

	@Override
	protected int getActionBarLayoutId() {
		return R.layout.action_bar_new_order_fragment;
	}

	/**
	 * INVISIBLE keeps the indicator's space in the action bar, so the layout does not shift.
	 */
	public void showProgress(boolean isShow) {
		mProgress.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
	}

	public void addOrder(){
		showProgress(true);
		// The search button is hidden to prevent a second submission; it is shown again only when
		// the order is refused or its request fails; once the order exists it stays hidden.
		getView().findViewById(R.id.button_search_driver).setVisibility(View.GONE);
		// The request is built from mUserInfo, which initAddresses and searchDriver have just
		// filled.
		final Request.AddNewOrderRequest request = new Request.AddNewOrderRequest(mUserInfo);
		if(getMainActivity() != null) {
			getMainActivity().dispatchCommand(new NetworkCommands.AddNewOrderApi(mUserInfo, request), new CallbackStub<Response.AddNewOrderResponse>() {
				@Override
				public void onSuccess(Response.AddNewOrderResponse response) {
					super.onSuccess(response);
					int orderId = response.Response.Id;
					// An Id of 0 is treated as a refused order: a toast, progress hidden and the
					// search button shown again.
					if (orderId == 0) {
						Toast.makeText(getActivity(), R.string.min_address_list_required, Toast.LENGTH_LONG).show();
						showProgress(false);
						if(getView() != null)
							getView().findViewById(R.id.button_search_driver).setVisibility(View.VISIBLE);
					} else {
						// The order is marked Created with its new id before its status and
						// details are fetched.
						mUserInfo.getOrder().setOrderStt(Enums.OrderStt.Created);
						mUserInfo.getOrder().setId(orderId);
						mUserInfo.getOrder().setId(orderId);
						mUserInfo.setArchive(true);

						updateOrder(orderId);
					}
				}

				@Override
				public void onError(Throwable error, boolean isNetworkError) {
					super.onError(error, isNetworkError);
					Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					showProgress(false);
					if(getView() != null)
						getView().findViewById(R.id.button_search_driver).setVisibility(View.VISIBLE);
				}
			});
		}
	}


	/**
	 * Shows alert dialog with car classes list for user to choose. Upon class selection user info
	 * is updated (thus order information as well) and all route calculations are cleared
	 */
	@OnClick(R.id.btn_car_class) void showCarDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getString(R.string.class_car));

		// Items follow the enum's order, so the clicked index `which` picks
		// CarClasses.values()[which] directly.
		CharSequence[] list = new CharSequence[Enums.CarClasses.values().length];
		for (int i=0; i<list.length; i++) {
			list[i] = getString(Enums.CarClasses.values()[i].getNameResId());
		}
		builder.setItems(list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mUserInfo.getOrder().getOrderInfo().CarClass = Enums.CarClasses.values()[which];
				// Route distance and duration are reset, then the class label and price are shown
				// again.
				clearRouteCalculations();
				updateOrder();
			}
		});
		builder.create().show();
	}

	/**
	 * Resets the planned route distance and duration
	 */
	private void clearRouteCalculations() {
		ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
		orderInfo.PlannedDistance = 0;
		orderInfo.PlannedDuration = 0;
	}

	/**
	 * Joins the non-null parts, each followed by a space: ("Main", "12", null) gives "Main 12 ",
	 * and all nulls give "".
	 */
	public void setJoinedText(TextView textView, String... strings) {
		String s = "";
		for(int i = 0; i < strings.length; i++) {
			if(strings[i] != null)
				s += strings[i] + " ";
		}
		textView.setText(s);
	}

	private void requestFocus(EditText editText) {
		editText.requestFocus();
		// Focus moves to the field first, then the soft keyboard is asked to open on it.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public void startUpdateCarsOnMap() {
		// A new Timer is made on each call, since a cancelled Timer cannot be scheduled again. The
		// first tick fires at once (delay 0), then at a fixed 10 s rate.
		updateCarsTimer = new Timer();
		updateCarsTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's thread, so the work is posted to the handler's
				// looper.
				handler.post(mCarsLooperRunnable);
			}
		}, 0, UPDATE_INTERVAL);
	}

	public void stopUpdateCarsOnMap() {
		updateCarsTimer.cancel();
	}

	/**
	 * Drivers reach the map only when the response has a list, the fragment is still attached and
	 * the map was found.
	 */
	private void updateCars() {
		dispatchCommand(new NetworkCommands.AvailableDriversApi(mUserInfo, new Request.AvailableDriversQueryRequest(mUserInfo)), new CallbackStub<Response.AvailableDriversQueryResponse>() {
			@Override
			public void onSuccess(Response.AvailableDriversQueryResponse availableDriversQueryResponse) {
				super.onSuccess(availableDriversQueryResponse);
				Log.d("updateCars", "updateCars - onSuccess()");
				if(availableDriversQueryResponse.Response.Drivers != null) {
					if(getActivity() != null) {
						if(mMapFragment != null) {
							mMapFragment.setDrivers(availableDriversQueryResponse.Response.Drivers);
						}
					}
				}
			}
		});
	}

	Runnable mCarsLooperRunnable = new Runnable() {
		@Override
		public void run() {
			updateCars();
		}
	};
}
