/*
 * Runs CachedPostTask against a local ReportServer. It checks that a cached AppInfo is posted and
 * its cache file removed, that an absent cache sends nothing, and that a damaged cache file is
 * deleted. The server prints each request to an in-memory stream, which the tests poll.
 */
package com.lanmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnofen.core.storage.SecuredFilePersistence;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CachedPostTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private ReportServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, read back through getPort; autoflush makes each
        // print visible to the polling at once.
        server = new ReportServer(0, new PrintStream(printed, true, "UTF-8"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private CachedPostTask<AppInfo> task(File cacheFile) {
        // The key matches the one the test writes with; any other key would leave the file
        // undecryptable.
        SecuredFilePersistence<AppInfo> cache = new SecuredFilePersistence<>(cacheFile.getPath(), "cache key");
        return new CachedPostTask<AppInfo>(cache, new UrlResolver("http://localhost:" + server.getPort() + "/apps")) {
            @Override
            int getRequestId() {
                return 42;
            }
        };
    }

    private String waitForBodies(int count) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        String output = printed.toString("UTF-8");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // occurrences: "a body: x body: " gives three pieces, which is two bodies. Polling gives
        // up after 20 seconds.
        while (output.split("body: ", -1).length - 1 < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            output = printed.toString("UTF-8");
        }
        return output;
    }

    @Test
    public void postsTheCachedAppAndClearsTheCache() throws Exception {
        // Nothing cached: nothing is sent. Both tasks post through the same one-at-a-time sender,
        // so a post from the first would arrive before the second's.
        task(new File(temp.getRoot(), "empty")).run();

        File cacheFile = new File(temp.getRoot(), "app");
        new SecuredFilePersistence<AppInfo>(cacheFile.getPath(), "cache key")
                .save(new AppInfo("com.example.cached", "Cached", "3.1", 5L, 6L, false, true));
        task(cacheFile).run();
        // This is checked straight after run, so the file is gone before the background post is
        // seen.
        assertFalse(cacheFile.exists());

        String output = waitForBodies(1);
        assertEquals(1, output.split("body: ", -1).length - 1);
        assertTrue(output.contains("path: /apps"));
        assertTrue(output.contains("com.example.cached"));
        assertTrue(output.contains("3.1"));
    }

    @Test
    public void aDamagedCacheFileIsDeleted() throws Exception {
        File cacheFile = new File(temp.getRoot(), "damaged");
        // These bytes were never produced by encryption under the cache key.
        Files.write(cacheFile.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
        task(cacheFile).run();
        assertFalse(cacheFile.exists());
    }
}
