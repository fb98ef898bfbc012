/*
 * Plain record of one account's phone, device id, user name, region and provider, turned into JSON
 * with Gson and back so it can be kept as a single string.
 */
package com.galdara.taxi.models;

import com.google.gson.Gson;

public class SavedUser {
    public String mDeviceId;
    public String mPhone;
    public String mUserName;
    public String mProvider;
    public ApiStructures.Region mRegion;

    public SavedUser (String pPhone, String pDeviceId, String pUserName, ApiStructures.Region pRegion, String pProvider){
        mPhone = pPhone;
        mDeviceId = pDeviceId;
        mUserName = pUserName;
        mRegion = pRegion;
        mProvider = pProvider;
    }

    /**
     * Concatenates the phone, the region's string form and the provider; a null part adds the text
     * "null".
     */
    public String getUId(){
        return mPhone + mRegion + mProvider;
    }

    public static SavedUser fromShared(String pData) {
        return new Gson().fromJson(pData, SavedUser.class);
    }

    public String toJsonString() {
        return  new Gson().toJson(this);
    }
}
