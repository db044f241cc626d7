/*
 * Sends one POST request built from device parameters plus data read from a secured file cache.
 * run reads the cache, decides whether there is anything to send, builds a JSON body in
 * buildJsonBody and hands it either to a queued network request or to SendAndForgetManager. The
 * cache is cleared after a send-and-forget post, or later by ResponseForwarder once a queued
 * request succeeds. Subclasses supply getRequestId and may override the hooks that choose caching,
 * response handling, extra parameters and the network manager. All strings the class uses come
 * from decode, which reads the static byte table.
 */
package com.lanmelix;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.ICallback;
import com.selnofen.core.log.Logger;
import com.selnofen.core.network.INetworkManager;
import com.selnofen.core.network.PostRequestWithJsonResponse;
import com.selnofen.core.network.SendAndForgetManager;
import com.selnofen.core.storage.SecuredFilePersistence;
import com.selnofen.core.util.JsonHelper;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement getRequestId and may override shouldCache, expectsResponse,
 * getExtraParams and onNetworkReady to change how run behaves.
 */
abstract class CachedPostTask<T extends MapSource> implements Runnable {
    static final Logger logger = new Logger();
    /**
     * May be null; readCache then returns null and clearCache does nothing.
     */
    protected final SecuredFilePersistence cache;
    private final Channel channel;
    private final ResponseCallback listener;
    /**
     * Left null here; when it is still null at send time, run falls back to
     * SecureNetworkManager.getInstance.
     */
    protected INetworkManager networkManager;
    private static final byte[] encodedBytes = {74, 100, -55, -11, 11, -13, -1, -5, -4, 74, -3, 7, -15, 11, -42, -27, -23, 15, 67, -80, -3, 77,
            -70, 1, -21, 17, 63, -86, 3, 77, -85, 12, -11, 8, 66, -15, 11, -84, 11, -13, -1, -5, -4, 82, -86, -7, 7,
            9, 41, 24, -7, -80, -14, 0, -5, -1, -6, 12, 17, -21, -14, -6, 14, -16, -3, 48, -47, 9, -23, 79, -3, 7,
            -15, 11, -71, -15, -2, 1, -5, 66, 12, -84, 11, -13, -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, -14,
            0, -5, -1, -6, 12, 17, -21, -14, -6, 14, -16, -3, 48, -47, 9, -23, 79, -3, 7, -15, 11, -67, -5, -2, 66,
            -71, -21, 2, 0, 15, 63, -70, 1, -21, 17, 63, -86, 3, 77, -84, 11, -13, -1, -5, -4, 82, -86, -7, 7, 9,
            41, 24, -7, -80, -11, 5, 2, -15, 41, -46, -5, -2, -5, 3, -6, 13, -1, 58, -3, 7, -15, 11, -50, -33, -6,
            -2, 8, 5, -12, 5, 67, -72, -5, -5, 5, 67, -69, -14, -5, -2, -5, 3, -6, 9, -8, -1, 64, 10, -84, 11, -13,
            -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, -3, -9, 5, -17, 13, 17, -21, -13, -1, -5, -4, 49, -39,
            -16, 13, -15, 29, -20, -11, 8, 58, -3, 7, -15, -73, 0, -9, 87, -70, -3, -9, 5, -17, 13, 67, -85, 16,
            -23, 15, -1, 66, -84, 11, -13, -1, -5, -4, 82, -28, 19, -80, 81, -16, 12, -11, 8, 33, -47, 8, 28, -43,
            -5, 9, 0, -17, 74, -3, 7, -15, 11, -84, 11, -13, -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, 0, -17,
            46, -31, -21, 17, 11, -29, 26, -20, -11, 8, 58, -3, 7, -15, 11, -80, -3, 77, -82, 9, -15, -3, 8, -12,
            -3, 13, -11, 9, -4, 55, 10, -84, 11, -13, -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, -14, 0, -5,
            -1, -6, 12, 17, -21, -14, -6, 14, -16, -3, 48, -47, 9, -23, 79, -3, 7, -15, 11, -41, -42, -7, 82, -80,
            -9, 7, -2, 74, -70, 1, -21, 17, 63, -72, -14, 1, 0, 75, -79, -4, 9, -3, -9, 74, -15, 11, -84, 11, -13,
            -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, 11, -13, -1, -5, -4, 74, -3, 7, -15, 11, -84, 11, -13,
            -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, -11, 5, 2, -15, 41, -46, -5, -2, -5, 3, -6, 13, -1, 58,
            -3, 16, -7, 0, -17, 46, -31, -21, 17, 11, -29, 26, -20, -11, 8, 58, -3, 7, -15, 11, -84, 11, -13, -1,
            -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, 0, -17, 46, -31, -21, 17, 11, -29, 26, -20, -11, 8, 58, -3,
            7, -15, 11, -80, -3, 77, -70, 1, -21, 17, 63, -72, -14, 1, 0, 75, -82, 9, -15, -3, 8, -12, -3, 13, -11,
            9, -4, 55, 10, -84, 11, -13, -1, -5, -4, 82, -86, -7, 7, 9, 41, 24, -7, -80, -3, -9, 5, -17, 13, 17,
            -21, -13, -1, -5, -4, 49, -39, -16, 13, -15, 29, -20, -11, 8, 58, -3, 7, -15, 11, -69, 0, -15, 69, -79,
            82, -70, -3, -9, 5, -17, 13, 67, -84, 11, -13, -1, -5, -4, 68, 12, -84, 11, -13, -1, -5, -4, 82, -86,
            -7, 7, 9, 41, 24, -7, -80, -1};
    private static int lengthSeed = 230;
    private static int altCounter = 0;
    private static int opCounter = 1;

