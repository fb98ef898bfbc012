/*
 * Opens the app's SQLite database through ORMLite, creates the address and town tables when the
 * database is first made, and hands out DAOs for those two tables, each built on first request and
 * then reused. getHelper keeps one shared instance, though the public constructor can still make
 * more.
 */
package com.galdara.taxi.common.dbase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galdara.taxi.common.utils.Helper;
import com.galdara.taxi.models.Address;
import com.galdara.taxi.models.AddressDAO;
import com.galdara.taxi.models.ApiStructures;
import com.galdara.taxi.models.TownDao;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DB_NAME = "taxi.db";
	private static DatabaseHelper instance;

	private AddressDAO addressDao = null;
	private TownDao townDao = null;

	/**
	 * Synchronized so concurrent first calls build a single helper; the context of the first call
	 * is the one kept.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;
	}

	public DatabaseHelper(Context context) {
		// The database version is the app's version code, so each new version code is treated as a
		// schema version change.
		super(context, DB_NAME, null, Helper.getAppVersionCode(context));
	}

	private void createTables() {
		try {
			TableUtils.createTable(connectionSource, Address.class);
			TableUtils.createTable(connectionSource, ApiStructures.Town.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		createTables();
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

	}

	/**
	 * A construction failure is swallowed, so null is returned and the next call tries again.
	 */
	public AddressDAO getAddressDao() {
		try {
			if (addressDao == null)
				addressDao = new AddressDAO(getConnectionSource(), Address.class);
		} catch (Exception e) {
		}
		return addressDao;
	}

	public TownDao getTownDao() throws SQLException {
		if (townDao == null) {
			townDao = new TownDao(getConnectionSource(), ApiStructures.Town.class);
		}
		return townDao;
	}

	@Override
	public void close() {
		super.close();
	}

}
