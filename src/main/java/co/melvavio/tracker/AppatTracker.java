package co.melvavio.tracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One hit to the tracker: the setters collect the visit's parameters in the Piwik style
 * (idsite, token_auth, uid, _id, h/m/s, lang, res, url, urlref, _idts, _viewts, _idvc, _rcn, _rck,
 * cvar, search), and each do* method sends them with its own as one GET request to the tracker
 * address. An address that can't be reached throws IOException, which the callers catch.
 */
public class AppatTracker {
    private static final int TIMEOUT = 10000;
    /**
     * Shared by every instance. send() throws while it is null, so it must be set before the first
     * hit.
     */
    private static String sTrackerUrl;
    /**
     * Insertion order is kept, so parameters go out in the order they were first set. Nothing is
     * removed between sends, so keys set for an earlier hit go out again with the next one.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String[]> customVariables = new LinkedHashMap<>();

    /** The tracker address, set once by the application from its settings. */
    public static void setTrackerUrl(String trackerUrl) {
        sTrackerUrl = trackerUrl;
    }

    public void setIdSite(int idSite) {
        params.put("idsite", String.valueOf(idSite));
    }

    public void setTokenAuth(String tokenAuth) {
        params.put("token_auth", tokenAuth);
    }

    public void setUserId(String userId) {
        params.put("uid", userId);
    }

    public void setVisitorId(String visitorId) {
        params.put("_id", visitorId);
    }

    /** "h:m:s" of the device's clock. */
    public void setLocalTime(String time) {
        // Needs three ':'-separated parts; "14:05" has two and throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = time.split(":");
        params.put("h", parts[0]);
        params.put("m", parts[1]);
        params.put("s", parts[2]);
    }

    public void setAcceptLanguage(String language) {
        params.put("lang", language);
    }

    public void setCampaign(String campaign) {
        params.put("_rcn", campaign);
    }

    public void setCampaignKeyword(String keyword) {
        params.put("_rck", keyword);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setUrlReferer(String urlReferer) {
        params.put("urlref", urlReferer);
    }

    /** Custom variable number index: the network's type and subtype. */
    public void setNetwork(int index, String netType, String subType) {
        customVariables.put(String.valueOf(index), new String[]{netType, subType});
    }

    /** As above, plus variable index + 1: the conversion status with its medium and source. */
    public void setNetwork(int index, String netType, String subType, String status, String medium, String source) {
        setNetwork(index, netType, subType);
        // Takes two slots: index 1 fills variables 1 and 2, replacing whatever another call put at
        // 2.
        customVariables.put(String.valueOf(index + 1), new String[]{status, medium + "/" + source});
    }

    public void setResolution(int width, int height) {
        params.put("res", width + "x" + height);
    }

    /** Milliseconds of the first visit; sent in seconds. */
    public void setFirstTime(long firstTime) {
        // Integer division drops the remainder: 1500 ms is sent as "1".
        params.put("_idts", String.valueOf(firstTime / 1000));
    }

    /** Milliseconds of the previous visit; sent in seconds. */
    public void setLastTime(long lastTime) {
        params.put("_viewts", String.valueOf(lastTime / 1000));
    }

    public void setCountVisit(int count) {
        params.put("_idvc", String.valueOf(count));
    }

    /** A site search: its category, keyword and result count. */
    public void setSearch(String category, String keyword, int count) {
        params.put("search_cat", category);
        params.put("search", keyword);
        params.put("search_count", String.valueOf(count));
    }

    public void doTrackPageView(String title) throws IOException {
        params.put("action_name", title);
        send();
    }

    /** An outlink, or a download when the type says "download". */
    public void doTrackAction(String url, String type) throws IOException {
        // Any other type, null included, is sent as a link.
        params.put("download".equals(type) ? "download" : "link", url);
        send();
    }

    public void doTrackEvent(String category, String action, String name, int value) throws IOException {
        // Set before delegating so it goes out with this event. A later doTrackEventName alone
        // still carries it.
        params.put("e_v", String.valueOf(value));
        doTrackEventName(category, action, name);
    }

    public void doTrackEventName(String category, String action, String name) throws IOException {
        params.put("e_c", category);
        params.put("e_a", action);
        params.put("e_n", name);
        send();
    }

    public void doTrackGoal(String goalId, String revenue) throws IOException {
        params.put("idgoal", goalId);
        params.put("revenue", revenue);
        send();
    }

    private void send() throws IOException {
        if (sTrackerUrl == null) {
            throw new IOException("No tracker address");
        }
        // The address is joined with "?", so it must not already hold a query string.
        HttpURLConnection connection = (HttpURLConnection) new URL(sTrackerUrl + "?" + query()).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            // This call performs the request, so both timeouts must be set before it.
            int code = connection.getResponseCode();
            // Only 4xx and 5xx answers count as a failure.
            if (code >= 400) {
                throw new IOException("Tracker answered " + code);
            }
        } finally {
            // Runs on the error path too, so a failed hit does not keep the connection.
            connection.disconnect();
        }
    }

    private String query() throws UnsupportedEncodingException {
        // These two always lead the query, before any parameter that was set.
        StringBuilder query = new StringBuilder("rec=1&apiv=1");
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A null value leaves its parameter out of the query, though its key stays in the map.
            if (param.getValue() != null) {
                // Keys are not encoded, since every key is a fixed literal from this class.
                query.append('&').append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        if (!customVariables.isEmpty()) {
            StringBuilder cvar = new StringBuilder("{");
            for (Map.Entry<String, String[]> variable : customVariables.entrySet()) {
                // A comma goes before every entry but the first; a length above 1 means an entry
                // follows "{".
                if (cvar.length() > 1) cvar.append(',');
                cvar.append('"').append(variable.getKey()).append("\":[\"").append(jsonEscape(variable.getValue()[0]))
                        .append("\",\"").append(jsonEscape(variable.getValue()[1])).append("\"]");
            }
            // {"1":["wifi","none"]} is sent URL-encoded as a single cvar value.
            query.append("&cvar=").append(URLEncoder.encode(cvar.append('}').toString(), "UTF-8"));
        }
        return query.toString();
    }

    private static String jsonEscape(String value) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. null becomes the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