    CachedPostTask(SecuredFilePersistence cache, UrlResolver channel) {
        // With no listener, the ResponseForwarder built in run only clears the cache and reports
        // nothing onward.
        this(cache, channel, null);
    }

    CachedPostTask(SecuredFilePersistence cache, UrlResolver channel, ResponseCallback listener) {
        this.cache = cache;
        this.channel = channel;
        this.listener = listener;
    }

    /**
     * Empty hook; nothing in this class calls it.
     */
    public void onNetworkReady(INetworkManager networkManager) {
    }

    /**
     * With the default false, run ends early whenever readCache returns null, so nothing is posted
     * without cached data.
     */
    public boolean shouldCache() {
        return false;
    }

    /**
     * The default true sends the body through SendAndForgetManager in run; overriding it to false
     * sends it as a queued PostRequestWithJsonResponse instead.
     */
    public boolean expectsResponse() {
        return true;
    }

    protected String getUrl() {
        return this.channel.getLabel();
    }

    /**
     * Returning null means buildJsonBody merges no extra keys.
     */
    protected HashMap getExtraParams() {
        return null;
    }

    /**
     * Returns null if the map cannot be turned into JSON or memory runs out; run passes that null
     * body on to the request unchanged.
     */
    private String buildJsonBody(Map<String, Object> map) throws IllegalAccessException {
        Map<String, Object> body = DeviceIdentity.getInstance().collectParams();
        body.put(decode(encodedBytes[53], encodedBytes[53], (short) (encodedBytes[53] | 0xa8)), getRequestId());
        // Order matters: putAll replaces existing keys, so cached data overrides the device
        // parameters and the request id, and extra parameters override both.
        if (map != null) {
            body.putAll(map);
        } else {
            decode(encodedBytes[193], encodedBytes[25], (short) 257);
            getRequestId();
            int i = altCounter + 37;
            opCounter = i % 128;
        }
        HashMap<String, Object> extra = getExtraParams();
        if (extra != null) {
            decode(encodedBytes[326], encodedBytes[25], (short) 504);
            getRequestId();
            body.putAll(extra);
        }
        JSONObject json;
        try {
            json = JsonHelper.toJSON(body);
        } catch (JSONException e) {
            CaughtExceptionManager.handleException(e);
            decode((short) 44, encodedBytes[25], (short) 548);
            getRequestId();
            return null;
        } catch (OutOfMemoryError e) {
            CaughtExceptionManager.handleException(e);
            decode((short) 44, encodedBytes[25], (short) 548);
            getRequestId();
            return null;
        }
        return json.toString();
    }

