/*
 * Base for the app's screens hosted in a BaseActivity, which most helpers here reach through
 * getMainActivity. onAttach fetches the shared UserInfo before any subclass builds its views.
 * onViewCreated logs the fragment list, records a page view, installs the custom action bar from
 * getActionBarLayoutId, and keeps the root view and connectivity service for later use. onPause
 * hides the keyboard, and onStart reports each start to the activity. The remaining helpers set
 * the title, handle back presses with a press-twice-to-exit rule at the root, forward commands to
 * the activity and format order costs.
 */
package com.galdara.taxi.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import co.melvavio.tracker.VisitApp;

import com.galdara.taxi.BaseActivity;
import com.galdara.taxi.R;
import com.galdara.taxi.common.command.Callback;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.common.command.Command;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onViewCreated and used only for its window token in onPause; while it is still null,
     * onPause skips hiding the keyboard.
     */
    private View rootView;
    /**
     * Shared UserInfo instance, set in onAttach, so subclasses can already read the current order
     * in onCreateView, which runs after attach.
     */
    protected UserInfo mUserInfo;
    /**
     * Assigned only in onViewCreated, so isInternetAvailable must not be called before the view
     * exists.
     */
    private ConnectivityManager connMgr;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUserInfo = UserInfo.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logStack();
        // The page is keyed by the runtime subclass name, for example CentralListOrdersFragment,
        // not by BaseFragment.
        VisitApp.trackPageView(getActivity(), getClass().getSimpleName());
        super.onViewCreated(view, savedInstanceState);
        // The bar is built here, so subclasses pick their layout by overriding
        // getActionBarLayoutId rather than by calling initActionBar; each view creation replaces
        // the previous custom view.
        initActionBar();
        rootView = view;
        connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

    }


    protected void logStack() {
        String s = ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n" +
                "Frahmnets \n";
        // The manager's list can hold null slots, and these are written as "null" so the list does
        // not stop on them.
        for (Fragment fragment : getMainActivity().getSupportFragmentManager().getFragments()) {
            if (fragment == null) s += "null \n";
            else
                s += fragment.getClass().getSimpleName() + "\n";

        }

        Log.d("FRAHMENT_MANAGER", s);
    }

    @Override
    public void onClick(View v) {
    }


    protected View initActionBar() {

        View v = getActivity().getLayoutInflater().inflate(getActionBarLayoutId(), null);

        ActionBar actionBar = getMainActivity().getSupportActionBar();

        // Without a support action bar, the view is still inflated, wired and returned, but it is
        // never shown.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(v);
        }

        ImageButton drawerButton = (ImageButton) v.findViewById(R.id.drawer_button);
        // Layouts without a drawer button skip this; when pressed, it returns home by emptying the
        // back stack and pushing a fresh CentralListOrdersFragment.
        if (drawerButton != null)
            drawerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainActivity().clearBackStack();
                    getMainActivity().pushFragment(new CentralListOrdersFragment());
                }
            });

        ImageButton backButton = (ImageButton) v.findViewById(R.id.im_btn_back);
        if (backButton != null) {
            // Hidden by default; only initBackButton makes it visible again.
            backButton.setVisibility(View.GONE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainActivity().onBackPressed();
                }
            });
        }
        return v;
    }

    protected void initBackButton() {
        // Only the SIMPLE build shows the back arrow. The lookup below assumes that initActionBar
        // has already installed a custom view, so call this only after onViewCreated.
        if (Flavour.getBuildType() != Flavour.Type.SIMPLE) return;
        ActionBar actionBar = getMainActivity().getSupportActionBar();
        View back = actionBar.getCustomView().findViewById(R.id.im_btn_back);
        if (back != null) {
            back.setVisibility(View.VISIBLE);
        }
    }

    protected int getActionBarLayoutId() {
        return R.layout.title_action_bar;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (rootView != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard attached to this fragment's window whenever the screen is
            // paused.
            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * An empty or null title hides the whole bar; any other title is written into the R.id.title
     * view, found through the activity, and the bar is shown. It returns null only when the
     * activity has no action bar.
     */
    protected ActionBar setTitle(String strTitle) {
        ActionBar actionBar = getMainActivity().getSupportActionBar();
        if (actionBar == null) {
            return null;
        } else {
            if (TextUtils.isEmpty(strTitle)) {
                actionBar.hide();
            } else {
                TextView textView = (TextView) getActivity().findViewById(R.id.title);
                textView.setText(strTitle);
                actionBar.show();
            }

        }
        return actionBar;
    }

    @Override
    public void onStart() {
        super.onStart();
        getMainActivity().onStartFragment(this);
    }

    public BaseActivity getMainActivity() {
        // The host must be a BaseActivity. This returns null once the fragment is detached, which
        // dispatchCommand and showMessage check for.
        return (BaseActivity) getActivity();
    }

    public boolean isInternetAvailable() {
        NetworkInfo activeNetworkInfo = this.connMgr.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public void showNotDoneMessage() {
        Toast.makeText(getActivity(), "не реализовано", Toast.LENGTH_SHORT).show();
    }

    /**
     * Time of the last root-level press that showed the exit toast. It starts at 0, so the first
     * press always shows the toast.
     */
    private long lastBackPressTime;

    /**
     * With more than one back-stack entry, one entry is popped. At the root, a second press within
     * 5000 ms finishes the activity: a press at 10000 ms shows the toast, and one at 13000 ms (a
     * 3000 ms gap) exits. The method always returns true.
     */
    public boolean onBackPressed() {
        if (getMainActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getMainActivity().getSupportFragmentManager().popBackStack();
        } else {
            if (System.currentTimeMillis() - lastBackPressTime < 5000) {
                getMainActivity().finish();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(getActivity(), getResources().getString(R.string.press_one_more_time_to_exit), Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }


    protected <Result> Cancellable dispatchCommand(Command<Result> command, Callback<Result> callback) {
        // Returns null when detached, so callers must accept a null Cancellable.
        return (getMainActivity() == null) ? null : getMainActivity().dispatchCommand(command, callback);
    }

    public void showMessage(String message) {
        if (getMainActivity() != null)
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }


    /**
     * costFromOrder is in hundredths. The rounding setting picks 0 or 2 decimals, and a zero cost
     * or missing Parameters gives "". For 10000 with 2 decimals, Taximeter orders show "90.00 ..
     * 110.00" (±10%) and other orders show "100.00", each followed by the uah label for the simple
     * flavour or tng otherwise.
     */
    protected String initCost(int costFromOrder) {
        String pattern;
        if (getMainActivity().getSharedHelper().getRoundOrderPaySum()) {
            pattern = "%1.0f";
        } else {
            pattern = "%1.2f";
        }
        // Float division, so 10000 becomes 100.0 and 12345 becomes roughly 123.45.
        double c = costFromOrder / 100.0f;
        if (mUserInfo.getOrder().getOrderInfo().Parameters == null) {
            return "";
        }
        return c == 0 ? ""
                : mUserInfo.getOrder().getOrderInfo().Parameters.ExecutionMethod == Enums.OrderExecutionMethod.Taximeter
                ? String.format(pattern, 0.9 * c).trim() + " .. " + String.format(pattern, 1.1 * c).trim() + " " + getResources().getString(Flavour.isSimple() ? R.string.uah : R.string.tng)
                : String.format(pattern, c).trim() + " " + getResources().getString(Flavour.isSimple() ? R.string.uah : R.string.tng);


    }


}
