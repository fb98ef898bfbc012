package com.galdara.taxi.common.command;

/**
 * A callback is posted only when an observer was given to dispatch; complete() follows every
 * delivery, even a cancelled one.
 */
public interface Callback<Result> {
    /**
     * A callback to be invoked when a command executed without error.
     */
    void onSuccess(Result result);

    /**
     * A callback to be invoked on error during command execution.
     */
    void onError(Throwable e, boolean isNetworkError);

    /**
     * A callback to be invoked after command complete. When the complete event occurs,
     * nothing will be delivered.
     */
    void complete();
}
