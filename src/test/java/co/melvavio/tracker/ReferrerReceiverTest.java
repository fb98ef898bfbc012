package co.melvavio.tracker;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    @Test
    public void referrerBroadcastStoresItsParameters() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The extra is percent-encoded once and decodes to
        // guid=banner7&pid=partner3&cid=click42&affid=aff9. setClass delivers the broadcast
        // straight to ReferrerReceiver.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setClass(app, ReferrerReceiver.class)
                .putExtra("referrer", "guid%3Dbanner7%26pid%3Dpartner3%26cid%3Dclick42%26affid%3Daff9"));
        // The broadcast only queues onReceive; idling the main looper runs it.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = app.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
        // The stored keys are not the referrer's own: guid goes to ref, pid to camp_id, cid to cid
        // and affid to affilate.
        assertEquals("banner7", prefs.getString("ref", null));
        assertEquals("partner3", prefs.getString("camp_id", null));
        assertEquals("click42", prefs.getString("cid", null));
        assertEquals("aff9", prefs.getString("affilate", null));
        assertTrue(prefs.getBoolean("converted", false));
    }

    @Test
    public void referrerWithAnEmptyParameterStoresTheOthersWhole() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setClass(app, ReferrerReceiver.class)
                .putExtra("referrer", "guid%3Da1b2c3%3D%3D%26c1%3D%26pid%3Dpartner3"));
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = app.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
        // Decoded, the referrer is guid=a1b2c3==&c1=&pid=partner3. The '=' signs inside a value
        // stay in it, and the empty c1 leaves the other values intact.
        assertEquals("a1b2c3==", prefs.getString("ref", null));
        assertEquals("partner3", prefs.getString("camp_id", null));
    }
}
