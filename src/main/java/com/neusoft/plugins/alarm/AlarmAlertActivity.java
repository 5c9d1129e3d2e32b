/*
 * Shows a reminder's title and content from the launching intent and plays the chosen ringtone, or
 * the default alarm sound when none is given. The cancel button stops the sound and closes the
 * screen. Every creation also asks AlarmPlugin for the next reminder and schedules it, so
 * reminders follow one another without the page being open.
 */
package com.neusoft.plugins.alarm;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valnono.pregnant.R;

/**
 * 提醒弹窗：AlarmReceiver 带着 title、time、content、ringtone 启动它。
 */
public class AlarmAlertActivity extends Activity {
	private Ringtone ringtone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tixing);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.dialog_title)).setText(intent.getStringExtra("title"));
		((TextView) findViewById(R.id.dialog_content)).setText(intent.getStringExtra("content"));
		// 没有选铃声时用系统默认闹钟铃声
		String sound = intent.getStringExtra("ringtone");
		Uri uri = (sound == null || sound.equals("")) ? RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(sound);
		ringtone = RingtoneManager.getRingtone(this, uri);
		// getRingtone may return null, so both play and stop are guarded.
		if (ringtone != null) {
			ringtone.play();
		}
		findViewById(R.id.dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ringtone != null) {
					ringtone.stop();
				}
				finish();
			}
		});
		// 设置下次提醒
		RemindObj r = AlarmPlugin.findNextRemind(this);
		if (r != null) {
			AlarmPlugin.setAlarm(this, r);
		}
	}
}
