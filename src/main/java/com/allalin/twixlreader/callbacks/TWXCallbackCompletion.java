package com.allalin.twixlreader.callbacks;

/**
 * Signals the end of a task
 */
public interface TWXCallbackCompletion {
    /**
     * @param message null on success, otherwise the error message (or the result of the task)
     */
    void complete(String message);
}
