/*
 * Reads towns from the local database as a command result. It runs the given prepared query, or
 * loads every stored town when none was given, and copies the rows into a TownList.
 */
package com.galdara.taxi.services;

import android.content.Context;

import com.galdara.taxi.common.command.AbstractCommand;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.common.dbase.DatabaseHelper;
import com.galdara.taxi.models.ApiStructures;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetTownsFromDbCommand extends AbstractCommand<GetTownsFromDbCommand.TownList> implements Cancellable {

    public static final int COMMAND_G=0;

    public static final int COMMAND_TOWN_BY_ID=0;

    private DatabaseHelper databaseHelper;

    private int intCommand;

    private PreparedQuery<ApiStructures.Town> mQuery=null;

    /**
     * A null prep means execute returns all towns.
     */
    public GetTownsFromDbCommand(DatabaseHelper helper, PreparedQuery<ApiStructures.Town> prep) {
        this.databaseHelper=helper;
        mQuery=prep;
    }

    @Override
    public Class<TownList> getResultType() {
        return TownList.class;
    }

    @Override
    public TownList execute(Context pContext) {
        List<ApiStructures.Town> result;
        try {
            if (mQuery!=null)
                result=databaseHelper.getTownDao().query(mQuery);
            else
                result=databaseHelper.getTownDao().queryForAll();//все города
        }
        catch (SQLException e) {
            // The SQLException is wrapped in a RuntimeException, so the failure reaches the caller
            // unchecked with the original as its cause.
            throw new RuntimeException(e);
        }
        TownList towns=new TownList();
        towns.addAll(result);
        return towns;
    }

    /**
     * A concrete subclass lets getResultType return a class object for a list of towns.
     */
    public class TownList extends ArrayList<ApiStructures.Town> { }

}
