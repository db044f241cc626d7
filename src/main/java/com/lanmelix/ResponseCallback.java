package com.lanmelix;

import com.selnofen.core.async.ICallback;

import org.json.JSONObject;

/**
 * Receives the server's reply to a request, or the reason it failed.
 */
interface ResponseCallback extends ICallback<JSONObject> {
}
