/*
 * Builds the command objects that a taxi client sends to the server. Each nested class passes its
 * command name to the base constructor, which stores it in Command. It then fills fields whose
 * names become JSON keys when Gson serializes it, and most constructors read those values from a
 * UserInfo, mainly from its current order. ClientCallApiRequest wraps any other request: it
 * serializes that request to a JSON string and adds the region, phone and device id. Most
 * RestApiService methods send their command in this wrapped form, while registration and region
 * requests are posted directly.
 */
package com.galdara.taxi.common.api;

import com.galdara.taxi.common.utils.DateTimeSerialiserUtil;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.ClientInfo;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;
import com.google.gson.Gson;

public class Request {
    /**
     * Command names the server operation. Gson serializes this inherited field together with each
     * subclass's own fields, so every nested request carries it.
     */
    public String Command;

    public Request(String command){
        this.Command = command;
    }

    // 0. AvailableDriversQuery
    public static class AvailableDriversQueryRequest extends Request {
        public String Lang = "RU";
        /**
         * Package-private fields are still serialized by Gson, so these defaults go out with every
         * request of this type.
         */
        boolean IncludeOffline = false;
        boolean IncludeBusy = true;
        boolean IncludeAvailableByXchgCash = true;
        boolean IncludeAvailableByXchgNonCash = true;
        Enums.CarClasses[] CarClasses;
        Enums.OrderTypes[] OrderTypes;

        public AvailableDriversQueryRequest(UserInfo userInfo) {
            super("AvailableDriversQuery");

            // CarClasses is sent as a one-element array holding the current order's car class.
            // OrderTypes goes out as an empty array ([]) rather than being omitted. The userInfo
            // must already hold an order with order info, or this line throws.
            CarClasses = new Enums.CarClasses[1];
            CarClasses[0] = userInfo.getOrder().getOrderInfo().CarClass;
            OrderTypes = new Enums.OrderTypes[0];
        }
    }


    // 1.ClientInfoSet
    public static class ClientInfoSetRequest extends Request {
        public String Lang = "RU";
        public ClientInfo ClientInfo;

        public ClientInfoSetRequest(ClientInfo ClientInfo) {
            super("ClientInfoSet");
            this.ClientInfo = ClientInfo;

        }
    }

    // 2.ClientInfoQuery
    public static class ClientInfoQueryRequest extends Request {
        public String Lang = "RU";
        public String phone;

        public ClientInfoQueryRequest(String pPhone) {
            super("ClientInfoQuery");
            this.phone = pPhone;
        }
    }

    // 3.ProviderInfoQuery
    public static class ProviderInfoRequest extends Request {
        public String Lang = "RU";
        public int ProviderId;

        public ProviderInfoRequest(int pProviderId) {
            super("ProviderInfoQuery");
            this.ProviderId = pProviderId;
        }
    }

    // 4.OrderRestartProcess
    public static class OrderRestartProcessRequest extends Request {
        public int Id;

        public OrderRestartProcessRequest(int orderId) {
            super("OrderRestartProcess");
            this.Id = orderId;
        }
    }

    // 5.OrderListQuery
    public static class OrderListQueryRequest extends Request {

        public String Phone;
        public boolean FromArchive;
        public boolean PreordersOnly;
        public String ArchiveDateFrom;
        public String ArchiveDateTo;
        /**
         * Defaults to true; the list response can carry an OrderInfos array alongside its Orders
         * items.
         */
        public boolean IncludeOrderInfo = true;

        public OrderListQueryRequest(UserInfo userInfo, long startDate, long endDate, boolean pFromArchive, boolean
                pPreorders) {
            super("OrderListQuery");
            // The phone here is the prefix-free form, while ClientCallApiRequest sends getPhone().
            this.Phone = userInfo.getPhoneWithOutPrefix();
            this.FromArchive = pFromArchive;
            this.PreordersOnly = pPreorders;
            // DateTimeSerialiserUtil converts both long bounds to strings, so the server receives
            // its text format, not raw numbers.
            this.ArchiveDateFrom = DateTimeSerialiserUtil.dateTimeToString(startDate);
            this.ArchiveDateTo = DateTimeSerialiserUtil.dateTimeToString(endDate);
        }
    }

    // 6.OrderCarPhotoQuery
    public static class OrderCarPhotoQueryRequest extends Request {
        public int Id;
        public int DriverId;

        public OrderCarPhotoQueryRequest(int orderId, int driverId) {
            super("OrderCarPhotoQuery");
            this.Id = orderId;
            this.DriverId = driverId;
        }
    }

