/*
 * Listens for one broadcast action and turns each matching intent into a ConnectedByMobile,
 * ConnectedByWiFi or NotConnected event, which it forwards to callbacks held by the
 * CallbackReceiver base class. registerReceiver and unregisterReceiver are paired through the
 * registered flag. handleReceive asks parseEventType for the type, updates the two connection
 * flags, then dispatches the specific event followed by AllNetworkEvents. attachCallback reads the
 * same flags to replay the last intent to a newly attached callback. Every string passed to the
 * platform is rebuilt at run time by decodeString from the DATA table.
 */
package com.selnofen.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.ICallback;
import com.selnofen.core.log.Logger;

import java.util.Locale;

public class NetworkEventsReceiver extends CallbackReceiver {
    /**
     * Both flags start false, so before the first broadcast the receiver reports the not-connected
     * state; handleReceive never leaves both true.
     */
    private boolean wifiConnected = false;
    private boolean mobileConnected = false;
    /**
     * Guards against registering twice and lets unregisterReceiver skip the platform call when
     * nothing was registered.
     */
    private boolean registered = false;
    /**
     * Byte table that decodeString reads from; it is filled once in the static block and only read
     * afterwards.
     */
    private static final byte[] DATA;
    /**
     * Masked values of this seed serve as arguments to decodeString; for example 225 & 0x38 is 32,
     * which as a length yields a 36-character string.
     */
    private static int stringSeed;

    static {
        DATA = new byte[]{98, 16, -127, 110, -12, 3, 3, 11, 2, -14, 14, -31, 20, -1, 3, 5, 14, -16, 14, -73, 2, -8, 14,
                -12, 66, 12, 7, -12, -3, 4, 22, -88, 83, -12, 3, 3, 11, 2, -14, 14, -12, 0, -53, -12, 3, 3, 11, 2, -14,
                14, -31, 20, -1, 3, 5, 14, -16, 14, -73, 2, 2, 6, -10, -2, 20, -42, 34, 6, -48, 45, 0, 1, -8, -1, 18,
                -14, 0, -30, 50, -16, 10, 7, -75, 2, 13, 0, 1, -8, -1, 18, -10, 7, 0, -26, 34, -18, 20, -14, -60, 2, -8,
                14, -12, 79, -8, 16, 4, -7, 4, -6, -33, 38, -7, 10, -52, -25, 68, 13, 0, 1, -8, -1, 18, -14, 0, -67, 67,
                24, -88, 78, 3, -12, 8, 4, -6, -68, 84, 2, -1, -8, 6, -6, -70, 71, 10, 7, -6, -9, 13, 0, 1, -8, -1, 18,
                -10, 7, 0, -26, 34, -18, 20, -14, -60, 2, -8, 14, -12, 79, -8, 16, 4, -7, 4, -6, -33, 38, -7, 10, -52,
                -25, 68, 13, 0, 1, -8, -1, 18, -14, 0, -67, 84, 2, -1, -8, 6, -6, -70, 71, 10, 7, -6, -9, 13, 0, 1, -8,
                -1, 18, -10, 7, 0, -26, 34, -18, 20, -14, -60, 2, -8, 14, -12, 79, -8, 16, 4, -7, 4, -6, -33, 38, -7,
                10, -52, 6, 11, -15, 13, 0, 1, -8, -1, 18, -14, 0, -52, 54, 6, 11, -15, 13, 0, 1, -8, -1, 18, -14, 0,
                14, -9, 15, -2, -5, -4, -53, 65, -8, 16, -69, 54, 13, 0, 1, -63, 22, 13, 0, 1, -8, -1, 18, -10, 14, -12,
                12, 6, 7, -27, 6, -6, 14, -6, -1, -6, 5, -12, 3, 3, 11, 2, -14, 14, -31, 20, -1, 3, 5, 14, -16, 14, -73,
                2, -13, -2, 4, 13, 0, 1, -8, -1, 18, -14, 0, -52, 53, 13, 0, 1, -8, -1, 18, -14, 0, 0, -27, 20, -1, 3,
                5, 14, -16, -31, 50, -16, 10, 7, -75, 2, 2, 6, -10, -2, 20, -53, 45, 0, 1, -8, -1, 18, -14, 0, -33, 56,
                -33, 19, -34, 36, -35, 50, -16, 10, 7, -75, 2, -12, 3, 3, 11, 2, -14, 14, -31, 20, -1, 3, 5, 14, -16,
                14, -73, 2, -8, 14, -12, 83, -12, 3, 3, 11, 2, -14, 14, 2, 6, -10, -2, 20, -53, 45, 0, 1, -8, -1, 18,
                -14, 0, -33, 56, -43, 35, -12, 8, 4, -6, -31, 50, -16, 10, 7, -75, 2, 13, 0, 1, -8, -1, 18, -10, 7, 0,
                -26, 34, -18, 20, -14, -60, 2, 13, 0, 1, -8, -1, 18, -10, 7, 0, -26, 34, -18, 20, -14, -60, 2, -8, 14,
                -12, 79, -8, 16, 4, -7, 4, -6, -33, 38, -7, 10, -52, -25, 68, 13, 0, 1, -8, -1, 18, -14, 0, -67, 67, 24,
                -88, 88, -13, -2, 4, -72, 84, 2, -1, -8, 6, -6, -70, 71, 10, 7, -6, -9, 0, -27, 20, -1, 3, 5, 14, -16,
                -31, 50, -16, 10, 7, -75, 2, -8, 14, -12, 68, 13, 7, -8, -7, -67, 79, 2, 6, -83, 72, -1, 16, -83, 68,
                13, 4, 1, -12, -1, 18, -83, 79, -8, 16, 4, -7, 4, -6, -74, 70, 18, -16, 10, 7, -83, 85, 6, -8, -10, -8,
                16, 4, -7, 4, -6, -33, 38, -7, 10, 13, 0, 1, -8, -1, 18, -10, 7, 0, -26, 34, -18, 20, -14, -60, 2, -8,
                14, -12, 47, 34, -78, 79, -8, 16, 4, -7, 4, -6, -33, 38, -7, 10, -78, 80, -12, 19, -18, 9, 6, -8, 0, 2,
                6, -10, -2, 20, -47, 38, -4, 12, -10, -7, 12, -24, 34, -18, 20, -14, -60, 2, -8, 14, -12, 85, 6, -8,
                -10, -42, -25, 6, 79, 13, 0, 1, -8, -1, 18, -10, 7, 0, -26, 34, -18, 20, -14, -60, 2, -8, 14, -12, 79,
                -8, 16, 4, -7, 4, -6, -33, 38, -7, 10, -52, -25, 79, 2, 6, -83, 68, 13, 0, 1, -8, -1, 18, -14, 0, -67,
                84, 2, -1, -8, 6, -6, -70, 71, 10, 7, -6, -9};
        stringSeed = 225;
        new Logger();
    }

