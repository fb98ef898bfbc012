/*
 * Models the JSON answers of the client API for Gson to fill in. Each command has a Response
 * subclass whose outer Result and Reason report on the call itself. Most subclasses also hold a
 * nested Response field of an InnerResponse subclass, which carries the command's own Result,
 * Reason and payload. Callers check isSuccess() on the outer object and, where present, on the
 * inner one, because the two results are separate. Status fields are enums from Enums, so the
 * server's text values must match their constant names.
 */
package com.galdara.taxi.common.api;

import android.text.TextUtils;

import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.ClientInfo;
import com.galdara.taxi.models.DriverInfo;
import com.galdara.taxi.models.Enums;

import java.util.Arrays;
import java.util.List;

public class Response {
    /**
     * These are CharSequence constants so they can be passed straight to TextUtils.equals. They
     * are the Result values listed in the comment below.
     */
    public static final CharSequence SUCCESS = "Success";
    public static final CharSequence SERVER_ERROR = "ServerError";
    public static final CharSequence AUTHENTICATION_ERROR = "AuthenticationError";
    public static final CharSequence INVALID_PARAMETERS = "InvalidParameters";

    private String Result; // Success, ServerError, AuthenticationError, InvalidParameters
    private String Reason;

    public boolean isSuccess() {
        // TextUtils.equals is null-safe, so a missing Result gives false instead of throwing.
        return TextUtils.equals(Result, SUCCESS);
    }

    public String getReason() {
        return Reason;
    }

    public String getResult() {
        return Result;
    }

    // 0. AvailableDriversQuery
    public static class AvailableDriversQueryResponse extends Response {
        /**
         * The payload sits in this nested object, and its own Result can fail even when the outer
         * Result is Success.
         */
        public AvailableDriversQueryResponseInner Response;

        public static class AvailableDriversQueryResponseInner extends InnerResponse {
            public DriverInfo[] Drivers;
        }
    }

    // 1. ClientInfoSet
    public static class ClientInfoSetResponse extends Response {
        public int Id;

        public static class ClientInfoSetResponseInner extends InnerResponse {
            public ClientInfo ClientInfo;
        }
    }

    // 2. ClientInfoQuery
    public static class ClientInfoQueryResponse extends Response {
        public ClientInfoQueryResponseInner Response;

        public static class ClientInfoQueryResponseInner extends InnerResponse {
            public ClientInfo ClientInfo;
        }
    }

    // 3. ProviderInfoQuery
    public static class ProviderInfoQueryResponse extends Response {
        public ProviderInfoQueryResponseInner Response;

        public static class ProviderInfoQueryResponseInner extends InnerResponse {
            public String Name;
            public String Description;
            public Enums.CarClasses DefaultCarClass;
            public boolean UseTaximeter;
            public boolean TaximeterAlways;
            public boolean TaximeterTariffsPresent;
            public boolean RoundOrderPaySum;
            public String PhonePrefix;
            public String[] DispatchPhones;
            public int DriverConfirmOrderProcessingTime;
            public int PreorderStartInterval;
            public int OrderCarSearchPeriod;
        }
    }

    // 4. OrderRestartProcess
    public static class OrderRestartProcessResponse extends Response {
        public OrderRestartProcessResponseInner Response;

        /**
         * There is no payload, so only the inherited Result and Reason show whether the restart
         * was accepted.
         */
        public static class OrderRestartProcessResponseInner extends InnerResponse {

        }
    }

    // 5. OrderListQuery
    public static class OrderListQueryResponse extends Response {
        public OrderListQueryResponseInner Response;

        public static class OrderListItem {
            public int Id;
            public Enums.OrderStt Status;
            public Enums.OrderSubStt SubStatus;
            public boolean Preorder;
        }


        /**
         * Orders holds the list items and OrderInfos the full order details. Gson leaves either
         * array null when its key is absent, so check before iterating.
         */
        public static class OrderListQueryResponseInner extends InnerResponse {
            public OrderListItem[] Orders;
            public ApiStructures.OrderInfo[] OrderInfos;
        }
    }

    // 6. OrderCarPhotoQuery
    public static class OrderCarPhotoQueryResponse extends Response {
        public OrderCarPhotoQueryResponseInner Response;

        public static class OrderCarPhotoQueryResponseInner extends InnerResponse {
            /**
             * The photo arrives as Base64 text of JPEG bytes and must be decoded before it can be
             * shown.
             */
            public String PhotoJpegBase64;
        }
    }

    // 7. OrderDriverPhotoQuery
    public static class OrderDriverPhotoQueryResponse extends Response {
        public OrderDriverPhotoQueryResponseInner Response;

        public static class OrderDriverPhotoQueryResponseInner extends InnerResponse {
            public String PhotoJpegBase64;
        }
    }

    // 8. OrderDriverSelection
    public static class OrderDriverSelectionResponse extends Response {
        public OrderDriverSelectionResponseInner Response;

        public static class OrderDriverSelectionResponseInner extends InnerResponse {
            public Enums.OrderStt Status;
            public Enums.OrderSubStt SubStatus;
        }
    }

    // 9. OrderEstimatedDriversQuery
    public static class OrderEstimatedDriversQueryResponse extends Response {
        public OrderEstimatedDriversQueryResponseInner Response;

        public static class OrderEstimatedDriversQueryResponseInner extends InnerResponse {
            public ApiStructures.OrderEstimatedDriver[] Drivers;
            public Enums.OrderStt Status;
            public Enums.OrderSubStt SubStatus;
        }
    }

