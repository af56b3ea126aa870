/*
 * Persists resolved hosts in the SQLite table "dc". Each row holds a host (column d), a record
 * type (column n), the comma-joined IP list (i), the ttl (t) and the expiry (e). A single
 * process-wide instance opens the writable database once, and each public method then runs one
 * query, insert, update or delete against it. Every method swallows any Throwable and reports
 * failure as -1, null, false or an empty map. saveIps and insertRecord consult hasRecord or
 * queryRecord first, so they replace an existing host/type row instead of adding another. The
 * helper also creates the tables dl and tpl.
 */
package com.baidu.vivosec.x5.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.baidu.vivosec.x5.model.DnsRecord;
import com.baidu.vivosec.x5.device.DeviceInfo;

import java.util.HashMap;
import java.util.List;

public class DnsCacheDb {

	private String dbName = "dnscache.db";

	private int dbVersion = 1;

	private DbHelper helper;

	private SQLiteDatabase database;

	private static DnsCacheDb instance;

	/**
	 * If opening fails, the exception is dropped and database stays null; each later call then
	 * throws NullPointerException inside its own try and returns its failure value.
	 */
	private DnsCacheDb(Context context) {
		helper = new DbHelper(context.getApplicationContext());
		try {
			database = helper.getWritableDatabase();
		} catch (Throwable e) {
		}
	}

	/**
	 * Builds the instance lazily under the class lock, so concurrent first calls create only one;
	 * the context passed on later calls is ignored.
	 */
	public synchronized static DnsCacheDb getInstance(Context ctx) {
		if (instance == null) {
			instance = new DnsCacheDb(ctx);
		}
		return instance;
	}

	// Doubles single quotes so a host cannot break out of the quoted where value
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * A null or empty joined list returns before touching the database, so a host is never stored
	 * with no IPs. Only i, d and n are written: on update t and e keep their old values, and on
	 * insert they stay null.
	 */
	public void saveIps(String host, List<String> ipLs, int type) {
		try {
			ContentValues values = new ContentValues();
			String ips = DeviceInfo.joinList(ipLs, ",");
			if (TextUtils.isEmpty(ips)) {
				return;
			}
			values.put("i", ips);
			values.put("d", host);
			values.put("n", type);

			if (hasRecord(host, type)) {
				database.update("dc",
						values,
						"d='" + escapeQuotes(host) + "' and n=" + type,
						null);
			} else {
				database.insert("dc", null, values);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Deletes the existing host/type row found by queryRecord, then inserts a fresh one, so the
	 * returned row id changes on each call; returns -1 if anything throws.
	 */
	public long insertRecord(DnsRecord r) {
		long rowId = -1;
		try {
			DnsRecord old = queryRecord(r.host, r.type);
			if (old != null) {
				deleteById(old.rowId);
			}

			ContentValues values = new ContentValues();
			values.put("i", r.joinIps());
			values.put("d", r.host);
			values.put("n", r.type);
			values.put("t", r.ttl);
			values.put("e", r.expireTime);
			rowId = database.insert("dc", null, values);
		} catch (Throwable e) {
		}
		return rowId;
	}

	/**
	 * Builds a host-to-IP-list map from every row of the given type. Rows whose i column splits to
	 * nothing are skipped, and a later row with the same host overwrites an earlier one.
	 */
	public HashMap<String, List<String>> loadIpsByType(int type) {
		HashMap<String, List<String>> all = new HashMap<String, List<String>>();
		Cursor c = null;
		List<String> ipLs = null;
		String ipS = null;
		String host = null;
		try {
			// The type is concatenated as an int, so this where clause holds only digits.
			c = database.query("dc", null, "n=" + type, null, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					ipS = c.getString(c.getColumnIndex("i"));
					host = c.getString(c
							.getColumnIndex("d"));
					ipLs = DeviceInfo.splitToList(ipS);
					if (ipLs != null && ipLs.size() > 0) {
						all.put(host, ipLs);
					}
				}
			}
		} catch (Throwable e) {
		} finally {
			DeviceInfo.closeCursor(c);
		}
		return all;
	}

	public int deleteAll() {
		int rows = -1;
		try {
			rows = database.delete("dc", null, null);
		} catch (Throwable e) {
		}
		return rows;
	}

	/**
	 * Only the first matching row is read. If reading a column throws, the partly filled record is
	 * still returned rather than null.
	 */
	public DnsRecord queryRecord(String host, int type) {
		Cursor cursor = null;
		DnsRecord record = null;
		try {
			cursor = database.query("dc", null, "d='"
					+ escapeQuotes(host) + "' and n=" + type, null, null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				record = new DnsRecord();
				try {
					record.rowId = cursor.getLong(cursor
							.getColumnIndex("id"));
					String ips = cursor.getString(cursor.getColumnIndex("i"));
					record.ips = DeviceInfo.splitString(ips,
							",");
					record.host = host;
					record.type = type;
					record.ttl = cursor.getInt(cursor.getColumnIndex("t"));
					record.expireTime = cursor.getLong((cursor
							.getColumnIndex("e")));
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
		} finally {
			DeviceInfo.closeCursor(cursor);
		}
		return record;
	}

	public int deleteById(long rowId) {
		int rows = -1;
		try {
			rows = database.delete("dc", "id=" + rowId, null);
		} catch (Throwable e) {
		}
		return rows;
	}

	/**
	 * True when at least one row matches host and type; any error counts as absent, which sends
	 * saveIps down its insert branch.
	 */
	public boolean hasRecord(String host, int type) {
		Cursor c = null;
		try {
			c = database.query("dc", null, "d='"
					+ escapeQuotes(host) + "' and n=" + type, null, null, null, null);
			if (c != null && c.getCount() > 0) {
				return true;
			}
		} catch (Throwable e) {
		} finally {
			DeviceInfo.closeCursor(c);
		}
		return false;
	}

	private class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, dbName, null, dbVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// Both creates share one try, so a failure on dc also skips dl; tpl has its own
				// try and is attempted regardless.
				db.execSQL("create table dc(id INTEGER PRIMARY KEY ON CONFLICT ABORT,i TEXT,d TEXT,n TEXT,t TEXT,e TEXT,de TEXT)");
				db.execSQL("create table dl(id INTEGER PRIMARY KEY ON CONFLICT ABORT,ih TEXT,d TEXT,n TEXT,il TEXT,th TEXT,tl TEXT)");
			} catch (Throwable e1) {
			}

			try {
				db.execSQL("create table tpl(id INTEGER PRIMARY KEY ON CONFLICT ABORT,cpi INTEGER,crt TEXT,ctt INTEGER,clrt INTEGER,cpcd TEXT,chl TEXT)");
			} catch (Throwable e1) {
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only crossing to version 4 or above triggers this; the drop and recreate run in one
			// transaction, so a failed create rolls back the drop and tpl keeps its old rows.
			if (oldVersion < 4 && newVersion >= 4) {
				db.beginTransaction();
				try {
					db.execSQL("drop table if exists tpl");
					db.execSQL("create table tpl(id INTEGER PRIMARY KEY ON CONFLICT ABORT,cpi INTEGER,crt TEXT,ctt INTEGER,clrt INTEGER,cpcd TEXT,chl TEXT)");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}
	}
}
