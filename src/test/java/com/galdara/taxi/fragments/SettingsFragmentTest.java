package com.galdara.taxi.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Switch;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.BaseActivity;
import com.galdara.taxi.R;
import com.galdara.taxi.models.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsFragmentTest extends AppTestBase {

    private void openSettings() {
        click(R.id.button_settings);
        waitForScreen(SettingsFragment.class);
        // The order counts appear only once the client's info has loaded.
        waitFor("the client's info", () -> text(R.id.set_orders_count_s).startsWith("Всего- "));
    }

    @Test
    public void showsTheClientsInfoAndSavesNameBirthdayAndSms() {
        registerFromSim();
        placeOrderOnServer("{Client:{Name:'Асель'}}");
        openSettings();
        assertEquals("Асель", text(R.id.set_name));
        assertEquals("Всего- 1", text(R.id.set_orders_count_s));
        // The only order is still open, so none is counted as closed.
        assertEquals("Закрыто-0", text(R.id.set_orders_count_r));
        assertEquals("Алматы, улица Сатпаева, 22", text(R.id.set_last_address));

        type(R.id.set_name, "Асель Нурланова");
        ((Switch) screen().getView().findViewById(R.id.set_ad_sms)).setChecked(true);
        click(R.id.set_bday);
        ((DatePickerDialog) dialog()).updateDate(1990, 4, 17);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date dialog's callback fill in the field before saving.
        idle();
        click(R.id.set_save);
        waitForScreen(CentralListOrdersFragment.class);

        openSettings();
        assertEquals("Асель Нурланова", text(R.id.set_name));
        assertEquals("1990.05.17", text(R.id.set_bday));
        assertTrue(((Switch) screen().getView().findViewById(R.id.set_ad_sms)).isChecked());
    }

    @Test
    public void cleanClearsTheRegistrationAndRestartsAtRegister() {
        registerFromSim();
        openSettings();
        click(R.id.set_clean);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(new UserInfo(app).isRegistered());
        assertTrue(app.getSharedHelper().getUserList().isEmpty());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the restart intent, so the test builds the next activity from
        // it.
        activity = Robolectric.buildActivity(BaseActivity.class, restart).setup().get();
        idle();
        assertTrue(screen() instanceof RegisterFragment);
    }

    @Test
    public void saveAfterTheInfoFailedToLoadStaysOnTheScreen() {
        registerFromSim();
        // The phones must arrive while the server is still up, because it is stopped next.
        waitFor("the provider's phones", () -> app.getSharedHelper().getTaxiPhones().length > 0);
        server.stop();
        try {
            click(R.id.button_settings);
            waitForScreen(SettingsFragment.class);
            // The loading dialog closes once the load has failed.
            waitFor("the failed load", () -> !dialog().isShowing());
            click(R.id.set_save);
            assertTrue(screen() instanceof SettingsFragment);
        } finally {
            // Starts the server again even if an assertion failed, so later tests find it running.
            server.start();
        }
    }
}
