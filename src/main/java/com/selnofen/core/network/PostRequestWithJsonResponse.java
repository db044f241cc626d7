package com.selnofen.core.network;

import com.selnofen.core.async.ICallback;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP POST of a JSON body whose reply is a JSON object. Running it sends the request and
 * hands the parsed reply to the callback's onFinished, or any failure (connection, a status
 * outside 2xx, a reply that is not a JSON object) to its onError.
 */
public class PostRequestWithJsonResponse implements Runnable {

    private final String url;
    private final String jsonBody;
    private final ICallback callback;

    /**
     * The last argument is the sender's expectsResponse; every reply is parsed and handed on
     * whatever it says.
     */
    public PostRequestWithJsonResponse(String url, String jsonBody, ICallback callback, boolean expectsResponse) {
        this.url = url;
        this.jsonBody = jsonBody;
        this.callback = callback;
    }

    @Override
    public void run() {
        JSONObject reply;
        try {
            reply = new JSONObject(post());
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        callback.onFinished(reply);
    }

    private String post() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
