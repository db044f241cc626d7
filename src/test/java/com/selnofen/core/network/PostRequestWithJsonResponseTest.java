/*
 * Posts a body that is not a JSON object to a local ReportServer, which answers such a body with
 * status 400. The request must then report exactly one IOException through onError and nothing
 * through onFinished.
 */
package com.selnofen.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnofen.core.async.ICallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class PostRequestWithJsonResponseTest {

    @Test
    public void anErrorStatusGoesToOnError() throws Exception {
        // Port 0 binds any free port, which getPort reads back; the server's printed output goes
        // to a buffer that nobody reads.
        ReportServer server = new ReportServer(0, new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        server.start();
        List<Object> results = new ArrayList<>();
        try {
            // run is called on the test thread, and the assertions right after it show both
            // callbacks are done by the time it returns.
            new PostRequestWithJsonResponse("http://localhost:" + server.getPort() + "/", "not json",
                    new ICallback<Object>() {
                        @Override
                        public void onFinished(Object result) {
                            results.add(result);
                        }

                        @Override
                        public void onError(Throwable error) {
                            results.add(error);
                        }
                    }, true).run();
        } finally {
            // Stopping in finally frees the port even when run throws.
            server.stop();
        }
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof IOException);
    }
}
