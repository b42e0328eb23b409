/*
 * Implements a chainable promise whose steps (jobs, runnables and delays) wait in a queue,
 * alongside success, error and completion callbacks. Callers build the chain while the promise is
 * active, and init then attaches the context, submitter, group and log. setStatus moves the
 * promise between states under the object lock, timing each running interval and telling the group
 * about every change. nextThenFunc hands out one step at a time, and sub-promises attached while
 * Running are handed out by nextDependensiePromose. At the end the success or error callbacks run,
 * then the completion callbacks, and _dispose detaches the promise and drops every list, after
 * which chain-building calls are ignored.
 */
package com.telmelix.base.core.impl;

import com.telmelix.base.core.Context;
import com.telmelix.base.core.Log;
import com.telmelix.base.core.Promise;
import com.telmelix.base.core.PromiseError;
import com.telmelix.base.core.PromiseSubmiter;

import java.util.LinkedList;
import java.util.Objects;
import java.util.Random;

public class PromiseImpl extends Promise {
    private static String TAG = PromiseMainExecutorImpl.class.getName();
    /**
     * Counter shared by all instances and bumped under the class lock, so the first promise gets
     * id 1 and ids never repeat within one class loader.
     */
    private static long idGenerater = 0; //自动生成id
    private final long id;
    private Status status = Status.Pending;
    /**
     * Holds the status in force before the last successful setStatus; it stays null until the
     * first change.
     */
    private Status oldStatus = null;
    private String session = null;
    /**
     * Value passed to every callback; cancel stores a Cancel PromiseError here when no emitter
     * exists yet.
     */
    Object data;
    /**
     * Once set, hasJob reports false so no more steps are handed out, and the error callbacks run
     * instead of the success ones.
     */
    boolean hasError = false;

    private PromiseGroup mGroup = null;
    /**
     * Cleared only by _dispose; every builder and dependency method checks it first.
     */
    private boolean isActive = true;
    PromiseThead promiseThread = null;
    /**
     * Set only when the error path ran because this promise or an ancestor was cancelled;
     * PromiseInternel reads it.
     */
    boolean isRejectByCancel =false;

    PromiseEmitter emitter = null;

    Context context;
    PromiseSubmiter promiseSubmiter;

    private String name;
    private Log log;

    /**
     * Steps in run order: then and thenDelay append, while invoke, invokeDelay and addFuncFirst
     * put steps ahead of queued ones.
     */
    LinkedList<ThenFunc> jobList = new LinkedList<>();
    LinkedList<Promise.Error> errorList = new LinkedList<>();
    LinkedList<Promise.Complete> completesList = new LinkedList<>();
    LinkedList<Promise.Success> successesList = new LinkedList<>();

    /**
     * Sub-promises attached while Running; the head is the next one handed out.
     */
    private LinkedList<PromiseImpl> denpendsPromise = new LinkedList<>();

    /**
     * Link used by isCancel, so cancelling any ancestor also counts as cancelling this promise.
     */
    PromiseImpl parentPromise = null;

    private boolean cancelFlag = false;

    public PromiseImpl() {
        synchronized (PromiseImpl.class) {
            // The class lock keeps concurrent constructors from reading the same counter value.
            this.id = ++idGenerater;
        }
    }

    /**
     * A group may be attached only once; a second call while a group is set throws and changes
     * nothing. A call with a null group resets the promise.
     */
    synchronized void init(Context context, PromiseSubmiter submiter, PromiseGroup group, Log log) {
        if (this.mGroup != null && group != null) {
            throw new RuntimeException("has already grup!!!");
        } else {
            this.mGroup = group;
        }
        this.context = context;
        this.promiseSubmiter = submiter;
        this.log = log;
    }

    public PromiseEmitter getPromiseEmitter() {
        return emitter;
    }

    public String toString() {
        return "{Promise-" + id + ", name=" + name + ", pid=" + (parentPromise != null ? parentPromise.id : -1) + ", status=" + status + ", oldStatus=" + oldStatus + ",spendRuningTime=" + spendRuningTime() + "}";
    }

