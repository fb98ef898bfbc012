/*
 * Static helpers for comparing text, building and parsing address strings, measuring list content
 * height and reading the app version code, plus shared key strings. getAddressString and
 * updateAddress work in opposite directions: one joins Address pieces with ", ", the other splits
 * such text back into name, street and house.
 */
package com.galdara.taxi.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galdara.taxi.models.Address;

import java.util.Locale;

public class Helper {

    public static final String PREF_ACCOUNT_NAME = "PREF_ACCOUNT_NAME";

    public static final String PROVIDERS = "Providers";
    public static final String TOWNS     = "Towns";
    public static final String STREETS   = "Streets";

    public static final String GET_LOCATION      = "GET_LOCATION";
    public static final String CHOSEN_OBJECT     = "CHOSEN_OBJECT ";
    public static final String OBJECT_PLACES     = "ObjectPlaces";
    public static final String ARG_NUMBER        = "ARG_NUMBER";

    public static final boolean isDev = false;

    /**
     * Returns false if either argument is null; both sides are lowercased with the default locale,
     * so "Main St" contains "main".
     */
    public static boolean containsIgnoreCase(String target, String str) {
        return target != null && str != null &&
                target.toLowerCase(Locale.getDefault()).contains(str.toLowerCase(Locale.getDefault()));
    }

    /**
     * Construct one string address from its pieces
     * @param region - text to check if identical
     */
    public static String getAddressString(Address address, String region) {
        // Each present piece is followed by ", ", and the final substring cuts the last two
        // characters; at least one piece must be non-null. Example: town "Lviv" (region differs),
        // name null, street "Main", house "5" gives "Lviv, Main, 5".
        final StringBuilder sb = new StringBuilder();
        // The town is left out when it is null or equals the region.
        if (address.getTown() != null && !address.getTown().equals(region))
            sb.append(address.getTown()).append(", ");
        if (address.getName() != null)
            sb.append(address.getName()).append(", ");
        if (address.getStreet() != null)
            sb.append(address.getStreet()).append(", ");
        if (address.getNumberHouse() != null)
            sb.append(address.getNumberHouse()).append(", ");
        return sb.substring(0, sb.length() - 2);
    }

    public static void updateAddress(Address address, String text) {
        // Splitting on commas with any surrounding whitespace gives "Mall , Main St,5" the parts
        // "Mall", "Main St" and "5"; split drops trailing empty parts, and any parts beyond the
        // third are ignored.
        String[] parts = text.split("\\s*,\\s*");
        if (parts.length >= 3) {
            address.name   = parts[0].trim();
            address.street = parts[1].trim();
            address.house  = parts[2].trim();
        } else if (parts.length == 2) {
            address.street = parts[0].trim();
            address.house  = parts[1].trim();
        } else if (parts.length == 1) {
            address.street = parts[0].trim();
        }
    }

    public static boolean isNotNullOrEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static <T> boolean isNotNullOrEmpty(T[] s) {
        return s != null && s.length > 0;
    }

    /**
     * Returns the total measured height of the list items
     */
    public static int justifyListViewHeightBasedOnChildren(ListView listView) {

        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return 0;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item view is built fresh (null convertView), so the adapter inflates every row
            // once.
            View listItem = adapter.getView(i, null, listView);
            // A measure spec of 0 is UNSPECIFIED, so each row reports its natural height with no
            // width limit.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        return totalHeight;
    }

    public static int getAppVersionCode(Context context) {
        int appVersionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionCode;
    }
}
