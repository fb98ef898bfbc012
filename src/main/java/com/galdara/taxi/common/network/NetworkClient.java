/*
 * Retrofit Client that wraps an Apache HTTP client and adds a local response cache keyed by a
 * request header. initialize has to run before execute, since it builds the HTTP client. A request
 * carrying CACHE-KEY is answered from Cache when an entry exists, otherwise sent and, on a 2xx
 * status, stored through getCacheEntry; requests without the header go straight through. On both
 * paths a leading slash in the URL is removed before sending.
 */
package com.galdara.taxi.common.network;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.galdara.taxi.common.network.cache.Cache;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import retrofit.client.ApacheClient;
import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Класс для инициализации клиента взаимодействия с сетью {@link retrofit.client.ApacheClient}
 *
 */

public class NetworkClient implements Client {
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_CACHE_CONTROL = "Cache-Control";
    public static final String HEADER_DATE = "Date";
    public static final String HEADER_EXPIRES = "Expires";
    public static final String HEADER_E_TAG = "ETag";
    /**
     * Marks a request as cacheable and carries its cache key; stripped before the request leaves
     * the app.
     */
    public static final String HEADER_CACHE_KEY = "CACHE-KEY";

    /**
     * client wraps httpClient; both stay null until initialize runs and again after dispose.
     */
    private ApacheClient client;
    private HttpClient httpClient;
    private Context context;

    private Cache cache;

    public NetworkClient(Context context, Cache cache) {
        this.context = context;
        this.cache = cache;

    }

