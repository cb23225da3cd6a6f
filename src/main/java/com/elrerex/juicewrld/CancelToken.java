package com.elrerex.juicewrld;

/**
 * Lets one thread ask work running on another thread to stop early.
 */
public interface CancelToken {

    void cancel();

    boolean isCancelled();
}