    // 10. OrderAutoSearchDrivers
    public static class OrderAutoSearchDriversResponse extends Response {
        public OrderAutoSearchDriversResponseInner Response;

        public static class OrderAutoSearchDriversResponseInner extends InnerResponse {
            public Enums.OrderStt Status;
            public Enums.OrderSubStt SubStatus;
        }
    }

    // 11. OrderStatusQuery
    public static class OrderStatusQueryResponse extends Response {
        public OrderStatusQueryResponseInner Response;

        public static class OrderStatusQueryResponseInner extends InnerResponse {
            public Enums.OrderStt Status;
            public Enums.OrderSubStt SubStatus;
            /**
             * FactPayment is an int, so Gson fails on a fractional value in this field rather than
             * rounding it.
             */
            public int FactPayment;
            public boolean SentToXchg;
            public double CarCurrentGPSlat;
            public double CarCurrentGPSlon;
        }
    }

    // 12. OrderClientRejection
    public static class OrderClientRejectionResponse extends Response {
        public OrderClientRejectionResponseInner Response;

        public static class OrderClientRejectionResponseInner extends InnerResponse {
            public ApiStructures.OrderInfo OrderInfo;
        }
    }

    // 13. OrderInfoQuery
    public static class OrderInfoQueryResponse extends Response {
        public OrderInfoQueryResponseInner Response;

        public static class OrderInfoQueryResponseInner extends InnerResponse {
            public ApiStructures.OrderInfo OrderInfo;
        }
    }

    // 14. OrderCalculateOnly
    public static class OrderCalculateOnlyResponse extends Response {
        public OrderCalculateOnlyResponseInner Response;

        public static class OrderCalculateOnlyResponseInner extends InnerResponse {
            public ApiStructures.OrderInfo OrderInfo;
        }
    }

    // 15. AddNewOrder
    public static class AddNewOrderResponse extends Response {
        public AddNewOrderResponseInner Response;

        public static class AddNewOrderResponseInner extends InnerResponse {
            public int Id;
        }
    }

    // 16. GPS by Address (PointsByGPSQuery in API)
    public static class GPSByAddressResponse extends Response {
        public GPSByAddressResponseInner Response;

        public static class GPSByAddressResponseInner extends InnerResponse {
            public ApiStructures.GPSPoint[] Points;
        }
    }

    // 17. Address by GPS (AddressByGPSQuery in API)
    public static class AddressByGPSResponse extends Response {
        public AddressByGPSResponseInner Response;

        public static class AddressByGPSResponseInner extends InnerResponse {
            public ApiStructures.AddressInfo[] Addresses;
        }
    }

    // ClientRegDeviceConfirmation answer
    public static class ConfirmResponse extends Response {
        /**
         * Read by isRegDeviceConfirmation. Gson fills this package-private field from the JSON key
         * of the same name.
         */
        String RegDeviceConfirmationResult;

        public boolean isRegDeviceConfirmation(){
            // Both the confirmation result and the outer Result must equal Success.
            // Response.SUCCESS resolves to the class constant because this class declares no field
            // named Response.
            return TextUtils.equals(RegDeviceConfirmationResult, Response.SUCCESS) && isSuccess();
        }
    }

    // 18. RegionsQuery
    public static class RegionsQueryResponse extends Response {

        ApiStructures.Region[] Regions;

        public List<ApiStructures.Region> getListRegions(){

            // Arrays.asList wraps the array without copying. The list is fixed-size: set writes
            // through to Regions, and add or remove throws UnsupportedOperationException. If the
            // Regions key is missing, the array stays null and this call throws
            // NullPointerException.
            return Arrays.asList(Regions);
        }
    }

    // 19. Version
    // APIVersion is the supported API version, ServerVersion the server version
    public static class VersionResponse extends InnerResponse {

        public VersionResponseInner Response;

        public static class VersionResponseInner extends InnerResponse {

            String APIVersion;
            String ServerVersion;
        }
    }


    // 20. ClientRegDeviceConfirmation
    public static class RegisterConfirmResponse extends Response {

        String RegDeviceConfirmationResult;

        public boolean isRegDeviceConfirmation(){
            // Same check as ConfirmResponse: the device counts as confirmed only when both results
            // equal Success, and a null RegDeviceConfirmationResult gives false.
            return  TextUtils.equals(RegDeviceConfirmationResult, SUCCESS) && isSuccess();
        }

    }

    // 21. RegistersQuery
    public static class RegistersQueryResponse extends Response {

        public RegistersQueryResponseInner Response;

        public static class RegistersQueryResponseInner extends Response.InnerResponse {

            // return Streets
            public ApiStructures.Street [] Streets;

            /**
             * Each of these arrays is null when the server leaves its key out, so callers must
             * check before iterating.
             */
            public ApiStructures.ObjectPlace [] ObjectPlaces;

            // return Towns
            public ApiStructures.Town [] Towns;

            public ApiStructures.Provider [] Providers;

        }
    }

    // Common response for inner structures
    public static class InnerResponse {
        /**
         * Takes the same values as the outer Response's Result, but is checked separately through
         * this class's isSuccess().
         */
        public String Result; // Success, ServerError, AuthenticationError, InvalidParameters
        public String Reason;
        public String mResponseString;

        public boolean isSuccess() {
            // Null-safe like Response.isSuccess(), so an absent inner Result counts as failure.
            return TextUtils.equals(Result, SUCCESS);
        }
    }
}
