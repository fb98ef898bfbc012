/*
 * Home screen, with buttons for a new order, current orders, the archive, settings, calling the
 * taxi service and switching between saved registrations. When the view is created, it downloads
 * towns if none are saved, loads provider info once per app start when a provider id is stored,
 * and shows the app name with the region in the title. Each start checks that GPS is on and may
 * offer the location settings. Switching registration rewrites and saves the shared UserInfo, and
 * a new order either restores an interrupted order or starts a fresh one.
 */
package com.galdara.taxi.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdara.taxi.R;
import com.galdara.taxi.TaxiApplication;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.models.SavedUser;

import java.util.List;

public class CentralListOrdersFragment extends BaseDownloadToDBFragment {
    private View rootView;
    /**
     * Kept once built, so the GPS prompt appears at most once for each fragment instance, however
     * many times onStart runs.
     */
    private AlertDialog.Builder mEnableGPSDialogBuilder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_central_list_order, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Non-BLACK builds pass null here, which hides the bar; the region title set below
        // replaces either choice and shows the bar again.
        setTitle(Flavour.getBuildType().equals(Flavour.Type.BLACK) ? getString(R.string.app_name) : null);
        rootView.findViewById(R.id.button_new_order).setOnClickListener(this);
        rootView.findViewById(R.id.button_advance_order).setOnClickListener(this);
        rootView.findViewById(R.id.button_archieve).setOnClickListener(this);
        rootView.findViewById(R.id.button_settings).setOnClickListener(this);
        rootView.findViewById(R.id.button_call).setOnClickListener(this);

        rootView.findViewById(R.id.button_change_provider).setOnClickListener(this);

        if (!mUserInfo.isTownsSaved()) {
            downloadTowns();
        }
        TaxiApplication app = (TaxiApplication) getMainActivity().getApplicationContext();
        // -1 means no stored provider. Clearing the flag keeps later recreations of this screen
        // from loading provider info again during the same app run.
        if (app.isFirstStart() && getMainActivity().getSharedHelper().getProviderId() != -1) {
            loadProviderInfo(getMainActivity().getSharedHelper().getProviderId());
            app.setIsFirstStart(false);
        }


        // The title is the app name followed by the region name in parentheses, for example
        // "Name(Region)".
        setTitle(getString(R.string.app_name) +
                "(" + mUserInfo.getRegion().RegionRU + ")");