    public long getId() {
        return this.id;
    }

    public Status getStatus() {
        return this.status;
    }

    public String getSession() {
        return this.session;
    }

    public Context getContext() {
        return this.context;
    }

    public Log getLog() {
        return this.log;
    }

    PromiseGroup getPromiseGroup() {
        return mGroup;
    }

    /**
     * After disposal the step is dropped and the same promise is returned, so a chained call does
     * nothing instead of failing.
     */
    public Promise then(Job job, long timeoutMillis) {
        if (!isActive) {
            return this;
        }
        ThenFunc func = getJobFunc(job, timeoutMillis);
        jobList.addLast(func);
        return this;
    }

    /**
     * Builds a job step without queuing it; a null job throws, and the timeout must pass
     * checkTimout.
     */
    ThenFunc getJobFunc(Job job, long timeoutMillis) {
        if (job == null) {
            throw new NullPointerException();
        }
        checkTimout(timeoutMillis);
        ThenFunc func = new ThenFunc();
        func.job = job;
        func.timeout = timeoutMillis;
        return func;
    }

    public Promise then(Runnable runnable) {
        if (!isActive) {
            return this;
        }
        if (runnable == null) {
            throw new NullPointerException();
        }
        ThenFunc func = new ThenFunc();
        func.runnable = runnable;
        jobList.addLast(func);
        return this;
    }

    public Promise thenDelay(long delayTimeMillis) {
        return thenDelay(delayTimeMillis, delayTimeMillis);
    }

    /**
     * Seeded from the clock and shared by all promises; it is used only when a delay has a range.
     */
    private static Random gRandom = new Random(System.currentTimeMillis());

    public Promise thenDelay(long minDelayTimeMillis, long maxDelayTimeMillis) {
        addDelay(minDelayTimeMillis, maxDelayTimeMillis, false);
        return this;
    }

    private void addDelay(long minDelayTimeMillis, long maxDelayTimeMillis, boolean toFirst) {
        if (!isActive) {
            return;
        }
        ThenFunc func = getDelayFunc(minDelayTimeMillis, maxDelayTimeMillis);
        if (toFirst) {
            jobList.addFirst(func);
        } else {
            jobList.addLast(func);
        }
    }

    /**
     * A delay step carries only a timeout, with no job or runnable. If max < min, min is lowered
     * to max: (500, 200) gives a fixed 200. For (100, 300) the delay is 100 + |r % 200|, which
     * lies in 100..299.
     */
    ThenFunc getDelayFunc(long minDelayTimeMillis, long maxDelayTimeMillis) {
        checkTimout(minDelayTimeMillis);
        checkTimout(maxDelayTimeMillis);

        if (maxDelayTimeMillis < minDelayTimeMillis) {
            minDelayTimeMillis = maxDelayTimeMillis;
        }
        long delay;
        if (maxDelayTimeMillis == minDelayTimeMillis) {
            delay = maxDelayTimeMillis;
        } else {
            // random offset kept within [0, max - min)
            delay = minDelayTimeMillis + Math.abs(gRandom.nextLong() % (maxDelayTimeMillis - minDelayTimeMillis));
        }
        ThenFunc func = new ThenFunc();
        func.timeout = delay;
        return func;
    }

    //取消
    public void cancel() {
        // The flag is set before rejecting, so isCancel is already true while the rejection is
        // handled. Without an emitter, the error is kept as data for the callbacks.
        cancelFlag = true;
        PromiseEmitter emitter = this.emitter;
        if(emitter!=null){
            emitter.reject(new PromiseError(PromiseError.Type.Cancel));
        }else{
            data = new PromiseError(PromiseError.Type.Cancel);
        }
    }

    boolean isCancel() {
        // Recurses up the parent chain, so the cost grows with nesting depth.
        PromiseImpl parent = parentPromise;
        if (parent != null && parent.isCancel()) {
            return true;
        }
        return cancelFlag;
    }

