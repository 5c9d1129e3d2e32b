/*
 * Schedules a single wake-up alarm for the earliest enabled reminder stored in the local database.
 * execute runs the lookup and the scheduling on Cordova's thread pool. findNextRemind reads the
 * first future row with isstart '1', and setAlarm registers a broadcast to AlarmReceiver at that
 * row's time. AlarmReceiver also calls both static helpers after boot.
 */
package com.neusoft.plugins.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.neusoft.database.DataBaseOpenHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class AlarmPlugin extends CordovaPlugin {
	protected static final String LOG_TAG = "AlarmPlugin";
	/**
	 * Every alarm uses this request code with FLAG_UPDATE_CURRENT and the same receiver, so each
	 * setAlarm call replaces the earlier pending alarm rather than adding one.
	 */
	public static final int REQUEST_CODE = 23;
	private CallbackContext callbackContext = null;

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
		final CordovaInterface cordova = this.cordova;
	    if (action.equalsIgnoreCase("setAlarm")) {

	        // Database work runs off the UI thread; when no future reminder exists, nothing is
	        // scheduled but success is still sent.
	        cordova.getThreadPool().execute(new Runnable() {
	                public void run() {
	                	final Context context = cordova.getActivity().getApplicationContext();  
	                    try {
	                    	RemindObj rem=findNextRemind(context);
	                    	if (rem!=null) {
								setAlarm(context, rem);
							}
						} catch (Exception e) {
	                        callbackContext.error(e.getMessage());
						}
	                    callbackContext.success();
	            }
	        });
	    } 
	    return true;
	}
	/**
	 * 设置闹钟
	 */
	public static void setAlarm(Context c,RemindObj rObj){
		Log.e("LOG_TAG", "time="+rObj.time);
 		AlarmManager mAlarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);  
		// The intent carries no action, which is how AlarmReceiver tells an alarm apart from a
		// boot broadcast.
		Intent intent = new Intent();  
		intent.putExtra("title", rObj.title);
		intent.putExtra("time", rObj.time);
		intent.putExtra("content", rObj.content);
		intent.putExtra("ringtone", rObj.ringtone);
		intent.setClass(c, AlarmReceiver.class);  
		PendingIntent pi = PendingIntent.getBroadcast(c, REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);  
		// RTC_WAKEUP treats the time as wall-clock epoch milliseconds and wakes the device.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP,  
				rObj.time,  pi  );   
	}
	
	/**
	 * 查询下次提醒
	 */
	public static RemindObj findNextRemind(Context c){
		RemindObj ret=null;
		DataBaseOpenHelper openHelper = new DataBaseOpenHelper(c, null);
		SQLiteDatabase db = openHelper.getReadableDatabase();
		// Only enabled reminders later than now are selected, earliest first, so the first row is
		// the next one to fire.
		Cursor cursor = db.rawQuery("select * from " + DataBaseOpenHelper.REMIND_TABLE
				+ " where " + DataBaseOpenHelper.REMIND_DATE + ">"
				+ System.currentTimeMillis() + " and isstart = '1' order by "
				+ DataBaseOpenHelper.REMIND_DATE + " asc", null);
		Log.e("LOG_TAG", "current"+System.currentTimeMillis());
		if (cursor!=null&&cursor.moveToNext()){
			  ret=new RemindObj();
			  // Columns are read by position: 5 is title, 1 is time, 4 is content and 2 is
			  // ringtone.
			  ret.title=cursor.getString(5);
			  ret.time=cursor.getLong(1);
			  ret.content=cursor.getString(4);
			  ret.ringtone=cursor.getString(2);
			  Log.e("LOG_TAG", ret.title+" "+ret.time+" "+ret.content+" "+ret.ringtone+" ");
		}
		cursor.close();
		db.close();
		return ret;
		 
	}

}
