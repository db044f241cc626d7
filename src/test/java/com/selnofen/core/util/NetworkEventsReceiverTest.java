/*
 * Drives NetworkEventsReceiver under Robolectric with connectivity broadcasts built by hand, and
 * records what each kind of callback receives. The first test walks one receiver through Wi-Fi,
 * mobile and disconnected states, with callbacks added late and broadcasts sent while
 * unregistered. The second test checks that addCallback and dispatchToCallbacks skip event types
 * that a subclass does not support.
 */
package com.selnofen.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.selnofen.core.async.ICallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkEventsReceiverTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Keeps every Intent passed to onFinished, in order; any onError fails the test by throwing
     * AssertionError.
     */
    private static final class Recorder implements ICallback<Intent> {
        final List<Intent> intents = new ArrayList<>();

        @Override
        public void onFinished(Intent result) {
            intents.add(result);
        }

        @Override
        public void onError(Throwable error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Builds a CONNECTIVITY_ACTION intent that carries a NetworkInfo of the given type and state,
     * and sends it from the application context. It then idles the main looper so that registered
     * receivers handle the intent before this returns. Only CONNECTED maps to the connected
     * detailed state; every other state maps to DISCONNECTED.
     */
    private Intent broadcast(int type, NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
        // The shadow keeps its state apart from the platform's fields, which the receiver reads
        // through toString(): set those as a device would.
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        ReflectionHelpers.setField(info, "mState", state);
        ReflectionHelpers.setField(info, "mDetailedState", detailed);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    @Test
    public void tellsCallbacksOfConnectivityWhileRegistered() {
        NetworkEventsReceiver receiver = new NetworkEventsReceiver();
        Recorder wifi = new Recorder();
        Recorder mobile = new Recorder();
        Recorder none = new Recorder();
        Recorder all = new Recorder();
        assertTrue(receiver.addCallback(GenericEventType.ConnectedByWiFi, wifi));
        receiver.addCallback(GenericEventType.ConnectedByMobile, mobile);
        receiver.addCallback(GenericEventType.NotConnected, none);
        receiver.addCallback(GenericEventType.AllNetworkEvents, all);
        // Before any broadcast the state is not connected: those callbacks are called at once.
        assertEquals(1, none.intents.size());
        assertEquals(1, all.intents.size());
        receiver.registerReceiver(context);

        Intent wifiIntent = broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertEquals(1, wifi.intents.size());
        // Checks that the callback got the broadcast's content by comparing the extras' text
        // rather than the Intent objects.
        assertEquals(wifiIntent.getExtras().toString(), wifi.intents.get(0).getExtras().toString());
        // AllNetworkEvents now counts the call made on adding plus this broadcast.
        assertEquals(2, all.intents.size());
        assertTrue(mobile.intents.isEmpty());
        Recorder lateWifi = new Recorder();
        receiver.addCallback(GenericEventType.ConnectedByWiFi, lateWifi);
        // A callback added while on Wi-Fi gets the very Intent object the earlier Wi-Fi callback
        // got, so the receiver replays its last intent.
        assertSame(wifi.intents.get(0), lateWifi.intents.get(0));

        broadcast(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        assertEquals(1, mobile.intents.size());
        // The disconnect reaches NotConnected and AllNetworkEvents (counts 2 and 4) but neither
        // connected type.
        broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertEquals(2, none.intents.size());
        assertEquals(4, all.intents.size());
        assertEquals(1, wifi.intents.size());
        assertEquals(1, mobile.intents.size());
        Recorder wifiWhileDisconnected = new Recorder();
        // With no Wi-Fi connection, a new Wi-Fi callback gets nothing at once.
        receiver.addCallback(GenericEventType.ConnectedByWiFi, wifiWhileDisconnected);
        assertTrue(wifiWhileDisconnected.intents.isEmpty());

        receiver.unregisterReceiver(context);
        // While unregistered, the broadcast reaches no callback, so the count stays at 4.
        broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertEquals(4, all.intents.size());

        receiver.registerReceiver(context);
        // After registering again, broadcasts are delivered once more: all reaches 5 and wifi
        // reaches 2.
        broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertEquals(5, all.intents.size());
        assertEquals(2, wifi.intents.size());
    }

    @Test
    public void refusesAnEventTypeItDoesNotSupport() {
        // The anonymous subclass overrides package-private methods, so the test must sit in the
        // same package. It supports only ConnectedByWiFi, and its attachCallback calls
        // onFinished(null) at once, so any attachment would leave a null in the recorder.
        CallbackReceiver wifiOnly = new CallbackReceiver() {
            @Override
            boolean isEventSupported(GenericEventType eventType) {
                return eventType == GenericEventType.ConnectedByWiFi;
            }

            @Override
            void handleReceive(Context context, Intent intent) {
            }

            @Override
            void attachCallback(GenericEventType eventType, ICallback<Intent> callback) {
                callback.onFinished(null);
            }

            @Override
            public void registerReceiver(Context context) {
            }

            @Override
            public void unregisterReceiver(Context context) {
            }
        };
        Recorder refused = new Recorder();
        assertFalse(wifiOnly.addCallback(GenericEventType.NotConnected, refused));
        wifiOnly.dispatchToCallbacks(GenericEventType.NotConnected, new Intent());
        // An empty list shows the refused callback was neither attached nor reached by the
        // dispatch.
        assertTrue(refused.intents.isEmpty());
    }
}
