/*
 * Base class for commands that make a network request: execute just delegates to doRequest, and
 * the helpers reach the NetworkCommandDispatcher to look up Retrofit services, dispatch further
 * commands, and turn a Response body into bytes or text. The dispatcher must be set through the
 * package-private setDispatcher before getService or dispatchCommand is used.
 */
package com.galdara.taxi.common.network;

import android.content.Context;

import com.galdara.taxi.common.command.AbstractCommand;
import com.galdara.taxi.common.command.Callback;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.common.command.Command;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public abstract class NetworkCommand<Result> extends AbstractCommand<Result> {
    protected NetworkCommandDispatcher dispatcher;

    void setDispatcher(NetworkCommandDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public Result execute(Context context) {
        return doRequest(context);
    }

    /**
     * Выполнение сетевого запроса.
     *
     * @param context - контекст.
     */
    abstract protected Result doRequest(Context context);

    protected <R> Cancellable dispatchCommand(Command<R> command) {
        return dispatcher.dispatch(command);
    }

    protected <R> Cancellable dispatchCommand(Command<R> command, Callback<R> callback) {
        return dispatcher.dispatch(command, callback);
    }

    @SuppressWarnings("unchecked")
    protected <Service> Service getService(Class<Service> serviceClass) {
        // Services are looked up by simple class name, so two interfaces with the same simple name
        // share one entry; a missing service throws a RuntimeException naming the class.
        Object service = null;
        if (serviceClass != null)
            service = dispatcher.services.get(serviceClass.getSimpleName());
        if (service == null) {
            throw new RuntimeException("Network service not found.[" + serviceClass.getSimpleName() + "]");
        }
        return (Service) service;
    }

    protected static byte[] responseToBytes(Response response) {
        TypedInput body = response.getBody();
        return (body != null) ? ((TypedByteArray) body).getBytes() : null;
    }

    protected static String responseToString(Response response) {
        byte[] data = responseToBytes(response);
        // Decodes with the platform default charset, then trims: " ok\n" gives "ok"; a null or
        // empty body gives null.
        return (data != null && data.length > 0) ? new String(data).trim() : null;
    }
}
