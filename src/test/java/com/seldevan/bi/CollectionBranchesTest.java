/*
 * Robolectric tests for the library's edge cases: config read before init, a restart, a failing
 * database copy, dropped events and the three ways an upload can fail. Each test reaches
 * BusinessIntelligence through SimpleActivityTest's start, click and await, and these share static
 * collection state, so start stops collection first. The bi.url system property decides where
 * uploads go and is cleared after every test.
 */
package com.seldevan.bi;

import static com.seldevan.bi.simple.SimpleActivityTest.await;
import static com.seldevan.bi.simple.SimpleActivityTest.click;
import static com.seldevan.bi.simple.SimpleActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.seldevan.bi.db.DBManager;
import com.seldevan.bi.server.CollectionServer;
import com.seldevan.bi.simple.SimpleActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules and error paths that start, collect and upload rest on. */
@RunWith(RobolectricTestRunner.class)
public class CollectionBranchesTest {

    /**
     * Tests here set bi.url, and a leftover value would send later uploads to a server that has
     * already stopped.
     */
    @After
    public void clearUrl() {
        System.clearProperty("bi.url");
    }

    @Test
    public void getConfigThrowsBeforeInit() throws Exception {
        // Reflection sets the private static config to null, so getConfig sees the state before
        // any init.
        Field config = BusinessIntelligence.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
        assertThrows(Exception.class, BusinessIntelligence::getConfig);
    }

    @Test
    public void laterStartFindsTheFile() {
        start();
        BusinessIntelligence.stopCollection();
        // Building a second activity runs init again, which must find the database file the first
        // start already copied and enable collection again.
        Robolectric.buildActivity(SimpleActivity.class).setup();
        assertTrue(BusinessIntelligence.isEnable());
    }

    @Test
    public void failedCopyStopsCollection() throws Exception {
        // The path names a plain file, so nothing can be created beneath it and the database copy
        // must fail.
        File notADirectory = File.createTempFile("dbPath", ".txt");
        // Collection is switched on first, so the await below shows that the failure turned it off
        // rather than that it was never on.
        BusinessIntelligence.startCollection();
        BusinessIntelligence.init(RuntimeEnvironment.getApplication(), "BI", "an", "channel", "lg", "os",
                "pf", "phm", "ss", "ver", "vid", notADirectory.getPath(), "", false);
        await(() -> !BusinessIntelligence.isEnable());
        assertFalse(new File(notADirectory, DBManager.DB_NAME).exists());
    }

    @Test
    public void eventsAreDroppedWhileStoppedAndWithoutBpm() throws Exception {
        SimpleActivity activity = start();
        BusinessIntelligence.stopCollection();
        // A click while collection is stopped must store no row.
        click(activity, R.id.collect, 1);
        BusinessIntelligence.startCollection();
        // A null bpm is dropped even with collection on.
        BusinessIntelligence.getCollectionManager().onCollection(activity, null, "4G", "1", "pn", "un");
        assertTrue(DBManager.getCollection(activity).isEmpty());
        // The same click after the restart stores exactly one row, so the two earlier events were
        // dropped rather than delayed.
        click(activity, R.id.collect, 1);
        assertEquals(1, DBManager.getCollection(activity).size());
    }

    @Test
    public void uploadWithoutRowsCallsNothing() throws Exception {
        SimpleActivity activity = start();
        // With no stored rows, upload never calls the listener; the sleep gives a background
        // thread time to report before the list is checked for emptiness.
        List<String> calls = upload(activity);
        Thread.sleep(300);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void uploadFailsWhenTheServerIsDownOrAnswersOtherwise() throws Exception {
        // Port 0 picks a free port, and stopping the server at once leaves a URL that nobody
        // answers.
        CollectionServer stopped = new CollectionServer(0);
        stopped.stop();
        assertUploadFails(stopped.url());

        CollectionServer server = new CollectionServer(0);
        try {
            // A path outside PATH matches no context, so HttpServer answers 404 instead of JSON.
            assertUploadFails(server.url().replace(CollectionServer.PATH, "/other"));
        } finally {
            server.stop();
        }

        // This server answers data "0" to every request, while CollectionServer answers "1" only
        // after keeping the records.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] answer = "{\"data\":\"0\"}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        refusing.start();
        try {
            assertUploadFails("http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        } finally {
            refusing.stop(0);
        }
    }

    /**
     * Each case stores one row first, because an upload without rows never calls the listener; the
     * listener must then be called with begin and then fail, in that order.
     */
    private static void assertUploadFails(String url) {
        System.setProperty("bi.url", url);
        SimpleActivity activity = start();
        click(activity, R.id.collect, 1);
        List<String> calls = upload(activity);
        await(() -> calls.size() == 2);
        assertEquals(List.of("begin", "fail"), calls);
    }

    private static List<String> upload(SimpleActivity activity) {
        // A CopyOnWriteArrayList is used because the listener adds from the upload thread while
        // the test thread reads.
        List<String> calls = new CopyOnWriteArrayList<>();
        BusinessIntelligence.upload(activity, new BusinessIntelligence.IUploadListener() {
            @Override
            public void onBeginUpload() {
                calls.add("begin");
            }

            @Override
            public void onUploadSuccess() {
                calls.add("success");
            }

            @Override
            public void onUploadFail(Exception e) {
                calls.add("fail");
            }
        });
        return calls;
    }
}
