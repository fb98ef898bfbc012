/*
 * Sorts order list items by Id descending and builds the start and end address lines of an order.
 * getFirstEndAddress returns four strings: main and secondary text for the first address, then for
 * the last order point.
 */
package com.galdara.taxi.common.utils;

import com.galdara.taxi.common.api.Response;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.UserInfo;

import java.util.Arrays;
import java.util.Comparator;

public class OrderUtil {
    public static void sort(Response.OrderListQueryResponse.OrderListItem[] orders) {
        Arrays.sort(orders, new Comparator<Response.OrderListQueryResponse.OrderListItem>() {
            @Override
            public int compare(Response.OrderListQueryResponse.OrderListItem lhs, Response.OrderListQueryResponse.OrderListItem rhs) {
                // Descending: compare(Id 3, Id 5) returns 2, placing 5 before 3.
                return rhs.Id - lhs.Id;
            }
        });
    }

    public static String[] getFirstEndAddress(ApiStructures.OrderInfo pInfo, UserInfo pUserInfo) {
        String[] result = new String[4];

        result[0] = pInfo.Address;
        result[1] = TextUtil.concat(pInfo.StreetName, pInfo.House);
        if (pInfo.TownName != null && !pInfo.TownName.equals(pUserInfo.getRegion().RegionRU)){
            result[1] = pInfo.TownName + ", " + result[1];
        }

        // When Address is present it stays first with the street line second; otherwise the street
        // line moves first and the second becomes "". Example: Address null, street line "Main 5"
        // gives ["Main 5", ""].
        String temp = result[0];
        result[0] = result[0] != null ? result[0] : result[1];
        result[1] = temp != null ? result[1] : "";

        // OrderPoints must be non-null; its last entry is the end address.
        int length = pInfo.OrderPoints.length;
        if(length > 0){
            ApiStructures.OrderPointInfo point = pInfo.OrderPoints[length - 1];

            result[2] = point.Address;
            result[3] = TextUtil.concat(point.StreetName, point.House);
            if (!pUserInfo.getRegion().RegionRU.equals(point.TownName) && point.TownName != null){
                result[3] = point.TownName + ", " +result[3];
            }

            temp = result[2];
            result[2] = result[2] != null ? result[2] : result[3];
            result[3] = temp != null ? result[3] : "";
        }else{
            result[2] = "";
            result[3] = "";
        }

        return result;
    }
}
