/*
 * Each nested class packages one call to RestApiService as a NetworkCommand that a caller builds
 * with its payload and then hands to the NetworkCommand machinery. Most constructors merge the
 * caller's UserInfo and a specific request into one Request.ClientCallApiRequest and keep it in a
 * final field. doRequest fetches the service through the inherited getService and passes that
 * stored object to a single service method. getResultType returns the class object for the
 * command's type argument. RegionsQueryApi, RegisterDeviceApi and RegisterDeviceConfirmationApi
 * are the exceptions: they send a request without wrapping it in UserInfo.
 */
package com.galdara.taxi.common.api;

import android.content.Context;

import com.galdara.taxi.common.network.NetworkCommand;
import com.galdara.taxi.models.UserInfo;

/**
 * The interface declares no methods and serves only as a container. Member classes of an interface
 * are implicitly public and static, so callers create them directly, for example new
 * NetworkCommands.OrderStatusQueryApi(userInfo, query), without any NetworkCommands instance.
 */
public interface NetworkCommands {

    /**
     * Sets the pattern most classes below repeat: the constructor wraps the payload, doRequest
     * forwards it, and getResultType names the response class. Here the forwarded call is
     * getAvailableDrivers.
     */
    class AvailableDriversApi extends NetworkCommand<Response.AvailableDriversQueryResponse> {

        /**
         * Built once in the constructor and never reassigned, so every doRequest call on this
         * instance sends the same wrapper object. Changes made later to the UserInfo or query
         * object passed in are not guarded against here.
         */
        private final Request.ClientCallApiRequest outerRequest;

