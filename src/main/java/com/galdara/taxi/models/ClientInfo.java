/*
 * Holds a client's profile as plain fields: contact details, the default pickup address with its
 * coordinates, loyalty and non-cash payment data, blacklist flags and order counts. It is a
 * separate class from the two-field ApiStructures.ClientInfo that orders carry.
 */
package com.galdara.taxi.models;

import java.util.Date;

public class ClientInfo {


    public int LoyalBalance;
    public String StandardApart;
    public String NonCashCardNum;
    public String StandardAddress;
    public String Info;
    public boolean BlackListError;
    public boolean BlackListWarning;
    public String Name;
    public String Phone;
    public boolean NoSMS;
    public String StandardStreetName;
    public String StandardTownName;
    public int StandardStreetId;
    public int StandardTownId;
    public String StandardHouse;
    public String StandardMeet;
    public String StandardPorch;
    public String LoyalCardNum;
    public String LoyalProgName;
    public String NonCashPartnerName;
    public String NonCashPartnerRegNum;
    public String SttNote;
    public int CancelledOrdersCnt;
    public Date Birthdate;
    public int OrdersCnt;
    public double StandardGPSlon;
    public boolean Active;
    public double StandardGPSlat;

}
