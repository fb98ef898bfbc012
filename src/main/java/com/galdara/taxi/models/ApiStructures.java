/*
 * Groups the data shapes exchanged with the server as nested classes of one interface, which makes
 * them implicitly public and static. Most are plain field holders. Town and Street also carry
 * ORMLite annotations, and Address and AddressDAO read ObjectPlace, Street and Town when building
 * address rows. OrderInfo is the order record: it holds points, route, chosen options and nested
 * parameters, and it turns the route into map coordinates and the option list into display text.
 */
package com.galdara.taxi.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

public interface ApiStructures {

    /**
     * Implicitly public, static and final; it is the unset default for AddressInfo.CountryId.
     */
    int DEFAULT_INT_VALUE = -1;

    class Provider {

        public String Name;

        public String CenterServerId;

        public int RecordId;

        public String[] DispatchPhones;

        public String Descr;

    }

    class Region {

        public String Provider;

        public String APIType;

        public double Radius;

        public double Longitude;

        public double Latitude;

        public String RegionUA;

        public String RegionRU;

        public String Id;

        public String RegionEN;

        @Override
        public String toString() {
            // The display text is the RegionRU field alone.
            return this.RegionRU;
        }
    }

    class Town implements Serializable {

        @DatabaseField
        public String CountryName;

        @DatabaseField
        public String CountryCode;

        @DatabaseField
        public String Name;

        /**
         * Primary key when ORMLite stores the town; AddressDAO binds it as the townId column.
         */
        @DatabaseField(id = true)
        public String Code;

        public int getCode() {
            // Parses the string key, so a non-numeric Code throws NumberFormatException; the
            // stored key stays a string.
            return Integer.parseInt(Code);
        }
        @Override
        public String toString() {
            return Name;
        }

    }

    class Street implements Serializable {

        @DatabaseField
        public String Name;

        @DatabaseField
        public String townName;

        /**
         * Primary key when ORMLite stores the street; Address and AddressDAO build STREET_ ids
         * from it.
         */
        @DatabaseField(id = true)
        public String Code;

        @DatabaseField
        public boolean Active;

    }

    class ObjectPlace {

        public String Name;

        public String StreetName;

        public String StreetId;

        public String House;

        public int RecordId;

        public double GPSLon;

        public double GPSLat;

    }

    class GPSPoint {

        public double GPSLat;

        public double GPSLon;

        @Override
        public String toString() {
            // Latitude, then longitude, separated by one space.
            return new StringBuilder().append(this.GPSLat).append(" ").append(this.GPSLon).toString();
        }
    }

    class AddressInfo {

        public String CountryName;

        public String StreetId;

        public int TownId;

        public String TownName;

        public String StreetName;

        public String House;

        /**
         * Starts at -1, so an instance whose country is never set reads -1 rather than 0.
         */
        public int CountryId = DEFAULT_INT_VALUE;

        @Override
        public String toString() {
            return new StringBuilder().append(this.TownId).append(" ").append(this.TownName).append(" ").append(this.StreetName).append(" ").append(this.House).toString();
        }

    }

    class ClientInfo {

        String Phone;

        String Name;

        public ClientInfo(String phone, String name) {
            Phone = phone;
            Name = name;
        }

    }

    class OrderPointInfo {

        public int TownId;

        public String House;

        public String Address;

        public String TownName;

        public int Number;

        public double GPSlat;

        public String StreetId;

        public double GPSlon;

        public String StreetName;

        public OrderPointInfo(int number, Address point){
            // Copies one Address into a numbered order point. The Address field receives the
            // address's name, not its street text, and street id and street name are read directly
            // from the fields.
            this.Number = number;
            this.Address = point.getName();
            this.TownId = point.getTownId();
            this.TownName = point.getTown();
            this.StreetId = point.streetId;
            this.StreetName = point.street;
            this.House = point.getNumberHouse();
            this.GPSlat = point.getLatitude();
            this.GPSlon = point.getLongitude();
        }

    }

    class OrderRouteInfo {

        public int Number;

        public double GPSlat;

        public int PointNumber;

        public double GPSlon;

    }

    class OrderEstimatedDriver {

        public Enums.DriverShiftStt DriverStatus;

        public int DriverId;

        public String CarColorName;

        public int DriverWorkingPeriod;

        public int EstimatedDurationToStartPoint;

        public int LinearDistanceToStartPoint;

        public Enums.Gender DriverGender;

