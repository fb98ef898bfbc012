package com.galdara.taxi;

import android.app.Application;

import co.melvavio.tracker.AppatTracker;
import co.melvavio.tracker.VisitApp;

import com.galdara.taxi.common.api.RestApiService;
import com.galdara.taxi.common.location.LocationProvider;
import com.galdara.taxi.common.network.DefaultNetworkService;
import com.galdara.taxi.common.network.NetworkCommandDispatcher;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.restore.RestoreManager;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the flavour, location, the server's services and the tracker once per process and holds
 * the objects that the screens share.
 */
public class TaxiApplication extends Application {

    /**
     * Duplicates are allowed and remove() takes out one occurrence, so each register needs its own
     * unregister.
     */
    private final List<Class<?>> registered = new ArrayList<>();
    private Tracker mTracker;
    private RestoreManager mRestoreManager;
    private SharedHelper mSharedHelper;
    /**
     * Held in memory only, so it is true again in every new process.
     */
    private boolean isFirstStart = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before any screen asks for these objects.
        Flavour.init(this);
        LocationProvider.init(this);
        mRestoreManager = new RestoreManager();
        mSharedHelper = new SharedHelper(this);
        NetworkCommandDispatcher dispatcher = NetworkCommandDispatcher.getInstance(this);
        dispatcher.registerService(RestApiService.class, getString(R.string.server_url));
        dispatcher.registerService(DefaultNetworkService.class, getString(R.string.server_url));
        // Must come before trackLaunch; with no address every hit fails with IOException.
        AppatTracker.setTrackerUrl(getString(R.string.tracker_url));
        VisitApp.trackLaunch(this, getResources().getInteger(R.integer.tracker_site_id), getString(R.string.tracker_token));
    }

    /** Called by each activity on create, paired with {@link #unregister} on destroy. */
    public void register(Class<?> activityClass) {
        registered.add(activityClass);
    }

    public void unregister(Class<?> activityClass) {
        registered.remove(activityClass);
    }

    /**
     * Synchronized so that callers on different threads get the same instance.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }

    public RestoreManager getRestoreManager() {
        return mRestoreManager;
    }

    public SharedHelper getSharedHelper() {
        return mSharedHelper;
    }

    /** True until the home screen has loaded the provider's settings in this process. */
    public boolean isFirstStart() {
        return isFirstStart;
    }

    public void setIsFirstStart(boolean firstStart) {
        isFirstStart = firstStart;
    }

    /** The home screen may offer to turn on GPS when it is off. */
    public boolean isShowGpsDialog() {
        return true;
    }
}
