/*
 * Checks that LocalBrowser's openUrl starts a view intent for the given address with the new-task
 * flag set; the started intent is read from the application's shadow.
 */
package com.neusoft.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valnono.pregnant.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalBrowserTest {
    @Test
    public void openUrlStartsTheBrowserAsANewTask() throws Exception {
        new AppHarness().exec("LocalBrowser", "openUrl", "http://example.org/news?id=7");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.org/news?id=7", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
