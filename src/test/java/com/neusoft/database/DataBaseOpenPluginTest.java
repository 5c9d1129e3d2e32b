/*
 * Drives the DataBaseOpenPlugin actions through the harness as the page would: single statements,
 * a batch, and queries that answer JSON arrays of row objects. The first test writes memos and
 * reminders and reads them back. The second checks three things: a failing statement answers an
 * error naming the bad table, a failing batch keeps none of its statements, and the database still
 * takes writes afterwards.
 */
package com.neusoft.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnono.pregnant.AppHarness;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBaseOpenPluginTest {
    @Test
    public void pageWritesAndReadsBackMemosAndReminders() throws Exception {
        AppHarness app = new AppHarness();
        String[] writes = {
            "insert into memo_table (memo_content, isTag) values ('产检', '1')",
            "insert into memo_table (memo_content) values ('买叶酸')",
            "update memo_table set isTag = '0' where memo_content = '产检'" };
        for (String sql : writes) {
            assertEquals(PluginResult.Status.OK.ordinal(),
                    app.exec("DataBaseOpenPlugin", "dataBaseInsertUpdateDelete", "memo_table", sql).next().getStatus());
        }
        // Both dates have thirteen digits, so ordering by date sorts them as written whether the
        // column compares as text or as a number.
        JSONArray batch = new JSONArray()
                .put("insert into remind_table (date, isstart, title) values ('1900000000000', '1', '复查')")
                .put("insert into remind_table (date, isstart, title) values ('1900000001000', '0', '胎心')");
        assertEquals(PluginResult.Status.OK.ordinal(),
                app.exec("DataBaseOpenPlugin", "dataBaseBatchProcess", "remind_table", batch).next().getStatus());

        JSONArray memos = new JSONArray(app.exec("DataBaseOpenPlugin", "dataBaseFind", "memo_table",
                "select * from memo_table order by id").next().getMessage());
        assertEquals(2, memos.length());
        assertEquals("产检", memos.getJSONObject(0).getString("memo_content"));
        assertEquals("0", memos.getJSONObject(0).getString("isTag"));
        // The second memo never set isTag, so the plugin answers the missing value as an empty
        // string instead of leaving the key out.
        assertEquals("", memos.getJSONObject(1).getString("isTag"));
        JSONArray reminders = new JSONArray(app.exec("DataBaseOpenPlugin", "dataBaseFind", "remind_table",
                "select title, isstart from remind_table order by date").next().getMessage());
        // Row objects keep the selected column order and give every value as a string, so the
        // whole object can be compared as text.
        assertEquals("{\"title\":\"复查\",\"isstart\":\"1\"}", reminders.getJSONObject(0).toString());
        assertEquals("胎心", reminders.getJSONObject(1).getString("title"));
    }

    private static void assertError(AppHarness.Results results) throws Exception {
        PluginResult result = results.next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getMessage(), result.getMessage().contains("no_table"));
    }

    @Test
    public void aFailingStatementAnswersItsErrorAndLeavesTheDatabaseFree() throws Exception {
        AppHarness app = new AppHarness();
        assertError(app.exec("DataBaseOpenPlugin", "dataBaseInsertUpdateDelete", "memo_table", "insert into no_table values (1)"));
        assertError(app.exec("DataBaseOpenPlugin", "dataBaseFind", "no_table", "select * from no_table"));
        assertError(app.exec("DataBaseOpenPlugin", "dataBaseBatchProcess", "memo_table", new JSONArray()
                .put("insert into memo_table (memo_content) values ('a')").put("insert into no_table values (1)")));
        // After three errors a plain insert still succeeds, so a failure leaves nothing holding
        // the database.
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("DataBaseOpenPlugin", "dataBaseInsertUpdateDelete",
                "memo_table", "insert into memo_table (memo_content) values ('b')").next().getStatus());
        // Only b comes back, which shows that the batch's first insert of a was undone when its
        // second statement failed.
        assertEquals("[{\"memo_content\":\"b\"}]", app.exec("DataBaseOpenPlugin", "dataBaseFind", "memo_table",
                "select memo_content from memo_table").next().getMessage());
    }
}
