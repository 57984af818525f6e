package com.allalin.twixlreader.callbacks;

/**
 * Signals that something is done
 */
public interface TWXCallback {
    void callback();
}
