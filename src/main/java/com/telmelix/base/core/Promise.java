/*
 * Base type for chainable asynchronous promises. Steps are appended with then, thenDelay and the
 * handler methods. Each Job receives an Emitter through which it settles its step with accept or
 * reject, or queues extra steps with invoke. A Status enum tracks the lifecycle, and a per-promise
 * parameter map carries values between steps. build returns a PromiseImpl.
 */
package com.telmelix.base.core;

import com.telmelix.base.core.impl.PromiseImpl;

import java.util.HashMap;

public abstract class Promise {

    public interface Job {
        public abstract void doJob(Promise self, Emitter emitter, Object data);
    }

    public interface Success {
        public abstract void doSuccess(Promise self, Object data);
    }

    public interface Error {
        public abstract void doError(Promise self, Object data);
    }

    public interface Complete {
        public abstract void doComplete(Promise self, Object data);
    }

    public abstract Promise then(Job job, long timeoutMillis);

    public abstract Promise then(Runnable run);

    public abstract Promise thenDelay(long delayTimeMillis);
    public abstract Promise thenDelay(long minDelayTimeMillis, long MaxDelayTimeMillis);

    public abstract Promise catchError(Error errorHandle);

    public abstract Promise catchSuccess(Success success);

    public abstract Promise finalComplete(Complete complete);

    /**
     * Passed to a Job's doJob; PromiseEmitter ignores every invoke call once the step has been
     * accepted or rejected.
     */
    public interface Emitter {

        public void accept();

        public void accept(Object data);

        public void reject(Object data);

        public void invoke(Promise subPromise);

        public void invoke(Runnable handle);

        public void invoke(Job job, long timeoutMillis);

        public void invokeDelay(long delayTimeMillis);

        public void invokeDelay(long minDelayTimeMillis, long maxDelayTimeMillis);
    }

    public static final long INFINITE_TIME_OUT = 99999999999999999L;

    public abstract PromiseSubmiter getPromiseSubmiter();


    public enum Status {
        Pending, Running, Waiting, Detach, Accept, Reject
    }

    public abstract Status getStatus();

    public abstract long getId();

    public abstract Context getContext();

    public abstract Promise name(String name);

    public abstract Promise setSession(String session);

    public abstract String getSession();

    public abstract Log getLog();

    public abstract long spendRuningTime();

    public abstract long spendTotalTime();


    public abstract boolean hasJob();

    /**
     * Plain HashMap with no synchronization, shared by every getParam and putParam call on this
     * promise.
     */
    private HashMap<String, Object> mParamMap = new HashMap<String, Object>();

    /**
     * An absent key and a stored null both yield defaultValue, e.g. putParam("k", null) followed
     * by getParam("k", 5) returns 5.
     */
    public Object getParam(String key, Object defaultValue) {
        Object data = mParamMap.get(key);
        if (data == null) {
            return defaultValue;
        }
        return data;
    }

    /**
     * Returns this so calls can be chained.
     */
    public Promise putParam(String key, Object value) {
        mParamMap.put(key, value);
        return this;
    }

    public abstract boolean isActive();

    public static Promise build() {
        return new PromiseImpl();
    }
}
