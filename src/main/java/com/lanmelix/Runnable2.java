package com.lanmelix;

/**
 * A task that runs on its own.
 */
interface Runnable2 extends Runnable {
}
