package com.galdara.taxi.fragments;

import android.widget.Spinner;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.R;
import com.galdara.taxi.models.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RegisterFragmentTest extends AppTestBase {

    /**
     * The register button is enabled only once the regions have loaded.
     */
    private void openWithRegions() {
        launch();
        assertTrue(screen() instanceof RegisterFragment);
        waitFor("regions", () -> screen().getView().findViewById(R.id.button_register).isEnabled());
    }

    @Test
    public void phoneAndNameRegisterTheDeviceAndAskForTheCode() {
        openWithRegions();
        Spinner regions = (Spinner) screen().getView().findViewById(R.id.text_city);
        // There are two regions; the one at index 1 is expected to be Астана below.
        assertEquals(2, regions.getCount());
        regions.setSelection(1);
        type(R.id.text_number, PHONE);
        type(R.id.text_name, "Алёна");
        click(R.id.button_register);

        waitForScreen(ConfirmRegisterFragment.class);
        // Registering with a typed phone sends a confirmation SMS.
        assertTrue(server.lastSms(PHONE).startsWith("Confirmation code: "));
        assertEquals("Астана", UserInfo.getInstance(app).getRegion().RegionRU);
        // Nothing is stored until the code is confirmed.
        assertFalse(new UserInfo(app).isRegistered());
    }

    @Test
    public void badPhoneOrEmptyNameIsRefusedWithItsMessage() {
        openWithRegions();
        // This number is too short for the phone format.
        type(R.id.text_number, "+7701123");
        type(R.id.text_name, "Асель");
        click(R.id.button_register);
        assertEquals("Проверьте формат телефона", ShadowToast.getTextOfLatestToast());

        type(R.id.text_number, PHONE);
        type(R.id.text_name, "");
        click(R.id.button_register);
        // An empty name gives the general fill-in-the-fields message, and the user stays on the
        // register screen.
        assertEquals(app.getString(R.string.input_fields), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof RegisterFragment);
    }

    @Test
    public void simNumberRegistersWithoutConfirmationAndGoesHome() {
        // Registering from the SIM sends no SMS, so the last SMS must stay unchanged.
        String smsBefore = server.lastSms(PHONE);
        registerFromSim();
        assertTrue(new UserInfo(app).isRegistered());
        assertEquals(smsBefore, server.lastSms(PHONE));
    }

    @Test
    public void townsTheHomeScreenAskedForAreSavedWhenTheUserLeavesFirst() throws Exception {
        // The server answers for the towns only once the user has left.
        CompletableFuture<Void> left = new CompletableFuture<>();
        try (AutoCloseable slowTowns = serverReplying(body -> {
            // Only the towns query blocks until the test completes the future; every other request
            // is answered at once.
            if (body.contains("RegistersQuery")) left.join();
            return server.client(body);
        })) {
            registerFromSim();
            leave();
            // This is released only after leave(), so the reply arrives with no screen showing,
            // and the towns must still be saved.
            left.complete(null);
            waitFor("towns saved", () -> UserInfo.getInstance(app).isTownsSaved());
        }
    }
}
