/*
 * Declares the Retrofit calls of the client API. Every method POSTs its body to the single /Client
 * path, and the declared return type tells the converter which Response subclass to parse the
 * answer into. The server picks the operation from the Command in the body, so each method must be
 * given a request whose command matches its return type. Most methods take a ClientCallApiRequest
 * wrapping the real command, while account creation, confirmation and the region list post their
 * request unwrapped. The methods return values directly, so in Retrofit 1 each call blocks its
 * thread until the answer arrives.
 */
package com.galdara.taxi.common.api;

import retrofit.http.Body;
import retrofit.http.POST;

public interface RestApiService {

    @POST("/Client")
    Response.ClientInfoQueryResponse getClientInfo(@Body Request.ClientCallApiRequest clientCallApiRequest);

    /**
     * Pairs with a wrapped PointsByGPSQueryRequest; the answer's Points hold the coordinates found
     * for the address.
     */
    @POST("/Client")
    Response.GPSByAddressResponse coordinatesQuery(@Body Request.ClientCallApiRequest clientCallApiRequest);

    /**
     * Pairs with a wrapped AddressByGpsRequest, which asks for up to five nearby addresses.
     */
    @POST("/Client")
    Response.AddressByGPSResponse getAddressesFromGPS(@Body Request.ClientCallApiRequest clientCallApiRequest);

    @POST("/Client")
    Response.AvailableDriversQueryResponse getAvailableDrivers(@Body Request.ClientCallApiRequest clientCallApiRequest);

    @POST("/Client")
    Response.ProviderInfoQueryResponse getProviderInfo(@Body Request.ClientCallApiRequest clientCallApiRequest);

  /**
   * Returns the plain Response, so only the Result and Reason of the registration are read.
   */
  @POST("/Client")
    Response createAccount(@Body Request.ClientRegDeviceRequest clientRegDeviceRequest);

  /**
   * Takes the RegisterConfirmRequest unwrapped, so the phone and device id come from that request
   * itself.
   */
  @POST("/Client")
    Response.RegisterConfirmResponse confirmAccount(@Body Request.RegisterConfirmRequest registerConfirmRequest);

  @POST("/Client")
    Response.ClientInfoSetResponse saveClientInfo(@Body Request.ClientCallApiRequest clientCallApiRequest);

  @POST("/Client")
    Response.OrderEstimatedDriversQueryResponse getEstimatedDrivers(@Body Request.ClientCallApiRequest clientCallApiRequest);


  @POST("/Client")
    Response.OrderStatusQueryResponse checkOrderStatus(@Body Request.ClientCallApiRequest clientCallApiRequest);

  @POST("/Client")
    Response.OrderInfoQueryResponse getOrderInfo(@Body Request.ClientCallApiRequest clientCallApiRequest);

  @POST("/Client")
    Response.OrderDriverSelectionResponse orderDriver(@Body Request.ClientCallApiRequest clientCallApiRequest);

  @POST("/Client")
    Response.OrderListQueryResponse requestOrderList(@Body Request.ClientCallApiRequest clientCallApiRequest);

  @POST("/Client")
    Response.OrderCarPhotoQueryResponse requestCarPhoto(@Body Request.ClientCallApiRequest clientCallApiRequest);

  @POST("/Client")
    Response.OrderDriverPhotoQueryResponse requestDriverPhoto(@Body Request.ClientCallApiRequest clientCallApiRequest);

  @POST("/Client")
    Response.AddNewOrderResponse requestNewOrder(@Body Request.ClientCallApiRequest clientCallApiRequest);

  @POST("/Client")
    Response.OrderRestartProcessResponse restartOrder(@Body Request.ClientCallApiRequest clientCallApiRequest);

  @POST("/Client")
    Response.OrderClientRejectionResponse rejectOrder(@Body Request.ClientCallApiRequest clientCallApiRequest);

  @POST("/Client")
    Response.OrderAutoSearchDriversResponse searchDrivers(@Body Request.ClientCallApiRequest clientCallApiRequest);

  @POST("/Client")
    Response.OrderCalculateOnlyResponse requestOrderCalculateOnly(@Body Request.ClientCallApiRequest clientCallApiRequest);

  /**
   * Posted unwrapped, so no region, phone or device id accompanies the body.
   */
  @POST("/Client")
  Response.RegionsQueryResponse regionsQuery(@Body Request.RegionsQueryRequest regionsQueryRequest);

  /**
   * Expects a wrapped RegistersQueryRequest; the returned arrays that were not requested may be
   * null.
   */
  @POST("/Client")
  Response.RegistersQueryResponse registerQuery(@Body Request.ClientCallApiRequest request);

}
