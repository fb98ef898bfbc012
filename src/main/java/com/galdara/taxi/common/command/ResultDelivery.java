/*
 * Posts a command outcome to a Callback on the given Handler, or on the main looper when none is
 * given, calling onSuccess or onError and then complete.
 */
package com.galdara.taxi.common.command;

import android.os.Handler;
import android.os.Looper;

class ResultDelivery {
    private static final String TAG = "YP: ResultDelivery";

    private Handler mainThreadExecutor = new Handler(Looper.getMainLooper());

    final void initialize() {
    }

    final void dispose() {
        // Only posts on the main-looper handler are removed. Posts on a caller's handler stay
        // queued.
        mainThreadExecutor.removeCallbacksAndMessages(null);
    }

    final <Result> void deliveryResult(final Callback<Result> callback,
                                       Handler callbackExecutor,
                                       final CommandResult result) {

        if (callback != null) {
            Handler executor = callbackExecutor != null ? callbackExecutor : mainThreadExecutor;
            executor.post(new Runnable() {
                @Override
                public void run() {
                    // complete runs in finally, so it follows every posted outcome. That includes
                    // CANCELLED, which skips both onSuccess and onError.
                    try {
                        if (!result.cancelled) {
                            if (result.isSuccess()) {
                                callback.onSuccess(result.<Result>getResult());
                            } else {
                                callback.onError(result.error, result.isNetworkError());
                            }
                        }
                    } finally {
                        callback.complete();
                    }
                }
            });
        }
    }
}
