/*
 * Links one running promise step to its completion. A Job settles the step through accept, reject
 * or invoke, and a caller of detachPromise stops waiting on it. Whichever of commit and
 * detachPromise comes second delivers the result. If commit came first, detachPromise runs the
 * stored result and hands the promise back. If detach came first, commit posts the result to the
 * main executor's Handler and re-enqueues the promise. Both run under a lock on the emitter, and
 * dispose then unlinks it so later calls do nothing.
 */
package com.telmelix.base.core.impl;

import com.telmelix.base.core.Handler;
import com.telmelix.base.core.Promise;
import com.telmelix.base.core.PromiseError;
import com.telmelix.base.sys.Sys;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class PromiseEmitter implements Promise.Emitter {

    /**
     * Shared by all emitters; ids start at 1.
     */
    private static AtomicInteger idCount = new AtomicInteger(0);

    /**
     * Set once by commit or dispose; every invoke method and any later commit then return early.
     */
    private boolean hasCommited = false;
    private PromiseImpl promise;
    /**
     * Timeout callback posted to the executor's Handler; non-null means a timeout is armed.
     */
    private Runnable onTimeout = null;
    /**
     * Result saved by a commit that came before detachPromise; detachPromise runs it.
     */
    private Runnable commintRun = null;
    private boolean hasDetach = false;
    /**
     * Keeps the posted completion runnable from running more than once; dispose also sets it.
     */
    private boolean hasHandle = false;
    private PromiseMainExecutorImpl exe;
    /**
     * Steps queued by invoke calls in call order, handed to the promise at commit.
     */
    private LinkedList<ThenFunc> invokeFuncs = new LinkedList<ThenFunc>();
    /**
     * Stays -1 until commit records the wall-clock time.
     */
    long commitTime = -1;
    private int id = idCount.incrementAndGet();

    PromiseEmitter(PromiseMainExecutorImpl exe, PromiseImpl promise) {
        this.promise = promise;
        // Checked only when Sys.isDebug() is true: a promise may be bound to only one emitter at a
        // time.
        if (Sys.isDebug()) {
            if (this.promise.emitter != null) {
                throw new IllegalStateException(" promise.emitter must null");
            }
        }
        this.promise.emitter = this;
        this.exe = exe;
    }


    /**
     * Unlinks the emitter from the promise and nulls every reference, while the flags make later
     * commit, invoke and startTimeout calls return early. Any field needed afterwards must be
     * copied first.
     */
    private void dispose() {
        invokeFuncs.clear();
        invokeFuncs = null;
        hasHandle = true;
        hasCommited = true;
        promise.emitter = null;
        promise = null;
        exe = null;
        onTimeout = null;
        commintRun = null;
    }

    @Override
    public String toString() {
        return "{" +
                "commintRun:" + commintRun +
                ",hasDetach:" + hasDetach +
                ",promise:" + promise +
                ",onTimeout:" + onTimeout +
                ",hasHandle:" + hasHandle +
                ",hasCommited:" + hasCommited +
                "}";
    }

    boolean hasCommited() {
        return hasCommited;
    }

    /**
     * Arms at most one timeout per emitter and none after commit. When it fires, it rejects with a
     * TIME_OUT PromiseError if rejectWhileTimout is set, or else commits with no data; e.g.
     * startTimeout(3000, true) with no accept within 3000 ms rejects the step.
     */
    void startTimeout(long timeout, final boolean rejectWhileTimout) {
        if (hasCommited) {
            return;
        }
        if (onTimeout != null) {
            return;
        }
        final Handler h = exe.mHander;
        onTimeout = new Runnable() {
            @Override
            public void run() {
                if (rejectWhileTimout) {
                    reject(new PromiseError(PromiseError.Type.TIME_OUT));
                } else {
                    acceptWhitouData();
                }
                onTimeout = null;
            }
        };
        h.postDelayed(onTimeout, timeout);
    }


    /**
     * The unlocked check is a fast path; it is repeated under the lock because accept, reject and
     * the timeout can race.
     */
    void commit(final Runnable result) {
        if (hasCommited) {
            return;
        }
        final Handler h = exe.mHander;
        synchronized (this) {
            if (hasCommited) {
                return;
            }
            // Cancels the armed timeout so it cannot commit a second result.
            if (onTimeout != null) {
                h.removeCallbacks(onTimeout);
            }
            hasCommited = true;
            commitTime = System.currentTimeMillis();
            // Queued invoke steps are handed over before the result is delivered on either path
            // below.
            promise.addFuncFirst(invokeFuncs);
            invokeFuncs.clear();
            if (hasDetach) {
                // The status is still Running, so the result is applied inline and the emitter
                // released without re-enqueueing.
                if (promise.setStatus(Promise.Status.Running, Promise.Status.Waiting)) {
                    if (result != null) {
                        result.run();
                    }
                    dispose();
                    return;
                } else if (promise.setStatus(Promise.Status.Detach, Promise.Status.Waiting)) {
                    // Detached earlier: the promise moves to Waiting and is unbound now, and
                    // delivery continues on the Handler.
                    promise.emitter = null;
                } else {
                    throw new IllegalStateException("must not run here!");
                }
                // Runs on the Handler; exe and promise are copied to locals before dispose nulls
                // them, then the promise is re-enqueued on the main executor.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hasHandle) {
                            return;
                        }
                        hasHandle = true;
                        if (result != null) {
                            result.run();
                        }
                        PromiseMainExecutorImpl exe = PromiseEmitter.this.exe;
                        PromiseImpl p = promise;
                        PromiseEmitter.this.dispose();
                        exe.enqueue(p, true);
                    }
                });
            } else {
                // Not yet detached, so the result is kept for detachPromise to run.
                commintRun = result;
            }
        }
    }

    /**
     * Returns the promise if its result is already settled, so the caller can continue with it.
     * Otherwise it moves the promise from Running to Detach and returns null, and a later commit
     * re-enqueues it. Only the first call acts; later calls return null.
     */
    public PromiseImpl detachPromise() {
        if (hasDetach) {
            return null;
        }
        synchronized (this) {
            if (hasDetach) {
                return null;
            }
            hasDetach = true;
            // An error already on the promise skips the commit check and returns it in Waiting.
            // The emitter is released, so a later commit or timeout does nothing.
            if (promise.hasError) {
                promise.setStatus(Promise.Status.Waiting);
                PromiseImpl p = promise;
                dispose();
                return p;
            }
            if (hasCommited) {
                // Committed first: the promise moves to Waiting, the stored result is applied, and
                // the promise is handed back.
                boolean flag = promise.setStatus(Promise.Status.Running, Promise.Status.Waiting);
                if (Sys.isDebug()) {
                    if (!flag) {
                        throw new IllegalStateException("error run status ");
                    }
                }
                if (commintRun != null) {
                    commintRun.run();
                }
                PromiseImpl p = promise;
                dispose();
                return p;
            } else {
                // Still pending: Detach makes a later commit take the posting path.
                boolean flag = promise.setStatus(Promise.Status.Running, Promise.Status.Detach);
                if (Sys.isDebug()) {
                    if (!flag) {
                        throw new IllegalStateException("error run status ");
                    }
                }
                return null;
            }
        }
    }

    /**
     * Commits with a null result, so promise.data keeps whatever it held.
     */
    public void acceptWhitouData() {
        commit(null);
    }


    @Override
    public void accept() {
        accept(null);
    }

    /**
     * The runnable reads the promise field when it runs; every commit path runs it before dispose
     * clears that field.
     */
    @Override
    public void accept(final Object acceptData) {
        commit(new Runnable() {
            public void run() {
                promise.data = acceptData;
            }
        });
    }

    /**
     * Sets data and hasError. A Cancel or TIME_OUT PromiseError also interrupts the promise's
     * thread if one is set, printing a console line and ignoring any Throwable from interrupt.
     */
    @Override
    public void reject(final Object errorData) {
        commit(new Runnable() {
            public void run() {
                promise.data = errorData;
                promise.hasError = true;
                if (errorData instanceof PromiseError) {
                    PromiseError error = (PromiseError) errorData;
                    if (error.getType() == PromiseError.Type.Cancel || error.getType() == PromiseError.Type.TIME_OUT) {
                        PromiseThead thead = promise.promiseThread;
                        if (thead != null) {
                            System.out.println("中止线程！");
                            try {
                                thead.interrupt();
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Makes this promise depend on sub; if sub ends in Reject, InvokeComplete copies its data into
     * this promise and sets hasError. Has no effect after commit.
     */
    @Override
    public void invoke(Promise sub) {
        if (hasCommited) {
            return;
        }
        promise.addDependPromiseRun((PromiseImpl) sub);
        InvokeComplete complete = new InvokeComplete();
        complete.promise = promise;
        sub.finalComplete(complete);
    }

    /**
     * Wraps the runnable as a step held until commit; ignored after commit.
     */
    @Override
    public void invoke(Runnable runnable) {
        if (hasCommited) {
            return;
        }
        invokeFuncs.addLast(promise.getThenRunc(runnable));
    }

    @Override
    public void invoke(Promise.Job job, long timeoutMillis) {
        if (hasCommited) {
            return;
        }
        invokeFuncs.addLast(promise.getJobFunc(job, timeoutMillis));
    }

    @Override
    public void invokeDelay(long minDelayTimeMillis, long maxDelayTimeMillis) {
        if (hasCommited) {
            return;
        }
        invokeFuncs.addLast(promise.getDelayFunc(minDelayTimeMillis, maxDelayTimeMillis));
    }

    /**
     * Same as invokeDelay(d, d); e.g. 500 gives a fixed 500 ms delay.
     */
    @Override
    public void invokeDelay(long delayTimeMillis) {
        if (hasCommited) {
            return;
        }
        invokeFuncs.addLast(promise.getDelayFunc(delayTimeMillis, delayTimeMillis));
    }


    /**
     * Drops its promise reference after the first completion, so sub no longer keeps the parent
     * reachable.
     */
    private static class InvokeComplete implements Promise.Complete {

        PromiseImpl promise;

        @Override
        public void doComplete(Promise sub, Object data) {
            if (sub.getStatus() == Promise.Status.Reject) {
                promise.data = data;
                promise.hasError = true;
            }
            promise = null;
        }
    }
}
