/*
 * Holds one reminder's title, content, ringtone and trigger time in epoch milliseconds.
 */
package com.neusoft.plugins.alarm;

public class RemindObj {
	 String title;
	 String content;
	 String ringtone;
	 long time;
}
