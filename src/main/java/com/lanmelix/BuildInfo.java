package com.lanmelix;

/**
 * Settings of this build, read from Java system properties.
 */
final class BuildInfo {

    /** The report server's base URL; by default the report server stand-in on this machine. */
    static final String BASE_URL_PROPERTY = "report.baseUrl";
    static final String VARIANT_PROPERTY = "report.variant";

    private BuildInfo() {
    }

    static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, "http://localhost:8089/");
    }

    static String getVariant() {
        return System.getProperty(VARIANT_PROPERTY, "release");
    }
}
