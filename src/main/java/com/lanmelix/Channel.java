package com.lanmelix;

/**
 * Where a request goes, by its label.
 */
interface Channel {

    String getLabel();
}
