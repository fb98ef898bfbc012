/*
 * Holds one process-wide network front end: getInstance builds it around the application context,
 * and initialize wires a disk cache into a NetworkClient and takes the CommandDispatcher
 * singleton. registerService turns a Retrofit interface into a proxy that sends calls through that
 * client with a Gson converter, and stores the proxy under the interface's simple name. dispatch
 * hands commands to the CommandDispatcher after linking NetworkCommand instances back to this
 * object, and the cache helpers read or drop entries of the same disk cache. destroy tears
 * everything down, and the next getInstance call builds a fresh instance.
 */
package com.galdara.taxi.common.network;

import android.content.Context;
import android.os.Handler;

import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.command.Callback;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.common.command.Command;
import com.galdara.taxi.common.command.CommandDispatcher;
import com.galdara.taxi.common.network.cache.Cache;
import com.galdara.taxi.common.network.cache.DiskBasedCache;
import com.galdara.taxi.models.Enums;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import retrofit.Endpoints;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

public class NetworkCommandDispatcher {

	public static final String TAG = NetworkCommandDispatcher.class.getSimpleName();

	/**
	 * Created, read and cleared only while holding instanceLock, in getInstance and destroy.
	 */
	private static NetworkCommandDispatcher instance;

	private static final Object instanceLock = new Object();

	private final Context context;

	private CommandDispatcher commandDispatcher;

	private NetworkClient client;

	private Cache cache;

	/**
	 * Read once per registerService call, so it sets the log level of every adapter built
	 * afterwards.
	 */
	private RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.FULL;

	/**
	 * Keyed by the service interface's simple name, so registering an interface whose simple name
	 * is already present replaces the earlier proxy.
	 */
	final TreeMap<String, Object> services = new TreeMap<>();

    /**
     * SimpleDateFormat is not thread-safe, and this single static instance is shared by every Date
     * parse done through innerResponseGson, so each parse holds its lock. Timestamps carry no zone
     * suffix, so they are read in the device's default time zone.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Used only by ResponseInnerJsonDeserializer to parse the JSON text found inside string
     * fields; it knows the DriverShiftStt enum and the Date format above.
     */
    static final Gson innerResponseGson = new GsonBuilder()
            .registerTypeAdapter(Enums.DriverShiftStt.class, new Enums.DriverShiftStt.DriverShiftSttDeserializer())
            .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    // getAsJsonPrimitive throws IllegalStateException when the value is a JSON
                    // object or array, so a Date field must arrive as a string or number.
                    String time = json.getAsJsonPrimitive().getAsString();
                    Date myDate = null;
                    try {
                        synchronized (dateFormat) {
                            myDate = dateFormat.parse(time);
                        }
                    } catch (ParseException e) {
                        // A string that does not match the pattern makes the field null instead of
                        // failing the whole response.
                        e.printStackTrace();
                    }