    @Override
    final boolean isEventSupported(GenericEventType eventType) {
        // Only the four network types are accepted; any other type returns false.
        switch (eventType){
            case ConnectedByMobile:
            case ConnectedByWiFi:
            case NotConnected:
            case AllNetworkEvents:return true;

            default:return false;
        }
    }

    @Override
    public void registerReceiver(Context context) {
        if (registered) {
            byte key = DATA[15];
            decodeString(key, (short) (key | 0x280), DATA[366]);
            return;
        }
        decodeString(DATA[15], 275, (byte) -DATA[115]);
        try {
            // The action string built here is rebuilt with the same arguments in handleReceive, so
            // the filter and the later action check agree.
            context.registerReceiver(this, new IntentFilter(decodeString(DATA[30], 392, (byte) (stringSeed & 0x38))));
        } catch (Throwable throwable) {
            decodeString(DATA[15], 606, DATA[10]);
            CaughtExceptionManager.handleException(throwable);
        }
        // Set after the try block, so it becomes true even when registration threw, and a repeated
        // call then returns early.
        registered = true;
    }

    @Override
    public void unregisterReceiver(Context context) {
        if (registered) {
            decodeString(DATA[8], 357, DATA[1]);
            try {
                // A failure is handed to CaughtExceptionManager rather than rethrown, and the flag
                // is still cleared so a later registerReceiver can try again.
                context.unregisterReceiver(this);
            } catch (Throwable throwable) {
                decodeString(DATA[8], 357, DATA[1]);

                CaughtExceptionManager.handleException(throwable);
            }
            registered = false;
        }
    }

