package com.galdara.taxi.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Spinner;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.R;
import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CentralListOrdersFragmentTest extends AppTestBase {

    private void waitForProviderSettings() {
        // The taxi phones arrive with the provider settings, so a non-empty list shows the
        // settings are stored.
        waitFor("provider settings", () -> app.getSharedHelper().getTaxiPhones().length > 0);
    }

    @Test
    public void firstOpenStoresTownsAndProviderSettings() throws Exception {
        registerFromSim();
        // The title names the region picked by registering from the SIM.
        assertEquals("Такси(Алматы)", title());
        waitFor("towns saved", () -> UserInfo.getInstance(app).isTownsSaved());
        List<ApiStructures.Town> towns = DatabaseHelper.getHelper(app).getTownDao().queryForAll();
        assertTrue(towns.size() >= 2);
        waitForProviderSettings();
        assertEquals(101, app.getSharedHelper().getProviderId());
        assertEquals("+7", app.getSharedHelper().getPhonePrefix());
    }

    @Test
    public void callOffersTheProvidersDispatchPhones() {
        registerFromSim();
        waitForProviderSettings();
        click(R.id.button_call);
        // Two dispatch phones are offered in the order of getTaxiPhones, so item 1 dials the
        // second one.
        assertEquals(2, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(1);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call starts directly with ACTION_CALL, using the chosen number as a tel: URI.
        assertEquals("tel:" + app.getSharedHelper().getTaxiPhones()[1], call.getDataString());
    }

    @Test
    public void addAndSwitchSavedRegistrations() {
        registerFromSim();
        click(R.id.button_change_provider);
        // Only the current registration is listed at first, and the positive button adds another.
        assertEquals(1, dialog().getListView().getCount());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(RegisterFragment.class);
        waitFor("regions", () -> screen().getView().findViewById(R.id.button_register).isEnabled());
        ((Spinner) screen().getView().findViewById(R.id.text_city)).setSelection(1);
        type(R.id.text_name, "Асель");
        click(R.id.button_register);
        waitForScreen(CentralListOrdersFragment.class);
        assertEquals("Такси(Астана)", title());

        click(R.id.button_change_provider);
        assertEquals(2, dialog().getListView().getCount());
        // Item 0 is the first registration, and switching to it also rewrites the stored region.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Такси(Алматы)", title());
        // A fresh UserInfo reads the stored state and not the singleton, so this checks what was
        // saved.
        assertEquals("Алматы", new UserInfo(app).getRegion().RegionRU);
    }

    @Test
    public void gpsOffOffersItsSettings() {
        // GPS is turned off before registering, so the prompt appears as soon as the home screen
        // opens.
        shadowOf((LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        registerFromSim();
        assertEquals(app.getString(R.string.onGps), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the system location settings.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void backTwiceLeavesTheApp() {
        registerFromSim();
        // The first back press only warns with a toast, and the second one finishes the activity.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.press_one_more_time_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
