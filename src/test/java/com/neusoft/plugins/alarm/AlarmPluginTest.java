/*
 * Checks reminder scheduling. AlarmPlugin.setAlarm picks the earliest switched-on reminder still
 * in the future from remind_table and sets an RTC_WAKEUP alarm; its pending intent carries the
 * reminder's title, content and time. The second test fires that intent through AlarmReceiver,
 * opens the AlarmAlertActivity it starts and closes it. It then checks that a boot broadcast
 * schedules the same reminder again. Rows are written straight into the database with remind, and
 * alarm reads the next scheduled alarm from the shadow AlarmManager.
 */
package com.neusoft.plugins.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.neusoft.database.DataBaseOpenHelper;
import com.valnono.pregnant.AppHarness;
import com.valnono.pregnant.R;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class AlarmPluginTest {
    /**
     * Taken once when the test object is made, so every reminder time and expected trigger time is
     * an offset from the same instant.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Stores date as a string of milliseconds and sound as empty, and derives content from title,
     * so 产检 gets 产检的内容.
     */
    private void remind(long date, String isOn, String title) {
        new DataBaseOpenHelper(RuntimeEnvironment.getApplication(), null).getWritableDatabase().execSQL(
                "insert into remind_table (date, sound, isstart, content, title) values (?, '', ?, ?, ?)",
                new Object[] {String.valueOf(date), isOn, title + "的内容", title});
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void setAlarmSchedulesTheEarliestSwitchedOnFutureReminder() throws Exception {
        AppHarness app = new AppHarness();
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("AlarmPlugin", "setAlarm").next().getStatus());
        assertNull(alarm());

        // One of these four is past and one is switched off, which leaves +180000 and +120000; the
        // earlier one, 产检, wins even though it was inserted last.
        remind(now - 60000, "1", "已过");
        remind(now + 60000, "0", "关闭");
        remind(now + 180000, "1", "胎心");
        remind(now + 120000, "1", "产检");
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("AlarmPlugin", "setAlarm").next().getStatus());

        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 120000, alarm.triggerAtTime);
        ShadowPendingIntent pending = shadowOf(alarm.operation);
        assertEquals(AlarmPlugin.REQUEST_CODE, pending.getRequestCode());
        Intent scheduled = pending.getSavedIntent();
        assertEquals("产检", scheduled.getStringExtra("title"));
        assertEquals("产检的内容", scheduled.getStringExtra("content"));
        assertEquals(now + 120000, scheduled.getLongExtra("time", 0));
    }

    @Test
    public void alarmShowsTheReminderAndBootSchedulesItAgain() {
        Application context = RuntimeEnvironment.getApplication();
        remind(now + 120000, "1", "产检");
        AlarmPlugin.setAlarm(context, AlarmPlugin.findNextRemind(context));
        Intent scheduled = shadowOf(alarm().operation).getSavedIntent();

        new AlarmReceiver().onReceive(context, scheduled);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(AlarmAlertActivity.class.getName(), started.getComponent().getClassName());
        AlarmAlertActivity alert = Robolectric.buildActivity(AlarmAlertActivity.class, started).setup().get();
        assertEquals("产检", ((TextView) alert.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("产检的内容", ((TextView) alert.findViewById(R.id.dialog_content)).getText().toString());
        alert.findViewById(R.id.dialog_button_cancel).performClick();
        assertTrue(alert.isFinishing());

        // Creating the alert activity already set the next alarm again, so the list is cleared to
        // make sure the alarm seen after boot comes from AlarmReceiver.
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().clear();
        new AlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(now + 120000, alarm().triggerAtTime);
    }
}