    @Override
    final void handleReceive(Context context, Intent intent) {
        byte key = DATA[132];
        decodeString(key, (short) (key | 0x135), DATA[25]);

        try {
            // A null action makes equals throw NullPointerException, which the catch below passes
            // to CaughtExceptionManager instead of letting it propagate.
            if (intent.getAction().equals(decodeString(DATA[30], 392, (byte) (stringSeed & 0x38)))) {
                GenericEventType eventType = parseEventType(intent);

                // Extras that match no known state end here without touching the flags or the
                // callbacks.
                if (eventType == null) {
                    byte nullKey = DATA[132];
                    decodeString(nullKey, (short) (nullKey | 0x84), (byte) (DATA[362] - 1));
                    return;
                }
                // Each case updates the flags before dispatching, so attachCallback, which reads
                // them, agrees with the event just sent. The specific event goes out first and
                // AllNetworkEvents second, so the latter fires once for every recognised change.
                switch (eventType) {
                    case ConnectedByMobile: {
                        mobileConnected = true;
                        wifiConnected = false;

                        decodeString(DATA[615], (short) (stringSeed | 0x16), (byte) -DATA[93]);
                        wifiConnected = false;
                        mobileConnected = true;

                        dispatchToCallbacks(GenericEventType.ConnectedByMobile,intent);
                        dispatchToCallbacks(GenericEventType.AllNetworkEvents,intent);
                    }
                    return;
                    case ConnectedByWiFi: {
                        mobileConnected = false;
                        wifiConnected = true;

                        decodeString(DATA[615], 302, DATA[127]);
                        wifiConnected = true;
                        mobileConnected = false;

                        dispatchToCallbacks(GenericEventType.ConnectedByWiFi, intent);
                        dispatchToCallbacks(GenericEventType.AllNetworkEvents, intent);
                    }
                    return;
                    case NotConnected: {
                        mobileConnected = false;
                        wifiConnected = false;
                        byte stateKey = DATA[615];
                        decodeString(stateKey, (short) (stateKey | 0x244), (byte) (DATA[30] - 1));
                        wifiConnected = false;
                        mobileConnected = false;
                        dispatchToCallbacks(GenericEventType.NotConnected, intent);
                        dispatchToCallbacks(GenericEventType.AllNetworkEvents, intent);
                    }
                    break;
                }
            }
        } catch (Throwable throwable) {
            byte errorKey = DATA[132];
            decodeString(errorKey, (short) (errorKey | 0x135), DATA[25]);

            CaughtExceptionManager.handleException(throwable);
        }
    }
    /**
     * Returns null when the extra matches no known state. A missing extras bundle or a missing
     * value makes toString throw NullPointerException, which the caller's catch handles.
     */
    private static GenericEventType parseEventType(Intent intent) {
        String key;

        // Maps the connectivity extra of the intent to a network event type.
        decodeString(DATA[12], 218, DATA[84]);
        key = intent.getExtras().get(decodeString(DATA[615], (short) (DATA[32] - 1), DATA[26])).toString();

        if (key == null) {
            decodeString(DATA[12], DATA[537], (byte) (DATA[111] + 1));
            return null;
        }

        byte lowerKey = DATA[12];
        short lowerOffset = (short) (lowerKey | 0x1ab);
        decodeString(lowerKey, lowerOffset, (byte) (lowerOffset & 0x5c));

        // Locale.US keeps lowercasing independent of the device locale, so the substring checks
        // below behave the same on every device.
        key = key.toLowerCase(Locale.US);

        // This test runs first, so a value containing both tokens is classified here. Inside, a
        // second token selects ConnectedByWiFi; otherwise ConnectedByMobile is returned.
        if (key.contains(decodeString(DATA[12], 335, DATA[259]))) {
            byte connectedKey = DATA[12];
            decodeString(connectedKey, (short) (connectedKey | 0x1e1), (byte) (DATA[78] + 1));
            byte typeKey = DATA[41];
            if (key.contains(decodeString(typeKey, (short) (typeKey | 0x152), DATA[41]))) {
                decodeString(DATA[12], 202, (byte) 59);
                return GenericEventType.ConnectedByWiFi;
            }
            byte mobileKey = DATA[12];
            decodeString(mobileKey, (short) (mobileKey | 0x221), (byte) 61);
            return GenericEventType.ConnectedByMobile;
        }
        else if (key.contains(decodeString(DATA[364], 416, (byte) (DATA[30] - 1)))) {
            byte notConnectedKey = DATA[12];
            short notConnectedOffset = DATA[41];
            decodeString(notConnectedKey, notConnectedOffset, (byte) (notConnectedOffset | 0x37));
            return GenericEventType.NotConnected;
        }
        else
            return null;
   }

    @Override
    final void attachCallback(GenericEventType eventType, ICallback<Intent> callback) {
        decodeString(DATA[615], (short) -DATA[77], (byte) -DATA[286]);

        // Replays the last intent at once when the current flags match the requested type, so a
        // new callback learns the present state without waiting for the next broadcast.
        // AllNetworkEvents replays unconditionally, and types without a case do nothing.
        switch (eventType) {
            case ConnectedByMobile: {
                if (mobileConnected)callback.onFinished(getLastIntent());
            }
            break;
            case ConnectedByWiFi: {
                if (wifiConnected)callback.onFinished(getLastIntent());
            }
            break;
            // This also holds before any broadcast, since both flags start false.
            case NotConnected:if (!mobileConnected&&!wifiConnected)callback.onFinished(getLastIntent());
                break;
            case AllNetworkEvents:callback.onFinished(getLastIntent());
                break;
        }
    }

    // Rebuilds a string from the data table: the first character comes from "first",
    // every following one adds the next table byte minus one to the previous character.
    private static String decodeString(int first, int offset, byte length) {
        // Length is offset by four, so length -3 gives a one-character string. A length of -4
        // fails on the first store, and anything lower throws NegativeArraySizeException.
        int size = length + 4;
        // Reading starts at 649 - offset; for example offset 275 starts at DATA[374]. Exactly size
        // - 1 table bytes are consumed, so the call throws ArrayIndexOutOfBoundsException if they
        // run past the end.
        int index = 649 - offset;
        int value = 119 - first;
        int position = 0;
        byte[] data = DATA;
        byte[] out = new byte[size];
        int last = size - 1;
        while (true) {
            // The cast keeps only the low eight bits, so the running value may leave the byte
            // range between steps without affecting later characters.
            out[position] = (byte) value;
            // The String(byte[], int) constructor with high byte 0 maps each byte to a char from 0
            // to 255. intern returns the pooled instance for equal contents.
            if (position == last)
                return new String(out, 0)
                        .intern();
            byte delta = data[index];
            position++;
            index++;
            value = value + delta - 1;
        }
    }
}
