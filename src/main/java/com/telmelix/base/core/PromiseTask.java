/*
 * Abstract lifecycle hooks for a task that starts, pauses, stops and runs at intervals, with a
 * Status that callers set.
 */
package com.telmelix.base.core;

public abstract class PromiseTask {

    public enum Status {
        STOP, STOPING,
        RUNNING,
        PAUSE, PAUSESING
    }

    public abstract long _onStart();

    public abstract void _onPause();

    public abstract void _onStop();

    public abstract long _onInterval();


    public abstract void onLowLoading();

    /**
     * Stays null until setStatus is first called.
     */
    private Status status;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * The base class returns 0 here and its setter does nothing; subclasses override both.
     */
    public int getMaxRunningSize() {
        return 0;
    }

    public void setMaxRunningSize(int threadSize) {
    }
}
