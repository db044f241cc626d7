package com.lanmelix;

import java.util.Map;

/**
 * Gives its content as a map, as it goes into a request body.
 */
interface MapSource {

    Map<String, Object> toMap();
}
