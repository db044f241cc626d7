/*
 * Runs each request handed to it on one background thread per named instance, so requests given to
 * one instance run in order and never overlap, while instances under different names run apart
 * from each other.
 */
package com.lanmelix;

import com.selnofen.core.network.INetworkManager;
import com.selnofen.core.network.PostRequestWithJsonResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends queued requests in the background, one after another. One instance per name.
 */
final class SecureNetworkManager implements INetworkManager {

    private static final Map<String, SecureNetworkManager> instances = new ConcurrentHashMap<>();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private SecureNetworkManager() {
    }

    static INetworkManager getInstance(String name) {
        // computeIfAbsent makes concurrent first calls for one name share a single instance and
        // its thread.
        return instances.computeIfAbsent(name, key -> new SecureNetworkManager());
    }

    @Override
    public void addToRequestQueue(PostRequestWithJsonResponse request) {
        executor.execute(request);
    }
}
