package com.galdara.taxi;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdara.taxi.common.api.Response.ProviderInfoQueryResponse.ProviderInfoQueryResponseInner;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.SavedUser;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored preferences shared by the screens: the current order (as JSON), the saved
 * registrations, and the chosen provider's id and settings.
 */
public class SharedHelper {
    private static final String PREFERENCES = "SHARED_HELPER";
    private static final String USER_INFO = "USER_INFO";
    private static final String USER_ACCOUNTS = "USER_ACCOUNTS";
    private static final String PROVIDER_ID = "PROVIDER_ID";
    private static final String PROVIDER_INFO = "PROVIDER_INFO";

    private final SharedPreferences prefs;

    public SharedHelper(Context context) {
        // Every SharedHelper opens the same private file, so all instances see one set of values.
        prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The saved order's JSON, or "" when none is saved. */
    public String getUserInfo() {
        return prefs.getString(USER_INFO, "");
    }

    public void saveUserInfo(String json) {
        // apply() writes in the background; a get right after still sees the new value.
        prefs.edit().putString(USER_INFO, json).apply();
    }

    /** Adds the registration, or replaces the saved one with the same id. */
    public void saveUserAcc(SavedUser user) {
        Map<String, String> accounts = getAccounts();
        // Keyed by UId. Putting an existing key keeps that account's original place in the order.
        accounts.put(user.getUId(), user.toJsonString());
        prefs.edit().putString(USER_ACCOUNTS, new Gson().toJson(accounts)).apply();
    }

    /** The saved registrations in the order they were first saved. */
    public List<SavedUser> getUserList() {
        List<SavedUser> users = new ArrayList<>();
        for (String json : getAccounts().values()) {
            users.add(SavedUser.fromShared(json));
        }
        return users;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getAccounts() {
        // With nothing stored, "{}" gives an empty map. Values are the JSON strings written by
        // saveUserAcc.
        return new Gson().fromJson(prefs.getString(USER_ACCOUNTS, "{}"), LinkedHashMap.class);
    }

    public void clearAll() {
        // Also drops the saved registrations and the provider id, which then reads as -1.
        prefs.edit().clear().apply();
    }

    /** The provider's RecordId, or -1 when none is stored. */
    public int getProviderId() {
        return prefs.getInt(PROVIDER_ID, -1);
    }

    public void saveProviderId(int providerId) {
        prefs.edit().putInt(PROVIDER_ID, providerId).apply();
    }

    public void saveProviderInfo(ProviderInfoQueryResponseInner providerInfo) {
        prefs.edit().putString(PROVIDER_INFO, new Gson().toJson(providerInfo)).apply();
    }

    /** The stored provider settings; before any is stored, one with the fields' defaults. */
    private ProviderInfoQueryResponseInner getProviderInfo() {
        return new Gson().fromJson(prefs.getString(PROVIDER_INFO, "{}"), ProviderInfoQueryResponseInner.class);
    }

    public CharSequence[] getTaxiPhones() {
        String[] phones = getProviderInfo().DispatchPhones;
        // Never null, so callers can build a chooser without a check.
        return phones != null ? phones : new CharSequence[0];
    }

    public String getPhonePrefix() {
        String prefix = getProviderInfo().PhonePrefix;
        return prefix != null ? prefix : "";
    }

    /** Minutes before a preorder's time at which it starts being processed. */
    public int getPreorderStartInterval() {
        return getProviderInfo().PreorderStartInterval;
    }

    public boolean getRoundOrderPaySum() {
        return getProviderInfo().RoundOrderPaySum;
    }

    /** The provider's default class, Standard when it names none. */
    public Enums.CarClasses getDefaultCarClass() {
        Enums.CarClasses carClass = getProviderInfo().DefaultCarClass;
        return carClass != null ? carClass : Enums.CarClasses.Standard;
    }

    public boolean getUseTaximeter() {
        return getProviderInfo().UseTaximeter;
    }

    public boolean getTaximeterAlways() {
        return getProviderInfo().TaximeterAlways;
    }
}
