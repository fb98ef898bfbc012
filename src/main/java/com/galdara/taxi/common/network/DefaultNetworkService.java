/*
 * Declares Retrofit calls that take the whole relative path as one @Path value and return the raw
 * Response; getCached also sends the CACHE-KEY header, which NetworkClient uses to look up and
 * store the response and strips before sending.
 */
package com.galdara.taxi.common.network;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Сервис взаимодействия с сетью.
 * Используется retrofit.
 */
public interface DefaultNetworkService {

    @GET("/{url}")
    Response get(@Path(value = "url") String url);

    @GET("/{url}")
    Response getCached(@Path(value = "url") String url,@Header(NetworkClient.HEADER_CACHE_KEY) String cacheKey);


    @POST("/{url}")
    Response post(@Path(value = "url") String url,
                  @Body Map<String, Object> parameters);

}