    /**
     * Returns the cached object's map, or null when there is no cache, the stored object is null,
     * or the read fails.
     */
    protected Map<String, Object> readCache() {
        if (cache != null) {
            try {
                // A stored object that is not a MapSource throws ClassCastException, which lands
                // in the Throwable branch and deletes the file.
                MapSource objectFromCache = (MapSource) cache.read();
                if (objectFromCache != null) {
                    return objectFromCache.toMap();
                }
                int i = opCounter + 11;
                altCounter = i % 128;
                decode(encodedBytes[164], encodedBytes[162], (short) 119);
                getRequestId();
                return null;
            } catch (FileNotFoundException e) {
                CaughtExceptionManager.handleException(e);
                decode((byte) (lengthSeed & 0x38), encodedBytes[162], (short) 151);
                getRequestId();
                return null;
            } catch (Throwable th) {
                CaughtExceptionManager.handleException(new IllegalStateException(String.format(decode((byte) (encodedBytes[164] + 1), encodedBytes[25], (short) 449), Integer.valueOf(getRequestId()).toString())));
                try {
                    // A failure while deleting is swallowed so readCache still returns null
                    // instead of throwing.
                    this.cache.delete();
                } catch (Throwable th2) {
                    decode(encodedBytes[17], encodedBytes[25], (short) 168);
                }
                return null;
            }
        }
        decode(encodedBytes[65], encodedBytes[162], (short) 305);
        getRequestId();
        return null;
    }

    /**
     * Called after most internal steps and formatted into the error message when a cache read
     * fails.
     */
    abstract int getRequestId();

    /**
     * Both switch branches do the same thing, so the parity of the counter never changes the
     * result: delete the cache file and report a missing file instead of throwing.
     */
    protected final void clearCache() {
        if (cache != null) {
            int i = opCounter + 89;
            altCounter = i % 128;
            switch (i % 2 == 0 ? 'Q' : '^') {
                case 'Q':
                    decode((short) 53, encodedBytes[246], (short) 390);
                    getRequestId();
                    try {
                        this.cache.delete();
                        return;
                    } catch (FileNotFoundException e) {
                        CaughtExceptionManager.handleException(e);
                        decode((short) 61, encodedBytes[246], (short) (encodedBytes[246] | 0x2d));
                        getRequestId();
                        return;
                    }
                default:
                    decode((short) 53, encodedBytes[246], (short) 390);
                    getRequestId();
                    try {
                        this.cache.delete();
                        return;
                    } catch (FileNotFoundException e) {
                        CaughtExceptionManager.handleException(e);
                        decode((short) 61, encodedBytes[246], (short) (encodedBytes[246] | 0x2d));
                        getRequestId();
                        return;
                    }
            }
        }
    }

    @Override
    public final void run() {
        try {
            Map<String, Object> data = readCache();
            // With caching off and an empty cache there is nothing to send, so the task ends
            // without a network call.
            if (!shouldCache()) {
                int i = altCounter + 79;
                opCounter = i % 128;
                if (data == null) {
                    if (i % 2 != 0) {
                        int j = altCounter + 5;
                        opCounter = j % 128;
                    }
                    decode(encodedBytes[65], encodedBytes[124], (short) 596);
                    getRequestId();
                    return;
                }
            }
            // When shouldCache is true, data may still be null here; buildJsonBody then sends only
            // device parameters, the request id and any extra parameters.
            if (!expectsResponse()) {
                String url = getUrl();
                String json = buildJsonBody(data);
                // ResponseForwarder clears the cache only after this request succeeds, so on an
                // error the cached data stays in place.
                PostRequestWithJsonResponse request = new PostRequestWithJsonResponse(url, json, new ResponseForwarder(this, listener), expectsResponse());
                INetworkManager manager;
                if (this.networkManager == null) {
                    manager = SecureNetworkManager.getInstance(decode(encodedBytes[23], encodedBytes[65], encodedBytes[53]));
                } else {
                    manager = this.networkManager;
                }
                manager.addToRequestQueue(request);
                return;
            }
            // This path is taken when expectsResponse is true: the post is fire and forget, and
            // the cache is cleared at once without waiting for any result.
            String url = getUrl();
            String json = buildJsonBody(data);
            decode((byte) (lengthSeed & 0x38), encodedBytes[23], (short) (encodedBytes[23] | 0x150));
            getRequestId();
            SendAndForgetManager.getInstance(decode(encodedBytes[124], encodedBytes[266], (short) 153)).postJsonStringToUrl(json, url);
            clearCache();
        } catch (Throwable th) {
            // Exceptions from building, sending or clearing are reported here and not rethrown.
            CaughtExceptionManager.handleException(th);
            decode((byte) (encodedBytes[303] - 1), encodedBytes[124], (short) 193);
            getRequestId();
        }
    }

