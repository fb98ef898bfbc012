// Stand-in for android.net.http.AndroidHttpClient, which API 23 dropped from the platform: only
// parseDate, handed on to the Apache client's HTTP date parsing.
package android.net.http;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }

    /** Milliseconds of an HTTP date (RFC 1123, RFC 1036 or asctime); IllegalArgumentException if none fits. */
    public static long parseDate(String dateString) {
        try {
            return DateUtils.parseDate(dateString).getTime();
        } catch (DateParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
