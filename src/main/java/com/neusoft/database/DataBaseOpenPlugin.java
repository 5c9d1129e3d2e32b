/*
 * Gives JavaScript raw SQL access to the database defined by DataBaseOpenHelper. execute picks one
 * of three actions by name, reads a table name (only logged) and one SQL string or an array of
 * them, and queues the work on Cordova's thread pool. Each worker opens its own helper and
 * database, runs the SQL, closes the database, and answers through the CallbackContext. Query
 * results reach JavaScript as an array of row objects whose values are all strings.
 */
package com.neusoft.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataBaseOpenPlugin extends CordovaPlugin {
	protected static final String LOG_TAG = "DataBaseOpenPlugin";

	/**
	 * Returns false only when reading args throws, for example on a missing index or a non-array
	 * second argument. An unknown action returns true and never calls the callback.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		boolean retValue = true;

	try{
		if (action.equals("dataBaseFind")) {
			// The table name is only logged; the SQL text alone decides which table is touched.
			String tablename = args.getString(0);
			String sql = args.getString(1);

			Log.d(LOG_TAG, tablename);
			dataBaseFind(tablename, sql, callbackContext);
		} else if (action.equals("dataBaseInsertUpdateDelete")) {
			
			String tablename = args.getString(0);
			String sql = args.getString(1);
			Log.d(LOG_TAG, tablename);
			dataBaseInsertUpdateDelete(tablename, sql, callbackContext);

		} else if (action.equals("dataBaseBatchProcess")) {
			String tablename=args.getString(0);
			JSONArray sqlArray = args.getJSONArray(1);
			Log.d(LOG_TAG, tablename);
			dataBaseBatchProcess(tablename, sqlArray, callbackContext);
		}
	}catch (Exception e) {
		retValue = false;
	}
	
		return retValue;
	}

	
	/**
	 * Runs every statement in one transaction. If any statement throws, setTransactionSuccessful
	 * is skipped, so endTransaction rolls back the earlier statements too and the error message is
	 * reported. An empty array commits nothing and reports success.
	 */
	private void dataBaseBatchProcess(final String tableName,
			final JSONArray sqlArray, final CallbackContext callback) {
		final CordovaInterface cordova = this.cordova;
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
 
				/* 取得上下文 */
				Context context = cordova.getActivity().getApplicationContext();
				
				try {
					DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(context,
							null);
					 
					SQLiteDatabase sqLiteDatabase = dbHelper
							.getWritableDatabase();
					sqLiteDatabase.beginTransaction();
					try {
						for (int i = 0; i < sqlArray.length(); i++) {
							sqLiteDatabase.execSQL(sqlArray.getString(i));
						}
						sqLiteDatabase.setTransactionSuccessful();
					} finally {
						// The finally block ends the transaction before closing, on success and on
						// failure alike, and only then does the outer catch report.
						sqLiteDatabase.endTransaction();
						sqLiteDatabase.close();
					}

				} catch (Exception e) {
					callback.error(e.getMessage());
					return;
				}
			 
				callback.success();
				
			}
		});
	}

	
	/**
	 * The lock covers only queuing the Runnable. The SQL runs later on a pool thread outside it,
	 * so calls can overlap.
	 */
	private synchronized void dataBaseInsertUpdateDelete(final String tablename,
			final String sql, final CallbackContext callback) {
		final CordovaInterface cordova = this.cordova;
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {

				/* 取得上下文 */
				Context context = cordova.getActivity().getApplicationContext();

				try {

					DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(context,
							null);

					SQLiteDatabase sqLiteDatabase = dbHelper
							.getWritableDatabase();

					try {
						// execSQL returns nothing, so success carries no row count or new id.
						sqLiteDatabase.execSQL(sql);
					} finally {
						sqLiteDatabase.close();
					}

				} catch (Exception e) {
					
					callback.error(e.getMessage());
					return;
				}
		 
				callback.success();
			}
		});
	}


	private synchronized void dataBaseFind(final String tablename,
			final String sql, final CallbackContext callback) {
		final CordovaInterface cordova = this.cordova;
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				/* 结果集 */
				JSONArray resultSet = new JSONArray();
				/* 取得上下文 */
				Context context = cordova.getActivity().getApplicationContext();

				/* 利用自定义的SQLiteOpenHelper获得一个SQLiteDatabase实例 */
				DataBaseOpenHelper dbHelper = new DataBaseOpenHelper(context,
						null);

				/* 获得可读数据库对象 */
				SQLiteDatabase sqLiteDatabase = dbHelper
						.getReadableDatabase();

				Cursor cursor;
				try {
					// A malformed query fails here; the database is closed before the error is
					// sent.
					cursor = sqLiteDatabase.rawQuery(sql, null);
				} catch (Exception e) {
					sqLiteDatabase.close();
					callback.error(e.getMessage());
					return;
				}
				
				if (cursor != null)
				{
					while (cursor.moveToNext()) {
					// Each row becomes one JSONObject keyed by column name, with NULL stored as
					// "". For example, a memo row (3, 'x', NULL) becomes
					// {"id":"3","memo_content":"x","isTag":""}. A column name repeated in one row
					// replaces the earlier value.
					int totalColumn = cursor.getColumnCount();
					JSONObject rowObject = new JSONObject();
					for (int i = 0; i < totalColumn; i++) {
						if (cursor.getColumnName(i) != null) {
							try {
								if (cursor.getString(i) != null) {
									rowObject.put(cursor.getColumnName(i),
											cursor.getString(i));
								} else {
									rowObject.put(cursor.getColumnName(i), "");
								}
							} catch (Exception e) {
								// The error is sent, but the loop goes on, so success is still
								// sent at the end.
								callback.error(e.getMessage());
							}
						}
					}
					resultSet.put(rowObject);
				}
					cursor.close();
				}
				sqLiteDatabase.close();
		 
				// A query that matches no rows yields [].
				callback.success(resultSet);
			}
		});
	}

}
