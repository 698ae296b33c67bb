package com.selrerel.utils;

/**
 * Polling interface: callers check again until it returns true.
 */
public interface Completable
{
    /**
     * Executed to see if completable is complete or not
     * @return - true if completed, false if still pending
     */
    boolean isComplete();
}
