/*
 * Edits one Address in six text fields beside a child AddressMapFragment. Each move of the map
 * asks the server for the address at the new centre and fills street and house from the first
 * match, unless the user has typed in them. When the address has no coordinates, the server is
 * asked the other way round, for a point matching the street, house and town, and only the map is
 * moved to it. setAddress must be called before onActivityCreated, which reads the address. save
 * copies the fields back, marks the address as history, adds it to the order's list when it is
 * new, and goes back.
 */
package com.galdara.taxi.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galdara.taxi.R;
import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.common.utils.stubs.CallbackStub;
import com.galdara.taxi.common.utils.stubs.TextWatcherStub;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.ApiStructures;
import com.google.android.gms.maps.model.LatLng;

import java.sql.SQLException;

public class EditRouteMapFragment extends BaseFragment {
    private AddressMapFragment mAddressMapFragment;
    private EditText m_nameET;
    private EditText m_streetET;
    private EditText m_houseET;
    private EditText m_porchET;
    private EditText m_flatET;
    private EditText m_infoET;
    private Address m_address;
    /**
     * True when the address is new, so save must add it to the order's list of addresses.
     */
    private boolean mIsAdd;
    /**
     * Set once the user changes the street or house text; while it stays false, each map move
     * overwrites the fields.
     */
    private boolean m_isEdited;

    /**
     * Only inflates the layout and binds the views; filling them from the address is left to
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_route_map, container, false);

        m_nameET = (EditText) rootView.findViewById(R.id.name);
        m_streetET = (EditText) rootView.findViewById(R.id.street);
        m_houseET = (EditText) rootView.findViewById(R.id.house);
        m_porchET = (EditText) rootView.findViewById(R.id.porch);
        m_flatET = (EditText) rootView.findViewById(R.id.flat);
        m_infoET = (EditText) rootView.findViewById(R.id.info);

        rootView.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                save();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initBackButton();
    }

    /**
     * Must be called before onActivityCreated. The address object is kept and changed in place by
     * map moves and by save, so the caller sees the edits in its own object.
     */
    public void setAddress(@NonNull Address address, boolean isAdd) {
        m_address = address;
        mIsAdd = isAdd;
    }

    /**
     * One watcher is shared by the street and house fields only, so changes to name, porch, flat
     * or info do not set the flag. It also fires for setText calls, which is why it is added only
     * after the fields are filled.
     */
    private void addIsEditedListener() {
        TextWatcher textWatcher = new TextWatcherStub() {
            @Override
            public void afterTextChanged(Editable editable){
                m_isEdited = true;
            }
        };
        m_streetET.addTextChangedListener(textWatcher);
        m_houseET.addTextChangedListener(textWatcher);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        setTitle(getString(R.string.additional));
        mAddressMapFragment = (AddressMapFragment) getChildFragmentManager().findFragmentById(R.id.address_map_fragment);
        // A zero in either coordinate counts as no position: latitude 55.7 with longitude 0 takes
        // the else branch, and the point is looked up from the street and house.
        if (m_address.getLatitude() != 0 && m_address.getLongitude() != 0) {
            mAddressMapFragment.setLatLng(new LatLng(m_address.getLatitude(), m_address.getLongitude()));
        } else {
            mAddressMapFragment.setLatLng(null);
            getCoordinatesByAddress(getAddressInfoFromAddress(m_address));
        }
        mAddressMapFragment.setOnPositionChangedListener(new OnMapPositionChangedListener() {
            @Override
            public void onMapPositionChanged(final double latitude, final double longitude) {
                NetworkCommands.AddressByGPSApi command = new NetworkCommands.AddressByGPSApi(mUserInfo, new Request.AddressByGpsRequest(mUserInfo, latitude, longitude));
                dispatchCommand(command, new CallbackStub<Response.AddressByGPSResponse>(){
                    @Override
                    public void onSuccess(Response.AddressByGPSResponse response) {
                        if (response != null && response.Response != null && response.Response.Addresses != null
                                && response.Response.Addresses.length > 0) {
                            ApiStructures.AddressInfo addressInfo = response.Response.Addresses[0];
                            // The coordinates are stored even when the fields were edited, so save
                            // keeps the new map position together with the typed text.
                            m_address.setLatitude(latitude);
                            m_address.setLongitude(longitude);
                            if (!m_isEdited) {
                                m_streetET.setText(addressInfo.StreetName);
                                m_houseET.setText(addressInfo.House);
                                m_nameET.setText("");
                                m_porchET.setText("");
                                m_flatET.setText("");
                                m_infoET.setText("");
                                // The setText calls above fire the watcher, which sets the flag to
                                // true; this resets it so the next map move may overwrite the
                                // fields again.
                                m_isEdited = false;
                            }
                        }
                    }
                });
            }
        });
        m_nameET.setText(m_address.getName());
        m_streetET.setText(m_address.getStreet());
        m_houseET.setText(m_address.getNumberHouse());
        m_porchET.setText(m_address.getPorch());
        m_flatET.setText(m_address.getFlat());
        m_infoET.setText(m_address.getInfo());
        // Added after the fields are filled, so loading the address does not count as an edit.
        addIsEditedListener();
    }

