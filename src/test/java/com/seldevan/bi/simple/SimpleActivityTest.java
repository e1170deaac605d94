/*
 * Robolectric tests that drive SimpleActivity's buttons end to end: start copies the database and
 * sets the config, collect stores events, get reads them back and closes its cursor, delete
 * empties the table, and upload posts the rows to a local CollectionServer. The public statics
 * start, await and click are reused by CollectionBranchesTest. One server serves the whole class,
 * and its URL goes into bi.url before any activity is built. The server keeps its records across
 * tests, so the upload check compares counts before and after.
 */
package com.seldevan.bi.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.seldevan.bi.BusinessIntelligence;
import com.seldevan.bi.R;
import com.seldevan.bi.db.DBManager;
import com.seldevan.bi.params.CollectParams;
import com.seldevan.bi.server.CollectionServer;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

/** The jobs through SimpleActivity, with the collection server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SimpleActivityTest {
    /**
     * The server is static because the class-level hooks are static, and every test in the class
     * shares it.
     */
    static CollectionServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CollectionServer(0);
        // This is set before any activity exists, so init picks up this URL, and
        // startCopiesTheDatabaseAndSetsTheConfig checks getUrl against it.
        System.setProperty("bi.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("bi.url");
    }

    /** Builds the screen and waits until init has enabled collection. */
    public static SimpleActivity start() {
        // Stopping first makes the await below wait for this setup's init, not for a state left
        // over from an earlier test.
        BusinessIntelligence.stopCollection();
        SimpleActivity activity = Robolectric.buildActivity(SimpleActivity.class).setup().get();
        await(BusinessIntelligence::isEnable);
        return activity;
    }

    /** Waits for a condition that another thread brings about, running the main looper meanwhile. */
    public static void await(BooleanSupplier condition) {
        // The deadline is ten seconds checked every 10 ms, so roughly 1000 polls before the loop
        // fails with timed out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper runs the callbacks another thread has posted, such as the
            // activity's toasts, which would otherwise stay queued.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void click(SimpleActivity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            // performClick returns false when the view has no click listener, so a button with no
            // handler fails here.
            assertTrue(activity.findViewById(id).performClick());
        }
    }

    @Test
    public void startCopiesTheDatabaseAndSetsTheConfig() throws Exception {
        start();
        // The activity uses external storage as dbPath, so the copied file sits directly in that
        // folder.
        File db = new File(Environment.getExternalStorageDirectory(), DBManager.DB_NAME);
        assertTrue(db.isFile());
        assertEquals(db.getParent(), BusinessIntelligence.getConfig().dbPath);
        assertEquals("测试APP", BusinessIntelligence.getConfig().an);
        assertEquals("BI", BusinessIntelligence.TAG);
        assertEquals(server.url(), BusinessIntelligence.getUrl());
    }

    @Test
    public void collectTwiceThenGetGivesBothEvents() throws Exception {
        SimpleActivity activity = start();
        click(activity, R.id.collect, 2);
        click(activity, R.id.get, 1);
        List<CollectParams> rows = DBManager.getCollection(activity);
        assertEquals(2, rows.size());
        // Each row carries the click's event fields plus the base fields merged in from init, so
        // both sets are checked.
        for (CollectParams row : rows) {
            assertEquals("4.1.1.2.1.2", row.bpm);
            assertEquals("4G", row.net);
            assertEquals("1.2.3.1.1", row.pid);
            assertEquals("首页", row.pn);
            assertEquals("15500000000", row.un);
            assertNotNull(row.ct);
            assertEquals("测试APP", row.an);
            assertEquals("测试渠道", row.channel);
            assertEquals("G9200", row.phm);
            assertEquals("1231242132", row.vid);
        }
    }

    @Test
    public void getReleasesItsCursor() {
        SimpleActivity activity = start();
        click(activity, R.id.collect, 1);
        click(activity, R.id.get, 1);
        // A close-guard error whose stack passes through getCollection would mean that something
        // opened there was never closed.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            for (StackTraceElement frame : open.getStackTrace()) {
                assertFalse(open.toString(), frame.getMethodName().equals("getCollection"));
            }
        }
    }

    @Test
    public void deleteRemovesEveryRow() throws Exception {
        SimpleActivity activity = start();
        click(activity, R.id.collect, 2);
        click(activity, R.id.delete, 1);
        assertTrue(DBManager.getCollection(activity).isEmpty());
    }

    @Test
    public void uploadPostsTheRowsToTheServer() {
        SimpleActivity activity = start();
        // The server keeps records from earlier tests, so only the increase is checked.
        int before = server.records().size();
        click(activity, R.id.collect, 2);
        click(activity, R.id.upload, 1);
        // Success shows up as the activity's toast, which appears only once await has run the
        // looper.
        await(() -> "onUploadSuccess".equals(ShadowToast.getTextOfLatestToast()));
        List<JsonObject> records = server.records();
        assertEquals(before + 2, records.size());
        // The last record is one of the two just sent; its ver comes from the base fields set at
        // init, not from the click.
        JsonObject record = records.get(records.size() - 1);
        assertEquals("4.1.1.2.1.2", record.get("bpm").getAsString());
        assertEquals("首页", record.get("pn").getAsString());
        assertEquals("1.0", record.get("ver").getAsString());
    }
}