    // Rebuilds an obfuscated string from the encoded table.
    private static String decode(short length, byte key, short start) {
        // Produces length + 1 chars, starting from 116 - key and reading the table from 600 -
        // start; for example length 44 with start 548 yields 45 chars and starts reading at index
        // 52.
        int size = length + 1;
        int value = 116 - key;
        int index = 600 - start;
        int k = 0;
        byte[] decodedBytes = new byte[size];
        while (true) {
            decodedBytes[k++] = (byte) value;
            if (k == size) {
                // The String(byte[], int) constructor uses 0 as the high byte, so each char equals
                // its byte's low 8 bits (0 to 255).
                return new String(decodedBytes, 0).intern();
            }
            byte delta = encodedBytes[index];
            int i = opCounter + 81;
            altCounter = i % 128;
            index++;
            // Each next char value is the previous one minus the table byte minus 2, truncated to
            // a byte when stored.
            value = value - delta - 2;
        }
    }

    // Clears the cache on success and passes results on to the listener.
    static final class ResponseForwarder implements ICallback {
        private static final byte[] encodedBytes = {68, -62, 42, -1, -4, 19, 0, -8, 29, 12, 24, 1, -1, 27, -64, 11, 1, 23, -3, 81, 18, 15, -74, 88,
                1, 25, 13, 2, 13, 3, -65, 79, 23, 10, 7, 13, -72, 23, -3, 92, -3, 21, 9, 13, 12, -74, 94, 15, 1, -1,
                -33, -16, 15, 88, -95, 37, 88, -4, 19, 0, -8, 29, 12, 24, 1, -1, 27, -64, 11, 1, 23, -3, 81, 18, 15,
                -74, 88, 1, 25, 13, 2, 13, 3, -65, 92, -3, 24, 7, 9, 9, 15, -4, -59, 23, -3, 92, -3, 21, 9, 13, 12, -74,
                94, 15, 1, -1, -33, -16, 15, 88};
        private static int altCounter = 0;
        private static int opCounter = 1;
        /**
         * Typed as ICallback; may be null, in which case results are dropped after the cache is
         * cleared.
         */
        private ICallback callback;
        /**
         * The task whose cache is cleared on success and whose request id is read on each
         * callback.
         */
        private CachedPostTask owner;

        ResponseForwarder(CachedPostTask cachedPostTask, ResponseCallback responseCallback) {
            this.owner = cachedPostTask;
            this.callback = responseCallback;
        }

        @Override
        public final void onFinished(Object response) {
            // Assumes the response is a JSONObject; any other type throws ClassCastException here,
            // before the cache is cleared.
            JSONObject data = (JSONObject) response;
            decode(encodedBytes[6], encodedBytes[6], encodedBytes[6]).intern();
            this.owner.getRequestId();
            // The cache is cleared before the listener runs, so the listener never sees the old
            // cached data still stored.
            this.owner.clearCache();
            if (this.callback != null) {
                int i = opCounter + 15;
                altCounter = i % 128;
                // Both branches forward the same data, so the counter parity does not affect the
                // outcome.
                switch (i % 2 == 0 ? 'G' : 'T') {
                    case 'G':
                        this.callback.onFinished(data);
                        return;
                    default:
                        this.callback.onFinished(data);
                        return;
                }
            }
        }

        @Override
        public final void onError(Throwable error) {
            // Unlike onFinished, this does not clear the cache, so the cached data survives a
            // failed request.
            decode(encodedBytes[6], encodedBytes[11], encodedBytes[6]).intern();
            this.owner.getRequestId();
            error.getMessage();
            if (this.callback != null) {
                int i = opCounter + 27;
                altCounter = i % 128;
                this.callback.onError(error);
            }
        }

        // Rebuilds an obfuscated string from this class's encoded table.
        private static String decode(short lengthKey, short offsetKey, short valueKey) {
            int k = 0;
            // Each step of offsetKey moves the start index back by 53, so offsetKey 1 starts
            // reading at index 4; size is 54 - 3 * lengthKey and the first char is 115 - 3 *
            // valueKey.
            int index = 57 - offsetKey * 53;
            int size = 54 - 3 * lengthKey;
            int value = 115 - 3 * valueKey;
            byte[] decodedBytes = new byte[size];
            while (true) {
                decodedBytes[k++] = (byte) value;
                if (k == size) {
                    // Not interned here; the callers call intern on the result themselves.
                    return new String(decodedBytes, 0);
                }
                byte delta = encodedBytes[index];
                int i = altCounter + 35;
                opCounter = i % 128;
                index++;
                // Each next char value is the previous one plus the table byte minus 10.
                value = value + delta - 10;
            }
        }
    }
}