    /**
     * Asks the server for points matching the address and centres the map on the first one. Unlike
     * a map move, this does not store the found coordinates in the address.
     */
    private void getCoordinatesByAddress(final ApiStructures.AddressInfo addressInfo) {
        NetworkCommands.GPSByAddressApi command = new NetworkCommands.GPSByAddressApi(mUserInfo, new Request.PointsByGPSQueryRequest(mUserInfo, addressInfo));
        dispatchCommand(command, new CallbackStub<Response.GPSByAddressResponse>(){
            @Override
            public void onSuccess(Response.GPSByAddressResponse response) {
                if (response != null && response.Response != null && response.Response.Points != null && response.Response.Points.length > 0) {
                    double latitude = response.Response.Points[0].GPSLat;
                    double longitude = response.Response.Points[0].GPSLon;
                    mAddressMapFragment.setLatLng(new LatLng(latitude, longitude));
                }
            }
        });
    }

    /**
     * Builds the request structure from the address. A null or empty house number is sent as "1",
     * so a street alone still resolves to a point.
     */
    private ApiStructures.AddressInfo getAddressInfoFromAddress(Address address) {
        ApiStructures.AddressInfo addressInfo = new ApiStructures.AddressInfo();
        addressInfo.StreetName = address.getStreet();
        addressInfo.House = address.getNumberHouse();
        if (addressInfo.House == null || addressInfo.House.isEmpty()) {
            addressInfo.House = "1";
        }
        addressInfo.StreetId = address.streetId;
        try {
            // The town is looked up by townId as a string key; with no such row, as for an address
            // typed before the towns were loaded, the town fields stay unset.
            ApiStructures.Town town = DatabaseHelper.getHelper(getActivity()).getTownDao().queryForId(address.townId + "");
            if (town != null) {
                addressInfo.TownId = Integer.parseInt(town.Code);
                addressInfo.TownName = town.Name;
                addressInfo.CountryId = Integer.parseInt(town.CountryCode);
                addressInfo.CountryName = town.CountryName;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return addressInfo;
    }

    /**
     * Copies all six fields into the address whatever m_isEdited says, and always sets its type to
     * history before going back.
     */
    private void save() {
        m_address.setName(m_nameET.getText().toString());
        m_address.setStreet(m_streetET.getText().toString());
        m_address.setNumberHouse(m_houseET.getText().toString());
        m_address.setPorch(m_porchET.getText().toString());
        m_address.setFlat(m_flatET.getText().toString());
        m_address.setInfo(m_infoET.getText().toString());
        m_address.setType(Address.TYPE_HISTORY);

        // если адрес добавим в Address book
        if (mIsAdd) {
            mUserInfo.getOrder().putAddressToList(m_address);
        }

        getMainActivity().onBackPressed();
    }

    /**
     * Receives the coordinates of the map centre each time the child map reports a new position.
     */
    public interface OnMapPositionChangedListener{
        void onMapPositionChanged(double latitude, double longitude);
    }
}