    public void initialize() {
        // Timeouts in milliseconds: 15 s to connect, 45 s waiting for data.
        int SOCKET_CONNECTION_TIMEOUT = 15000;
        int SOCKET_OPERATION_TIMEOUT = 45000;
        HttpParams params = new BasicHttpParams();
        // With stale checking off, a pooled connection is not probed before reuse, saving a read
        // per request but letting a connection the server has closed fail when used.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 32 * 1024);
        // Redirects are not followed, so a 3xx reply reaches the caller as is and, not being 2xx,
        // is never cached.
        HttpClientParams.setRedirecting(params, false);

        HttpProtocolParams.setUserAgent(params, "YP");

        // Caps the pool shared by all routes at 25 connections.
        params.setIntParameter("http.conn-manager.max-total", 25);

        final SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),
                443));
        // The thread-safe manager lets one client serve concurrent requests.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params,
                registry);
        httpClient = new DefaultHttpClient(manager, params);

        // Header removal is left to this last step so execute(Request) can still read the key.
        client = new ApacheClient(httpClient) {
            @Override
            protected HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
                // the cache key header is only used locally and must not reach the server
                request.removeHeaders(HEADER_CACHE_KEY);
                return super.execute(client, request);
            }
        };

    }

    /**
     * execute needs client and cache, which are null after this.
     */
    public void dispose() {
        httpClient.getConnectionManager().shutdown();
        httpClient = null;
        client = null;
        cache = null;
        context = null;
    }


    @Override
    public Response execute(Request request) throws IOException {

        // The loop only looks for the cache key header; the first match decides the whole request
        // and returns inside the loop.
        for (Header header : request.getHeaders()) {
            if (!HEADER_CACHE_KEY.equalsIgnoreCase(header.getName())) {
                continue;
            }

            String key = header.getValue();

            Cache.Entry entry = cache.get(key);
            Response response;
            // A hit builds a 200 response from the stored headers, content type and bytes without
            // touching the network.
            if (entry != null) {
                response = new Response(request.getUrl(), 200, "OK",
                        entry.headers, new TypedByteArray(entry.contentType, entry.data));
            } else {
                // A leading slash is removed before sending, so "/towns" is requested as "towns";
                // the uncached path below does the same.
                if (request.getUrl().startsWith("/"))
                    response = client.execute(
                            new Request(request.getMethod(), request.getUrl().substring(1), request.getHeaders(), request.getBody()));
                else
                    response = client.execute(request);
                // A successful (2xx) response is stored, whatever its cache headers; an error
                // reply is not, since a cached entry is served as 200.
                if (response.getStatus() / 100 == 2)
                    cache.put(key, getCacheEntry(response));
            }
            return response;
        }
        if (request.getUrl().startsWith("/"))
            return client.execute(
                    new Request(request.getMethod(), request.getUrl().substring(1), request.getHeaders(), request.getBody()));
        return client.execute(request);
    }

    /**
     * Copies the body bytes and headers into a Cache.Entry and computes ttl as an absolute time in
     * milliseconds, from Cache-Control or else from Date and Expires.
     */
    public static Cache.Entry getCacheEntry(retrofit.client.Response response) throws IOException {

        String dateValue = null;
        String cacheControlValue = null;
        String expiresValue = null;
        String eTagValue = null;
        String contentType = "application/octet-stream";
        // Header names match case-insensitively and a later duplicate overwrites an earlier one;
        // content type falls back to application/octet-stream.
        for (Header header : response.getHeaders()) {
            if (HEADER_DATE.equalsIgnoreCase(header.getName())) {
                dateValue = header.getValue();
            } else if (HEADER_CACHE_CONTROL.equalsIgnoreCase(header.getName())) {
                cacheControlValue = header.getValue();
            } else if (HEADER_EXPIRES.equalsIgnoreCase(header.getName())) {
                expiresValue = header.getValue();
            } else if (HEADER_E_TAG.equalsIgnoreCase(header.getName())) {
                eTagValue = header.getValue();
            } else if (HEADER_CONTENT_TYPE.equalsIgnoreCase(header.getName())) {
                contentType = header.getValue();
            }
        }

        long now = System.currentTimeMillis();
        long serverDate = 0;
        long serverExpires = 0;
        long softExpire = 0;
        long maxAge = 0;

        boolean hasCacheControl = false;

        if (!TextUtils.isEmpty(dateValue)) {
            serverDate = AndroidHttpClient.parseDate(dateValue);
        }
        // Any non-empty Cache-Control header makes max-age decide the ttl, so a header without
        // max-age gives a ttl equal to now.
        hasCacheControl = !TextUtils.isEmpty(cacheControlValue);

        if (hasCacheControl) {
            String[] pairs = cacheControlValue.split(",");
            for (String pair : pairs) {
                pair = pair.trim();
                if (!TextUtils.isEmpty(pair)) {
                    if ("no-cache".equals(pair) || "no-store".equals(pair)) {
                        hasCacheControl = true;
                    } else if (pair.startsWith("max-age=")) {
                        maxAge = 0;
                        try {
                            // substring(8) skips "max-age=", so "max-age=600" gives 600 seconds;
                            // an unparsable number leaves 0.
                            maxAge = Long.parseLong(pair.substring(8));
                        } catch (Exception e) {
                        }
                    } else if ("must-revalidate".equals(pair) || "proxy-revalidate".equals(pair)) {
                        // Order matters: in "max-age=60, must-revalidate" this resets maxAge to 0,
                        // while with the parts reversed max-age=60 stands.
                        maxAge = 0;
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(expiresValue)) {
            serverExpires = AndroidHttpClient.parseDate(expiresValue);
        }

        if (hasCacheControl) {
            // Example: max-age=600 gives now + 600000 ms.
            softExpire = now + maxAge * 1000;
        } else if (serverDate > 0 && serverExpires >= serverDate) {

            // The Date to Expires span is added to local now: Date 12:00 and Expires 12:05 give
            // now + 300000 ms; with neither header, ttl stays 0.
            softExpire = now + (serverExpires - serverDate);
        }

        Cache.Entry entry = new Cache.Entry();
        // The cast requires the body to be a TypedByteArray.
        entry.data = ((TypedByteArray) response.getBody()).getBytes();
        entry.tag = eTagValue;
        entry.ttl = softExpire;
        // 0 when the response has no Date header.
        entry.serverTime = serverDate;
        entry.headers = response.getHeaders();
        entry.contentType = contentType;
        return entry;
    }

}
