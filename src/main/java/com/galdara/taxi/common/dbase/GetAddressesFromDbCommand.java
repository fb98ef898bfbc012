/*
 * Searches the stored addresses of one town for rows whose name or street contains the typed
 * filter, matching two capitalised spellings of it. The constructor builds the prepared query
 * once, and execute runs it through the helper's address DAO and returns the rows as an
 * AddressList. A filter that is blank after trimming leaves no query, so execute then returns an
 * empty list.
 */
package com.galdara.taxi.common.dbase;

import android.content.Context;
import android.util.Log;

import com.galdara.taxi.common.command.AbstractCommand;
import com.galdara.taxi.common.command.Cancellable;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.ApiStructures;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;

public class GetAddressesFromDbCommand extends AbstractCommand<GetAddressesFromDbCommand.AddressList> implements Cancellable {

    public class AddressList extends ArrayList<Address> {
    }
    private PreparedQuery<Address> mAddressQuery;
    private DatabaseHelper databaseHelper;

    public GetAddressesFromDbCommand(DatabaseHelper helper, String filter, ApiStructures.Town town) {
        Log.d("input", filter);
        databaseHelper = helper;
        try {
            filter = filter.trim();

            if (filter.length() < 1) return;

            // First spelling: only the first letter is raised, so "ul lenina" becomes "Ul lenina".
            String fromCapitalString = filter.substring(0, 1).toUpperCase() + filter.substring(1);
            String fromNonCapitalString = filter;

            // capitalise the first letter of the word after the first space
            int spacePos = fromNonCapitalString.indexOf(" ");
            if (spacePos != -1) {
                // Because the filter is trimmed, a space is never its last character, so
                // charAt(spacePos + 1) stays in range; "ul lenina" gives "ul L" here, then "ul
                // Lenina" once the rest is appended.
                fromNonCapitalString = fromNonCapitalString.substring(0, spacePos + 1) + String.valueOf(fromNonCapitalString.charAt(spacePos + 1)).toUpperCase();
                if (filter.length() > spacePos + 2)
                    fromNonCapitalString = fromNonCapitalString + filter.substring(spacePos + 2);
            }
            mAddressQuery = getPreparedQuery(databaseHelper.getAddressDao(), fromCapitalString, fromNonCapitalString, town.Name);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each pattern is bound through SelectArg rather than written into the SQL text; rows are
     * sorted by type ascending and grouped by street and then house, so each street and house pair
     * yields one row.
     */
    private PreparedQuery getPreparedQuery(BaseDaoImpl dao, String fromCapitalString, String fromNonCapitalString, String townName) throws SQLException {
        return dao.queryBuilder().orderBy("type", true).groupBy("street").groupBy("house").where().
                like("name", new SelectArg("%" + fromNonCapitalString + "%")).or().like("street", new SelectArg("%" + fromNonCapitalString + "%")).
                or().like("name", new SelectArg("%" + fromCapitalString + "%")).or().like("street", new SelectArg("%" + fromCapitalString + "%")).and().eq("townName", new SelectArg(townName)).prepare();
    }

    @Override
    public Class<AddressList> getResultType() {
        return AddressList.class;
    }

    @Override
    public AddressList execute(Context context) {
        AddressList addressList = new AddressList();
        try {
            if (mAddressQuery != null)
                addressList.addAll(databaseHelper.getAddressDao().query(mAddressQuery));
        } catch (SQLException e) {
            Log.e("err", e.getMessage()+"");
        }
        Log.e("input", "output "+addressList.size());
        return addressList;
    }
}
