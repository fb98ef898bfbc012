/*
 * Runs network operations through the shared NetworkCommandDispatcher and holds the context and a
 * Handler created on the constructing thread. restartSearch builds a restart request for the
 * user's current order, dispatches it as a command, and relays every dispatcher callback unchanged
 * to the caller's callback.
 */
package com.galdara.taxi.network;

import android.content.Context;
import android.os.Handler;

import com.galdara.taxi.common.api.NetworkCommands;
import com.galdara.taxi.common.api.Request;
import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.common.command.Callback;
import com.galdara.taxi.common.network.NetworkCommandDispatcher;
import com.galdara.taxi.models.UserInfo;

public class NetworkManager {
    private Context mContext;
    private NetworkCommandDispatcher dispatcher;
    private Handler uiThreadExecutor;

    public NetworkManager(Context pContext) {
        mContext = pContext;
        dispatcher = NetworkCommandDispatcher.getInstance(pContext);
        // Handler() binds to the Looper of the constructing thread, so the constructor must run on
        // a thread that has one.
        uiThreadExecutor= new Handler();
    }

    /**
     * pUserInfo must hold an order, because its id selects the order to restart.
     */
    private void restartSearch(UserInfo pUserInfo, final Callback<Response.OrderRestartProcessResponse> pCallback) {
        Request.OrderRestartProcessRequest request = new Request.OrderRestartProcessRequest(pUserInfo.getOrder().getId());
        final NetworkCommands.RestartOrderApi command = new NetworkCommands.RestartOrderApi(pUserInfo, request);
        // The success, error (with its network flag) and complete callbacks are passed through one
        // to one.
        dispatcher.dispatch(command, new Callback<Response.OrderRestartProcessResponse>() {
            @Override
            public void onSuccess(Response.OrderRestartProcessResponse pOrderRestartProcessResponse) {
                pCallback.onSuccess(pOrderRestartProcessResponse);
            }
            @Override
            public void onError(Throwable pE, boolean pIsNetworkError) {
                pCallback.onError(pE, pIsNetworkError);
            }
            @Override
            public void complete() {
                pCallback.complete();
            }
        });

    }
}
