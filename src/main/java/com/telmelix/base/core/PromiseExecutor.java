/*
 * Abstract executor that accepts promises through PromiseSubmiter and reports promise status
 * changes to registered listeners. It exposes its main executor and an optional size limit.
 */
package com.telmelix.base.core;

public abstract class PromiseExecutor implements PromiseSubmiter {

    /**
     * Defaults to 0 until setMaxLimitSize is called.
     */
    private int maxLimitSize = 0;

    public int getMaxLimitSize() {
        return maxLimitSize;
    }

    public void setMaxLimitSize(int maxLimitSize) {
        this.maxLimitSize = maxLimitSize;
    }

    public abstract int getPromiseCount();

    public abstract PromiseMainExecutor getMainPromiseExecutor();

    public abstract void disposeWhileFinished();

    /**
     * The one-argument form submits with flagRootOnly set to false.
     */
    public void submit(Promise promise) {
        submit(promise, false);
    }

    public abstract void cancel();


    /**
     * PromiseExecutorGroup posts these calls to the executor's Handler and logs any exception a
     * listener throws.
     */
    public interface PromiseListener {
        public void onStatusChanged(Promise promise, Promise.Status oldStatus, Promise.Status newStatus);
    }

    public abstract void addPromiseListener(PromiseListener listener);

    public abstract void removePromiseListener(PromiseListener listener);
}
