package com.galdara.taxi.fragments;

import android.content.Intent;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.R;
import com.galdara.taxi.models.UserInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ConfirmRegisterFragmentTest extends AppTestBase {

    private void openConfirmation() {
        launch();
        // The register button is enabled only once the regions have loaded.
        waitFor("regions", () -> screen().getView().findViewById(R.id.button_register).isEnabled());
        type(R.id.text_number, PHONE);
        type(R.id.text_name, "Асель");
        click(R.id.button_register);
        waitForScreen(ConfirmRegisterFragment.class);
    }

    private static String code() {
        // The SMS is the fixed prefix followed by the code, so stripping the prefix leaves just
        // the code.
        return server.lastSms(PHONE).replace("Confirmation code: ", "");
    }

    @Test
    public void codeFromTheServerSavesTheRegistrationAndGoesHome() {
        openConfirmation();
        type(R.id.sms_code, code());
        click(R.id.button_continue);
        waitForScreen(CentralListOrdersFragment.class);
        UserInfo stored = new UserInfo(app);
        assertTrue(stored.isRegistered());
        assertEquals(PHONE, stored.getPhone());
        assertEquals(DEVICE_ID, stored.getDeviceId());
    }

    @Test
    public void wrongOrEmptyCodeIsRefused() {
        openConfirmation();
        // An empty code is refused at once with a toast, without waiting.
        click(R.id.button_continue);
        assertEquals(app.getString(R.string.input_fields_from_sms), ShadowToast.getTextOfLatestToast());

        // Picks a code that is sure to differ from the real one.
        type(R.id.sms_code, code().equals("0000") ? "1111" : "0000");
        click(R.id.button_continue);
        waitFor("error toast", () -> app.getString(R.string.error_code).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen() instanceof ConfirmRegisterFragment);
        // A wrong code keeps the screen open and stores no registration.
        assertFalse(new UserInfo(app).isRegistered());
    }

    @Test
    public void smsWithTheCodeFillsTheField() {
        openConfirmation();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The SMS keeps the dashes in the code and has a second line, yet only "1-2-3-4" is filled
        // in.
        sms.putExtra("pdus", new Object[]{deliverPdu("+7700", "Confirmation code: 1-2-3-4\nthanks")});
        app.sendBroadcast(sms);
        idle();
        assertEquals("1-2-3-4", text(R.id.sms_code));
    }

    @Test
    @Config(instrumentedPackages = "com.galdara.taxi.fragments") // its clock then runs with the app's timers
    public void codeIsSentAgainOnlyAfterThirtySeconds() {
        openConfirmation();
        String first = server.lastSms(PHONE);
        advance(Duration.ofSeconds(10));
        click(R.id.button_again_sms);
        // Ten seconds in, 20 of the thirty remain, and the toast shows that number.
        assertEquals(String.format(app.getString(R.string.try_request_sms_later), 20), ShadowToast.getTextOfLatestToast());

        // Another 21 seconds makes 31, which is past the thirty-second limit.
        advance(Duration.ofSeconds(21));
        click(R.id.button_again_sms);
        waitFor("resend toast", () -> ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.code_was_sent_one_more_time)));
        type(R.id.sms_code, code());
        click(R.id.button_continue);
        // The resent SMS differs from the first, and its code is the one accepted.
        assertNotEquals(first, server.lastSms(PHONE));
        waitForScreen(CentralListOrdersFragment.class);
    }

    /** A GSM SMS-DELIVER PDU from the given sender, its text in the 7-bit default alphabet. */
    static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        // Drops the leading '+', since the number type byte marks the number as international.
        String digits = sender.substring(1);
        // The address length counts digits, not bytes.
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        // Digits are packed two per byte, low nibble first, and an odd count pads the last high
        // nibble with 0xF: "7700" gives 0x77 0x00, and "770" gives 0x77 0xF0.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // 7-bit default alphabet
        pdu.writeBytes(new byte[]{0x62, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00}); // 2026-01-12 12:34:56
        // The user data length counts septets, one per character, not packed bytes.
        pdu.write(text.length());
        // Septets are packed LSB first, with each one shifted above the bits left over: "hi"
        // (0x68, 0x69) gives 0xE8 0x34.
        int bits = 0;
        int carry = 0;
        for (char c : text.toCharArray()) {
            // Each character's code is used as its septet, so the text must keep to characters the
            // GSM default alphabet codes the same way.
            int septet = c == '\n' ? 0x0A : c;
            carry |= septet << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(carry & 0xFF);
                carry >>>= 8;
                bits -= 8;
            }
        }
        // Any leftover bits that do not fill a byte go out as a last byte padded with zeros.
        if (bits > 0) pdu.write(carry & 0xFF);
        return pdu.toByteArray();
    }
}
