package com.lanmelix;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's details that Android gives without a Context.
 */
final class DeviceIdentity {

    private static final DeviceIdentity instance = new DeviceIdentity();

    private DeviceIdentity() {
    }

    static DeviceIdentity getInstance() {
        return instance;
    }

    /**
     * A new map on each call, which the caller may change.
     */
    Map<String, Object> collectParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("device", Build.DEVICE);
        params.put("product", Build.PRODUCT);
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("sdk_int", Build.VERSION.SDK_INT);
        return params;
    }
}
