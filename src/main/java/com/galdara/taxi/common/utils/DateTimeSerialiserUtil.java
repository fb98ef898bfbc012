package com.galdara.taxi.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeSerialiserUtil {

    /**
     * The server's date format, the one its replies are read with: local time, no zone.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static String dateTimeToString(long millis) {
        // A new formatter each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // ASCII digits, and the device's zone applies.
        return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(new Date(millis));
    }
}
