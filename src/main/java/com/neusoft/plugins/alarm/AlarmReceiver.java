/*
 * Handles both the reminder alarm broadcast, which has no action, and boot completion. An alarm
 * opens AlarmAlertActivity with the same extras; a boot reschedules the next reminder, because
 * scheduled alarms do not survive a restart.
 */
package com.neusoft.plugins.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction()==null){
		  Log.e("nan", "rec");
		  intent.setClass(context, AlarmAlertActivity.class);
		  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  context.startActivity(intent);
		} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){  
			Log.e("nan","receive"+intent.getAction()); 
			RemindObj r=AlarmPlugin.findNextRemind(context);
			if (r!=null) {
				AlarmPlugin.setAlarm(context, r);
			}

		}
	}
}
