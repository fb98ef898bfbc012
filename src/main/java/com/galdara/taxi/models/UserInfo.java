/*
 * Keeps the registered user's phone, device id, user name and region in a private preferences file
 * and in memory, and holds the order being built or viewed. getInstance lazily creates one shared
 * instance under a lock; the constructor loads the saved values, and saveRegisterInfo writes them
 * back and also passes a SavedUser to SharedHelper. newOrder starts a fresh order with client and
 * car-class defaults, orderFromHistory rebuilds a past one and marks it archived, and
 * addAddressToOrderInfo copies the chosen addresses into the order info. The same file records
 * which towns have data saved.
 */
package com.galdara.taxi.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galdara.taxi.R;
import com.galdara.taxi.SharedHelper;
import com.galdara.taxi.TaxiApplication;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.utils.Flavour;
import com.google.gson.Gson;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserInfo implements Serializable {
    //preferences Keys
    private static final String PHONE = "PHONE";
    private static final String MAC_ADDRESS = "MAC_ADDRESS";
    private static final String REGION = "REGION";
    //is town saved in database
    private static final String IS_TOWNS_SAVED = "IS_TOWNS_SAVED";
    private static final String SAVED_DATA_TOWNS = "SAVED_DATA_TOWNS";

    public static final String USER_DATA_PREFERENCES = "USER_DATA_PREFERENCES";

    /**
     * Both formats use the device's default locale and time zone, so "dd MMM HH:mm" shows the
     * month name in that language.
     */
    private static final SimpleDateFormat DAY_HOUR_MINUTE = new SimpleDateFormat("dd MMM HH:mm");
    public static final SimpleDateFormat HOUR_MINUTE = new SimpleDateFormat("HH:mm");

    public static final String DISPATCH_PHONES = "DispatchPhones";

    private String mPhone;
    private String mDeviceId;
    private String mUserName;
    private String mProvider;
    private ApiStructures.Region mRegion;
    private final Context mContext;
    private static final String USER_NAME = "USER_NAME";

    /**
     * Shared instance returned by getInstance; instanceLock guards its creation so two threads
     * cannot each build one.
     */
    private static UserInfo instance;

    private static final Object instanceLock = new Object();

    /**
     * True for an order rebuilt from history, false for one started by newOrder.
     */
    private boolean isArchive = false;

    private Order mOrder;

    public static UserInfo getInstance(final Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new UserInfo(context);
            }

            return instance;
        }
    }

    /**
     * Reads the phone, device id, user name and region saved by saveRegisterInfo. Any of them can
     * be null before registration.
     */
    public UserInfo(Context context) {
        this.mContext = context;
        this.mPhone = getPreferences().getString(PHONE, null);
        this.mDeviceId = getPreferences().getString(MAC_ADDRESS, null);
        this.mUserName = getPreferences().getString(USER_NAME, null);
        Gson gson = new Gson();
        // With no saved region Gson gets null and mRegion stays null, which keeps isRegistered
        // false.
        this.mRegion = gson.fromJson(getPreferences().getString(REGION, null), ApiStructures.Region.class);
    }

    /**
     * Changes only the in-memory values; they reach preferences only when saveRegisterInfo runs.
     */
    public void update(String pPhone, String pDeviceId, String pUserName, ApiStructures.Region pRegion) {
        mPhone = pPhone;
        mDeviceId = pDeviceId;
        mRegion = pRegion;
        mUserName = pUserName;
    }

    public Order getOrder() {
        Log.wtf("ORDER","getOrder");
        return mOrder;
    }

    public void newOrder() {
        // Each call replaces the previous order, and its order info starts from this same
        // preferences file.
        mOrder = new Order(getPreferences());
        SharedHelper helper = ((TaxiApplication)mContext.getApplicationContext()).getSharedHelper();
        // The client gets the phone with the flavour's prefix removed, together with the user
        // name.
        mOrder.getOrderInfo().Client = new ApiStructures.ClientInfo(getPhoneWithOutPrefix(), mUserName);
        mOrder.getOrderInfo().CarClass = helper.getDefaultCarClass();

        boolean useTaximeter = helper.getUseTaximeter();
        boolean taximeterAlways = helper.getTaximeterAlways();

        // The execution method follows the taximeter setting in SharedHelper: Tariff when it is
        // off, Taximeter when it is on.
        if (!useTaximeter)
            mOrder.getOrderInfo().Parameters.ExecutionMethod = Enums.OrderExecutionMethod.Tariff;

        if (useTaximeter) {
            if (!taximeterAlways)
                mOrder.getOrderInfo().Parameters.ExecutionMethod = Enums.OrderExecutionMethod.Taximeter;
            else
                mOrder.getOrderInfo().Parameters.ExecutionMethod = Enums.OrderExecutionMethod.Taximeter;
        }
        this.isArchive = false;
    }

    public String getPhoneWithOutPrefix(){
        String phone = mPhone;

        // Only the simple flavour strips the prefix; for example, phone "123456" with prefix "12"
        // becomes "3456", while a phone that does not start with the prefix comes back unchanged.
        if(Flavour.isSimple()){
            SharedHelper helper = ((TaxiApplication)mContext.getApplicationContext()).getSharedHelper();
            String prefix = helper.getPhonePrefix();
            if(phone.startsWith(prefix)){
                phone = mPhone.substring(prefix.length());
            }
        }
        return phone;
    }

    public void orderFromHistory(ApiStructures.OrderInfo pInfo, Response.OrderListQueryResponse.OrderListItem pItem) {
        // The setters below clear the order's base flag, so the rebuilt order does not count as
        // untouched.
        mOrder = new Order(getPreferences());
        mOrder.setOrderInfo(pInfo);
        mOrder.setOrderStt(pItem.Status);
        mOrder.setOrderSubStt(pItem.SubStatus);
        mOrder.setDriverInfo(pInfo);
        mOrder.setId(pInfo.OrderId);
        // History gives only address names: the order's own address comes first, then the last
        // order point as the destination, so points in between are left out.
        Address destinationAddress = new Address();
        destinationAddress.name = pInfo.Address;
        mOrder.getChosenAddressList().add(destinationAddress);
        if (pInfo.OrderPoints.length > 0){
            Address pointAddress = new Address();
            pointAddress.name = pInfo.OrderPoints[pInfo.OrderPoints.length - 1].Address;
            mOrder.getChosenAddressList().add(pointAddress);
        }
        this.isArchive = true;
    }

    /**
     * Needs at least one chosen address, or get(0) throws. The first address fills the main
     * fields, and the others become order points numbered from 1. An address without a porch
     * keeps the porch entered in the order's options.
     */
    public ApiStructures.OrderInfo addAddressToOrderInfo() {
        ApiStructures.OrderInfo orderInfo = getOrder().getOrderInfo();
        List<Address> chosenAddressList = getOrder().getChosenAddressList();
        Address address = chosenAddressList.get(0);
        orderInfo.Address = address.name;
        orderInfo.House = address.house;
        orderInfo.StreetName = address.street;
        orderInfo.TownName = address.townName;
        if (address.porch != null) orderInfo.Porch = address.porch;

        // With three addresses the array has two slots, filled with points numbered 1 and 2 from
        // list indexes 1 and 2; a single address gives an empty array.
        ApiStructures.OrderPointInfo[] orderPointsInfo = new ApiStructures.OrderPointInfo[chosenAddressList.size() - 1];
        for (int i = 1; i < chosenAddressList.size(); i++) {
            orderPointsInfo[i - 1] = new ApiStructures.OrderPointInfo(i, chosenAddressList.get(i));
        }
        orderInfo.OrderPoints = orderPointsInfo;
        return orderInfo;
    }

    public ApiStructures.Region getRegion() {
        return mRegion;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getPhone() {
        return mPhone;
    }

    /**
     * User name and provider are not required.
     */
    public boolean isRegistered() {
        return mPhone != null && mDeviceId != null && mRegion != null;
    }

    public SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(USER_DATA_PREFERENCES, Context.MODE_PRIVATE);
    }

    public void saveRegisterInfo() {
        SharedPreferences prefs = getPreferences();
        // Each key is written through its own editor with apply, queuing the writes
        // asynchronously. The provider is not stored here, only in the SavedUser below.
        prefs.edit().putString(PHONE, mPhone).apply();
        prefs.edit().putString(MAC_ADDRESS, mDeviceId).apply();
        prefs.edit().putString(REGION, new Gson().toJson(mRegion)).apply();
        prefs.edit().putString(USER_NAME, mUserName).apply();

        SharedHelper helper = ((TaxiApplication)mContext.getApplicationContext()).getSharedHelper();
        SavedUser user = new SavedUser(mPhone, mDeviceId, mUserName, mRegion, mProvider);
        helper.saveUserAcc(user);
    }

    /**
     * Adds the town code to a copy of the saved set (the one preferences return must not be
     * changed) and writes it with commit, so the write completes before the method returns.
     */
    public void setDataForTownSaved(ApiStructures.Town pItem) {
        Set<String> savedTownSet = getPreferences().getStringSet(SAVED_DATA_TOWNS, null);
        if (savedTownSet == null) {
            savedTownSet = new HashSet<>();
        } else {
            savedTownSet = new HashSet<>(savedTownSet);
        }
        savedTownSet.add(pItem.Code);
        getPreferences().edit().putStringSet(SAVED_DATA_TOWNS, savedTownSet).commit();
    }

    /**
     * False when the town is null or no town set was ever saved.
     */
    public  boolean isDataForTownSaved(ApiStructures.Town  pItem) {
        boolean isDataSaved = false;
        Set<String> savedTownSet = getPreferences().getStringSet(SAVED_DATA_TOWNS, null);
        if (savedTownSet != null && pItem != null) {
            isDataSaved = savedTownSet.contains(pItem.Code);
        }
        return isDataSaved;
    }

    public void setTownsSaved(){
        // commit writes synchronously, so the flag is stored before the method returns.
        getPreferences().edit().putBoolean(IS_TOWNS_SAVED, true).commit();
    }

    public boolean isTownsSaved(){
        return getPreferences().getBoolean(IS_TOWNS_SAVED, false);
    }

    public String getPlannedTimeString() {
        // Needs a current order, since getOrder() is dereferenced before its info is checked.
        if (getOrder().getOrderInfo() == null) {
            return "";
        }
        String text;
        if (getOrder().getOrderInfo().Preorder) {
            Calendar calendar = Calendar.getInstance();
            int today = calendar.get(Calendar.DAY_OF_YEAR);
            int year = calendar.get(Calendar.YEAR);
            Date orderDate = getOrder().getOrderInfo().PlannedSupply;
            calendar.setTime(orderDate);
            // Day of year and year must both match, so the same date in another year shows the
            // full date; for example, a preorder for today at 14:30 gives the "today" string plus
            // " 14:30".
            if (calendar.get(Calendar.DAY_OF_YEAR) == today && calendar.get(Calendar.YEAR) == year) {
                text = mContext.getString(R.string.today) + " " + HOUR_MINUTE.format(orderDate);
            } else {
                text = DAY_HOUR_MINUTE.format(orderDate);
            }

        } else {
            // An order that is not a preorder shows the "for now" string.
            text = mContext.getString(R.string.for_now);
        }
        return text;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isArchive() {
        return isArchive;
    }

    public void setArchive(boolean pArchive) {
        isArchive = pArchive;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String pProvider) {
        mProvider = pProvider;
    }

    public void setOrder(Order pOrder) {
        this.mOrder = pOrder;
        Log.wtf("ORDER","setOrder");
    }


    /**
     * Clears every key in this preferences file, town flags included, but resets only the phone in
     * memory, which is enough for isRegistered to report false.
     */
    public void clearAll() {
        SharedPreferences prefs = getPreferences();
        prefs.edit().clear().apply();
        mPhone = null;
    }
}