    // 7.OrderDriverPhotoQuery
    public static class OrderDriverPhotoQueryRequest extends Request {
        public int Id;
        public int DriverId;

        public OrderDriverPhotoQueryRequest(UserInfo userInfo,int pDriverId) {
            super("OrderCarPhotoQuery");
            this.Id = userInfo.getOrder().getId();
            this.DriverId = pDriverId;
        }
    }

    // 8.OrderDriverSelection
    public static class OrderDriverSelectionRequest extends Request {
        public int Id;
        public int DriverId;

        public OrderDriverSelectionRequest(UserInfo userInfo) {
            super("OrderDriverSelection");
            // An id of -1 is treated as no id yet. For example, if getId() returns -1 and
            // OrderInfo.OrderId is 57, the request sends Id 57.
            this.Id = userInfo.getOrder().getId();
            // without an order id, fall back to the id from the order info
            if (this.Id == -1) {
                this.Id = userInfo.getOrder().getOrderInfo().OrderId;
            }

            // The order must already have a chosen driver. getDriver() is dereferenced directly,
            // so a null driver throws NullPointerException.
            this.DriverId = userInfo.getOrder().getDriver().DriverId;
        }
    }

    // 9.OrderEstimatedDriversQuery
    public static class OrderEstimatedDriversQueryRequest extends Request {
        public int Id;

        public OrderEstimatedDriversQueryRequest(UserInfo userInfo, int id) {
            super("OrderEstimatedDriversQuery");
            this.Id = id;
        }
    }

    // 10.OrderAutoSearchDrivers
    public static class OrderAutoSearchDriversRequest extends Request {
        public int Id;

        public OrderAutoSearchDriversRequest(UserInfo userInfo, int id) {
            super("OrderAutoSearchDrivers");
            this.Id = id;
        }
    }

    // 11.OrderStatusQuery
    public static class OrderStatusQueryRequest extends Request {
        public int Id;

        public OrderStatusQueryRequest(UserInfo userInfo, int id) {
            super("OrderStatusQuery");
            this.Id = id;
        }
    }

    // 12.OrderClientRejection
    public static class OrderClientRejectionRequest extends Request {
        public int Id;
        /**
         * Cause starts as an empty string, so it is always serialized as "" instead of being
         * dropped, as a null field would be by default Gson.
         */
        public String Cause = "";

        public OrderClientRejectionRequest(UserInfo userInfo) {
            super("OrderClientRejection");
            this.Id = userInfo.getOrder().getId();
        }
    }

    // 13.OrderInfoQuery
    public static class OrderInfoQueryRequest extends Request {
        public int Id;
        /**
         * Both flags default to true and are sent with every OrderInfoQuery.
         */
        public boolean IncludeCalcLog = true;
        public boolean IncludeRoute = true;

        public OrderInfoQueryRequest(UserInfo userInfo, int id) {
            super("OrderInfoQuery");
            this.Id = id;
        }
    }

  // 14.OrderCalculateOnly
    public static class OrderCalculateOnlyRequest extends Request {
        /**
         * The whole OrderInfo of the current order is sent as a nested JSON object, and Gson
         * serializes private fields too.
         */
        private ApiStructures.OrderInfo OrderInfo;
        public OrderCalculateOnlyRequest(UserInfo userInfo) {
            super("OrderCalculateOnly");
            // Only the reference is stored here. Any change made to the order info before the
            // ClientCallApiRequest wrapper is built is therefore included in the JSON.
            this.OrderInfo = userInfo.getOrder().getOrderInfo();
        }
    }

    // 15. AddNewOrder
    public static class AddNewOrderRequest extends Request {

        private ApiStructures.OrderInfo OrderInfo;

        public AddNewOrderRequest(UserInfo userInfo) {
            super("AddNewOrder");
            this.OrderInfo = userInfo.getOrder().getOrderInfo();
        }
    }

    // 16. Address by GPS
    public static class AddressByGpsRequest extends Request {

        private final String Lang;
        private final int Radius;
        private final int QtPlaces;
        private final double GPSLat;
        private final double GPSLon;
        /**
         * Gson skips static and transient fields, so these constants only feed Radius and
         * QtPlaces. This one is public and readable from outside the class.
         */
        public static final transient int NEAR_ADDRESSES_NUMBER = 5;

        private static final transient int NEAR_ZONE_RADIUS = 100;

