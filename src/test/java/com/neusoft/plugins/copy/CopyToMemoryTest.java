/*
 * Checks that the copy action trims leading and trailing whitespace, here two spaces in front and
 * a space and a newline behind, before putting the text on the clipboard and answering OK.
 */
package com.neusoft.plugins.copy;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import com.valnono.pregnant.AppHarness;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CopyToMemoryTest {
    @Test
    public void pageCopiesTrimmedTextToTheClipboard() throws Exception {
        AppHarness app = new AppHarness();
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("CopyToMemory", "copy", "  预产期 2027-03-01 \n").next().getStatus());
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("预产期 2027-03-01", clipboard.getText().toString());
    }
}
