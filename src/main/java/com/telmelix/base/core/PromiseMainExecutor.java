/*
 * Abstract main executor with an adjustable thread count; the single-argument submit forwards with
 * flagRootOnly false.
 */
package com.telmelix.base.core;

public abstract class PromiseMainExecutor implements PromiseSubmiter {

    public abstract void setThreadSize(int size);

    public abstract int getThreadSize();

    public void submit(Promise promise) {
        submit(promise, false);
    }

    public abstract int getCurrentThreadSize();

}
