/*
 * Provides ORMLite data access for ObjectPlace records keyed by String, adding nothing beyond what
 * BaseDaoImpl supplies.
 */
package com.galdara.taxi.models;

import android.database.SQLException;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

public class ObjectPlaceDao extends BaseDaoImpl<ApiStructures.ObjectPlace, String> {
    public ObjectPlaceDao(ConnectionSource connectionSource,
                          Class<ApiStructures.ObjectPlace> dataClass)
            throws SQLException, java.sql.SQLException {
        super(connectionSource, dataClass);
    }

}
