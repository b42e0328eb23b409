/*
 * Forwards posts and removals to one Looper, so code on any thread can schedule work that then
 * runs on the looper's thread in time order. post is a zero delay, and removeCallbacks matches
 * runnables by identity.
 */
package com.telmelix.base.core;

/**
 * Posts runnables to the thread of one looper.
 */
public class Handler {

    private final Looper mLooper;

    public Handler(Looper looper) {
        this.mLooper = looper;
    }

    public Looper getLooper() {
        return mLooper;
    }

    public void post(Runnable runnable) {
        mLooper.enqueue(runnable, 0);
    }

    /**
     * Runs the runnable no sooner than delayMillis from now.
     */
    public void postDelayed(Runnable runnable, long delayMillis) {
        mLooper.enqueue(runnable, delayMillis);
    }

    /**
     * Drops every pending post of the runnable.
     */
    public void removeCallbacks(Runnable runnable) {
        mLooper.remove(runnable);
    }
}
