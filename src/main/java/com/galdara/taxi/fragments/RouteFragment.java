/*
 * Lets the user build the ordered list of route stops for the current taxi order. Typing in the
 * autocomplete field runs a database address search once two or more characters are entered;
 * shorter input with no stops chosen shows up to five addresses fetched for the GPS position
 * instead. Adding a suggestion or typed text appends a stop to the list taken from the order, and
 * every change to the stops zeroes the order's planned distance and duration. The town shown in
 * the action bar scopes searches and manual entries. On view creation the towns are read from the
 * database, the user's region becomes the current town, and its streets and objects are
 * downloaded.
 */
package com.galdara.taxi.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdara.taxi.R;
import com.galdara.taxi.adapter.EditableChosenRouteAdapter;
import com.galdara.taxi.adapter.SearchRouteAdapter;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.common.dbase.GetAddressesFromDbCommand;
import com.galdara.taxi.common.dbase.GetTownsFromDbCommand;
import com.galdara.taxi.common.location.LocationProvider;
import com.galdara.taxi.common.utils.Helper;
import com.galdara.taxi.common.utils.ProgressIndicatorManager;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.common.utils.stubs.TextWatcherStub;
import com.galdara.taxi.interfaces.OnEditItemListener;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.view.CustomAutoCompleteView;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RouteFragment extends BaseDownloadToDBFragment implements OnEditItemListener {


    /**
     * Address the field currently refers to. A dropdown pick or an inline edit sets it, and free
     * typing or a reset clears it. When it is null, editAddress builds a fresh one from the typed
     * text.
     */
    private Address tmpChosenAddressObj;
    private CustomAutoCompleteView m_addressAutocompleteET;
    /**
     * Handle of the pending database search, cancelled at the start of every new search.
     */
    private Cancellable m_addressFilterRequest;
    /**
     * Holds the addresses found for the GPS position, up to the five kept by getNearAddresses.
     */
    private List<Address> m_nearAddresses = new ArrayList<>(5);

    /**
     * The adapter shows this same list, so every add or in-place edit must be followed by
     * notifyDataSetChanged.
     */
    private List<Address> chosenList;
    private EditableChosenRouteAdapter chosenAdapter;

    /**
     * Starts as a town carrying only the region name and no code. initTowns replaces it with the
     * matching database town, or the town dialog replaces it with the user's pick.
     */
    private ApiStructures.Town mCurrentTown;
    /**
     * Read and cleared in afterTextChanged: while true, one text change skips the search.
     */
    private boolean m_isAddressSelected;



    private View m_currentCityBtn;
    private TextView m_currentCityTV;
    /**
     * Null until initTowns first succeeds; the town dialog uses it as its item list.
     */
    private GetTownsFromDbCommand.TownList m_townList;


    private ImageView deleteButton;
    private Button buttonOk;


    /**
     * Binds the order's stops to an editable adapter that reports edit requests back to this
     * fragment, then forces the soft keyboard open.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_route, container, false);

        mCurrentTown = new ApiStructures.Town();
        mCurrentTown.Name = mUserInfo.getRegion().RegionRU;

        m_addressAutocompleteET = (CustomAutoCompleteView) rootView.findViewById(R.id.edit_search);



        chosenList = mUserInfo.getOrder().getChosenAddressList();

        // Once one stop exists, the hint asks for the next address instead of the first.
        if (chosenList.size() >= 1) {
            m_addressAutocompleteET.setHint(getString(R.string.input_next_address));
        }

        chosenAdapter = new EditableChosenRouteAdapter(getActivity(), chosenList, this);
        ListView chosenListView = (ListView) rootView.findViewById(R.id.chosenListView);
        chosenListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        chosenListView.setAdapter(chosenAdapter);

        initCustomCompleteET();
        initButtons(rootView);

        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        return rootView;
    }

    /**
     * All five buttons report to this fragment's onClick, which dispatches on the view id.
     */
    private void initButtons(View rootView) {
        rootView.findViewById(R.id.button_add).setOnClickListener(this);
        rootView.findViewById(R.id.button_save).setOnClickListener(this);
        rootView.findViewById(R.id.button_adress_edit).setOnClickListener(this);

        buttonOk = (Button) rootView.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);

        deleteButton = (ImageView) rootView.findViewById(R.id.button_image_del);
        deleteButton.setOnClickListener(this);
    }

    /**
     * True while an existing stop is being edited in the field. During it, text changes run no
     * search, the OK button replaces the delete button, and editAddress passes the inverse of this
     * flag to setAddress.
     */
    private boolean m_isEditMode;

    /**
     * Инициирует поле ввода адреса с подсказками автодополнения
     */
    private void initCustomCompleteET() {
        m_addressAutocompleteET.addTextChangedListener(new TextWatcherStub() {

            @Override
            public void afterTextChanged(final Editable s) {
                // In edit mode the text is the stop being changed, so no suggestions are looked
                // up.
                if (!m_isEditMode) {
                    if (m_isAddressSelected) {
                        m_isAddressSelected = false;
                    } else {
                        // Free typing invalidates any earlier pick, so editAddress will build a
                        // new address from the text.
                        tmpChosenAddressObj = null;
                        autoCompleteFromDb(s.toString());
                    }
                }
            }

        });


        m_addressAutocompleteET.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                    long id) {
                // Устанавливаем выбранный адрес
                final Adapter adapter = parent.getAdapter();

                // Only remembers the pick; rows are added to the route through m_addClickListener.
                tmpChosenAddressObj = (Address) adapter.getItem(position);
            }
        });
        // Puts the cursor after any text already in the field.
        m_addressAutocompleteET.setSelection(m_addressAutocompleteET.length());
        m_addressAutocompleteET.requestFocus();
    }


    /**
     * В фоне получаем ближайшие адреса и сохраняем до 5, чтобы подставить их в выпадающий список
     */
    private void getNearAddresses() {

        // With no fix yet, registers a listener that calls this method again once a location
        // arrives. With a fix, the listener is cleared first, so a later fix does not send another
        // request.
        if (LocationProvider.getCurrentLocation() != null) {
            LocationProvider.getInstance().setonLocationObtainedListener(null);
            final Location current = LocationProvider.getCurrentLocation();

            NetworkCommands.AddressByGPSApi command = new NetworkCommands.AddressByGPSApi(mUserInfo,
                    new Request.AddressByGpsRequest(mUserInfo, current.getLatitude(), current.getLongitude()));
            dispatchCommand(command,
                    new CallbackStub<Response.AddressByGPSResponse>() {

                        @Override
                        public void onSuccess(final Response.AddressByGPSResponse result) {
                            // Results are appended until the list holds five; for example, eight
                            // returned addresses keep only the first five.
                            if (result != null && result.Response.Addresses != null) {
                                for (final ApiStructures.AddressInfo addressInfo : result.Response.Addresses) {
                                    m_nearAddresses.add(new Address(addressInfo));
                                    if (m_nearAddresses.size() >= 5)
                                        break;
                                }
                            }
                        }
                    }
            );
        } else {
            LocationProvider.getInstance().setonLocationObtainedListener(new LocationProvider.OnLocationObtainedListener() {
                @Override
                public void onLocationObtained(Location location) {
                    getNearAddresses();
                }

            });
        }

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.route));

        // initTowns only starts the asynchronous database load. The label is set to the region
        // name right away and is corrected when the towns arrive.
        initTowns();

        getNearAddresses();
        m_currentCityTV.setText(mCurrentTown.Name);

    }

    @Override
    protected View initActionBar() {
        // The city button stays hidden behind the progress view until initTowns completes.
        View v = super.initActionBar();

        m_currentCityBtn = v.findViewById(R.id.current_city_view);
        m_currentCityBtn.setOnClickListener(this);
        m_currentCityTV = (TextView) m_currentCityBtn.findViewById(R.id.city);

        // init progress bar
        mProgress = v.findViewById(R.id.progress);
        showProgress(true);

        return v;
    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.action_bar_route_fragment;
    }

    /**
     * Загружает улицы и объекты выбранного города в БД
     *
     * @param townName название выбранного города
     */
    private void getCityStreetObjectsbyTownName(String townName) {
        // Looks the town up by name and downloads streets and objects for the first match. The
        // "getFormDb" progress dialog opens after the dispatch and closes on success or error, so
        // all three calls must use the same key.
        PreparedQuery<ApiStructures.Town> prep = null;
        try {
            prep = mDBHelper.getTownDao().getPreparedQueryByName(townName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        dispatchCommand(new GetTownsFromDbCommand(mDBHelper, prep),
                new CallbackStub<GetTownsFromDbCommand.TownList>() {

                    @Override
                    public void onSuccess(GetTownsFromDbCommand.TownList towns) {
                        if (towns.size() > 0) {
                            ApiStructures.Town town = towns.get(0);
                            downloadStreetsAndObjectPlaces(town);
                        }
                        ProgressIndicatorManager.getInstance().hideProgressDialog("getFormDb");
                    }

                    @Override
                    public void onError(Throwable error, boolean isNetworkError) {
                        ProgressIndicatorManager.getInstance().hideProgressDialog("getFormDb");
                    }

                });

        ProgressIndicatorManager.getInstance().showProgressIndicator(getActivity(), "getFormDb", getString(R.string.loading));
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Every button set up in initButtons, plus the action-bar city view, is handled here by
        // id.
        switch (v.getId()) {
            case R.id.current_city_view:
                showTownListDialog();
                break;

            case R.id.button_save:
                saveOrder();
                // With no address the screen stays open under saveOrder's request for one.
                if (!chosenList.isEmpty())
                    getMainActivity().onBackPressed();
                break;

            case R.id.button_adress_edit:
                editAddress();
                break;

            case R.id.buttonOk:
                reSaveEditedItem();
                break;

            case R.id.button_image_del:
                clearSearchResults();
                break;

            case R.id.button_add:
                addToOrderManually();
                break;

        }
    }

    /**
     * Without a picked address, builds one from the current town, the GPS location if any, and the
     * typed text. It then clears the field and opens the map screen for that address.
     */
    private void editAddress() {
        EditRouteMapFragment fr = new EditRouteMapFragment();
        if (tmpChosenAddressObj == null) {

            tmpChosenAddressObj = new Address();

            tmpChosenAddressObj.setTown(mCurrentTown.Name);
            // The town built from the region name has no code, and then no town id is set.
            if (mCurrentTown.Code != null)
                tmpChosenAddressObj.setTownId(Integer.parseInt(mCurrentTown.Code));
            Location currentLocation = LocationProvider.getCurrentLocation();
            if (currentLocation != null)
                tmpChosenAddressObj.setLocation(currentLocation);

            String inputText = m_addressAutocompleteET.getText().toString();
            if (!inputText.isEmpty())
                Helper.updateAddress(tmpChosenAddressObj, inputText);
        }
        fr.setAddress(tmpChosenAddressObj, !m_isEditMode);
        // Clearing fires the text watcher. Outside edit mode that nulls tmpChosenAddressObj and
        // starts an empty search, after fr already holds the address.
        m_addressAutocompleteET.setText("");
        getMainActivity().pushFragment(fr);
    }

    /**
     * Получает адреса по названию улицы и городу
     */
    public void autoCompleteFromDb(final String s) {
        if (m_addressFilterRequest != null) {
            m_addressFilterRequest.cancel();
        }

        if (s.length() < 2) { // show near addresses
            final List<Address> addresses = new ArrayList<Address>();

            if (chosenList.isEmpty()) {// show near addresses if didnt select nothing
                addGPSAddressesToDropdown(addresses, s);
                showDropDown(addresses);
                showProgress(false);
            } else {
                m_addressAutocompleteET.setDropDownEnabled(false);
                showProgress(false);
            }
        } else {
            // Searches the database for the text within the current town. The dropdown is
            // re-enabled on success because the short-input branch may have disabled it.
            m_addressFilterRequest = dispatchCommand(new GetAddressesFromDbCommand(mDBHelper, s, mCurrentTown),
                    new CallbackStub<GetAddressesFromDbCommand.AddressList>() {

                        @Override
                        public void onSuccess(GetAddressesFromDbCommand.AddressList addresses) {
                            m_addressAutocompleteET.setDropDownEnabled(true);
                            if (chosenList.isEmpty()) { // show near addresses if didnt select nothing
                                // GPS matches are mixed in only while the route has no stops.
                                addGPSAddressesToDropdown(addresses, s);
                            }

                            showDropDown(addresses);
                            showProgress(false);
                        }

                    });
            showProgress(true);
        }
    }


    /**
     * Empty text puts all GPS addresses first, in their stored order. Otherwise each GPS address
     * whose text contains s (ignoring case) and whose town equals the current town is inserted at
     * index 0, so matches end up ahead of the database results in reverse order. For example,
     * matching near addresses [A, B] give [B, A, db results].
     */
    private void addGPSAddressesToDropdown(List<Address> addresses, final String s) {
        if (m_nearAddresses != null) {
            if (s.isEmpty()) // show near addresses if didnt select nothing
                addresses.addAll(0, m_nearAddresses);
            else {
                for (final Address gpsAddress : m_nearAddresses) {
                    if (Helper.containsIgnoreCase(gpsAddress.toString(), s) && TextUtils.equals(mCurrentTown.Name, gpsAddress.getTown())) {
                        addresses.add(0, gpsAddress);
                    }
                }
            }
        }
    }

    /**
     * An empty result closes the dropdown; otherwise a new adapter is built for every result list.
     */
    private void showDropDown(final List<Address> addresses) {
        if (addresses.isEmpty())
            m_addressAutocompleteET.dismissDropDown();
        else {
            final SearchRouteAdapter adapter = new SearchRouteAdapter(getActivity(), addresses, m_addClickListener);
            m_addressAutocompleteET.setAdapter(adapter);

            m_addressAutocompleteET.showDropDown();
        }
    }

    /**
     * SearchRouteAdapter attaches this to its rows; the clicked view's tag carries the row's
     * Address.
     */
    private View.OnClickListener m_addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            addToOrder((Address) v.getTag());
            m_addressAutocompleteET.dismissDropDown();

        }

    };


    /**
     * Returns the screen to plain search mode, with the hint chosen by whether any stop exists.
     * The field is cleared while m_isEditMode may still be true, so leaving edit mode does not
     * trigger a search.
     */
    private void clearSearchResults() {
        m_addressAutocompleteET.setHint(getActivity().getString(chosenList.size() > 0 ? R.string.input_otherAddress : R.string.input_first_address));

        buttonOk.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
        m_addressAutocompleteET.setText("");
        tmpChosenAddressObj = null;
        m_isEditMode = false;
        chosenAdapter.setNotEdited();
        m_addressAutocompleteET.setDropDownEnabled(true);
    }


    /**
     * Called by the list adapter when a stop is chosen for editing. Edit mode is switched on
     * before the text is set, so the watcher ignores the change. tmpChosenAddressObj refers to the
     * list's own object, so reSaveEditedItem changes the stop in place.
     */
    @Override
    public void onEditItemSelected(Address obj) {
        buttonOk.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);

        m_isEditMode = true;
        m_addressAutocompleteET.setDropDownEnabled(false);
        m_addressAutocompleteET.setText(obj.toString());
        tmpChosenAddressObj = obj;
    }


    private void reSaveEditedItem() {
        buttonOk.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);

        // Changes the route entry in place, so the adapter only needs a refresh; the planned
        // distance and duration are stale then, as after adding a stop.
        Helper.updateAddress(tmpChosenAddressObj, m_addressAutocompleteET.getText().toString());
        clearRouteCalculations();
        clearSearchResults();
        chosenAdapter.setNotEdited();
        chosenAdapter.notifyDataSetChanged();

        m_isEditMode = false;
        m_addressAutocompleteET.setDropDownEnabled(true);
    }

    @Override
    public void updateFragmentView() {
        clearSearchResults();
    }

    /**
     * Событие выбора нового города
     */
    public void onTownReChosen() {
        clearSearchResults();
    }

    /**
     * Заполняет список городов
     */
    private void initTowns() {
        // Loads every town (null query) and makes the one whose name equals the user's region the
        // current town. Street data is then requested by the region name even if no town matched.
        // complete hides the action-bar progress whatever the outcome.
        dispatchCommand(new GetTownsFromDbCommand(mDBHelper, null),
                new CallbackStub<GetTownsFromDbCommand.TownList>() {

                    @Override
                    public void onSuccess(GetTownsFromDbCommand.TownList towns) {

                        if (towns.size() != 0) {
                            // set default city
                            if (m_townList == null) {
                                m_currentCityTV.setText(mUserInfo.getRegion().RegionRU);
                            }
                            m_townList = towns;

                            for (ApiStructures.Town t : towns) {
                                if (t.Name.equals(mUserInfo.getRegion().RegionRU)) {
                                    mCurrentTown = t;
                                    break;
                                }
                            }
                            getCityStreetObjectsbyTownName(mUserInfo.getRegion().RegionRU);
                        } else {
                            m_townList = towns;
                        }
                    }

                    @Override
                    public void complete() {
                        showProgress(false);
                    }
                });


    }

    /**
     * Picking a town resets the search, updates the current town and label, and downloads that
     * town's streets directly, without a name lookup.
     */
    void showTownListDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());

        final ArrayAdapter<ApiStructures.Town> arrayAdapter = new ArrayAdapter<ApiStructures.Town>(getActivity(), R.layout.select_dialog_item, m_townList);
        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onTownReChosen();


                        mCurrentTown = arrayAdapter.getItem(which);
                        m_currentCityTV.setText(mCurrentTown.Name);


                        downloadStreetsAndObjectPlaces(mCurrentTown);
                    }
                });
        builderSingle.show();
    }


    /**
     * Text left in the field outside edit mode becomes a stop before saving. The stops are then
     * written back to the order and added to its order info.
     */
    private void saveOrder() {
        if (!TextUtils.isEmpty(m_addressAutocompleteET.getText().toString().replaceAll(" ", "")) && !m_isEditMode) {
            addToOrderManually();
        }

        if (chosenList.isEmpty()) {
            Toast.makeText(getActivity(), R.string.add_addresses_to_list, Toast.LENGTH_LONG).show();
        } else {
            mUserInfo.getOrder().setChosenAddressList(chosenList);
            if (!chosenList.isEmpty())
                mUserInfo.addAddressToOrderInfo();

            clearRouteCalculations();
        }
    }

    /**
     * Stores address.clone() rather than the dropdown's object, then refreshes the list.
     */
    private void addToOrder(final Address address) {
        clearRouteCalculations();
        chosenList.add(address.clone());
        m_addressAutocompleteET.setDropDownEnabledWhenEmpty(false);
        chosenAdapter.notifyDataSetChanged();


    }

    /**
     * If add or delete route address we need to clear Route Calculations
     */
    private void clearRouteCalculations() {
        // Skipped when the order has no OrderInfo yet.
        ApiStructures.OrderInfo orderInfo = mUserInfo.getOrder().getOrderInfo();
        if (orderInfo != null) {
            orderInfo.PlannedDistance = 0;
            orderInfo.PlannedDuration = 0;
        }
    }

    /**
     * добавить адрес, который пользователь ввёл вручную
     */
    private void addToOrderManually() {
        // Only spaces are stripped before the emptiness check; for example, "   " becomes "" and
        // shows the empty-field toast.
        String input = m_addressAutocompleteET.getText().toString();
        if (TextUtils.isEmpty(input.replaceAll(" ", ""))) {
            Toast.makeText(getActivity(), getString(R.string.emptyfield), Toast.LENGTH_SHORT).show();
        } else {
            Address objAddress = new Address();

            objAddress.setTown(mCurrentTown.Name);
            // A town without a code leaves the address without a town id.
            if (mCurrentTown.Code != null)
                objAddress.setTownId(Integer.parseInt(mCurrentTown.Code));

            Helper.updateAddress(objAddress, input);

            addToOrder(objAddress);
            // Resets the field and hint after the stop is added.
            clearSearchResults();
        }
    }

    /**
     * Set in initActionBar; showProgress swaps it with the city button.
     */
    private View mProgress;


    /**
     * Exactly one of the city button and the progress view is visible at a time.
     */
    public void showProgress(boolean val) {
        if (val) {
            m_currentCityBtn.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        } else {
            m_currentCityBtn.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops any location listener left by getNearAddresses, so no address request starts after
        // detach.
        LocationProvider.getInstance().setonLocationObtainedListener(null);
    }

}
