package com.lanmelix;

/**
 * One application's details, given as a map when sent.
 */
interface IAppInfo extends MapSource {

    String getPackage();

    String getAppName();

    String getAppVersion();

    long getInstalledTimestamp();

    long getLastUpdateTimestamp();

    boolean isSystemApplication();

    boolean isHomeApplication();
}
