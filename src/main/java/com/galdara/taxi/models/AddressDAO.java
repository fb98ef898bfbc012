/*
 * Bulk-loads directory data into the address table and keeps history entries free of duplicates.
 * Each insert method writes one block per call, starting at the given index and stopping after
 * PUT_TO_DB_BLOCK_SIZE rows or at the end of the array, so callers walk an array by calling again
 * with start advanced by that size. Each call builds a single multi-row INSERT OR REPLACE
 * statement whose values are passed as numbered parameters collected by bind.
 */
package com.galdara.taxi.models;

import android.database.SQLException;
import android.os.Build;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.util.ArrayList;
import java.util.List;

public class AddressDAO extends BaseDaoImpl<Address, String> {

    /**
     * Rows per statement. With 200 rows, start 400 over 450 objects writes indexes 400 to 449 in
     * one statement.
     */
    public static final int PUT_TO_DB_BLOCK_SIZE;

    static {
        if (Build.VERSION.SDK_INT > 15) {
            PUT_TO_DB_BLOCK_SIZE = 200;
        } else {
            PUT_TO_DB_BLOCK_SIZE = 1;
        }
    }


    public AddressDAO(ConnectionSource connectionSource, Class<Address> dataClass)
            throws SQLException, java.sql.SQLException {
        super(connectionSource, dataClass);
    }

    // Adds a value to the argument list and returns its numbered SQL parameter
    private static String bind(List<String> args, String value) {
        // The number is the list size after the add, so the first bound value is ?1, and the
        // numbers follow the order of args, which updateRaw receives as its array.
        args.add(value);
        return "?" + args.size();
    }

    public void insertAllObjects(ApiStructures.ObjectPlace[] objectPlaceArray,
                                 ApiStructures.Town town, int start) throws java.sql.SQLException {
        StringBuilder query = new StringBuilder(
                "INSERT OR REPLACE  INTO address (id,house,townId,townName,street,streetId,latitude,longitude,name,type)" +
                        " VALUES");
        List<String> args = new ArrayList<>();
        // Town code and name are bound once, as ?1 and ?2, and reused by every row.
        String townCodeParam = bind(args, town.Code);
        String townNameParam = bind(args, town.Name);

        // The loop stops at the smaller of start plus the block size and the array length. Start
        // must be below the length so that at least one row is appended.
        for (int i = start; i < Math.min(PUT_TO_DB_BLOCK_SIZE + start, objectPlaceArray.length); ++i) {
            ApiStructures.ObjectPlace place = objectPlaceArray[i];
            // Each row writes the id and coordinates as literals and binds the rest. In the first
            // row, house is ?3, street name ?4, street id ?5 and name ?6, and the next row
            // continues at ?7. A null house or street name becomes an empty string, and the name
            // has double quotes replaced by single quotes and a space appended. The literal 4 is
            // Address.TYPE_OBJECT.
            query.append(new StringBuilder("( \"").append(Address.OBJECT_PLACE + place.RecordId)
                    .append("\",")
                    .append(" ").append(bind(args, place.House != null ? place.House : ""))
                    .append(",")
                    .append(" ").append(townCodeParam)
                    .append(",")
                    .append(" ").append(townNameParam)
                    .append(",")
                    .append(" ").append(bind(args, place.StreetName != null ? place.StreetName : ""))
                    .append(",").append(bind(args, place.StreetId)).append(",").append(place.GPSLat).append(",")
                            .append(place.GPSLon).append(",").append(" ")
                            .append(bind(args, (place.Name != null ? place.Name.replace('"', '\'') : "") + " "))
                            .append(",")
                            .append(" 4), ").toString());
        }
        // Drops the last two characters, which are the comma and space after the final row.
        updateRaw(query.subSequence(0, query.length() - 2).toString(),
                args.toArray(new String[args.size()]));
    }

    public void insertAllStreets(ApiStructures.Street[] streetArray,
                                 ApiStructures.Town town,
                                 int start) throws java.sql.SQLException {
        StringBuilder query = new StringBuilder(
                "INSERT OR REPLACE INTO address (id,townId,townName,type,street) VALUES");
        List<String> args = new ArrayList<>();
        String townCodeParam = bind(args, town.Code);
        String townNameParam = bind(args, town.Name);

        for (int i = start; i < Math.min(PUT_TO_DB_BLOCK_SIZE + start, streetArray.length); ++i) {
            ApiStructures.Street street = streetArray[i];
            // Each row binds two values, the STREET_ id and the name, so the first row uses ?3 and
            // ?4 and the next uses ?5 and ?6. The literal 3 is Address.TYPE_STREET.
            query.append(new StringBuilder("(").append(bind(args, Address.STREET + street.Code))
                    .append(",")
                    .append(" ").append(townCodeParam)
                    .append(",")
                    .append(" ").append(townNameParam)
                    .append(",")
                    .append(" 3,")
                    .append(" ").append(bind(args, street.Name))
                    .append("), ").toString());
        }
        updateRaw(query.subSequence(0, query.length() - 2).toString(),
                args.toArray(new String[args.size()]));
    }

    public void createOrUpdateHistory(Address element) throws java.sql.SQLException {

        DeleteBuilder<Address, String> deleteBuilder = deleteBuilder();
        // Changes the caller's object: every call appends the _History suffix to its id, so
        // passing the same instance twice appends the suffix twice.
        element.setId(element.getId() + "_History");
        // Removes all history rows for the same street and house before saving, so each address
        // keeps one history entry. The element is saved with whatever type it already has, and a
        // null street is matched as an empty string through getStreet.
        deleteBuilder.where()
                .eq("street", element.getStreet())
                .and()
                .eq("house", element.getNumberHouse())
                .and()
                .eq("type", Address.TYPE_HISTORY);
        deleteBuilder.delete();
        createOrUpdate(element);

    }

}
