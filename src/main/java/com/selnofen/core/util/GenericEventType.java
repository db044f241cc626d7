package com.selnofen.core.util;

/**
 * The events a CallbackReceiver can tell its callbacks of.
 */
public enum GenericEventType {
    ConnectedByMobile,
    ConnectedByWiFi,
    NotConnected,
    AllNetworkEvents
}
