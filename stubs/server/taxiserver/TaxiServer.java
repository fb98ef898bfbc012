/*
 * TaxiServer: a local stand-in for the remote taxi server the app talks to (POST <host>/Client),
 * which can't be had here. It follows the app's wire protocol: JDK HttpServer + Gson 2.3.1 tree
 * model only, independent of the app's classes. State is in memory; seed data comes from
 * stubs/server/seed.json (relative to the working directory, the project root).
 *
 * Endpoints
 *   POST /Client   the app's API (bare ClientRegDevice, ClientRegDeviceConfirmation, RegionsQuery,
 *                  Version; everything else inside the ClientCallAPI envelope).
 *   POST /Driver   driver-side control (what a driver's app would do), body:
 *                    {"OrderId": 1, "DriverId": 1001, "Action": "accept"}
 *                  Action is one of accept | refuse | arrive | start | complete. Reply:
 *                    {"Result":"Success","Reason":"","OrderId":1,"DriverId":1001,"Action":"accept",
 *                     "Status":"CarOnRoad","SubStatus":"CarOnRoadDriverConfirmed"}
 *                  (Result InvalidParameters and a Reason when the step is not allowed.)
 *                  Same as the Java method driver(orderId, driverId, action).
 *   GET  /{path}   a file from stubs/server/files/ (path URL-decoded, so %2F works), 404 otherwise.
 *
 * Wire rules: every API reply is HTTP 200 with a JSON object. Errors carry Result ServerError,
 * AuthenticationError or InvalidParameters and a Reason. Inner replies are a JSON document
 * serialised into the string "Response" (with its own Result/Reason), except RegionsQuery (inline
 * Regions), ClientRegDeviceConfirmation (top-level RegDeviceConfirmationResult), ClientRegDevice
 * (Result/Reason only) and ClientInfoSet (top-level Id). Dates go out as yyyy-MM-dd'T'HH:mm:ss in
 * this JVM's default time zone; DriverStatus goes out as 0/1/2 (Available/OnOrder/Dining); other
 * enums by constant name.
 *
 * Units: money in hundredths of a tenge; distances in metres; durations in seconds. Fare =
 * max(Minimum, Boarding + PerKm * km) * ClassFactor of the provider's Tariff, rounded to whole
 * tenge, and up to a multiple of 10 tenge when the provider has RoundOrderPaySum. Distances are
 * haversine along pickup -> order points; speeds come from the Tariff's AverageSpeedKmh.
 *
 * Run: java -cp <classes>:gson-2.3.1.jar taxiserver.TaxiServer [port]   (default 8090)
 */
package taxiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaxiServer {

    static final Path SEED = Paths.get("stubs", "server", "seed.json");
    static final Path FILES = Paths.get("stubs", "server", "files");
    static final String OUT_DATE = "yyyy-MM-dd'T'HH:mm:ss";
    static final List<String> CAR_CLASSES =
            Arrays.asList("Economy", "Standard", "Comfort", "Business", "Universal", "Miniwan");
    static final Set<String> STREET_WORDS = new HashSet<>(Arrays.asList(
            "улица", "ул.", "ул", "проспект", "пр.", "пр-т", "бульвар", "б-р", "переулок", "пер.",
            "шоссе", "площадь", "пл.", "микрорайон", "мкр.", "мкр"));
    static final Pattern PHONE = Pattern.compile("\\+7\\d{10}|\\+380\\d{9}");
    static final Pattern HOUSE = Pattern.compile("\\d+[а-яёa-z]?(/\\d+)?");
    static final int FILE_MAX_AGE = 3600;

    /** A phone + device pair from ClientRegDevice. */
    static final class Registration {
        String phone, deviceId, code;
        boolean confirmed;
    }

    /** A seed driver with its live position and shift state (0 Available, 1 OnOrder, 2 Dining). */
    static final class Driver {
        int id, providerId, shift;
        String region, carClass;
        JsonObject seed;
        double lat, lon;
        Date lastGps = new Date();
    }

    /** An order: the OrderInfo as the app sent it, plus server state. */
    static final class Order {
        int id, driverId, proposedId;
        String phone, region, status = "CarSearch", subStatus = "CarSearchBroadcast";
        JsonObject info;
        Date created, plannedSupply, startedAt;
        double[] pickup;                                 // null = unknown
        List<double[]> points = new ArrayList<>();       // one per OrderPoints entry, null = unknown
        Set<Integer> refused = new HashSet<>();

        boolean finished() {
            return status.equals("Cancelled") || status.startsWith("Complete");
        }
    }

    private final JsonParser parser = new JsonParser();
    private final SecureRandom random = new SecureRandom();
    private final int requestedPort;
    private HttpServer http;
    private ExecutorService executor;

    private final List<JsonObject> regions = new ArrayList<>(), providers = new ArrayList<>(),
            towns = new ArrayList<>(), streets = new ArrayList<>(), places = new ArrayList<>();
    private final Map<Integer, Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, JsonObject> clients = new HashMap<>();   // by normalised phone
    private final Map<String, Integer> clientIds = new HashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private int nextOrderId = 1;

    public TaxiServer(int port) {
        this.requestedPort = port;
        try {
            JsonObject seed = parser.parse(new String(Files.readAllBytes(SEED), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            addAll(regions, seed, "Regions");
            addAll(providers, seed, "Providers");
            addAll(towns, seed, "Towns");
            addAll(streets, seed, "Streets");
            addAll(places, seed, "ObjectPlaces");
            for (JsonElement e : seed.getAsJsonArray("Drivers")) {
                JsonObject s = e.getAsJsonObject();
                Driver d = new Driver();
                d.seed = s;
                d.id = s.get("DriverId").getAsInt();
                d.region = str(s, "Region");
                d.carClass = str(s, "CarClass");
                d.lat = dbl(s, "GPSLat");
                d.lon = dbl(s, "GPSLon");
                d.shift = integer(s, "DriverStatus");
                JsonObject p = providerOfRegion(d.region);
                d.providerId = p == null ? 0 : integer(p, "RecordId");
                drivers.put(d.id, d);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + SEED.toAbsolutePath(), e);
        }
    }

    public static void main(String[] args) throws Exception {
        TaxiServer server = new TaxiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("TaxiServer listening on http://0.0.0.0:" + server.getPort() + "/Client");
        Thread.currentThread().join();
    }

    public synchronized void start() {
        try {
            http = HttpServer.create(new InetSocketAddress(requestedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on port " + requestedPort, e);
        }
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public synchronized int getPort() {
        return http == null ? requestedPort : http.getAddress().getPort();
    }

    /** The last SMS text sent to that phone ("Confirmation code: NNNN"), or null. */
    public synchronized String lastSms(String phone) {
        return sms.get(phone);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            if (method.equals("POST") && (path.equals("/Client") || path.equals("/Driver"))) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String reply = path.equals("/Client") ? client(body) : driverControl(body);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                send(ex, 200, reply.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") || method.equals("HEAD")) {
                serveFile(ex, path);
            } else {
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                send(ex, 404, "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 200, error("ServerError", e.toString()).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private void serveFile(HttpExchange ex, String rawPath) throws IOException {
        String name = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8)
                .replaceFirst("^/+", "");
        Path base = FILES.toAbsolutePath().normalize();
        Path file = base.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(base) || !Files.isRegularFile(file)) {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            send(ex, 404, ("Not found: " + name + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        long now = System.currentTimeMillis();
        long modified = Files.getLastModifiedTime(file).toMillis();
        var h = ex.getResponseHeaders();
        h.set("Content-Type", contentType(name));
        h.set("Date", httpDate(now));
        h.set("Last-Modified", httpDate(modified));
        h.set("Cache-Control", "public, max-age=" + FILE_MAX_AGE);
        h.set("Expires", httpDate(now + FILE_MAX_AGE * 1000L));
        h.set("ETag", "\"" + Long.toHexString(modified) + "-" + Integer.toHexString(data.length) + "\"");
        send(ex, 200, data);
    }

    private static String httpDate(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "txt": return "text/plain; charset=UTF-8";
            case "html": case "htm": return "text/html; charset=UTF-8";
            case "json": return "application/json; charset=UTF-8";
            case "css": return "text/css; charset=UTF-8";
            case "js": return "application/javascript; charset=UTF-8";
            case "xml": return "application/xml; charset=UTF-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "svg": return "image/svg+xml";
            case "pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }

    // ------------------------------------------------------------------ /Client

    /** Handles one POST /Client body and returns the reply body. */
    public synchronized String client(String body) {
        JsonObject req;
        try {
            req = parser.parse(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return error("InvalidParameters", "The body is not a JSON object").toString();
        }
        String command = String.valueOf(str(req, "Command"));
        try {
            switch (command) {
                case "ClientRegDevice": return regDevice(req).toString();
                case "ClientRegDeviceConfirmation": return regConfirm(req).toString();
                case "RegionsQuery": return regionsQuery().toString();
                case "Version": return wrap(version()).toString();
                case "ClientCallAPI": return callApi(req).toString();
                default: return error("InvalidParameters", "Unknown command: " + command).toString();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return error("ServerError", command + " failed: " + e).toString();
        }
    }

    private JsonObject regDevice(JsonObject req) {
        String phone = str(req, "Phone"), device = str(req, "DeviceId");
        if (phone == null || !PHONE.matcher(phone).matches())
            return error("InvalidParameters", "Phone must be +7 and 10 digits or +380 and 9 digits: " + phone);
        if (device == null || device.trim().isEmpty())
            return error("InvalidParameters", "DeviceId is missing");
        Registration r = registrations.computeIfAbsent(phone + "\n" + device, k -> new Registration());
        r.phone = phone;
        r.deviceId = device;
        if (bool(req, "WithoutConfirmation")) {
            r.confirmed = true;
            return ok();
        }
        r.confirmed = false;
        r.code = String.format("%04d", random.nextInt(10000));
        String text = "Confirmation code: " + r.code;
        sms.put(phone, text);
        System.out.println("SMS to " + phone + ": " + text);
        JsonObject out = ok();
        out.addProperty("Reason", "Confirmation code sent by SMS");
        return out;
    }

    private JsonObject regConfirm(JsonObject req) {
        Registration r = registrations.get(str(req, "Phone") + "\n" + str(req, "DeviceId"));
        String code = String.valueOf(str(req, "ConfirmationCode")).replace("-", "").trim();
        JsonObject out;
        if (r == null || r.code == null) {
            out = error("InvalidParameters", "No confirmation is pending for this phone and device");
            out.addProperty("RegDeviceConfirmationResult", "NotRegistered");
        } else if (!code.equals(r.code)) {
            out = error("InvalidParameters", "Wrong confirmation code");
            out.addProperty("RegDeviceConfirmationResult", "InvalidCode");
        } else {
            r.confirmed = true;
            out = ok();
            out.addProperty("RegDeviceConfirmationResult", "Success");
        }
        return out;
    }

    private JsonObject regionsQuery() {
        JsonObject out = ok();
        JsonArray list = new JsonArray();
        for (JsonObject r : regions) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"Id", "RegionRU", "RegionUA", "RegionEN", "Provider", "APIType"})
                o.addProperty(k, str(r, k));
            for (String k : new String[]{"Latitude", "Longitude", "Radius"})
                o.addProperty(k, dbl(r, k));
            list.add(o);
        }
        out.add("Regions", list);
        return out;
    }

    private JsonObject version() {
        JsonObject out = ok();
        out.addProperty("APIVersion", "1.0");
        out.addProperty("ServerVersion", "taxiserver-stub 1.0");
        return out;
    }

    /** The caller of an envelope request. */
    private static final class Caller {
        final String phone, region;

        Caller(String phone, String region) {
            this.phone = phone;
            this.region = region;
        }
    }

    private JsonObject callApi(JsonObject req) {
        String phone = str(req, "Phone"), device = str(req, "DeviceId"), regionId = str(req, "RegionId");
        Registration r = registrations.get(phone + "\n" + device);
        if (r == null) return error("AuthenticationError", "Phone " + phone + " is not registered with this device");
        if (!r.confirmed) return error("AuthenticationError", "Registration of " + phone + " is not confirmed");
        if (region(regionId) == null) return error("InvalidParameters", "Unknown RegionId: " + regionId);
        JsonObject q;
        try {
            q = parser.parse(req.get("Request").getAsString()).getAsJsonObject();
        } catch (RuntimeException e) {
            return error("InvalidParameters", "Request must be a string holding a JSON object");
        }
        Caller c = new Caller(phone, regionId);
        String command = String.valueOf(str(q, "Command"));
        switch (command) {
            case "RegistersQuery": return wrap(registersQuery(c, q));
            case "ProviderInfoQuery": return wrap(providerInfo(q));
            case "ClientInfoQuery": return wrap(clientInfoQuery(c, q));
            case "ClientInfoSet": return clientInfoSet(c, q);
            case "AddNewOrder": return wrap(addNewOrder(c, q));
            case "OrderStatusQuery": return wrap(orderStatus(c, q));
            case "OrderInfoQuery": return wrap(orderInfoQuery(c, q));
            case "OrderListQuery": return wrap(orderList(c, q));
            case "OrderEstimatedDriversQuery": return wrap(estimatedDrivers(c, q));
            case "AvailableDriversQuery": return wrap(availableDrivers(c, q));
            case "OrderDriverSelection": return wrap(driverSelection(c, q));
            case "OrderAutoSearchDrivers": return wrap(autoSearch(c, q));
            case "OrderClientRejection": return wrap(clientRejection(c, q));
            case "OrderRestartProcess": return wrap(restart(c, q));
            case "OrderCalculateOnly": return wrap(calculateOnly(c, q));
            case "AddressByGPSQuery": return wrap(addressByGps(q));
            case "PointsByGPSQuery": return wrap(pointsByGps(c, q));
            case "OrderCarPhotoQuery": return wrap(carPhoto(c, q));
            case "Version": return wrap(version());
            default: return wrap(error("InvalidParameters", "Unknown command: " + command));
        }
    }

    /** Outer reply whose "Response" is the inner object serialised into a string. */
    private static JsonObject wrap(JsonObject inner) {
        JsonObject out = new JsonObject();
        out.add("Result", inner.get("Result"));
        out.add("Reason", inner.get("Reason"));
        out.addProperty("Response", inner.toString());
        return out;
    }

    // ------------------------------------------------------------------ registers, provider, client

    private JsonObject registersQuery(Caller c, JsonObject q) {
        JsonArray requested = arr(q, "Requested");
        if (requested == null || requested.size() == 0) return error("InvalidParameters", "Requested is empty");
        String townId = str(q, "TownId");
        JsonObject out = ok();
        for (JsonElement e : requested) {
            String what = e.getAsString();
            JsonArray list = new JsonArray();
            switch (what) {
                case "Towns":
                    for (JsonObject t : towns)
                        if (c.region.equals(str(t, "Region"))) list.add(townJson(t));
                    break;
                case "Providers":
                    for (JsonObject p : providers) {
                        JsonObject o = new JsonObject();
                        o.addProperty("CenterServerId", str(p, "CenterServerId"));
                        o.addProperty("RecordId", integer(p, "RecordId"));
                        o.addProperty("Name", str(p, "Name"));
                        o.add("DispatchPhones", p.get("DispatchPhones"));
                        o.addProperty("Descr", str(p, "Descr"));
                        list.add(o);
                    }
                    break;
                case "Streets":
                    for (JsonObject s : streets) {
                        if (!streetIn(s, townId, c.region)) continue;
                        JsonObject o = new JsonObject();
                        o.addProperty("Code", str(s, "Code"));
                        o.addProperty("Name", str(s, "Name"));
                        o.addProperty("townName", str(town(str(s, "Town")), "Name"));
                        o.addProperty("Active", true);
                        list.add(o);
                    }
                    break;
                case "ObjectPlaces":
                    for (JsonObject p : places) {
                        JsonObject s = street(str(p, "StreetId"));
                        if (s == null || !streetIn(s, townId, c.region)) continue;
                        JsonObject h = house(s, str(p, "House"));
                        JsonObject o = new JsonObject();
                        o.addProperty("RecordId", integer(p, "RecordId"));
                        o.addProperty("Name", str(p, "Name"));
                        o.addProperty("StreetName", str(s, "Name"));
                        o.addProperty("StreetId", str(s, "Code"));
                        o.addProperty("House", str(p, "House"));
                        o.addProperty("GPSLat", h == null ? 0 : dbl(h, "GPSLat"));
                        o.addProperty("GPSLon", h == null ? 0 : dbl(h, "GPSLon"));
                        list.add(o);
                    }
                    break;
                default:
                    return error("InvalidParameters", "Unknown register: " + what);
            }
            out.add(what, list);
        }
        return out;
    }

    private boolean streetIn(JsonObject street, String townId, String region) {
        String t = str(street, "Town");
        return townId != null ? townId.equals(t) : region.equals(str(town(t), "Region"));
    }

    private static JsonObject townJson(JsonObject t) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"Code", "Name", "CountryCode", "CountryName"}) o.addProperty(k, str(t, k));
        return o;
    }

    private JsonObject providerInfo(JsonObject q) {
        int id = integer(q, "ProviderId");
        for (JsonObject p : providers) {
            if (integer(p, "RecordId") != id) continue;
            JsonObject out = ok();
            out.addProperty("Name", str(p, "Name"));
            for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("Settings").entrySet())
                out.add(e.getKey(), e.getValue());
            return out;
        }
        return error("InvalidParameters", "Unknown ProviderId: " + id);
    }

    private JsonObject clientInfoQuery(Caller c, JsonObject q) {
        String phone = str(q, "phone");
        if (phone != null && !samePhone(phone, c.phone))
            return error("InvalidParameters", "phone " + phone + " is not the caller's phone");
        JsonObject out = ok();
        out.add("ClientInfo", clientInfo(c.phone));
        return out;
    }

    private JsonObject clientInfo(String phone) {
        JsonObject stored = clients.get(normPhone(phone));
        JsonObject ci = stored == null ? new JsonObject() : copy(stored);
        ci.addProperty("Phone", phone);
        if (!ci.has("Active")) ci.addProperty("Active", true);
        int all = 0, cancelled = 0;
        Order last = null;
        for (Order o : orders.values()) {
            if (!samePhone(o.phone, phone)) continue;
            all++;
            if (o.status.equals("Cancelled") || o.status.equals("CompleteUnsuccessfully")) cancelled++;
            last = o;
        }
        ci.addProperty("OrdersCnt", all);
        ci.addProperty("CancelledOrdersCnt", cancelled);
        String orderedName = last == null ? null : str(obj(last.info, "Client"), "Name");
        if (!ci.has("Name")) ci.addProperty("Name", orderedName != null ? orderedName : "");   // name = last order's
        if (last != null && !ci.has("StandardStreetName")) {   // default address = last pickup
            for (String k : new String[]{"TownName", "StreetName", "House"})
                if (str(last.info, k) != null) ci.addProperty("Standard" + k, str(last.info, k));
        }
        return ci;
    }

    private JsonObject clientInfoSet(Caller c, JsonObject q) {
        JsonObject in = obj(q, "ClientInfo");
        JsonObject out;
        if (in == null) {
            out = error("InvalidParameters", "ClientInfo is missing");
            out.addProperty("Id", 0);
            return out;
        }
        JsonObject stored = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet())
            if (!Arrays.asList("Phone", "OrdersCnt", "CancelledOrdersCnt", "Birthdate").contains(e.getKey()))
                stored.add(e.getKey(), e.getValue());
        Date birth = parseDate(str(in, "Birthdate"));
        if (birth != null) stored.addProperty("Birthdate", fmt(birth));
        String key = normPhone(c.phone);
        clients.put(key, stored);
        Integer id = clientIds.get(key);
        if (id == null) clientIds.put(key, id = clientIds.size() + 1);
        JsonObject inner = ok();
        inner.add("ClientInfo", clientInfo(c.phone));
        out = ok();
        out.addProperty("Id", id);
        out.addProperty("Response", inner.toString());   // ignored by the app, handy for a reader
        return out;
    }

    // ------------------------------------------------------------------ orders

    private JsonObject addNewOrder(Caller c, JsonObject q) {
        JsonObject info = obj(q, "OrderInfo");
        JsonArray points = info == null ? null : arr(info, "OrderPoints");
        String carClass = info == null || str(info, "CarClass") == null ? "Standard" : str(info, "CarClass");
        String problem = info == null ? "OrderInfo is missing"
                : points == null || points.size() == 0 ? "The order has no OrderPoints"
                : !CAR_CLASSES.contains(carClass) ? "Unknown CarClass: " + carClass : null;
        if (problem != null) {
            JsonObject out = error("InvalidParameters", problem);
            out.addProperty("Id", 0);
            return out;
        }
        Order o = new Order();
        o.id = nextOrderId++;
        o.phone = c.phone;
        o.region = c.region;
        o.info = copy(info);
        // A re-sent server OrderInfo ("+50" path) carries the old order's server fields: drop them.
        for (String k : new String[]{"OrderId", "DriverId", "DriverName", "CarNumber", "CarmakerModel",
                "CarColorName", "DriverWorkPhone", "DriverSign", "OrderRoute", "FactDistance", "FactDuration"})
            o.info.remove(k);
        o.info.addProperty("CarClass", carClass);
        o.created = parseDate(str(info, "Created"));
        if (o.created == null) o.created = new Date();
        o.plannedSupply = parseDate(str(info, "PlannedSupply"));
        plan(o, false);
        orders.put(o.id, o);
        System.out.println("Order " + o.id + " from " + o.phone + ": " + carClass + ", "
                + str(o.info, "StreetName") + " -> " + points.size() + " point(s), "
                + integer(o.info, "PlannedPayment") / 100 + " tenge");
        JsonObject out = ok();
        out.addProperty("Id", o.id);
        return out;
    }

    /** Locates the pickup and points and fills PlannedDistance/Duration (and the payments if 0). */
    private void plan(Order o, boolean alwaysPrice) {
        o.pickup = locate(o.info, o.region);
        o.points.clear();
        JsonArray points = arr(o.info, "OrderPoints");
        if (points != null)
            for (JsonElement e : points) o.points.add(e.isJsonObject() ? locate(e.getAsJsonObject(), o.region) : null);
        double metres = 0;
        double[] prev = null;
        for (double[] p : routePoints(o)) {
            if (prev != null) metres += haversine(prev[0], prev[1], p[0], p[1]);
            prev = p;
        }
        JsonObject tariff = providerOfRegion(o.region).getAsJsonObject("Tariff");
        int seconds = (int) Math.round(metres / (dbl(tariff, "AverageSpeedKmh") / 3.6));
        o.info.addProperty("PlannedDistance", (int) Math.round(metres));
        o.info.addProperty("PlannedDuration", seconds);
        if (alwaysPrice || integer(o.info, "PlannedPayment") <= 0)
            o.info.addProperty("PlannedPayment", fare(o.region, str(o.info, "CarClass"), metres));
        if (integer(o.info, "FactPayment") <= 0)
            o.info.addProperty("FactPayment", integer(o.info, "PlannedPayment"));
    }

    private int fare(String region, String carClass, double metres) {
        JsonObject provider = providerOfRegion(region);
        JsonObject t = provider.getAsJsonObject("Tariff");
        double sum = Math.max(dbl(t, "Minimum"), dbl(t, "Boarding") + dbl(t, "PerKm") * metres / 1000);
        JsonObject factors = t.getAsJsonObject("ClassFactor");
        sum *= factors.has(carClass) ? factors.get(carClass).getAsDouble() : 1;
        boolean round = provider.getAsJsonObject("Settings").get("RoundOrderPaySum").getAsBoolean();
        return round ? (int) Math.ceil(sum / 1000) * 1000 : (int) Math.round(sum / 100) * 100;
    }

    /** Known coordinates of the route in order: pickup, then the order points. */
    private static List<double[]> routePoints(Order o) {
        List<double[]> list = new ArrayList<>();
        if (o.pickup != null) list.add(o.pickup);
        for (double[] p : o.points) if (p != null) list.add(p);
        return list;
    }

    private Order order(Caller c, JsonObject q) {
        Order o = orders.get(integer(q, "Id"));
        return o != null && samePhone(o.phone, c.phone) ? o : null;
    }

    private static JsonObject noOrder(JsonObject q) {
        return error("InvalidParameters", "Unknown order: " + q.get("Id"));
    }

    private static JsonObject status(JsonObject out, Order o) {
        out.addProperty("Status", o.status);
        out.addProperty("SubStatus", o.subStatus);
        return out;
    }

    private JsonObject orderStatus(Caller c, JsonObject q) {
        Order o = order(c, q);
        if (o == null) return noOrder(q);
        JsonObject out = status(ok(), o);
        Driver d = o.finished() ? null : drivers.get(o.driverId);
        out.addProperty("FactPayment", integer(o.info, "FactPayment"));
        out.addProperty("SentToXchg", false);
        out.addProperty("CarCurrentGPSlat", d == null ? 0 : d.lat);
        out.addProperty("CarCurrentGPSlon", d == null ? 0 : d.lon);
        return out;
    }

    private JsonObject orderInfoQuery(Caller c, JsonObject q) {
        Order o = order(c, q);
        if (o == null) return noOrder(q);
        JsonObject out = ok();
        out.add("OrderInfo", render(o));
        return out;
    }

    /** The order as stored, with server fields: OrderId, dates, OrderRoute, driver fields. */
    private JsonObject render(Order o) {
        JsonObject i = copy(o.info);
        i.addProperty("OrderId", o.id);
        i.addProperty("Created", fmt(o.created));
        if (o.plannedSupply != null) i.addProperty("PlannedSupply", fmt(o.plannedSupply));
        else i.remove("PlannedSupply");
        if (arr(i, "OrderPoints") == null) i.add("OrderPoints", new JsonArray());
        JsonArray route = new JsonArray();
        JsonArray points = arr(i, "OrderPoints");
        if (o.pickup != null) route.add(routeJson(1, 0, o.pickup));
        for (int k = 0; k < o.points.size(); k++) {
            double[] p = o.points.get(k);
            if (p != null)
                route.add(routeJson(route.size() + 1, integer(points.get(k).getAsJsonObject(), "Number"), p));
        }
        i.add("OrderRoute", route);
        Driver d = drivers.get(o.driverId);
        if (d == null) {
            i.addProperty("DriverId", 0);
            for (String k : new String[]{"DriverName", "CarNumber", "CarmakerModel", "CarColorName", "DriverWorkPhone"})
                i.remove(k);
        } else {
            i.addProperty("DriverId", d.id);
            i.addProperty("DriverName", driverName(d));
            i.addProperty("CarNumber", str(d.seed, "CarNumber"));
            i.addProperty("CarmakerModel", str(d.seed, "CarMakerModel"));
            i.addProperty("CarColorName", str(d.seed, "CarColorName"));
            i.addProperty("DriverWorkPhone", str(d.seed, "DriverWorkPhone"));
            i.addProperty("DriverSign", integer(d.seed, "DriverSign"));
            i.addProperty("ProviderId", d.providerId);
        }
        return i;
    }

    private static JsonObject routeJson(int number, int pointNumber, double[] p) {
        JsonObject r = new JsonObject();
        r.addProperty("Number", number);
        r.addProperty("PointNumber", pointNumber);
        r.addProperty("GPSlat", p[0]);
        r.addProperty("GPSlon", p[1]);
        return r;
    }

    private JsonObject orderList(Caller c, JsonObject q) {
        String phone = str(q, "Phone") == null ? c.phone : str(q, "Phone");
        if (!samePhone(phone, c.phone)) return error("InvalidParameters", "Phone " + phone + " is not the caller's phone");
        boolean archive = bool(q, "FromArchive"), preordersOnly = bool(q, "PreordersOnly");
        boolean withInfo = !q.has("IncludeOrderInfo") || bool(q, "IncludeOrderInfo");
        Date from = parseDate(str(q, "ArchiveDateFrom")), to = parseDate(str(q, "ArchiveDateTo"));
        JsonArray list = new JsonArray(), infos = new JsonArray();
        List<Order> mine = new ArrayList<>(orders.values());
        mine.sort(Comparator.comparingInt((Order o) -> o.id).reversed());
        for (Order o : mine) {
            boolean preorder = bool(o.info, "Preorder");
            if (!samePhone(o.phone, phone) || o.finished() != archive || (preordersOnly && !preorder)) continue;
            if ((from != null && o.created.before(from)) || (to != null && o.created.after(to))) continue;
            JsonObject item = status(new JsonObject(), o);
            item.addProperty("Id", o.id);
            item.addProperty("Preorder", preorder);
            list.add(item);
            if (withInfo) infos.add(render(o));
        }
        JsonObject out = ok();
        out.add("Orders", list);
        if (withInfo) out.add("OrderInfos", infos);
        return out;
    }

    private JsonObject estimatedDrivers(Caller c, JsonObject q) {
        Order o = order(c, q);
        if (o == null) return noOrder(q);
        JsonObject out = status(ok(), o);
        JsonArray list = new JsonArray();
        if (o.status.equals("CarSearch")) {
            double[] start = startPoint(o);
            double speed = dbl(providerOfRegion(o.region).getAsJsonObject("Tariff"), "AverageSpeedKmh") / 3.6;
            List<Driver> free = new ArrayList<>();
            for (Driver d : drivers.values())
                if (d.region.equals(o.region) && d.carClass.equals(str(o.info, "CarClass")) && d.shift == 0) free.add(d);
            free.sort(Comparator.comparingDouble(d -> haversine(d.lat, d.lon, start[0], start[1])));
            for (Driver d : free) {
                double metres = haversine(d.lat, d.lon, start[0], start[1]);
                JsonObject e = driverJson(d);
                e.addProperty("CarModelYear", String.valueOf(integer(d.seed, "CarModelYear")));
                e.addProperty("EstimatedDurationToStartPoint", (int) Math.round(metres / speed));
                e.addProperty("LinearDistanceToStartPoint", (int) Math.round(metres));
                e.addProperty("AssignmentStatus", o.proposedId == d.id ? "Proposed" : "None");
                list.add(e);
            }
        }
        out.add("Drivers", list);
        return out;
    }

    /** Pickup, else the first known point, else the region centre. */
    private double[] startPoint(Order o) {
        List<double[]> route = routePoints(o);
        if (!route.isEmpty()) return route.get(0);
        JsonObject r = region(o.region);
        return new double[]{dbl(r, "Latitude"), dbl(r, "Longitude")};
    }

    private JsonObject availableDrivers(Caller c, JsonObject q) {
        Set<String> classes = new HashSet<>();
        JsonArray wanted = arr(q, "CarClasses");
        if (wanted != null) for (JsonElement e : wanted) classes.add(e.getAsString());
        boolean includeBusy = !q.has("IncludeBusy") || bool(q, "IncludeBusy");
        JsonArray list = new JsonArray();
        for (Driver d : drivers.values()) {
            if (!d.region.equals(c.region) || (!classes.isEmpty() && !classes.contains(d.carClass))) continue;
            if (!includeBusy && d.shift != 0) continue;
            JsonObject e = driverJson(d);
            e.addProperty("CarModelYear", integer(d.seed, "CarModelYear"));
            e.addProperty("EstimatedDurationToStartPoint", 0);
            e.addProperty("LinearDistanceToStartPoint", 0);
            e.addProperty("AssignmentStatus", "None");
            e.addProperty("GPSLat", d.lat);
            e.addProperty("GPSLon", d.lon);
            e.addProperty("LastGPSReq", fmt(d.lastGps));
            list.add(e);
        }
        JsonObject out = ok();
        out.add("Drivers", list);
        return out;
    }

    /** Fields shared by OrderEstimatedDriver and DriverInfo; DriverStatus as a number. */
    private static JsonObject driverJson(Driver d) {
        JsonObject e = new JsonObject();
        e.addProperty("DriverStatus", d.shift);
        e.addProperty("DriverId", d.id);
        e.addProperty("ProviderId", d.providerId);
        e.addProperty("DriverWorkingPeriod", integer(d.seed, "DriverWorkingPeriod"));
        e.addProperty("DriverSign", integer(d.seed, "DriverSign"));
        for (String k : new String[]{"CarMakerModel", "CarColorName", "CarNumber", "DriverFirstName",
                "DriverLastName", "DriverWorkPhone", "DriverGender"})
            e.addProperty(k, str(d.seed, k));
        e.addProperty("DriverName", driverName(d));
        return e;
    }

    private static String driverName(Driver d) {
        return str(d.seed, "DriverFirstName") + " " + str(d.seed, "DriverLastName");
    }

    private JsonObject driverSelection(Caller c, JsonObject q) {
        Order o = order(c, q);
        if (o == null) return noOrder(q);
        Driver d = drivers.get(integer(q, "DriverId"));
        String problem = !o.status.equals("CarSearch") ? "The order is not searching for a car"
                : d == null || !d.region.equals(o.region) ? "Unknown driver: " + q.get("DriverId")
                : !d.carClass.equals(str(o.info, "CarClass")) ? "The driver's car is " + d.carClass
                : d.shift != 0 ? "The driver is not available"
                : o.refused.contains(d.id) ? "The driver refused this order" : null;
        if (problem != null) return status(error("InvalidParameters", problem), o);
        o.proposedId = d.id;
        o.subStatus = "CarSearchClientWaitingAnswer";
        return status(ok(), o);
    }

    private JsonObject autoSearch(Caller c, JsonObject q) {
        Order o = order(c, q);
        if (o == null) return noOrder(q);
        if (!o.status.equals("CarSearch")) return status(error("InvalidParameters", "The order is not searching for a car"), o);
        o.proposedId = 0;
        o.subStatus = "CarSearchAuto";
        return status(ok(), o);
    }

    private JsonObject clientRejection(Caller c, JsonObject q) {
        Order o = order(c, q);
        if (o == null) return noOrder(q);
        JsonObject out;
        if (o.finished()) {
            out = error("InvalidParameters", "The order is already finished");
        } else {
            releaseDriver(o);
            o.status = "Cancelled";
            o.subStatus = "CancelledClientRejection";
            System.out.println("Order " + o.id + " cancelled by the client");
            out = ok();
        }
        out.add("OrderInfo", render(o));
        return out;
    }

    private JsonObject restart(Caller c, JsonObject q) {
        Order o = order(c, q);
        if (o == null) return noOrder(q);
        if (o.finished() || o.status.equals("InProgress"))
            return error("InvalidParameters", "The order is " + o.status + " and cannot be restarted");
        releaseDriver(o);
        o.status = "CarSearch";
        o.subStatus = "CarSearchBroadcast";
        return ok();
    }

    private void releaseDriver(Order o) {
        Driver d = drivers.get(o.driverId);
        if (d != null) d.shift = 0;
        o.driverId = 0;
        o.proposedId = 0;
    }

    private JsonObject calculateOnly(Caller c, JsonObject q) {
        JsonObject info = obj(q, "OrderInfo");
        if (info == null) return error("InvalidParameters", "OrderInfo is missing");
        Order o = new Order();
        o.id = integer(info, "OrderId");
        o.region = c.region;
        o.info = copy(info);
        if (str(info, "CarClass") == null || !CAR_CLASSES.contains(str(info, "CarClass")))
            o.info.addProperty("CarClass", "Standard");
        o.created = parseDate(str(info, "Created"));
        if (o.created == null) o.created = new Date();
        o.plannedSupply = parseDate(str(info, "PlannedSupply"));
        plan(o, true);
        JsonObject out = ok();
        out.add("OrderInfo", render(o));
        return out;
    }

    private JsonObject carPhoto(Caller c, JsonObject q) {
        Order o = order(c, q);
        if (o == null) return noOrder(q);
        Driver d = drivers.get(o.driverId);
        int asked = integer(q, "DriverId");
        JsonObject out = ok();
        if (d == null || (asked != 0 && asked != d.id)) {
            out.add("PhotoJpegBase64", null);
            return out;
        }
        BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        String rgb = str(d.seed, "CarColorRGB");
        g.setColor(rgb == null ? Color.GRAY : Color.decode(rgb));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.addProperty("PhotoJpegBase64", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        return out;
    }

    // ------------------------------------------------------------------ geo

    private JsonObject addressByGps(JsonObject q) {
        double lat = dbl(q, "GPSLat"), lon = dbl(q, "GPSLon");
        double radius = q.has("Radius") ? dbl(q, "Radius") : 100;
        int max = q.has("QtPlaces") ? integer(q, "QtPlaces") : 5;
        List<Object[]> found = new ArrayList<>();   // {metres, street, house}
        for (JsonObject s : streets)
            for (JsonElement e : s.getAsJsonArray("Houses")) {
                JsonObject h = e.getAsJsonObject();
                double m = haversine(lat, lon, dbl(h, "GPSLat"), dbl(h, "GPSLon"));
                if (m <= radius) found.add(new Object[]{m, s, h});
            }
        found.sort(Comparator.comparingDouble(f -> (Double) f[0]));
        JsonArray list = new JsonArray();
        for (Object[] f : found.subList(0, Math.min(Math.max(max, 0), found.size()))) {
            JsonObject s = (JsonObject) f[1], t = town(str(s, "Town"));
            JsonObject a = new JsonObject();
            a.addProperty("TownId", Integer.parseInt(str(t, "Code")));
            a.addProperty("TownName", str(t, "Name"));
            a.addProperty("StreetId", str(s, "Code"));
            a.addProperty("StreetName", str(s, "Name"));
            a.addProperty("House", str((JsonObject) f[2], "House"));
            a.addProperty("CountryId", Integer.parseInt(str(t, "CountryCode")));
            a.addProperty("CountryName", str(t, "CountryName"));
            list.add(a);
        }
        JsonObject out = ok();
        out.add("Addresses", list);
        return out;
    }

    private JsonObject pointsByGps(Caller c, JsonObject q) {
        JsonObject where = new JsonObject();   // same keys as an order point, without coordinates
        for (String k : new String[]{"TownId", "TownName", "StreetId", "StreetName", "House"})
            if (q.has(k)) where.add(k, q.get(k));
        double[] p = locate(where, c.region);
        JsonArray list = new JsonArray();
        if (p != null) {
            JsonObject o = new JsonObject();
            o.addProperty("GPSLat", p[0]);
            o.addProperty("GPSLon", p[1]);
            list.add(o);
        }
        JsonObject out = ok();
        out.add("Points", list);
        return out;
    }

    /**
     * Coordinates of an address (pickup fields of an OrderInfo or an order point): its own GPSlat/
     * GPSlon when both are non-zero, else the seed house found by town (TownId/TownName), street
     * (StreetId, or a seed street name found in the free-text StreetName/Address) and House (or the
     * first number in the free text). Null when unknown.
     */
    private double[] locate(JsonObject a, String region) {
        double lat = dbl(a, "GPSlat"), lon = dbl(a, "GPSlon");
        if (lat != 0 && lon != 0) return new double[]{lat, lon};
        JsonObject town = town(str(a, "TownId"));
        if (town == null && str(a, "TownName") != null)
            for (JsonObject t : towns)
                if (str(a, "TownName").trim().endsWith(str(t, "Name"))) town = t;
        String text = str(a, "StreetName") != null ? str(a, "StreetName") : str(a, "Address");
        JsonObject street = street(str(a, "StreetId"));
        String core = null;
        if (street == null && text != null) {
            String lower = text.toLowerCase(Locale.ROOT);
            for (JsonObject s : streets) {
                boolean inPlace = town != null ? str(s, "Town").equals(str(town, "Code"))
                        : region.equals(str(town(str(s, "Town")), "Region"));
                String sc = streetCore(str(s, "Name"));
                if (inPlace && lower.contains(sc) && (core == null || sc.length() > core.length())) {
                    street = s;
                    core = sc;
                }
            }
        }
        if (street == null) return null;
        String house = str(a, "House");
        if (house == null && text != null) {
            String rest = text.toLowerCase(Locale.ROOT);
            if (core != null) rest = rest.replace(core, " ");
            Matcher m = HOUSE.matcher(rest);
            if (m.find()) house = m.group();
        }
        JsonObject h = house(street, house);
        return h == null ? null : new double[]{dbl(h, "GPSLat"), dbl(h, "GPSLon")};
    }

    /** Street name without its kind word, lower case: "проспект Абая" -> "абая". */
    private static String streetCore(String name) {
        String[] words = name.toLowerCase(Locale.ROOT).trim().split("\\s+");
        int from = words.length > 1 && STREET_WORDS.contains(words[0]) ? 1 : 0;
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ------------------------------------------------------------------ driver control

    private String driverControl(String body) {
        JsonObject req;
        try {
            req = parser.parse(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return error("InvalidParameters", "Body must be {\"OrderId\":N,\"DriverId\":M,\"Action\":\"accept|refuse|arrive|start|complete\"}").toString();
        }
        return driver(integer(req, "OrderId"), integer(req, "DriverId"), String.valueOf(str(req, "Action")));
    }

    /**
     * What a driver does with an order: accept | refuse | arrive | start | complete. Returns the
     * JSON reply {Result, Reason, OrderId, DriverId, Action, Status, SubStatus}.
     */
    public synchronized String driver(int orderId, int driverId, String action) {
        Order o = orders.get(orderId);
        Driver d = drivers.get(driverId);
        String problem = o == null ? "Unknown order: " + orderId
                : d == null ? "Unknown driver: " + driverId : driverStep(o, d, action);
        if (problem == null)
            System.out.println("Order " + o.id + ": driver " + d.id + " " + action + " -> " + o.status + "/" + o.subStatus);
        JsonObject reply = problem == null ? ok() : error("InvalidParameters", problem);
        reply.addProperty("OrderId", orderId);
        reply.addProperty("DriverId", driverId);
        reply.addProperty("Action", action);
        if (o != null) status(reply, o);
        return reply.toString();
    }

    /** Applies one driver action; returns why it is not allowed, or null when done. */
    private String driverStep(Order o, Driver d, String action) {
        boolean mine = o.driverId == d.id;
        switch (action) {
            case "accept":
                if (!o.status.equals("CarSearch")) return "The order is " + o.status + ", not CarSearch";
                if (!d.region.equals(o.region)) return "The driver works in another region";
                if (!d.carClass.equals(str(o.info, "CarClass"))) return "The driver's car is " + d.carClass + ", not " + str(o.info, "CarClass");
                if (o.proposedId != 0 && o.proposedId != d.id) return "The order is proposed to driver " + o.proposedId;
                if (o.refused.contains(d.id)) return "The driver refused this order";
                if (d.shift != 0) return "The driver is not available (DriverStatus " + d.shift + ")";
                o.driverId = d.id;
                o.proposedId = 0;
                d.shift = 1;
                o.status = "CarOnRoad";
                o.subStatus = "CarOnRoadDriverConfirmed";
                if (!bool(o.info, "Preorder") || o.plannedSupply == null) {
                    double[] start = startPoint(o);
                    double speed = dbl(providerOfRegion(o.region).getAsJsonObject("Tariff"), "AverageSpeedKmh") / 3.6;
                    long eta = Math.round(haversine(d.lat, d.lon, start[0], start[1]) / speed);
                    o.plannedSupply = new Date(System.currentTimeMillis() + eta * 1000);
                }
                return null;
            case "refuse":
                if (o.status.equals("CarSearch")) {
                    o.refused.add(d.id);
                    if (o.proposedId != 0 && o.proposedId != d.id) return null;   // still waiting for the other one
                    o.proposedId = 0;
                } else if (mine && (o.status.equals("CarOnRoad") || o.status.equals("CarWaiting"))) {
                    o.refused.add(d.id);
                    releaseDriver(o);
                } else {
                    return "The order is " + o.status + (mine ? "" : " and not assigned to this driver");
                }
                o.status = "CarSearch";
                o.subStatus = "CarSearchClientSelect";
                return null;
            case "arrive":
                if (!mine || !o.status.equals("CarOnRoad")) return "The driver is not on the way to this order";
                o.status = "CarWaiting";
                o.subStatus = "CarWaitingDriverArrived";
                move(d, startPoint(o));
                return null;
            case "start":
                if (!mine || !o.status.equals("CarWaiting")) return "The driver is not waiting at this order's pickup";
                o.status = "InProgress";
                o.subStatus = "InProgressWithClient";
                o.startedAt = new Date();
                return null;
            case "complete":
                if (!mine || !o.status.equals("InProgress")) return "The driver is not carrying this order's client";
                o.status = "CompleteSuccessfully";
                o.subStatus = "CompleteSuccessfullyPayed";
                List<double[]> route = routePoints(o);
                if (!route.isEmpty()) move(d, route.get(route.size() - 1));
                o.info.addProperty("FactDistance", integer(o.info, "PlannedDistance"));
                o.info.addProperty("FactDuration", (int) ((System.currentTimeMillis() - o.startedAt.getTime()) / 1000));
                d.shift = 0;
                return null;
            default:
                return "Unknown Action: " + action + " (accept|refuse|arrive|start|complete)";
        }
    }

    private static void move(Driver d, double[] p) {
        d.lat = p[0];
        d.lon = p[1];
        d.lastGps = new Date();
    }

    // ------------------------------------------------------------------ seed lookups

    private JsonObject region(String id) {
        for (JsonObject r : regions) if (str(r, "Id").equals(id)) return r;
        return null;
    }

    private JsonObject providerOfRegion(String regionId) {
        JsonObject r = region(regionId);
        for (JsonObject p : providers)
            if (r != null && str(p, "CenterServerId").equals(str(r, "Provider"))) return p;
        return null;
    }

    private JsonObject town(String code) {
        for (JsonObject t : towns) if (str(t, "Code").equals(code)) return t;
        return null;
    }

    private JsonObject street(String code) {
        for (JsonObject s : streets) if (str(s, "Code").equals(code)) return s;
        return null;
    }

    private static JsonObject house(JsonObject street, String house) {
        if (house == null) return null;
        for (JsonElement e : street.getAsJsonArray("Houses"))
            if (str(e.getAsJsonObject(), "House").equalsIgnoreCase(house.trim())) return e.getAsJsonObject();
        return null;
    }

    // ------------------------------------------------------------------ JSON, phones, dates

    private static JsonObject ok() {
        return error("Success", "");
    }

    private static JsonObject error(String result, String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("Result", result);
        o.addProperty("Reason", reason);
        return o;
    }

    private static void addAll(List<JsonObject> to, JsonObject seed, String key) {
        for (JsonElement e : seed.getAsJsonArray(key)) to.add(e.getAsJsonObject());
    }

    private JsonObject copy(JsonObject o) {
        return parser.parse(o.toString()).getAsJsonObject();
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static int integer(JsonObject o, String k) {
        try {
            JsonElement e = o.get(k);
            return e == null || !e.isJsonPrimitive() ? 0 : (int) Math.round(e.getAsDouble());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static double dbl(JsonObject o, String k) {
        try {
            JsonElement e = o.get(k);
            return e == null || !e.isJsonPrimitive() ? 0 : e.getAsDouble();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    /** Phone without its +7 / +380 prefix, so "+77011234567" and "7011234567" compare equal. */
    static String normPhone(String phone) {
        String p = phone == null ? "" : phone.replaceAll("[\\s()-]", "");
        if (p.startsWith("+380")) return p.substring(4);
        if (p.startsWith("+7")) return p.substring(2);
        return p.startsWith("+") ? p.substring(1) : p;
    }

    static boolean samePhone(String a, String b) {
        return a != null && b != null && normPhone(a).equals(normPhone(b));
    }

    static String fmt(Date d) {
        return new SimpleDateFormat(OUT_DATE).format(d);
    }

    /**
     * Lenient date parsing: yyyy-MM-dd'T'HH:mm:ss (trailing text ignored), Gson's default US format
     * ("Aug 1, 2026 3:04:05 PM", also with U+202F/NBSP before AM/PM or a comma after the year),
     * or epoch milliseconds. Null when unparseable.
     */
    static Date parseDate(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        String t = s.replaceAll("[\\u202F\\u00A0\\u2009]", " ").replace(",", " ").trim().replaceAll("\\s+", " ");
        if (t.matches("\\d{9,}")) return new Date(Long.parseLong(t));
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "MMM d yyyy h:mm:ss a",
                "MMM d yyyy H:mm:ss", "yyyy-MM-dd", "MMM d yyyy"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            try {
                return f.parse(t);
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        return null;
    }
}
