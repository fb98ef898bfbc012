/*
 * Reads towns from the local database: the prepared query given to the constructor if there is
 * one, otherwise every town sorted by Name ascending. The rows are copied into a TownList, and a
 * SQLException from the DAO or the query yields an empty list instead of propagating.
 */
package com.galdara.taxi.common.dbase;

import android.content.Context;

import com.galdara.taxi.common.command.AbstractCommand;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.models.ApiStructures;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetTownsFromDbCommand extends AbstractCommand<GetTownsFromDbCommand.TownList> implements Cancellable {

    public class TownList extends ArrayList<ApiStructures.Town> {}
    public static final int COMMAND_G = 0;
    public static final int COMMAND_TOWN_BY_ID = 0;
    private int intCommand;
    private PreparedQuery<ApiStructures.Town> mQuery = null;
    private DatabaseHelper databaseHelper;

    /**
     * A null query makes execute fall back to the all-towns query.
     */
    public GetTownsFromDbCommand(DatabaseHelper helper, PreparedQuery<ApiStructures.Town> query) {
        databaseHelper = helper;
        mQuery = query;
    }

    @Override
    public Class<TownList> getResultType() {
        return TownList.class;
    }

    @Override
    public TownList execute(Context context) {
        List<ApiStructures.Town> list;
        try {
            if (mQuery != null) {
                list = databaseHelper.getTownDao().query(mQuery);
            } else {
                PreparedQuery<ApiStructures.Town> query = databaseHelper.getTownDao().queryBuilder().orderBy("Name", true).prepare();
                list = databaseHelper.getTownDao().query(query);
            }
        } catch (SQLException e) {
            // The caller is not told about the failure; it looks the same as an empty table.
            list = Collections.emptyList();
        }

        TownList results = new TownList();
        results.addAll(list);

        return results;
    }
}
