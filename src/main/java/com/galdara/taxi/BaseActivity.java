package com.galdara.taxi;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.galdara.taxi.common.command.Callback;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.common.command.Command;
import com.galdara.taxi.common.network.NetworkCommandDispatcher;
import com.galdara.taxi.common.utils.SystemUtils;
import com.galdara.taxi.fragments.BaseFragment;
import com.galdara.taxi.fragments.CentralListOrdersFragment;
import com.galdara.taxi.fragments.RegisterFragment;
import com.galdara.taxi.models.Order;
import com.galdara.taxi.models.UserInfo;
import com.galdara.taxi.restore.RestoreManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BaseActivity extends AppCompatActivity {

    private NetworkCommandDispatcher dispatcher;
    private BaseFragment currentFragment;

    protected Tracker mTracker;
    protected RestoreManager mRestoreManager;
    protected SharedHelper sharedHelper;

    private Handler uiThreadExecutor;

    protected Executor dbExecutor;

    protected Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaxiApplication app = (TaxiApplication) getApplication();
        app.register(getClass());
        dbExecutor = Executors.newSingleThreadExecutor();
        mTracker = app.getDefaultTracker();
        mRestoreManager = app.getRestoreManager();
        sharedHelper = app.getSharedHelper();
        String json = sharedHelper.getUserInfo();
        if (!json.isEmpty()) UserInfo.getInstance(this).setOrder(NetworkCommandDispatcher.getGson().fromJson(json, Order.class));
        dispatcher = NetworkCommandDispatcher.getInstance(this);
        uiThreadExecutor = new Handler();

        setContentView(R.layout.main);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        pushFragment(UserInfo.getInstance(this).isRegistered() ? new CentralListOrdersFragment() : new RegisterFragment(), UserInfo.getInstance(this).isRegistered());

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    public Executor getDbExecutor() {
        return dbExecutor;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Order order = UserInfo.getInstance(this).getOrder();
        String json = NetworkCommandDispatcher.getGson().toJson(order);
        sharedHelper.saveUserInfo(json);
	
    }

    public void pushFragment(BaseFragment fragment) {
        pushFragment(fragment, true);
    }

    public void pushFragment(BaseFragment fragment, boolean addToBackStack) {
        currentFragment = fragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        if (!currentFragment.onBackPressed()) super.onBackPressed();
    }

    public void onStartFragment(BaseFragment baseFragment) {
        currentFragment = baseFragment;
    }

    @Override
    protected void onDestroy() {
        TaxiApplication app = (TaxiApplication) getApplication();
        app.unregister(getClass());
        uiThreadExecutor = null;
        dispatcher = null;
        super.onDestroy();
    }

    public <Result> Cancellable dispatchCommand(Command<Result> command) {
        return dispatcher.dispatch(command);
    }

    public <Result> Cancellable dispatchCommand(Command<Result> command, Callback<Result> callback) {
        return dispatcher.dispatch(command, callback, uiThreadExecutor);
    }

    public void sendScreen(final String name) {
        Log.i("TRACKER", "Setting screen name: " + name);
        mTracker.setScreenName("Image~" + name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public RestoreManager getRestoreManager() {
        return mRestoreManager;
    }

    public SharedHelper getSharedHelper() {
        return sharedHelper;
    }

    public boolean isNetworkConnected(){
        return SystemUtils.isNetworkConnected(this);
    }

    public void clearBackStack(){
        FragmentManager fm = getSupportFragmentManager();
        for(int i = fm.getBackStackEntryCount(); i >= 1; i--) {
            fm.popBackStack();
        }
    }

    public void toMainScreen() {
        clearBackStack();
        pushFragment(new CentralListOrdersFragment());
    }
}
