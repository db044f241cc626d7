/*
 * Sends UrlRequests to a local ReportServer, which answers with the path, the query and the
 * received body as JSON, and checks what reached the listener. The base URL property points
 * BuildInfo at that server for each test and is cleared afterwards. The first test covers a direct
 * run and a run through a network manager; the second covers a failure with the server down.
 */
package com.lanmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class UrlRequestTest {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private ReportServer server;

    static final class Listener implements ResponseCallback {
        /**
         * Either callback counts this down, so await returns after the first reply or error; await
         * fails the test if neither arrives within 20 seconds.
         */
        final CountDownLatch done = new CountDownLatch(1);
        JSONObject reply;
        Throwable error;

        @Override
        public void onFinished(JSONObject result) {
            reply = result;
            done.countDown();
        }

        @Override
        public void onError(Throwable failure) {
            error = failure;
            done.countDown();
        }

        void await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new ReportServer(0, new PrintStream(printed, true, "UTF-8"));
        server.start();
        System.setProperty(BuildInfo.BASE_URL_PROPERTY, "http://localhost:" + server.getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so later tests get the default base URL again.
        System.clearProperty(BuildInfo.BASE_URL_PROPERTY);
    }

    /**
     * Matches any top-level value, for fields whose key names the test does not fix.
     */
    private static boolean hasValue(JSONObject json, Object value) throws Exception {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            if (value.equals(json.get(keys.next()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void postsItsBodyAndTheReplyReachesTheListener() throws Exception {
        Listener listener = new Listener();
        // The relative label resolves against the base URL to /report?source=test. The request
        // appends its own parameters, so the query starts with source=test and ends with the build
        // variant.
        UrlRequest request = new UrlRequest(new UrlResolver("report?source=test"), listener, true);
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("campaign", "winter");
        request.setExtraParams(extras);
        request.run();
        listener.await();
        assertNull(listener.error);

        assertEquals("/report", listener.reply.getString("path"));
        assertTrue(listener.reply.getString("query").startsWith("source=test"));
        assertTrue(listener.reply.getString("query").endsWith(BuildInfo.getVariant()));
        JSONObject body = listener.reply.getJSONObject("received");
        assertEquals(Build.MODEL, body.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, body.getInt("sdk_int"));
        assertEquals("winter", body.getString("campaign"));
        assertTrue(hasValue(body, request.getRequestId()));
        // the secure flag
        assertTrue(hasValue(body, 1));
        assertTrue(printed.toString("UTF-8").contains("winter"));

        // Through a manager that is handed in: no extra this time, but one more flag.
        Listener viaManager = new Listener();
        UrlRequest managed = new UrlRequest(new UrlResolver("report?source=test"), viaManager, true);
        managed.onNetworkReady(SecureNetworkManager.getInstance("UrlRequestTest"));
        viaManager.await();
        // The second body lacks the campaign extra but carries one field the direct run did not,
        // so its size equals the first body's.
        assertEquals(body.length() - 1 + 1, viaManager.reply.getJSONObject("received").length());
    }

    @Test
    public void withNoServerTheListenerHearsTheError() throws Exception {
        server.stop();
        Listener listener = new Listener();
        // Nothing listens on the port after stop, so the connection fails and only onError is
        // called.
        new UrlRequest(new UrlResolver("report?source=test"), listener, false).run();
        listener.await();
        assertNotNull(listener.error);
        assertNull(listener.reply);
    }
}
