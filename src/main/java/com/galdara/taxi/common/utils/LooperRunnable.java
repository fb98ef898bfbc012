/*
 * Repeats a callback on a Handler: each run calls onIntervalPassed, then reposts itself after the
 * interval in milliseconds while the running flag is set. start fires the first callback at once
 * on the caller's thread; stop removes pending posts and clears the flag.
 */
package com.galdara.taxi.common.utils;

import android.os.Handler;

public class LooperRunnable implements Runnable {

    /**
     * Bound to the Looper of the thread that constructs this object, so posts run there.
     */
    private final Handler mHandler = new Handler();
    private final ILooperCallback mILooperCallback;
    private final int mLooperInterval;
    private boolean mIsRunning = true;

    public LooperRunnable(int interval, ILooperCallback callback) {
        mLooperInterval = interval;
        mILooperCallback = callback;
    }

    @Override
    public void run() {
        if(mIsRunning) {
            mILooperCallback.onIntervalPassed();
            mHandler.postDelayed(this, mLooperInterval);
        }
    }

    public void stop() {
        mHandler.removeCallbacks(this);
        mIsRunning = false;
    }

    public void start() {
        mIsRunning = true;
        run();
    }

    public void setRunning(boolean isRunning) {
        mIsRunning = isRunning;
    }

    public interface ILooperCallback {
        void onIntervalPassed();
    }
}
