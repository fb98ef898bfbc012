package com.galdara.taxi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdara.taxi.common.network.NetworkCommandDispatcher;
import com.galdara.taxi.common.utils.ProgressIndicatorManager;
import com.galdara.taxi.fragments.BaseFragment;
import com.galdara.taxi.fragments.CentralListOrdersFragment;
import com.galdara.taxi.fragments.CreateNewOrderFragment;
import com.galdara.taxi.fragments.GettingDriverFragment;
import com.galdara.taxi.models.UserInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import taxiserver.TaxiServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its user does, against the taxi server stand-in listening where the app's
 * server_url setting points. Each test class gets a fresh server; each test a fresh app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PHONE = "+77011234567";
    protected static final String DEVICE_ID = "358240051111110";
    /**
     * Shared by all tests of a class. It is created in setUpApp because its port comes from an app
     * resource, and is dropped in stopServer.
     */
    protected static TaxiServer server;

    protected TaxiApplication app;
    protected BaseActivity activity;
    protected ActivityController<BaseActivity> controller;

    @Before
    public void setUpApp() {
        app = (TaxiApplication) RuntimeEnvironment.getApplication();
        if (server == null) {
            // Uses the port of server_url, so the app's requests reach this server unchanged.
            server = new TaxiServer(Uri.parse(app.getString(R.string.server_url)).getPort());
            server.start();
        }
        // What the user grants at the prompt, and the phone's identity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
    }

    @After
    public void resetProcessState() throws Exception {
        // The screens stop their timers when the activity goes away, as when the user leaves.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The dispatchers and the three singletons are reset so the next test's app starts without
        // this test's state.
        NetworkCommandDispatcher.destroy();
        ProgressIndicatorManager.destroy();
        // These classes and fields are found by name, so renaming one makes every test fail here.
        clearStatic("com.galdara.taxi.models.UserInfo", "instance");
        clearStatic("com.galdara.taxi.common.network.cache.ImageCache", "mInstance");
        clearStatic("com.galdara.taxi.common.dbase.DatabaseHelper", "instance");
    }

    @AfterClass
    public static void stopServer() {
        // Set to null so the next test class starts a fresh server.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static void clearStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    protected BaseActivity launch() {
        // setup() runs create, start and resume, then makes the window visible.
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        // Runs what the activity posted to the main thread while starting.
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs everything already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run on, firing its timers. */
    protected static void advance(Duration duration) {
        // Moves the looper's clock on by the duration, running each task that falls due along the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main thread until the condition holds, while the app's requests come back. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // 1000 rounds of idle plus a 10 ms sleep, about ten seconds of real time, while the app's
        // clock stands still.
        if (!holdsWithin(1000, condition)) fail("Timed out waiting for " + what);
    }

    /**
     * Lets the app's clock run on one poll interval at a time, each time giving its requests a
     * moment to come back, until the condition holds.
     */
    protected static void pollUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 60; i++) {
            // 60 rounds of 3 s give up to three minutes of app time, and each round waits about
            // 0.3 s of real time for replies.
            advance(Duration.ofSeconds(3));
            if (holdsWithin(30, condition)) return;
        }
        fail("Timed out polling for " + what);
    }

    private static boolean holdsWithin(int ticks, BooleanSupplier condition) {
        for (int i = 0; i < ticks; i++) {
            // The sleep lets background requests finish, and the next idle delivers what they
            // posted to the main thread.
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    protected BaseFragment screen() {
        return (BaseFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected void waitForScreen(final Class<? extends BaseFragment> screen) {
        // Waits for the view as well as the type, since screen() can return a new fragment whose
        // view is not yet created.
        waitFor(screen.getSimpleName(), () -> screen.isInstance(screen()) && screen().getView() != null);
    }

    protected void click(int id) {
        // performClick returns true only when the view has a click listener, so this also checks
        // that one is set.
        assertTrue(screen().getView().findViewById(id).performClick());
        idle();
    }

    /**
     * Does not idle, so anything the text change posts waits for the next idle or click.
     */
    protected void type(int id, String text) {
        ((EditText) screen().getView().findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    protected String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    protected static AlertDialog dialog() {
        // The last dialog shown, whether or not it is still open.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Registers with the number the SIM reports, which needs no SMS, and opens the home screen. */
    protected void registerFromSim() {
        // Drops the '+', so the SIM reports 77011234567.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE.substring(1));
        launch();
        // The register button becomes enabled once the regions have loaded.
        waitFor("regions", () -> screen().getView().findViewById(R.id.button_register).isEnabled());
        type(R.id.text_name, "Асель");
        click(R.id.button_register);
        waitForScreen(CentralListOrdersFragment.class);
    }

    /** A location fix from the phone's GPS. */
    protected void locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** Registers, stands at проспект Абая 10 and opens the new order screen with the pickup filled in. */
    protected void openNewOrder() {
        registerFromSim();
        // Waits for the towns to be saved before the location fix and the order screen.
        waitFor("towns saved", () -> UserInfo.getInstance(app).isTownsSaved());
        locate(43.2404, 76.949);
        click(R.id.button_new_order);
        waitForScreen(CreateNewOrderFragment.class);
        // The pickup street fills in from the location fix, so while it is empty the fix has not
        // been used yet.
        waitFor("pickup", () -> !text(R.id.first_address_street).isEmpty());
    }

    /** Orders a car from проспект Абая 10 to the given street and house; returns the order's id. */
    protected int placeOrder(String destination) {
        openNewOrder();
        type(R.id.second_address_street, destination);
        type(R.id.cost, "200");
        click(R.id.button_search_driver);
        waitForScreen(GettingDriverFragment.class);
        // The id comes from the app's own UserInfo, not from the server.
        return UserInfo.getInstance(app).getOrder().getId();
    }

    /** A text in the view the screen's list shows at this position. */
    protected String rowText(int list, int position, int id) {
        ListView listView = (ListView) screen().getView().findViewById(list);
        // Builds a fresh row view for the position, so the row need not be on screen.
        return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(id)).getText().toString();
    }

    /**
     * Sends a request to the server as another client on this phone would, in region 1, and
     * returns the inner reply.
     */
    protected static JsonObject askServer(JsonObject request) {
        // The Request is a JSON string inside the call, and the reply's Response is a JSON string
        // too, hence the two parses.
        JsonObject call = new JsonObject();
        call.addProperty("Command", "ClientCallAPI");
        call.addProperty("RegionId", "1");
        call.addProperty("Phone", PHONE);
        call.addProperty("DeviceId", DEVICE_ID);
        call.addProperty("Request", request.toString());
        String reply = new JsonParser().parse(server.client(call.toString())).getAsJsonObject().get("Response").getAsString();
        return new JsonParser().parse(reply).getAsJsonObject();
    }

    /** The order's sub-status on the server. */
    protected static String serverStatus(int orderId) {
        // JsonParser accepts this lenient form with unquoted keys and single quotes.
        return askServer(new JsonParser().parse("{Command:'OrderStatusQuery',Id:" + orderId + "}").getAsJsonObject())
                .get("SubStatus").getAsString();
    }

    /**
     * Places an order on the server as another client on this phone would, and returns its id:
     * from улица Сатпаева 22 to проспект Достык 5 in Алматы for 1500 tenge, made a minute ago,
     * unless the given OrderInfo keys (lenient JSON) say otherwise.
     */
    protected static int placeOrderOnServer(String orderInfo) {
        // FactPayment is in hundredths: 1500 tenge × 100 = 150000. Created is a millisecond
        // timestamp, as a string, 60000 ms back.
        JsonObject info = new JsonParser().parse("{TownName:'Алматы',StreetName:'улица Сатпаева',House:'22',FactPayment:150000,"
                + "OrderPoints:[{Number:1,TownName:'Алматы',StreetName:'проспект Достык',House:'5'}],"
                + "Created:'" + (System.currentTimeMillis() - 60000) + "'}").getAsJsonObject();
        // Each given key replaces the default whole, so an OrderPoints entry replaces the entire
        // list.
        for (Map.Entry<String, JsonElement> entry : new JsonParser().parse(orderInfo).getAsJsonObject().entrySet())
            info.add(entry.getKey(), entry.getValue());
        JsonObject addNewOrder = new JsonObject();
        addNewOrder.addProperty("Command", "AddNewOrder");
        addNewOrder.add("OrderInfo", info);
        return askServer(addNewOrder).get("Id").getAsInt();
    }

    /** The user leaves the app: its activity goes away. */
    protected void leave() {
        // Leaves the activity destroyed, so the teardown skips destroying it.
        controller.pause().stop().destroy();
    }

    /**
     * Puts a listener where the server was, answering each request body with what reply gives
     * (the server's own reply is server.client(body); null fails the request with status 500);
     * closing it brings the server back.
     */
    protected static AutoCloseable serverReplying(java.util.function.Function<String, String> reply) throws java.io.IOException {
        server.stop();
        com.sun.net.httpserver.HttpServer stand = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(server.getPort()), 0);
        // The path "/" matches every request path.
        stand.createContext("/", exchange -> {
            String answer = reply.apply(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // A null answer gives an empty body with status 500.
            byte[] out = answer == null ? new byte[0] : answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(answer == null ? 500 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        stand.start();
        return () -> {
            stand.stop(0);
            server.start();
        };
    }

    /** A server reply whose inner Response is the given JSON. */
    protected static String reply(String inner) {
        // The inner JSON goes in as a string value with its quotes escaped, so {"Id":5} becomes
        // "{\"Id\":5}".
        return "{\"Result\":\"Success\",\"Response\":\"" + inner.replace("\"", "\\\"") + "\"}";
    }
}
