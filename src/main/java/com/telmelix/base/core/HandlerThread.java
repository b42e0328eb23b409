/*
 * run() prepares a looper on the new thread, stores it under the object's lock and wakes getLooper
 * callers, then enters the endless loop. getLooper blocks until that store happens, so it can only
 * return after start() has run this code.
 */
package com.telmelix.base.core;

/**
 * A thread that prepares its looper and runs its loop.
 */
public class HandlerThread extends Thread {

    private Looper mLooper;

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            mLooper = Looper.myLooper();
            notifyAll();
        }
        Looper.loop();
    }

    /**
     * Waits until the started thread's looper is ready.
     */
    public synchronized Looper getLooper() {
        while (mLooper == null) {
            try {
                // An interrupt is swallowed and the wait resumes, so a caller cannot be
                // interrupted out of it.
                wait();
            } catch (InterruptedException ignore) {
            }
        }
        return mLooper;
    }
}
