/*
 * Wraps JSON and a URL in a PostRequestWithJsonResponse and queues it on the named instance's
 * single worker thread, so posts from one instance go out in the order given. Replies are dropped,
 * and failures are only printed through CaughtExceptionManager.
 */
package com.selnofen.core.network;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.ICallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts JSON in the background, one request after another, and ignores the replies; failures
 * are only reported. One instance per name.
 */
public class SendAndForgetManager {

    private static final Map<String, SendAndForgetManager> instances = new ConcurrentHashMap<>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Shared by all instances; it holds no state, so one callback serves every request.
     */
    private static final ICallback ignoreReply = new ICallback() {
        @Override
        public void onFinished(Object result) {
        }

        @Override
        public void onError(Throwable error) {
            CaughtExceptionManager.handleException(error);
        }
    };

    private SendAndForgetManager() {
    }

    public static SendAndForgetManager getInstance(String name) {
        return instances.computeIfAbsent(name, key -> new SendAndForgetManager());
    }

    public void postJsonStringToUrl(String json, String url) {
        executor.execute(new PostRequestWithJsonResponse(url, json, ignoreReply, false));
    }
}
