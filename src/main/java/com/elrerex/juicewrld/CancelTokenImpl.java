package com.elrerex.juicewrld;

/**
 * The flag is set on the main thread and read by a worker thread, hence volatile.
 */
public class CancelTokenImpl implements CancelToken {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