        getMainActivity().sendScreen(getClass().getSimpleName());
    }


    @Override
    public void onStart() {
        super.onStart();
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // This is checked on every start, so returning from settings with GPS still off calls
        // showEnableGPSDialog again, which does nothing once the builder exists.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showEnableGPSDialog();
        }
    }


    private void showEnableGPSDialog() {
        final Context context = getActivity();
        if (mEnableGPSDialogBuilder == null
                && ((TaxiApplication) getMainActivity().getApplicationContext()).isShowGpsDialog()) {
            mEnableGPSDialogBuilder = new AlertDialog.Builder(context);

            mEnableGPSDialogBuilder.setMessage(context.getString(R.string.onGps));
            // Not cancelable, so the user has to choose one of the two buttons.
            mEnableGPSDialogBuilder.setCancelable(false);

            mEnableGPSDialogBuilder.setPositiveButton(context.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system location settings screen through the action string.
                            context.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                        }
                    });
            mEnableGPSDialogBuilder.setNegativeButton(context.getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            mEnableGPSDialogBuilder.show();
        }
    }

    public void onClick(final View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.button_call: {
                // SIMPLE builds dial the fixed short number first. Each break here leaves only
                // this inner switch, so SIMPLE and BLACK both continue to the phone list below,
                // while other build types return.
                switch (Flavour.getBuildType()) {
                    case SIMPLE: {
                        // ACTION_CALL dials at once rather than opening the dialer, and it needs
                        // the CALL_PHONE permission.
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri
                                .parse("tel:808"));
                        getMainActivity().startActivity(callIntent);
                        break;
                    }
                    case BLACK:
                        break;
                    default:
                        return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.taxi_phones));

                final CharSequence[] taxiPhones = getMainActivity().getSharedHelper().getTaxiPhones();
                String phonePrefix = getMainActivity().getSharedHelper().getPhonePrefix();

                // With exactly one phone, the list is skipped: the number gets the prefix added
                // when it lacks it, it is written back into the returned array, and it is dialed
                // directly. An empty array falls through to a list dialog with no items.
                if (taxiPhones.length == 1) {
                    if (!((String) taxiPhones[0]).startsWith(phonePrefix)) {
                        taxiPhones[0] = phonePrefix + taxiPhones[0];
                    }

                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri
                            .parse("tel:" + taxiPhones[0]));
                    getMainActivity().startActivity(callIntent);
                    break;
                }
                // Numbers picked from the list are dialed exactly as stored, without the prefix
                // check.
                builder.setItems(taxiPhones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri
                                .parse("tel:" + String.valueOf(taxiPhones[i])));
                        getMainActivity().startActivity(callIntent);
                    }
                });
                builder.create().show();
                break;
            }
            case R.id.button_new_order:
                createOrder();
                break;
            case R.id.button_advance_order:
                getMainActivity().pushFragment(new OrdersCurrentFragment());

                break;
            case R.id.button_archieve:
                getMainActivity().pushFragment(new OrderHistoryFragment());

                break;
            case R.id.button_settings:
                getMainActivity().pushFragment(new SettingsFragment());
                break;
            case R.id.button_change_provider:
                showChangeProviderDialog();
                break;

        }
    }

    private void showChangeProviderDialog() {
        // Builds one entry per saved registration as the region, a line break and the phone in
        // parentheses, so the item index matches the userList index used on selection.
        final List<SavedUser> userList = getMainActivity().getSharedHelper().getUserList();
        CharSequence providers[] = new CharSequence[userList.size()];
        for (int i = 0; i < userList.size(); i++) {
            SavedUser user = userList.get(i);
            providers[i] = user.mRegion + "\n(" + user.mPhone + ")";

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.register_in_cities);
        builder.setItems(providers, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SavedUser savedUser = userList.get(which);
                // Copies the chosen registration into the shared UserInfo and then the provider.
                // The save comes after both, so the stored info includes the provider, and the
                // title is refreshed with the new region.
                mUserInfo.update(savedUser.mPhone, savedUser.mDeviceId, savedUser.mUserName, savedUser.mRegion);
                mUserInfo.setProvider(savedUser.mProvider);
                mUserInfo.saveRegisterInfo();
                setTitle(getString(R.string.app_name) +
                        "(" + mUserInfo.getRegion().RegionRU + ")");
            }
        });
        // The positive button adds another registration by opening RegisterFragment.
        builder.setPositiveButton(R.string.add_command, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getMainActivity().pushFragment(new RegisterFragment());
            }
        });
        builder.create().show();
    }

    @Override
    protected int getActionBarLayoutId() {
        // Uses the centred-title layout instead of the base default.
        return R.layout.title_action_bar_text_center;
    }

    private void createOrder() {
        // A missing order, or one that does not need a restart, goes straight to a fresh order.
        if (mUserInfo.getOrder() != null && mUserInfo.getOrder().isNeedToRestart()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.restore_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // "OK" keeps the interrupted order's details but resets its id to -1
                            // and drops the driver, so it is placed again as a new order.
                            mUserInfo.getOrder().setId(-1);
                            mUserInfo.getOrder().setDriver(null);
                            getMainActivity().pushFragment(new CreateNewOrderFragment(), true);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // "No" discards the interrupted order and starts an empty one.
                            mUserInfo.newOrder();
                            getMainActivity().pushFragment(new CreateNewOrderFragment(), true);
                        }
                    });
            builder.create().show();
        } else {
            mUserInfo.newOrder();
            getMainActivity().pushFragment(new CreateNewOrderFragment(), true);
        }
    }
}
