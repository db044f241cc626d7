package com.selnofen.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnofen.core.async.ICallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A broadcast receiver that tells the callbacks kept for each event type of what it receives.
 */
public abstract class CallbackReceiver extends BroadcastReceiver {

    private final Map<GenericEventType, List<ICallback<Intent>>> callbacks = new ConcurrentHashMap<>();
    private volatile Intent lastIntent;

    abstract boolean isEventSupported(GenericEventType eventType);

    abstract void handleReceive(Context context, Intent intent);

    abstract void attachCallback(GenericEventType eventType, ICallback<Intent> callback);

    public abstract void registerReceiver(Context context);

    public abstract void unregisterReceiver(Context context);

    /**
     * Keeps the callback for the event type and attaches it. Returns false, keeping nothing, for
     * a type this receiver does not support.
     */
    public boolean addCallback(GenericEventType eventType, ICallback<Intent> callback) {
        if (!isEventSupported(eventType)) {
            return false;
        }
        callbacks.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(callback);
        attachCallback(eventType, callback);
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        lastIntent = intent;
        handleReceive(context, intent);
    }

    protected void dispatchToCallbacks(GenericEventType eventType, Intent intent) {
        List<ICallback<Intent>> kept = callbacks.get(eventType);
        if (kept != null) {
            for (ICallback<Intent> callback : kept) {
                callback.onFinished(intent);
            }
        }
    }

    /**
     * The last intent received, or null before any.
     */
    protected Intent getLastIntent() {
        return lastIntent;
    }
}
