package com.lanmelix;

import java.net.URI;

/**
 * A channel whose label is a URL, absolute or relative to a base URL. UrlRequest appends further
 * query parameters to the resolved URL, so a label it is given carries a query of its own.
 */
class UrlResolver implements Channel {

    private final String label;

    UrlResolver(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * The label resolved against the base URL.
     */
    String resolve(String baseUrl) {
        return URI.create(baseUrl).resolve(label).toString();
    }
}
