/*
 * Takes a POST request to send; each implementation decides when and on which thread.
 */
package com.selnofen.core.network;

/**
 * Sends requests.
 */
public interface INetworkManager {

    void addToRequestQueue(PostRequestWithJsonResponse request);
}