                    return myDate;
                }
            })
            .create();

	/**
	 * The context is used only on the first call that creates the instance; later calls ignore
	 * their argument and return the same object.
	 */
	public static NetworkCommandDispatcher getInstance(Context context) {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new NetworkCommandDispatcher(context);
			}
			return instance;
		}
	}

	private NetworkCommandDispatcher(Context context) {
		// Keeping the application context means the long-lived singleton does not hold on to
		// whatever activity or service first called getInstance.
		this.context = context.getApplicationContext();
		initialize();
	}

	/**
	 * After this, any reference kept from before has null client, cache and dispatcher fields, so
	 * callers must go through getInstance again.
	 */
	public static void destroy() {
		synchronized (instanceLock) {
			if (instance != null) {
				instance.dispose();
				instance = null;
			}
		}
	}

	/**
	 * The cache is created and loaded from disk before it is handed to the NetworkClient.
	 */
	void initialize() {
		commandDispatcher = CommandDispatcher.getInstance(context);
		cache = new DiskBasedCache(context);
		cache.initialize();
		client = new NetworkClient(context, cache);
		client.initialize();
	}

	/**
	 * Besides freeing its own resources, this destroys the CommandDispatcher singleton itself, not
	 * only this object's reference to it.
	 */
	void dispose() {
		services.clear();

		client.dispose();
		client = null;

		cache.close();
		cache = null;

		CommandDispatcher.destroy();
		commandDispatcher = null;
	}

    /**
     * Delegates with no request interceptor and no converter.
     */
    public <Service> void registerService(Class<Service> service, String host) {
        registerService(service, host, null, null);
    }

    /**
     * Delegates with no converter.
     */
    public <Service> void registerService(Class<Service> service, String host, RequestInterceptor requestInterceptor) {
        registerService(service, host, requestInterceptor, null);
    }

    public <Service> void registerService(Class<Service> service, String host, RequestInterceptor requestInterceptor, Converter converter) {
        // A fresh Gson from getGson, so every InnerResponse field in replies gets the
        // nested-string parsing of ResponseInnerJsonDeserializer.
        Gson gson = getGson();
		RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder();
		restAdapterBuilder.setLogLevel(logLevel);
		restAdapterBuilder.setClient(client);
		// The endpoint is fixed to the given host and named after the interface.
		restAdapterBuilder.setEndpoint(Endpoints.newFixedEndpoint(host, service.getSimpleName()));
        restAdapterBuilder.setConverter(new GsonConverter(gson));
        // Without an interceptor the adapter adds nothing to outgoing requests.
        if (requestInterceptor != null)
            restAdapterBuilder.setRequestInterceptor(requestInterceptor);
		Service serviceInstance = restAdapterBuilder.build().create(service);
		services.put(service.getSimpleName(), serviceInstance);
	}

    /**
     * Builds a new Gson on each call. Each registered InnerResponse subtype arrives from the
     * server as a JSON string whose text is itself JSON, so a field of that type is parsed a
     * second time into its own class.
     */
    public static Gson getGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Response.VersionResponse.VersionResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.VersionResponse.VersionResponseInner.class))
                .registerTypeAdapter(Response.RegistersQueryResponse.RegistersQueryResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.RegistersQueryResponse.RegistersQueryResponseInner.class))
                .registerTypeAdapter(Response.AddressByGPSResponse.AddressByGPSResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.AddressByGPSResponse.AddressByGPSResponseInner.class))
                .registerTypeAdapter(Response.GPSByAddressResponse.GPSByAddressResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.GPSByAddressResponse.GPSByAddressResponseInner.class))
                .registerTypeAdapter(Response.AddNewOrderResponse.AddNewOrderResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.AddNewOrderResponse.AddNewOrderResponseInner.class))
                .registerTypeAdapter(Response.OrderCalculateOnlyResponse.OrderCalculateOnlyResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.OrderCalculateOnlyResponse.OrderCalculateOnlyResponseInner.class))
                .registerTypeAdapter(Response.OrderInfoQueryResponse.OrderInfoQueryResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.OrderInfoQueryResponse.OrderInfoQueryResponseInner.class))
                .registerTypeAdapter(Response.OrderClientRejectionResponse.OrderClientRejectionResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.OrderClientRejectionResponse.OrderClientRejectionResponseInner.class))
                .registerTypeAdapter(Response.OrderStatusQueryResponse.OrderStatusQueryResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.OrderStatusQueryResponse.OrderStatusQueryResponseInner.class))
                .registerTypeAdapter(Response.OrderAutoSearchDriversResponse.OrderAutoSearchDriversResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.OrderAutoSearchDriversResponse.OrderAutoSearchDriversResponseInner.class))
                .registerTypeAdapter(Response.OrderEstimatedDriversQueryResponse.OrderEstimatedDriversQueryResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.OrderEstimatedDriversQueryResponse.OrderEstimatedDriversQueryResponseInner.class))
                .registerTypeAdapter(Response.OrderDriverPhotoQueryResponse.OrderDriverPhotoQueryResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.OrderDriverPhotoQueryResponse.OrderDriverPhotoQueryResponseInner.class))
                .registerTypeAdapter(Response.OrderCarPhotoQueryResponse.OrderCarPhotoQueryResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.OrderCarPhotoQueryResponse.OrderCarPhotoQueryResponseInner.class))
                .registerTypeAdapter(Response.OrderDriverSelectionResponse.OrderDriverSelectionResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.OrderDriverSelectionResponse.OrderDriverSelectionResponseInner.class))
                .registerTypeAdapter(Response.OrderRestartProcessResponse.OrderRestartProcessResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.OrderRestartProcessResponse.OrderRestartProcessResponseInner.class))
                .registerTypeAdapter(Response.ProviderInfoQueryResponse.ProviderInfoQueryResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.ProviderInfoQueryResponse.ProviderInfoQueryResponseInner.class))
                .registerTypeAdapter(Response.ClientInfoQueryResponse.ClientInfoQueryResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.ClientInfoQueryResponse.ClientInfoQueryResponseInner.class))
                .registerTypeAdapter(Response.ClientInfoSetResponse.ClientInfoSetResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.ClientInfoSetResponse.ClientInfoSetResponseInner.class))
                .registerTypeAdapter(Response.OrderListQueryResponse.OrderListQueryResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.OrderListQueryResponse.OrderListQueryResponseInner.class))
                .registerTypeAdapter(Response.AvailableDriversQueryResponse.AvailableDriversQueryResponseInner.class, new ResponseInnerJsonDeserializer<>(Response.AvailableDriversQueryResponse.AvailableDriversQueryResponseInner.class))
                .create();
    }

	/**
	 * The type parameter fixes the concrete InnerResponse subclass, while the declared
	 * JsonDeserializer type lets one class serve every registration in getGson.
	 */
	public static class ResponseInnerJsonDeserializer<T extends Response.InnerResponse> implements JsonDeserializer<Response.InnerResponse>{

        private Class<T> mClass;

        public ResponseInnerJsonDeserializer(Class<T> clazz) {
            this.mClass = clazz;
        }

        @Override
		public T deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // For example a field value "{\"A\":1}" yields the text {"A":1}, which
            // innerResponseGson then maps onto mClass; a non-string value throws
            // IllegalStateException here.
            String str = jsonElement.getAsJsonPrimitive().getAsString();
            return innerResponseGson.fromJson(str, mClass);
		}
	}

	/**
	 * Delegates with no callback and no handler.
	 */
	public <Result> Cancellable dispatch(Command<Result> command) {
		return dispatch(command, null, null);
	}

	/**
	 * Delegates with no handler.
	 */
	public <Result> Cancellable dispatch(Command<Result> command, Callback<Result> callback) {
		return dispatch(command, callback, null);
	}

	public <Result> Cancellable dispatch(Command<Result> command, Callback<Result> callback, Handler handler) {
		// Gives network commands a reference back to this dispatcher before they run.
		if (command instanceof NetworkCommand) {
			((NetworkCommand) command).setDispatcher(this);
		}
		// Callback and handler are passed through unchanged, null included.
		return commandDispatcher.dispatch(command, callback, handler);
	}

	/**
	 * Returns null on a cache miss.
	 */
	public Cache.Entry getCacheEntry(String key) {
		return cache.get(key);
	}

	/**
	 * With the DiskBasedCache built in initialize, this reads the entry's whole file just to test
	 * for presence.
	 */
	public boolean hasCacheEntry(String key) {
		return cache.get(key) != null;
	}

	/**
	 * Passes true, so the entry is fully removed, index and file, rather than only marked expired.
	 */
	public void invalidateCacheEntry(String key) {
		cache.invalidate(key, true);
	}

}