        /**
         * Wrapping happens at construction time, so the UserInfo must already be populated when
         * the command is created, not only when it runs.
         */
        public AvailableDriversApi(UserInfo userInfo, Request.AvailableDriversQueryRequest availableDriversQuery) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, availableDriversQuery);
        }

        @Override
        protected Response.AvailableDriversQueryResponse doRequest(Context context) {
            return getService(RestApiService.class).getAvailableDrivers(outerRequest);
        }

        /**
         * The Class<T> return type lets the compiler check that this matches the type argument
         * given to NetworkCommand. A new command must return the same class it declares.
         */
        @Override
        public Class<Response.AvailableDriversQueryResponse> getResultType() {
            return Response.AvailableDriversQueryResponse.class;
        }
    }

    /**
     * Sends a ClientInfoSetRequest through saveClientInfo and is typed to ClientInfoSetResponse.
     * The client data being saved travels inside the wrapper alongside the UserInfo.
     */
    class ClientInfoSetApi extends NetworkCommand<Response.ClientInfoSetResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public ClientInfoSetApi(UserInfo userInfo, Request.ClientInfoSetRequest clientInfoSetRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, clientInfoSetRequest);
        }

        @Override
        protected Response.ClientInfoSetResponse doRequest(Context context) {
            return getService(RestApiService.class).saveClientInfo(outerRequest);
        }

        @Override
        public Class<Response.ClientInfoSetResponse> getResultType() {
            return Response.ClientInfoSetResponse.class;
        }

    }

    /**
     * Read counterpart of ClientInfoSetApi: the query is wrapped the same way and forwarded to
     * getClientInfo.
     */
    class ClientInfoApi extends NetworkCommand<Response.ClientInfoQueryResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public ClientInfoApi(UserInfo userInfo, Request.ClientInfoQueryRequest clientInfoQueryRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, clientInfoQueryRequest);
        }

        @Override
        protected Response.ClientInfoQueryResponse doRequest(Context context) {
            return getService(RestApiService.class).getClientInfo(outerRequest);
        }

        @Override
        public Class<Response.ClientInfoQueryResponse> getResultType() {
            return Response.ClientInfoQueryResponse.class;
        }
    }

    /**
     * Forwards a wrapped ProviderInfoRequest to getProviderInfo. Note the naming mismatch: the
     * request type is ProviderInfoRequest, while the response type is ProviderInfoQueryResponse.
     */
    class ProviderInfoApi extends NetworkCommand<Response.ProviderInfoQueryResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public ProviderInfoApi(UserInfo userInfo, Request.ProviderInfoRequest providerInfoRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, providerInfoRequest);
        }

        @Override
        protected Response.ProviderInfoQueryResponse doRequest(Context context) {
            return getService(RestApiService.class).getProviderInfo(outerRequest);
        }

        @Override
        public Class<Response.ProviderInfoQueryResponse> getResultType() {
            return Response.ProviderInfoQueryResponse.class;
        }

    }

    /**
     * Forwards a wrapped OrderRestartProcessRequest to restartOrder. Each doRequest call sends the
     * request again, so running one instance twice issues two restart calls.
     */
    class RestartOrderApi extends NetworkCommand<Response.OrderRestartProcessResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public RestartOrderApi(UserInfo userInfo, Request.OrderRestartProcessRequest restartProcessRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, restartProcessRequest);
        }

        @Override
        protected Response.OrderRestartProcessResponse doRequest(Context context) {
            return getService(RestApiService.class).restartOrder(outerRequest);
        }

        @Override
        public Class<Response.OrderRestartProcessResponse> getResultType() {
            return Response.OrderRestartProcessResponse.class;
        }

    }

    /**
     * Wraps an OrderListQueryRequest and calls requestOrderList, returning OrderListQueryResponse.
     */
    class OrderListQueryApi extends NetworkCommand<Response.OrderListQueryResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public OrderListQueryApi(UserInfo userInfo, Request.OrderListQueryRequest orderListQueryRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, orderListQueryRequest);
        }

        @Override
        protected Response.OrderListQueryResponse doRequest(Context context) {
            return getService(RestApiService.class).requestOrderList(outerRequest);
        }

        @Override
        public Class<Response.OrderListQueryResponse> getResultType() {
            return Response.OrderListQueryResponse.class;
        }

    }

    /**
     * In this class and the ones after it, getResultType comes before doRequest. The order has no
     * effect; only the overrides matter. This one calls requestCarPhoto.
     */
    class OrderCarPhotoQueryApi extends NetworkCommand<Response.OrderCarPhotoQueryResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public OrderCarPhotoQueryApi(UserInfo userInfo, Request.OrderCarPhotoQueryRequest orderCarPhotoQueryRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, orderCarPhotoQueryRequest);
        }

        @Override
        public Class<Response.OrderCarPhotoQueryResponse> getResultType() {
            return Response.OrderCarPhotoQueryResponse.class;
        }

        @Override
        protected Response.OrderCarPhotoQueryResponse doRequest(Context context) {
            return getService(RestApiService.class).requestCarPhoto(outerRequest);
        }

    }

    /**
     * Same shape as OrderCarPhotoQueryApi but for the driver photo: it forwards an
     * OrderDriverPhotoQueryRequest to requestDriverPhoto.
     */
    class OrderDriverPhotoQueryApi extends NetworkCommand<Response.OrderDriverPhotoQueryResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public OrderDriverPhotoQueryApi(UserInfo userInfo, Request.OrderDriverPhotoQueryRequest orderDriverPhotoQueryRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, orderDriverPhotoQueryRequest);
        }

        @Override
        public Class<Response.OrderDriverPhotoQueryResponse> getResultType() {
            return Response.OrderDriverPhotoQueryResponse.class;
        }

        @Override
        protected Response.OrderDriverPhotoQueryResponse doRequest(Context context) {
            return getService(RestApiService.class).requestDriverPhoto(outerRequest);
        }

    }

    /**
     * Forwards a wrapped OrderDriverSelectionRequest to orderDriver and is typed to
     * OrderDriverSelectionResponse.
     */
    class OrderDriverSelectionApi extends NetworkCommand<Response.OrderDriverSelectionResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public OrderDriverSelectionApi(UserInfo userInfo, Request.OrderDriverSelectionRequest orderDriverSelectionRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, orderDriverSelectionRequest);
        }

        @Override
        public Class<Response.OrderDriverSelectionResponse> getResultType() {
            return Response.OrderDriverSelectionResponse.class;
        }

        @Override
        protected Response.OrderDriverSelectionResponse doRequest(Context context) {
            return getService(RestApiService.class).orderDriver(outerRequest);
        }

    }

    /**
     * Forwards a wrapped OrderEstimatedDriversQueryRequest to getEstimatedDrivers.
     */
    class OrderEstimatedDriversQueryApi extends NetworkCommand<Response.OrderEstimatedDriversQueryResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public OrderEstimatedDriversQueryApi(UserInfo userInfo, Request.OrderEstimatedDriversQueryRequest orderEstimatedDriversQueryRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, orderEstimatedDriversQueryRequest);
        }

        @Override
        public Class<Response.OrderEstimatedDriversQueryResponse> getResultType() {
            return Response.OrderEstimatedDriversQueryResponse.class;
        }

        @Override
        protected Response.OrderEstimatedDriversQueryResponse doRequest(Context context) {
            return getService(RestApiService.class).getEstimatedDrivers(outerRequest);
        }

    }

    /**
     * Forwards a wrapped OrderAutoSearchDriversRequest to searchDrivers. Because the wrapper is
     * fixed at construction, repeated searches with different parameters need a new instance for
     * each.
     */
    class OrderAutoSearchDriversApi extends NetworkCommand<Response.OrderAutoSearchDriversResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public OrderAutoSearchDriversApi(UserInfo userInfo, Request.OrderAutoSearchDriversRequest orderAutoSearchDriversRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, orderAutoSearchDriversRequest);
        }

        @Override
        public Class<Response.OrderAutoSearchDriversResponse> getResultType() {
            return Response.OrderAutoSearchDriversResponse.class;
        }

        @Override
        protected Response.OrderAutoSearchDriversResponse doRequest(Context context) {
            return getService(RestApiService.class).searchDrivers(outerRequest);
        }

    }

    /**
     * Forwards a wrapped OrderStatusQueryRequest to checkOrderStatus. To poll again, re-run this
     * instance; it resends the same wrapped query.
     */
    class OrderStatusQueryApi extends NetworkCommand<Response.OrderStatusQueryResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public OrderStatusQueryApi(UserInfo userInfo, Request.OrderStatusQueryRequest orderStatusQueryRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, orderStatusQueryRequest);
        }

        @Override
        public Class<Response.OrderStatusQueryResponse> getResultType() {
            return Response.OrderStatusQueryResponse.class;
        }

        @Override
        protected Response.OrderStatusQueryResponse doRequest(Context context) {
            return getService(RestApiService.class).checkOrderStatus(outerRequest);
        }

    }

    /**
     * Forwards a wrapped OrderClientRejectionRequest to rejectOrder.
     */
    class OrderClientRejectionApi extends NetworkCommand<Response.OrderClientRejectionResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public OrderClientRejectionApi(UserInfo userInfo, Request.OrderClientRejectionRequest orderClientRejectionRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, orderClientRejectionRequest);
        }

        @Override
        public Class<Response.OrderClientRejectionResponse> getResultType() {
            return Response.OrderClientRejectionResponse.class;
        }

        @Override
        protected Response.OrderClientRejectionResponse doRequest(Context context) {
            return getService(RestApiService.class).rejectOrder(outerRequest);
        }

    }

    /**
     * Forwards a wrapped OrderInfoQueryRequest to getOrderInfo and is typed to
     * OrderInfoQueryResponse.
     */
    class OrderInfoQueryApi extends NetworkCommand<Response.OrderInfoQueryResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public OrderInfoQueryApi(UserInfo userInfo, Request.OrderInfoQueryRequest orderInfoQueryRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, orderInfoQueryRequest);
        }

        @Override
        public Class<Response.OrderInfoQueryResponse> getResultType() {
            return Response.OrderInfoQueryResponse.class;
        }

        @Override
        protected Response.OrderInfoQueryResponse doRequest(Context context) {
            return getService(RestApiService.class).getOrderInfo(outerRequest);
        }

    }

    /**
     * Forwards a wrapped OrderCalculateOnlyRequest to requestOrderCalculateOnly, kept as a
     * separate command from AddNewOrderApi, which calls requestNewOrder.
     */
    class OrderCalculateOnlyApi extends NetworkCommand<Response.OrderCalculateOnlyResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public OrderCalculateOnlyApi(UserInfo userInfo, Request.OrderCalculateOnlyRequest orderCalculateOnlyRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, orderCalculateOnlyRequest);
        }

        @Override
        public Class<Response.OrderCalculateOnlyResponse> getResultType() {
            return Response.OrderCalculateOnlyResponse.class;
        }

        @Override
        protected Response.OrderCalculateOnlyResponse doRequest(Context context) {
            return getService(RestApiService.class).requestOrderCalculateOnly(outerRequest);
        }

    }

    /**
     * Forwards a wrapped AddNewOrderRequest to requestNewOrder and is typed to
     * AddNewOrderResponse.
     */
    class AddNewOrderApi extends NetworkCommand<Response.AddNewOrderResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public AddNewOrderApi(UserInfo userInfo, Request.AddNewOrderRequest addNewOrderRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, addNewOrderRequest);
        }

        @Override
        public Class<Response.AddNewOrderResponse> getResultType() {
            return Response.AddNewOrderResponse.class;
        }

        @Override
        protected Response.AddNewOrderResponse doRequest(Context context) {
            return getService(RestApiService.class).requestNewOrder(outerRequest);
        }

    }

    /**
     * Forwards a wrapped AddressByGpsRequest to getAddressesFromGPS. The final parameters change
     * nothing about behaviour here; they only stop reassignment inside the constructor.
     */
    class AddressByGPSApi extends NetworkCommand<Response.AddressByGPSResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public AddressByGPSApi(final UserInfo userInfo, final Request.AddressByGpsRequest addressByGpsRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, addressByGpsRequest);
        }

        @Override
        public Class<Response.AddressByGPSResponse> getResultType() {
            return Response.AddressByGPSResponse.class;
        }

        @Override
        protected Response.AddressByGPSResponse doRequest(Context context) {
            return getService(RestApiService.class).getAddressesFromGPS(outerRequest);
        }

    }

    /**
     * Note the naming mismatch: the payload type is PointsByGPSQueryRequest, the response type is
     * GPSByAddressResponse, and the service method called is coordinatesQuery.
     */
    class GPSByAddressApi extends NetworkCommand<Response.GPSByAddressResponse> {

        private final Request.ClientCallApiRequest outerRequest;

        public GPSByAddressApi(final UserInfo userInfo, final Request.PointsByGPSQueryRequest pointsByGPSQueryRequest) {
            this.outerRequest = new Request.ClientCallApiRequest(userInfo, pointsByGPSQueryRequest);
        }

        @Override
        public Class<Response.GPSByAddressResponse> getResultType() {
            return Response.GPSByAddressResponse.class;
        }

        @Override
        protected Response.GPSByAddressResponse doRequest(Context context) {
            return getService(RestApiService.class).coordinatesQuery(outerRequest);
        }

    }

    /**
     * The only command without a constructor or UserInfo. Callers create it with the implicit
     * no-argument constructor.
     */
    class RegionsQueryApi extends NetworkCommand<Response.RegionsQueryResponse> {

        /**
         * Created when the field is initialised and sent unwrapped to regionsQuery. Every instance
         * sends a freshly constructed, default RegionsQueryRequest.
         */
        private final Request.RegionsQueryRequest request = new Request.RegionsQueryRequest();

        @Override
        public Class<Response.RegionsQueryResponse> getResultType() {
            return Response.RegionsQueryResponse.class;
        }

        @Override
        protected Response.RegionsQueryResponse doRequest(Context context) {
            return getService(RestApiService.class).regionsQuery(request);
        }

    }

    /**
     * Typed to the base Response class rather than a subclass, so callers receive a plain Response
     * from createAccount.
     */
    class RegisterDeviceApi extends NetworkCommand<Response> {

        /**
         * Stored as given and sent unwrapped, with no UserInfo, because the constructor takes no
         * UserInfo to combine it with.
         */
        private final Request.ClientRegDeviceRequest clientReg;

        public RegisterDeviceApi(final Request.ClientRegDeviceRequest clientRegDevice) {
            this.clientReg = clientRegDevice;
        }

        /**
         * Returns Response.class to match the type argument, so callers cannot rely on any
         * response subtype here.
         */
        @Override
        public Class<Response> getResultType() {
            return Response.class;
        }

        @Override
        protected Response doRequest(Context context) {
            return getService(RestApiService.class).createAccount(clientReg);
        }

    }

    /**
     * Like RegisterDeviceApi, it keeps the caller's request and sends it unwrapped, here to
     * confirmAccount, typed to RegisterConfirmResponse.
     */
    class RegisterDeviceConfirmationApi extends NetworkCommand<Response.RegisterConfirmResponse> {

        private final Request.RegisterConfirmRequest registerConfirmRequest;

        public RegisterDeviceConfirmationApi(final Request.RegisterConfirmRequest registerConfirmRequest) {
            this.registerConfirmRequest = registerConfirmRequest;
        }

        @Override
        public Class<Response.RegisterConfirmResponse> getResultType() {
            return Response.RegisterConfirmResponse.class;
        }

        @Override
        protected Response.RegisterConfirmResponse doRequest(Context context) {
            return getService(RestApiService.class).confirmAccount(registerConfirmRequest);
        }

    }

    /**
     * Wraps a VersionRequest with UserInfo and sends it through the service's registerQuery
     * method, returning the base Response type.
     */
    class VersionApi extends NetworkCommand<Response> {

        /**
         * Named request rather than outerRequest, but it holds the same kind of
         * ClientCallApiRequest wrapper as the other commands.
         */
        private final Request.ClientCallApiRequest request;

        public VersionApi(final UserInfo userInfo, final Request.VersionRequest versionRequest) {
            this.request = new Request.ClientCallApiRequest(userInfo, versionRequest);
        }

        /**
         * Returns Response.class, so callers receive only the base Response and must handle any
         * more specific content themselves.
         */
        @Override
        public Class<Response> getResultType() {
            return Response.class;
        }

        @Override
        protected Response doRequest(Context context) {
            return getService(RestApiService.class).registerQuery(request);
        }

    }

    /**
     * Also calls registerQuery, but is typed to RegistersQueryResponse, so the same service method
     * is read through a more specific result type than in VersionApi.
     */
    class RegisterQueryCallApi extends NetworkCommand<Response.RegistersQueryResponse> {

        private final Request.ClientCallApiRequest clientCallApiRequest;

        /**
         * The parameter is the base Request type, so any Request subclass is accepted and wrapped.
         */
        public RegisterQueryCallApi(final UserInfo userInfo, final Request registersQueryRequest) {
            this.clientCallApiRequest = new Request.ClientCallApiRequest(userInfo, registersQueryRequest);
        }

        @Override
        public Class<Response.RegistersQueryResponse> getResultType() {
            return Response.RegistersQueryResponse.class;
        }

        /**
         * Sends the same wrapper to registerQuery that VersionApi uses. The two commands differ
         * only in their result type and in the payload their constructors accept.
         */
        @Override
        protected Response.RegistersQueryResponse doRequest(Context context) {
            return getService(RestApiService.class).registerQuery(clientCallApiRequest);
        }
    }
}
