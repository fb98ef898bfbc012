package co.melvavio.tracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.galdara.taxi.AppTestBase;
import com.galdara.taxi.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The app's hits, as the tracker listening where its tracker_url setting points receives them. */
public class VisitAppTest extends AppTestBase {
    /**
     * Filled on the tracker's own thread and drained by the test thread.
     */
    private final BlockingQueue<Map<String, String>> hits = new LinkedBlockingQueue<>();
    private HttpServer tracker;

    @Before
    public void startTracker() throws Exception {
        Uri url = Uri.parse(app.getString(R.string.tracker_url));
        // Listens on the port and path of tracker_url, so the app's hits land here.
        tracker = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        tracker.createContext(url.getPath(), exchange -> {
            Map<String, String> hit = new HashMap<>();
            // Only values are percent-decoded. Splitting with limit 2 keeps any '=' inside a
            // value.
            for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] p = param.split("=", 2);
                hit.put(p[0], URLDecoder.decode(p[1], "UTF-8"));
            }
            hits.add(hit);
            // A length of -1 means no body, so the app gets a bare 204.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        tracker.start();
        // The app's first launch seeds the site id and token that later hits carry.
        SharedPreferences prefs = app.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
        // Waits up to five seconds: 500 rounds of 10 ms.
        for (int i = 0; i < 500 && !prefs.contains("uid"); i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void stopTracker() {
        tracker.stop(0);
    }

    /** The next hit whose parameter has the value, waiting up to ten seconds for it. */
    private Map<String, String> hit(String param, String value) throws InterruptedException {
        // Hits that do not match are taken off the queue and dropped, so a later call never sees
        // them.
        for (Map<String, String> hit; (hit = hits.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (value.equals(hit.get(param))) return hit;
        }
        throw new AssertionError("No hit with " + param + "=" + value);
    }

    @Test
    public void screenSendsItsPageViewWithTheSiteAndDevice() throws Exception {
        launch();

        Map<String, String> hit = hit("action_name", "com.galdara.taxi/RegisterFragment");
        assertEquals("1", hit.get("idsite"));
        assertEquals("anonymous", hit.get("token_auth"));
        assertEquals("http://com.galdara.taxi/RegisterFragment", hit.get("url"));
        // With the phone permission granted, uid carries the device id.
        assertEquals(DEVICE_ID, hit.get("uid"));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels + "x"
                + app.getResources().getDisplayMetrics().heightPixels, hit.get("res"));
    }

    @Test
    public void pageViewGoesWithTheLocalHourWhenThePhoneIdIsRefused() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // Made in a zone where it is now 18 o'clock.
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // For UTC hour 10, (54 - 10) % 24 - 12 = 8, so the zone is GMT+8; for UTC hour 0 it is
        // GMT-6. The offset always stays within -12 to +11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (54 - utcHour) % 24 - 12)));
        try {
            VisitApp.trackPageView(app, "OrdersFragment");
        } finally {
            // Restored at once so other tests keep the default zone.
            TimeZone.setDefault(zone);
        }

        Map<String, String> hit = hit("action_name", "com.galdara.taxi/OrdersFragment");
        assertNull(hit.get("uid"));
        assertEquals("18", hit.get("h"));
    }

    @Test
    public void testReferrerSendsItsGoalWithTheStoredToken() throws Exception {
        // Unlike ReferrerReceiverTest's referrer, this one is sent without percent-encoding.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setClass(app, TestReceiver.class)
                .putExtra("referrer", "test=source5&utm_medium=medium6&utm_content=content7"));
        idle();

        Map<String, String> hit = hit("idgoal", "2");
        assertEquals("anonymous", hit.get("token_auth"));
        assertEquals("1", hit.get("idsite"));
        assertEquals("source5", hit.get("_rcn"));
        assertEquals("medium6", hit.get("_rck"));
        assertEquals("content7", hit.get("_id"));
    }

    @Test
    public void testReferrerWithAnEmptyParameterSendsItsGoal() throws Exception {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setClass(app, TestReceiver.class)
                .putExtra("referrer", "test=source5&utm_medium=&utm_content=content7"));
        idle();

        Map<String, String> hit = hit("idgoal", "2");
        assertEquals("source5", hit.get("_rcn"));
        // An empty parameter still goes out, as an empty string.
        assertEquals("", hit.get("_rck"));
    }
}
