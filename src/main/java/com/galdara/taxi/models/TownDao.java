/*
 * ORMLite DAO for Town rows keyed by a String id. It reads all towns, inserts one, upserts a batch
 * with raw INSERT OR REPLACE statements into the town table, and builds a query that matches towns
 * by exact name.
 */
package com.galdara.taxi.models;

import android.database.SQLException;
import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.util.List;

public class TownDao extends BaseDaoImpl<ApiStructures.Town, String> {
    public TownDao(ConnectionSource connectionSource,
                   Class<ApiStructures.Town> dataClass) throws SQLException, java.sql.SQLException {
        super(connectionSource, dataClass);
    }

    public List<ApiStructures.Town> getAllTowns() throws SQLException, java.sql.SQLException {
        return queryForAll();
    }

    /**
     * Returns the count that create reports, or 0 when creation throws, since the exception is
     * only logged and not rethrown.
     */
    public int addTown(ApiStructures.Town pItem) throws SQLException {
        int i = 0;
        try {
            i = create(pItem);
        } catch (Exception e) {
            Log.e("",i + e.getLocalizedMessage());
        }
        return i;
    }

    @Override
    public ApiStructures.Town queryForId(String id) throws java.sql.SQLException {
        return super.queryForId(id);
    }

    /***
     * Добавляет или заменяет все города, по одному запросу на город.
     *
     * @param townArray - массив с городами
     * @throws java.sql.SQLException
     */
    public void addAllTowns(ApiStructures.Town[] townArray) throws java.sql.SQLException {
        // Each town gets its own single-row statement; a row whose key already exists in town is
        // replaced rather than rejected.
        String insertStatement = "INSERT OR REPLACE INTO town (Code," +
                "CountryCode,CountryName,Name) VALUES";
        for (ApiStructures.Town town: townArray) {
            StringBuilder valuesBuilder = new StringBuilder(insertStatement);
            valuesBuilder.append("(?, ?, ?, ?)  ");
            // Drops the two trailing spaces added above, leaving "...VALUES(?, ?, ?, ?)", whose
            // four placeholders are filled from the town's fields in column order.
            String values = valuesBuilder.subSequence(0, valuesBuilder.length() - 2).toString();
            this.updateRaw(values, String.valueOf(town.Code), String.valueOf(town.CountryCode),
                    String.valueOf(town.CountryName), String.valueOf(town.Name));
        }
    }

    public PreparedQuery<ApiStructures.Town> getPreparedQueryByName(String pName) throws java.sql.SQLException {
        QueryBuilder<ApiStructures.Town, String> queryBuilder = this.queryBuilder();
        // Rows matching the name exactly come back sorted by name, ascending.
        queryBuilder.orderBy("Name", true);
        queryBuilder.where().eq("Name", pName);
        return queryBuilder.prepare();
    }
}
