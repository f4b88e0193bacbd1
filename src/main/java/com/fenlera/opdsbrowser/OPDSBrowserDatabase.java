/*
 * Keeps the browser's catalog services and favorite links in a SQLite database handled by
 * SQLiteOpenHelper, and maps rows to OPDSService and Favorite objects. Each add, remove and update
 * method opens the helper's database, hands the SQL to a private overload that takes that
 * SQLiteDatabase, closes the database, and then rethrows any exception it caught. Creating and
 * upgrading both go through createDB_v3, whose version argument decides how much of the Services
 * table it has to build. Dates are written as UTC text through one shared formatter and parsed
 * back with it, and every method that touches the formatter is synchronized.
 */
package com.fenlera.opdsbrowser;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class OPDSBrowserDatabase extends SQLiteOpenHelper
{
	public final static String DATABASE_NAME = "opds.db";
	
	/**
	 * Raising this number makes the helper call onUpgrade with the stored version, and onUpgrade
	 * only handles a target of 3.
	 */
	private final static int DATABASE_VERSION = 3;
	
	/**
	 * This is the same text layout SQLite's CURRENT_TIMESTAMP produces, so column defaults and
	 * values written here parse the same way.
	 */
	private final static String DATETIMEFORMAT = "yyyy-MM-dd HH:mm:ss";
	
	private final static String TABLE_SERVICES = "Services";
	
	private final static String TABLE_FAVORITES = "Favorites";

	/**
	 * _id is the key column name Android's CursorAdapter expects in the cursors returned below.
	 */
	public final static String SERVICES_ID = "_id";
	
	public final static String SERVICES_NAME = "Name";
	
	public final static String SERVICES_URL = "Url";
	
	public final static String SERVICES_ACCESS_TIME = "AccessTime";
	
	/**
	 * Filled only by its CURRENT_TIMESTAMP default, and used to sort services and to copy rows
	 * during the version 1 upgrade.
	 */
	private final static String SERVICES_ADD_TIME = "AddTime";
	
	public final static String SERVICES_ICON_CACHED_ID = "IconCachedId";
	
	public final static String FAVORITES_ID = "_id";
	
	public final static String FAVORITES_NAME = "Name";
	
	public final static String FAVORITES_URL = "Url";
	
	public final static String FAVORITES_SERVICE_ID = "ServiceId";
	
	public final static String FAVORITES_ACCESS_TIME = "AccessTime";
	
	public final static String FAVORITES_ADD_DATE = "AddDate";
	
	/**
	 * SQLite does not cut off text longer than a CHAR(n) declaration, so this limit and the next
	 * one are enforced only by callers that check them.
	 */
	public final static int SERVICE_MAX_NAME_LENGTH = 64;
	
	public final static int SERVICE_MAX_URL_LENGTH = 128;
	
	/**
	 * SimpleDateFormat is not thread-safe; every method that uses this instance is synchronized,
	 * so only one thread uses it at a time.
	 */
	private final SimpleDateFormat mSqlDateFormat;
	
	public OPDSBrowserDatabase(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		mSqlDateFormat = new SimpleDateFormat(DATETIMEFORMAT);
		// CURRENT_TIMESTAMP defaults are UTC, so without this, times written from the device clock
		// would be mixed with UTC times in the same column.
		mSqlDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Version 0 takes the oldVersion < 2 branch, so both tables are built from scratch.
		createDB_v3(db, 0);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		
		// SQLite enforces foreign keys only when asked, so removing a service would leave its
		// favorites behind instead of cascading to them.
		if (!db.isReadOnly())
			db.execSQL("PRAGMA foreign_keys=ON;");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only a move to version 3 is handled; any other pair of versions leaves the schema
		// untouched.
		if (oldVersion < 3 && newVersion == 3)
		{
			switch (oldVersion)
			{
				case 1:
					// upgradeDB_1to3 already builds the complete v3 schema
					upgradeDB_1to3(db);
					break;
				case 2:
					// A version 2 Services table lacks only the icon column, so the rows stay
					// where they are and only that column and the Favorites table are added.
					upgradeDB_2to3(db);
			}
		}
	}
	
	/**
	 * The cursor is returned open and the caller must close it. Its rows are read before it is
	 * returned, so they stay when another method closes the shared database.
	 */
	public synchronized Cursor getServicesCursor()
	{
		String sql = "SELECT " + SERVICES_ID + ", " + SERVICES_URL + ", " + SERVICES_NAME + " " +
					 "FROM " + TABLE_SERVICES + " ORDER BY " + SERVICES_ADD_TIME + ";";
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		// rawQuery runs the query lazily; getCount is the call that makes it run and fill the
		// cursor window.
		cursor.getCount();
		return cursor;
	}
	
	public synchronized OPDSService getService(long id) throws Exception
	{
		// id is a long, and %d writes it into the SQL as a plain number.
		String sql = String.format("SELECT %1$s, %2$s " +
				   				   "FROM %3$s WHERE %4$s=%5$d;",
				   				   SERVICES_URL, SERVICES_NAME,
				   				   TABLE_SERVICES, SERVICES_ID, id);
			
			SQLiteDatabase readableDb = getReadableDatabase();
			Cursor rsltCursor = null;
			Exception throwable = null;
			OPDSService result = null;
			
			try
			{
				rsltCursor = readableDb.rawQuery(sql, null);
				
				int urlIndex = rsltCursor.getColumnIndex(SERVICES_URL);
				int nameIndex = rsltCursor.getColumnIndex(SERVICES_NAME);
				
				// _id is the primary key, so at most one row matches; when none does, the method
				// returns null.
				if (rsltCursor.moveToNext())
				{
					OPDSService service = new OPDSService();
					service.setDbId(id);
					service.setUrl(rsltCursor.getString(urlIndex));
					service.setName(rsltCursor.getString(nameIndex));
					
					result = service;
				}
				else
					result = null;
			}
			catch (Exception ex)
			{
				throwable = ex;
			}
			
			if (readableDb != null)
			{
				// The cursor is closed before the database, and a failure while closing replaces
				// any exception caught during the query.
				if (rsltCursor != null)
				{
					try
					{
						rsltCursor.close();
					}
					catch (Exception ex)
					{
						throwable = ex;
					}
				}
				
				readableDb.close();
			}
			
			if (throwable != null)
				throw throwable;
			
			return result;
	}

	/**
	 * Url is UNIQUE, so adding a URL that is already stored makes execSQL throw, and that
	 * exception is rethrown after the database is closed.
	 */
	public synchronized void addService(OPDSService service) throws Exception
	{
		Exception result = null;
		SQLiteDatabase writableDb = getWritableDatabase();
		
		try
		{
			addService(writableDb, service);
		}
		catch (Exception ex)
		{
			result = ex;
		}
		
		if (writableDb != null)
			writableDb.close();
		
		if (result != null)
		{
			throw result;
		}
	}
	
	public synchronized void removeService(String url) throws Exception
	{
		Exception throwable = null;
		boolean isInTransaction = false;
		SQLiteDatabase writableDb = getWritableDatabase();
		
		try
		{
			// The lookup and the delete run in one transaction, and with foreign keys on, the
			// cascade that removes the service's favorites runs inside it too.
			writableDb.beginTransaction();
			isInTransaction = true;

			final int serviceId = getServiceId(writableDb, url);
			
			// getServiceId returns 0 when no row has this URL, and AUTOINCREMENT ids start at 1,
			// so an unknown URL deletes nothing and the empty transaction still commits.
			if (serviceId > 0)
				removeService(writableDb, serviceId);
			
			writableDb.setTransactionSuccessful();
		}
		catch (Exception ex)
		{
			throwable = ex;
		}
		
		if (writableDb != null)
		{
			// endTransaction rolls back unless setTransactionSuccessful was reached, so an
			// exception in the lookup or the delete leaves both tables as they were.
			if (isInTransaction)
			{
				try
				{
					writableDb.endTransaction();
				}
				catch (Exception ex)
				{
					throwable = ex;
				}
			}
			
			writableDb.close();
		}
		
		if (throwable != null)
			throw throwable;
	}
	
	public synchronized void updateService(OPDSService service) throws Exception
	{
		Exception result = null;
		SQLiteDatabase writableDb = getWritableDatabase();
		
		try
		{
			updateService(writableDb, service);
		}
		catch (Exception ex)
		{
			result = ex;
		}
		
		if (writableDb != null)
			writableDb.close();
		
		if (result != null)
		{
			throw result;
		}
	}
	
	public synchronized void updateServiceAccessTime(long id, Date time)
	{
		SQLiteDatabase writableDb = getWritableDatabase();
		
		try
		{
			// For an id with no row, the UPDATE changes nothing and nothing is thrown.
			writableDb.execSQL(String.format("UPDATE %1$s SET %2$s='%3$s' WHERE %4$s=%5$d;",
											TABLE_SERVICES, SERVICES_ACCESS_TIME, 
											mSqlDateFormat.format(time),
											SERVICES_ID, id));
		}
		finally
		{
			if (writableDb != null)
				writableDb.close();
		}
	}

	/**
	 * orderBy goes straight into the ORDER BY clause, so it must be a column expression such as
	 * FAVORITES_ADD_DATE + " DESC". As with getServicesCursor, the rows are read before the cursor
	 * is returned.
	 */
	public synchronized Cursor getFavoritesCursor(String orderBy)
	{
		String sql = "SELECT " + FAVORITES_ID + ", " + FAVORITES_NAME + ", " + FAVORITES_URL + ", " + FAVORITES_SERVICE_ID + ", " + FAVORITES_ADD_DATE + ", " + FAVORITES_ACCESS_TIME + " " + 
		"FROM " + TABLE_FAVORITES + " ORDER BY " + orderBy + ";";
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		cursor.getCount();
		return cursor;
	}
	
	public synchronized Favorite getFavorite(long id) throws Exception
	{
		String sql = String.format("SELECT %1$s, %2$s, %3$s, %4$s, %5$s " +
								   "FROM %6$s WHERE %7$s=%8$d;",
								   FAVORITES_URL, FAVORITES_NAME, FAVORITES_ACCESS_TIME, FAVORITES_ADD_DATE, FAVORITES_SERVICE_ID, 
								   TABLE_FAVORITES, FAVORITES_ID, id);
		
		SQLiteDatabase readableDb = getReadableDatabase();
		Cursor rsltCursor = null;
		Exception throwable = null;
		Favorite result = null;
		
		try
		{
			rsltCursor = readableDb.rawQuery(sql, null);
			
			int urlIndex = rsltCursor.getColumnIndex(FAVORITES_URL);
			int nameIndex = rsltCursor.getColumnIndex(FAVORITES_NAME);
			int accTimeIndex = rsltCursor.getColumnIndex(FAVORITES_ACCESS_TIME);
			int addDateIndex = rsltCursor.getColumnIndex(FAVORITES_ADD_DATE);
			int servIdIndex = rsltCursor.getColumnIndex(FAVORITES_SERVICE_ID);
			
			if (rsltCursor.moveToNext())
			{
				// The Favorite constructor takes the service id, name and URL, in that order.
				Favorite favorite = new Favorite(rsltCursor.getLong(servIdIndex),
												  rsltCursor.getString(nameIndex), 
												  rsltCursor.getString(urlIndex));
				
				favorite.setDbId(id);
				
				// AccessTime defaults to NULL until updateFavoriteAccessTime first sets it, so a
				// favorite never opened has no last access date.
				final String aTime = rsltCursor.getString(accTimeIndex);
				
				if (aTime != null)
					favorite.setLastAccessDate(mSqlDateFormat.parse(aTime));
				
				final String addDate = rsltCursor.getString(addDateIndex);
				favorite.setAddDate(mSqlDateFormat.parse(addDate));
				
				result = favorite;
			}
			else
				result = null;
		}
		catch (Exception ex)
		{
			throwable = ex;
		}
		
		if (readableDb != null)
		{
			if (rsltCursor != null)
			{
				try
				{
					rsltCursor.close();
				}
				catch (Exception ex)
				{
					throwable = ex;
				}
			}
			
			readableDb.close();
		}
		
		if (throwable != null)
			throw throwable;
		
		return result;
	}
	
	public synchronized void addFavorite(Favorite favorite) throws Exception
	{
		Exception result = null;
		SQLiteDatabase writableDb = getWritableDatabase();
		
		try
		{
			addFavorite(writableDb, favorite);
		}
		catch (Exception ex)
		{
			result = ex;
		}

		if (writableDb != null)
			writableDb.close();

		if (result != null)
		{
			throw result;
		}
	}
	
	public synchronized void removeFavorite(long id) throws Exception
	{
		SQLiteDatabase writableDb = getWritableDatabase();
		
		try
		{
			removeFavorite(writableDb, id);
		}
		finally
		{
			if (writableDb != null)
				writableDb.close();
		}
	}
	
	public synchronized void updateFavorite(Favorite favorite) throws Exception
	{
		SQLiteDatabase writableDb = getWritableDatabase();
		
		try
		{
			updateFavorite(writableDb, favorite);
		}
		finally
		{
			if (writableDb != null)
				writableDb.close();
		}
	}
	
	public synchronized void updateFavoriteAccessTime(long id, Date time)
	{
		SQLiteDatabase writableDb = getWritableDatabase();
		
		try
		{
			writableDb.execSQL(String.format("UPDATE %1$s SET %2$s='%3$s' WHERE %4$s=%5$d;",
											TABLE_FAVORITES, FAVORITES_ACCESS_TIME, 
											mSqlDateFormat.format(time),
											FAVORITES_ID, id));
		}
		finally
		{
			if (writableDb != null)
				writableDb.close();
		}
	}
	
	public synchronized void vacuum()
	{
		SQLiteDatabase writableDb = getWritableDatabase();
		
		try
		{
			// VACUUM rebuilds the database file to give back space freed by deletes, and SQLite
			// refuses it inside a transaction, so it runs here on its own.
			writableDb.execSQL("VACUUM;");
		}
		finally
		{
			if (writableDb != null)
				writableDb.close();
		}
	}
	
	/**
	 * Callers pass the database they already hold, so the lookup can run inside their transaction.
	 */
	private synchronized int getServiceId(SQLiteDatabase db, String url) throws Exception
	{
		String sql = String.format("SELECT %1$s FROM %2$s WHERE %3$s=?;",
								   SERVICES_ID, TABLE_SERVICES, SERVICES_URL);
		
		Cursor rsltCursor = null;
		Exception throwable = null;
		int result = 0;
		
		try
		{
			// The URL is bound as a parameter rather than written into the SQL text, so quotes in
			// it cannot break the statement.
			rsltCursor = db.rawQuery(sql, new String[] { String.valueOf(url) });
			
			int idIndex = rsltCursor.getColumnIndex(SERVICES_ID);
			
			if (rsltCursor.moveToNext())
				result = rsltCursor.getInt(idIndex);
		}
		catch (Exception ex)
		{
			throwable = ex;
		}
		
		if (rsltCursor != null)
		{
			try
			{
				rsltCursor.close();
			}
			catch (Exception ex)
			{
				throwable = ex;
			}
		}
		
		if (throwable != null)
			throw throwable;
		
		return result;
	}
	
	private synchronized void removeService(SQLiteDatabase db, int id) throws Exception
	{
		String sql = String.format("DELETE FROM %1$s WHERE %2$s=%3$d;", 
								   TABLE_SERVICES, SERVICES_ID, id);
		
		db.execSQL(sql);
	}
	
	private void addService(SQLiteDatabase db, OPDSService service) throws Exception
	{
		// _id and AddTime come from the column defaults, and AccessTime and IconCachedId stay
		// NULL.
		String sql = String.format("INSERT INTO %1$s (%2$s, %3$s) VALUES (?, ?);",
									TABLE_SERVICES, SERVICES_URL, SERVICES_NAME);
		db.execSQL(sql, new Object[] { String.valueOf(service.getUrl()), String.valueOf(service.getName()) });
	}
	
	private void updateService(SQLiteDatabase db, OPDSService service) throws Exception
	{
		String sql = String.format("UPDATE %1$s SET %2$s=?, %3$s=? WHERE %4$s=%5$d;",
									TABLE_SERVICES, SERVICES_NAME,
									SERVICES_URL,
									SERVICES_ID, service.getDbId());
		db.execSQL(sql, new Object[] { String.valueOf(service.getName()), String.valueOf(service.getUrl()) });
	}
	
	private void addFavorite(SQLiteDatabase db, Favorite favorite)
	{
		// The service id is written in as a number, and with foreign keys on it must name a stored
		// service or the insert fails.
		String sql = String.format("INSERT INTO %1$s (%2$s, %3$s, %4$s) VALUES (?, ?, %5$d);",
									TABLE_FAVORITES, FAVORITES_NAME, FAVORITES_URL, FAVORITES_SERVICE_ID,
									favorite.getServiceId());
		db.execSQL(sql, new Object[] { String.valueOf(favorite.getName()), String.valueOf(favorite.getUrl()) });
	}
	
	private synchronized void removeFavorite(SQLiteDatabase db, long id) throws Exception
	{
		String sql = String.format("DELETE FROM %1$s WHERE %2$s=%3$d;", 
								   TABLE_FAVORITES, FAVORITES_ID, id);
		
		db.execSQL(sql);
	}
	
	private void updateFavorite(SQLiteDatabase db, Favorite favorite) throws Exception
	{
		String sql = String.format("UPDATE %1$s SET %2$s=?, %3$s=? WHERE %4$s=%5$d;",
									TABLE_FAVORITES, FAVORITES_NAME,
									FAVORITES_URL,
									FAVORITES_ID, favorite.getDbId());
		db.execSQL(sql, new Object[] { String.valueOf(favorite.getName()), String.valueOf(favorite.getUrl()) });
	}
	
	/**
	 * Builds the version 3 schema from the given old version: below 2 it creates the full Services
	 * table, at 2 it only adds the icon column, and in both cases it then creates Favorites, which
	 * no earlier version had.
	 */
	private void createDB_v3(SQLiteDatabase db, int oldVersion)
	{
		if (oldVersion < 2)
		{
			String sql = "CREATE TABLE " + TABLE_SERVICES +
					" ( " + SERVICES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
					SERVICES_URL + " CHAR(128) UNIQUE NOT NULL, " + 
					SERVICES_NAME + " CHAR(64), " + 
					SERVICES_ACCESS_TIME + " DATETIME DEFAULT NULL, " + 
					SERVICES_ICON_CACHED_ID + " INTEGER DEFAULT NULL, " + 
					SERVICES_ADD_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP);";

			db.execSQL(sql);
		}
		else if (oldVersion == 2)
		{
			String sql = "ALTER TABLE " + TABLE_SERVICES + " " + 
					"ADD " + SERVICES_ICON_CACHED_ID + " INTEGER DEFAULT NULL;";
			db.execSQL(sql);
		}
		
		String sql = "CREATE TABLE " + TABLE_FAVORITES + 
						" ( " + FAVORITES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
						FAVORITES_URL + " CHAR(256) UNIQUE NOT NULL, " + 
						FAVORITES_NAME + " CHAR(256) NOT NULL, " +
						FAVORITES_SERVICE_ID + " INTEGER NOT NULL REFERENCES " + TABLE_SERVICES + "(" + SERVICES_ID + ") ON DELETE CASCADE, " +
						FAVORITES_ACCESS_TIME + " DATETIME DEFAULT NULL, " + 
						FAVORITES_ADD_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP);";
		db.execSQL(sql);
	}
	
	private void upgradeDB_1to3(SQLiteDatabase db)
	{
		// The version 1 Services table lacks the version 3 columns, so it is renamed, the new
		// table is created beside it, the rows are copied and the old table is dropped.
		db.execSQL("ALTER TABLE " + TABLE_SERVICES + " RENAME TO " + TABLE_SERVICES + "_OLD;");
		
		createDB_v3(db, 1);
		
		// Url is UNIQUE in the new table, so rows that share a URL replace one another instead of
		// stopping the copy: for old rows 3 and 5 with the same URL, the one copied later is the
		// only one left. AccessTime is not copied and starts as NULL.
		db.execSQL("INSERT OR REPLACE INTO " + TABLE_SERVICES + "(" + SERVICES_ID + ", " + SERVICES_URL + ", " + SERVICES_NAME + ", " + SERVICES_ADD_TIME + ") " + 
                   "SELECT " + SERVICES_ID + ", " + SERVICES_URL + ", " + SERVICES_NAME + ", " + SERVICES_ADD_TIME + " " + 
                   "FROM " + TABLE_SERVICES + "_OLD;");
		
		db.execSQL("DROP TABLE " + TABLE_SERVICES + "_OLD;");
	}
	
	private void upgradeDB_2to3(SQLiteDatabase db)
	{
		createDB_v3(db, 2);
	}
}
