package com.galdara.taxi.common.utils.stubs;

import android.util.Log;

import com.galdara.taxi.common.command.Callback;

/**
* Stub class to use Callback in right way and avoid using abstract class
 */
public class CallbackStub<T> implements Callback<T> {

    /**
     * Logs under the Callback interface name, not the stub name.
     */
    private static final String TAG = Callback.class.getSimpleName();

    @Override
    public void onSuccess(T t) {

    }

    @Override
    public void onError(Throwable error, boolean isNetworkError) {
        // Throws NullPointerException if error is null.
        Log.e(TAG, "isNetworkError " + isNetworkError + error.getMessage());
    }

    @Override
    public void complete() {

    }
}