        public AddressByGpsRequest(UserInfo userInfo, double latitude, double longitude) {
            super("AddressByGPSQuery");
            this.Lang = "RU";
            this.GPSLat = latitude;
            this.GPSLon = longitude;
            // Every instance asks for 5 places within a radius of 100, so the caller only chooses
            // the point.
            this.Radius = NEAR_ZONE_RADIUS;
            this.QtPlaces = NEAR_ADDRESSES_NUMBER;
        }
    }

    // 17. GPS by Address (PointsByGPSQuery in API)
    public static class PointsByGPSQueryRequest extends Request {

        private static final transient int DEFAULT_COUNTRY_CODE = 0;
        private static final transient String DEFAULT_COUNTRY_NAME = "Украина";

        public int CountryId;
        public String CountryName;
        public int TownId;
        public String TownName;
        public String StreetId;
        public String StreetName;
        public String House;

        public PointsByGPSQueryRequest(UserInfo userInfo, ApiStructures.AddressInfo addressInfo) {
            super("PointsByGPSQuery");
            // The value -1 marks an unknown country and is replaced by DEFAULT_COUNTRY_CODE 0. For
            // example, CountryId -1 with CountryName null sends 0 and the default country name.
            // Town, street and house are copied as they are.
            this.CountryId = addressInfo.CountryId == -1 ? DEFAULT_COUNTRY_CODE : addressInfo.CountryId;
            this.CountryName = addressInfo.CountryName == null ? DEFAULT_COUNTRY_NAME : addressInfo.CountryName;
            this.TownId = addressInfo.TownId;
            this.TownName = addressInfo.TownName;
            this.StreetId = addressInfo.StreetId;
            this.StreetName = addressInfo.StreetName;
            this.House = addressInfo.House;
        }
    }

    public static class ClientCallApiRequest extends Request {

        public String RegionId;
        public String Request;
        public String Phone;
        public String DeviceId;
        public ClientCallApiRequest(UserInfo userInfo, Request request) {
            super("ClientCallAPI");
            // The userInfo must have a region, because getRegion() is dereferenced directly.
            this.RegionId = userInfo.getRegion().Id;
            // A fresh default Gson serializes the wrapped request here, so it travels as a JSON
            // string inside the Request field with its null fields omitted. For example,
            // OrderStatusQueryRequest with id 42 becomes a string holding "Id":42 and
            // "Command":"OrderStatusQuery". The wrapper itself has the Command ClientCallAPI.
            this.Request = new Gson().toJson(request);
            this.Phone = userInfo.getPhone();
            this.DeviceId = userInfo.getDeviceId();
        }
    }

    public static class ClientRegDeviceRequest extends Request {

        public String Phone;
        public String DeviceId;
        public boolean WithoutConfirmation;
        public ClientRegDeviceRequest(String phone, String deviceId,boolean withoutConfirmation) {
            super("ClientRegDevice");
            this.Phone = phone;
            this.DeviceId = deviceId;
            // RestApiService.createAccount posts this request as it is, without a
            // ClientCallApiRequest wrapper.
            this.WithoutConfirmation = withoutConfirmation;
        }
    }

    public static class RegisterConfirmRequest extends Request {

        public String ConfirmationCode;
        public String Phone;
        public String DeviceId;
        public RegisterConfirmRequest(String phone, String deviceId, String confCode) {
            // Sends the confirmation code with a phone and device id;
            // RestApiService.confirmAccount posts it unwrapped and reads a
            // RegisterConfirmResponse.
            super("ClientRegDeviceConfirmation");
            this.ConfirmationCode = confCode;
            this.Phone = phone;
            this.DeviceId = deviceId;
        }
    }

    public static class RegionsQueryRequest extends Request {

        public RegionsQueryRequest() {
            // Only Command is sent; RestApiService.regionsQuery posts this request unwrapped.
            super("RegionsQuery");
        }
    }

    public static class VersionRequest extends Request {

        public VersionRequest() {
            // The body holds nothing but the command name.
            super("Version");
        }

    }

    public static class RegistersQueryRequest extends Request {
        private String Lang = "RU";

        private String [] Requested;

        private String TownId;

        public RegistersQueryRequest(final UserInfo userInfo, final String[] requestType, final ApiStructures.Town town) {
            super("RegistersQuery");

            // The array is stored by reference, not copied. The matching response offers Streets,
            // ObjectPlaces, Towns and Providers arrays.
            this.Requested = requestType;
            // With no town, TownId stays null, and the default Gson used by ClientCallApiRequest
            // leaves it out of the JSON.
            if (town != null){
                this.TownId = town.Code;
            }
        }
    }

}