        public String CarNumber;

        public String CarModelYear;

        public String DriverWorkPhone;

        public String DriverFirstName;

        public int ProviderId;

        public String CarMakerModel;

        public String DriverName;

        public String DriverLastName;

        public Enums.OrderAssignmentToDriverStt AssignmentStatus;

        public int DriverSign;

        @Override
        public boolean equals(Object another) {
            // Two entries are equal when driver id, provider id and estimated time to the start
            // point all match, so the same driver with a new estimate counts as a different entry.
            if (another instanceof OrderEstimatedDriver) {
                OrderEstimatedDriver anotherObj = (OrderEstimatedDriver) another;
                if (anotherObj.DriverId == this.DriverId &&
                        anotherObj.ProviderId == this.ProviderId &&
                        anotherObj.EstimatedDurationToStartPoint == this.EstimatedDurationToStartPoint) {
                    return true;
                }
            }
            return false;
        }


    }

    class OrderInfo {

        public int PlannedDistance;
        public int DriverId;
        public Date Created;
        public boolean Preorder;
        public double GPSlon;
        public String Meet;
        public int FactPayment;
        public String NonCashTicketNum;
        public ClientInfo Client;
        public String House;
        /**
         * These defaults apply to both constructors: Standard car class, Currency payment and an
         * empty options array, so getAdditionalOptionsString can loop without a null check unless
         * the array is replaced.
         */
        public Enums.CarClasses CarClass = Enums.CarClasses.Standard;
        public double GPSlat;
        public Date PlannedSupply;
        public String TownName;
        public Enums.PayTypes PayType = Enums.PayTypes.Currency;
        public int OrderId;
        public int PlannedDuration;
        public String Porch;
        public String StreetName;
        public String DriverName;
        public String Address;
        public int DriverSign;
        public OrderPointInfo[] OrderPoints;
        public String NonCashCardPassword;
        public String DriverWorkPhone;
        public int FactDistance;
        public Enums.OrderTypes[] OrderTypes = new Enums.OrderTypes[0];
        public String Apart;
        public int PlannedPayment;
        public String NonCashCardNum;
        public String Passenger;
        public int ProviderId;
        public boolean SentToXchg;
        public int FactDuration;
        public OrderRouteInfo[] OrderRoute;
        public OrderParameters Parameters;
        public String CarNumber;
        public String CarmakerModel;
        public String CarColorName;

        public OrderInfo() {
        }

        public OrderInfo(SharedPreferences prefs) {
            // Sets the creation time to now and creates Parameters, which as an inner class needs
            // this OrderInfo as its enclosing instance.
            this.Created = new Date();
            Parameters = new OrderParameters();
        }

        @Override
        public String toString() {
            // Joins address, town name and street name with no separators between them.
            return new StringBuilder().append(this.Address)
                    .append(this.TownName)
                    .append(this.StreetName).toString();
        }


        public String getAdditionalOptionsString(Context context) {
            // Joins the option labels with a comma and a space, then cuts the last two characters.
            // Baggage and WiFi give their two labels with one separator between them, and no
            // options give an empty string.
            StringBuilder stringBuilder = new StringBuilder();
            for (Enums.OrderTypes orderType : this.OrderTypes) {
                stringBuilder.append(context.getString(orderType.getNameResId())).append(", ");
            }
            int l = stringBuilder.length();
            if (l > 0) {
                stringBuilder.replace(l - 2, l, "");
            }
            return stringBuilder.toString();
        }

        public LatLng[] getGeoRoute() {
            LatLng[] latLngs;
            // A null route gives an empty array, so callers can iterate without checking;
            // otherwise the points keep their order.
            if (OrderRoute == null) {
                latLngs = new LatLng[0];
            } else {
                latLngs = new LatLng[OrderRoute.length];
                for (int i = 0; i < OrderRoute.length; i++) {
                    latLngs[i] = new LatLng(OrderRoute[i].GPSlat, OrderRoute[i].GPSlon);
                }
            }
            return latLngs;
        }

        /**
         * A non-static inner class, so each instance is tied to an enclosing OrderInfo.
         */
        public class OrderParameters {
            public boolean OrderSoftwareBroadcastImmediately;
            public boolean OrderSoftwareBroadcastAfterUnsuccessfulSearch;
            public boolean OrderSoftwareCarSearchAuto;
            public Enums.OrderExecutionMethod ExecutionMethod;
        }

    }

}