    /**
     * Valid range is 1 to INFINITE_TIME_OUT inclusive. Zero or negative values throw.
     */
    public static void checkTimout(long timeoutMillis ) {
        // Both bounds are inclusive-checked here: 0 throws, 1 passes, and INFINITE_TIME_OUT itself
        // passes.
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException("timeout must > 0 : " + timeoutMillis);
        } else if (timeoutMillis > INFINITE_TIME_OUT) {
            throw new IllegalArgumentException("timeout can not > Promise.INFINITE_TIME_OUT :  99999999999999999");
        }
    }

    /**
     * Unlike then, the job goes to the front of the queue, so it runs before any step already
     * waiting.
     */
    void invoke(Job job, long timeoutMillis) {
        if (!isActive) {
            return;
        }
        if (job == null) {
            throw new NullPointerException();
        }
        checkTimout(timeoutMillis);
        ThenFunc func = new ThenFunc();
        func.job = job;
        func.timeout = timeoutMillis;
        jobList.addFirst(func);
    }

    /**
     * Builds a runnable step without queuing it, for callers that insert several steps at once
     * through addFuncFirst.
     */
    ThenFunc getThenRunc(Runnable runnable) {
        if (runnable == null) {
            throw new NullPointerException();
        }
        ThenFunc func = new ThenFunc();
        func.runnable = runnable;
        return func;
    }

    /**
     * Same delay rules as thenDelay, but the delay step runs before any queued step.
     */
    void invokeDelay(long minDelayTimeMillis, long maxDelayTimeMillis) {
        addDelay(minDelayTimeMillis, maxDelayTimeMillis, true);
    }


    public Promise catchError(Promise.Error error) {
        if (!isActive) {
            return this;
        }
        if (error == null) {
            throw new NullPointerException();
        }
        errorList.addLast(error);
        return this;
    }

    public Promise catchSuccess(Success complete) {
        if (!isActive) {
            return this;
        }
        if (complete == null) {
            throw new NullPointerException();
        }
        successesList.addLast(complete);
        return this;
    }

    public Promise finalComplete(Complete complete) {
        if (!isActive) {
            return this;
        }
        if (complete == null) {
            throw new NullPointerException();
        }
        completesList.addLast(complete);
        return this;
    }

    public Promise setSession(String session) {
        this.session = session;
        return this;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Reports false once a final status is reached, an error is flagged, or the promise is
     * disposed.
     */
    public boolean hasJob() {
        if (status == Status.Accept || status == Status.Reject) {
            return false;
        }
        if (jobList == null || hasError || !isActive) {
            return false;
        }
        return jobList.peek() != null;
    }

    public Promise name(String name) {
        this.name = name;
        return this;
    }

    public PromiseSubmiter getPromiseSubmiter() {
        return promiseSubmiter;
    }


    /**
     * Removes the head step, so each step is handed out once; returns null when hasJob is false.
     */
    ThenFunc nextThenFunc() {
        if (!hasJob()) {
            return null;
        }
        return jobList.poll();
    }


    /**
     * A value of -1 means the promise is not running; all times are wall-clock milliseconds.
     */
    private long lastStartRunningTime = -1;
    private long spendRunningTime = 0;
    private long readyTime = 0;
    private long disposeTime = 0;

    /**
     * Attaches sub as a child. Preconditions: this promise is Running, sub is not this promise,
     * and sub has no group yet. The child takes this promise's context, submitter and group, gets
     * a sub-log, and must move from Pending to Waiting. It is then registered with the group and
     * pushed to the front, so the latest child is handed out first.
     */
    void addDependPromiseRun(PromiseImpl sub) {
        if (!isActive || isCancel()) {
            return;
        }
        if (sub == this) {
            throw new RuntimeException("dependec self error");
        }
        Status status = getStatus();
        if (status != Status.Running) {
            throw new RuntimeException("only running status can addDependPromise:" + status);
        }
        if (sub.mGroup != null) {
            throw new RuntimeException("dependence promise already have group!");
        }
        sub.init(getContext(), promiseSubmiter, mGroup, log.newSubLog("Sub promise init: " + sub.name));
        boolean setStatusOK = sub.setStatus(Status.Pending, Status.Waiting);
        if (!setStatusOK) {
            // Passing a null group passes init's guard, so this call clears the group that was
            // just set and leaves the sub reusable.
            sub.init(null, null, null, null);
            throw new RuntimeException("set status error");
        }
        sub.parentPromise = this;
        sub.onBeforeEnquene();
        LinkedList<PromiseImpl> denpendsPromise = this.denpendsPromise;
        if (denpendsPromise != null) {
            denpendsPromise.addFirst(sub);
        }
    }

    /**
     * Drops disposed children from the head and returns the first active one without removing it,
     * so repeated calls return the same child until it is disposed. Returns null when the list is
     * empty or this promise is disposed.
     */
    PromiseImpl nextDependensiePromose() {
        if(!isActive){
            return null;
        }
        for(;;){
            LinkedList<PromiseImpl> denpendsPromise= this.denpendsPromise;
            if (denpendsPromise == null) {
                return null;
            }else{
                PromiseImpl promise = denpendsPromise.poll();
                if(promise != null){
                    if(promise.isActive){
                        denpendsPromise.addFirst(promise);
                        return promise;
                    }
                }else {
                    return null;
                }
            }
        }
    }

    public boolean isDependencePromiseEmpty() {
        LinkedList<PromiseImpl> denpendsPromise = this.denpendsPromise;
        if (denpendsPromise == null) {
            return true;
        }
        return denpendsPromise.isEmpty();
    }

    public boolean setStatus(Status status) {
        return setStatus(null, status);
    }

    boolean setStatus(Status status, Status newStatus) {
        return setStatus(status, newStatus, null);

    }

    /**
     * Works as compare-and-set when status is non-null. It returns false on a status mismatch, on
     * no change, when inactive, or on a Detach request from any state but Running. It throws for a
     * Pending target or when leaving Accept or Reject. Because the no-change check comes first,
     * setting Accept on an Accept promise returns false rather than throwing. The group
     * notification and success both run while the lock is held.
     */
    synchronized boolean setStatus(Status status, Status newStatus, Runnable success) {
        if (status != null) {
            if (status != this.status) {
                return false;
            }
        }
        if (newStatus == this.status || !isActive()) {
            return false;
        }
        if (newStatus == Promise.Status.Pending) {
            throw new RuntimeException("cant not set Pendding status!!");
        }
        if (newStatus == Status.Detach) {
            if (this.status != Status.Running) {
                return false;
            }
        }
        if (this.status == Status.Accept || this.status == Status.Reject) {
            throw new RuntimeException("cant not set status!!, final status: " + this.status);
        }

        Status oldStatus = this.status;
        if (oldStatus == Status.Running) {
            // Skips the -1 sentinel so a missing start time adds nothing.
            if (lastStartRunningTime > 1) {
                spendRunningTime += (System.currentTimeMillis() - lastStartRunningTime);
            }
            lastStartRunningTime = -1;
        }
        // Leaving Pending for any state starts the clock that spendTotalTime measures from.
        if (oldStatus == Status.Pending) {
            readyTime = System.currentTimeMillis();
        }
        if (newStatus == Status.Running) {
            // Entering Running needs a thread context, so promiseThread must be set before this
            // call.
            if (promiseThread == null) {
                throw new RuntimeException("have no thread context!!, on status: " + newStatus);
            }
            lastStartRunningTime = System.currentTimeMillis();
        }

        this.status = newStatus;
        this.oldStatus = oldStatus;

        onStatusChanged(oldStatus, newStatus); //status changed task
        if (success != null) {
            success.run();
        }
        return true;
    }

    /**
     * Needs a group, so setStatus may only succeed after init has attached one.
     */
    protected void onStatusChanged(Status oldStatus, Status newStatus) {
        mGroup.onStatusChanged(this, oldStatus, newStatus);
    }

    /**
     * Reads both fields once into locals so a concurrent status change cannot mix old and new
     * values; a current run is included, e.g. 200 ms banked plus a run started 50 ms ago gives
     * 250.
     */
    public long spendRuningTime() {
        long currentSpendRunningTime = spendRunningTime;
        long currentLastStartRunningTime = lastStartRunningTime;
        if (currentLastStartRunningTime > 0L) {
            return currentSpendRunningTime + (System.currentTimeMillis() - currentLastStartRunningTime);
        }
        return currentSpendRunningTime;
    }

    /**
     * Measures from leaving Pending to disposal, or to now while not yet disposed; returns 0 if
     * the promise never left Pending.
     */
    public long spendTotalTime() {
        long startTime = readyTime;
        long endTime = disposeTime;
        if (startTime < 1) {
            return 0;
        }
        if (endTime < 1) {
            return System.currentTimeMillis() - readyTime;
        }

        return endTime - startTime;
    }

    /**
     * Chooses the success path only with no error and no cancellation. Callbacks run over array
     * snapshots, so a callback that adds to a list does not disturb the loop. Each exception is
     * logged and swallowed. The lists are cleared in finally, so a second call runs no callbacks.
     * The returned status is not applied here.
     */
    Promise.Status _doAllSuccessOrErrorWihoutException() {
        try {
            if (!hasError && !isCancel()) {
                Promise.Success[] lists = this.successesList.toArray(new Promise.Success[this.successesList.size()]);
                for (Promise.Success s : lists) {
                    try {
                        if (s != null) {
                            s.doSuccess(this, data);
                        }
                    } catch (Throwable th) {
                        getContext().getLog().w(TAG, th.getMessage(), th);
                    }
                }
                return Promise.Status.Accept;
            } else {
                Promise.Error[] lists = this.errorList.toArray(new Promise.Error[this.errorList.size()]);
                for (Promise.Error s : lists) {
                    try {
                        if (s != null) {
                            s.doError(this, data);
                        }
                    } catch (Throwable th) {
                        getContext().getLog().w(TAG, th.getMessage(), th);
                    }
                }
                if(isCancel()){
                    isRejectByCancel =true;
                }
                return Promise.Status.Reject;
            }
        } finally {
            this.errorList.clear();
            this.successesList.clear();
        }
    }



    /**
     * Runs whatever the outcome; unlike the other callbacks, this list is cleared only by
     * _dispose.
     */
    void _doAllfinalCompltesWihoutException() {
        Promise.Complete[] lists = this.completesList.toArray(new Promise.Complete[this.completesList.size()]);
        for (Promise.Complete s : lists) {
            try {
                if (s != null) {
                    s.doComplete(this, data);
                }
            } catch (Throwable th) {
                getContext().getLog().w(TAG, th.getMessage(), th);
            }
        }
    }

    void onBeforeEnquene() {
        mGroup.onStartPromise(this);
    }

    /**
     * The group is told first; the finally block still releases everything if that throws.
     * Afterwards hasJob is false, the builders are ignored, and the dependency methods return null
     * or empty.
     */
    void _dispose() {
        try {
            mGroup._onEndPromise(this);
        } finally {
            this.disposeTime = System.currentTimeMillis();
            this.isActive = false;
            this.data = null;
            this.context = null;
            this.jobList.clear();
            this.errorList.clear();
            this.completesList.clear();
            this.successesList.clear();
            this.denpendsPromise.clear();
            mGroup = null;
            this.denpendsPromise = null;
            this.jobList = null;
            this.errorList = null;
            this.completesList = null;
            this.successesList = null;
            this.promiseThread = null;
            this.log = null;
            this.promiseSubmiter = null;
        }
    }


    /**
     * Identity rests on id alone, which the constructor makes unique for each instance.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PromiseImpl promise = (PromiseImpl) o;
        return id == promise.id;
    }

    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Inserts the given steps ahead of queued ones, keeping their order; this does nothing after
     * disposal because jobList is then null.
     */
    void addFuncFirst(LinkedList<ThenFunc> invokeFuncs) {
        if (jobList != null) {
            jobList.addAll(0, invokeFuncs);
        }
    }

    public Status getOldStatus() {
        return oldStatus;
    }

}
