/*
 * Runs submitted promises on a pool of PromiseThead workers, and every queue change goes through
 * the thread of the context's looper. submit initializes a promise, moves it from Pending to
 * Waiting on the caller's thread, then runs a SubmitRunner at once if the caller is already on
 * that looper, or posts it there otherwise. The runner checks that the group accepts submissions
 * and enqueues into mPromiseGroupManager, and enqueue calls dispatch to wake or start workers up
 * to mThreadSize. A worker that exits posts back to the looper, which re-enqueues any promise it
 * carried, removes it from threadList through onThreadFinishend and dispatches again.
 */
package com.telmelix.base.core.impl;

import com.telmelix.base.Debug;
import com.telmelix.base.core.Handler;
import com.telmelix.base.core.ILog;
import com.telmelix.base.core.Log;
import com.telmelix.base.core.Looper;
import com.telmelix.base.core.Promise;
import com.telmelix.base.core.PromiseMainExecutor;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class PromiseMainExecutorImpl extends PromiseMainExecutor
{
    static String TAG = PromiseMainExecutorImpl.class.getName();

    static AtomicInteger idGenerater = new AtomicInteger(0);

    /**
     * Handler on the context's looper; enqueue, dispatch and the exit callbacks of workers all run
     * on its thread.
     */
    Handler mHander;
    ContextImpl context;

    public ContextImpl getContext()
    {
        return context;
    }

    public PromiseMainExecutorImpl(ContextImpl context)
    {
        mHander = new Handler(context.getLooper());
        this.context = context;
        // Field initializers run before this body, so mPromiseGroupManager and mainPromiseGroup
        // are already set here although they are declared further down.
        mPromiseGroupManager.setMainGroup(this.mainPromiseGroup);
    }

    /**
     * The new limit takes effect through a posted dispatch on the looper thread. Raising it can
     * start more workers for promises already waiting, while lowering it stops no running worker.
     */
    public void setThreadSize(int size)
    {
        this.mThreadSize = size;
        if (mHander != null)
        {
            mHander.post(new Runnable()
            {
                public void run()
                {
                    dispatch();
                }
            });
        }
    }

    public PromiseGroupManager getPromiseGroupManager()
    {
        return mPromiseGroupManager;
    }

    /**
     * Upper bound on the workers dispatch will start; it defaults to 3.
     */
    private int mThreadSize = 3;

    public int getThreadSize()
    {
        return mThreadSize;
    }

    /**
     * Live workers, added in onThreadCreate before start and removed in onThreadFinishend; both
     * changes hold the executor's monitor.
     */
    Queue<PromiseThead> threadList = new LinkedList<>();

    @Override
    public int getCurrentThreadSize()
    {
        return threadList.size();
    }

    private PromiseGroupManager mPromiseGroupManager = new PromiseGroupManager();

    /**
     * Goes through the public submit so the new promise is initialized with the main group before
     * the checks in the private submit.
     */
    public Promise submit(Runnable runnable)
    {
        PromiseImpl promise =  createPromise(runnable);
        submit(promise,false);
        return promise;
    }

    @Override
    public void submit(Promise promise, boolean cancelWhileConfilct)
    {
        ((PromiseImpl)promise).init(getContext(),this,mainPromiseGroup,createLog());
        this.submit((PromiseImpl) promise,cancelWhileConfilct,null,null);
    }

    /**
     * A new DefaultLog tagged "main-exe" is made for each submitted promise and wraps the
     * context's log.
     */
    private Log createLog()
    {
        ILog ilog = context.getLog();
        return new Log.DefaultLog("main-exe",ilog);
    }

    /**
     * Default group for every promise that comes through the public submit; the constructor
     * registers it with the manager as the main group.
     */
    private PromiseGroup  mainPromiseGroup = new PromiseGroup() {
    };

    /**
     * One job with an INFINITE_TIME_OUT timeout that accepts null after the runnable returns. An
     * exception from the runnable reaches the worker's catch, which rejects the emitter.
     */
    public static PromiseImpl createPromise(Runnable runnable)
    {
        Promise promise = Promise.build();
        promise.then(new Promise.Job() {
            @Override
            public void doJob(Promise promise, Promise.Emitter emitter, Object data)
            {
                runnable.run();
                emitter.accept(null);
            }
        },Promise.INFINITE_TIME_OUT);
        return (PromiseImpl)promise;
    }
    /**
     * suuccees runs after the promise is queued, not after it completes; error receives any
     * failure of the status check or of enqueueing, and without it the failure is only logged.
     */
    void submit(PromiseImpl promise, boolean cancelWhileConfilct,Runnable suuccees, Promise.Error error)
    {
        if(promise.getContext() == null || promise.getPromiseGroup() == null || promise.getPromiseSubmiter() == null)
        {
            throw new IllegalArgumentException("promise init must call init() first.");
        }
        SubmitRunner submitRunner = new SubmitRunner();
        submitRunner.suuccees = suuccees;
        submitRunner.impl = this;
        submitRunner.error = error;
        submitRunner.cancelWhileConfilct = cancelWhileConfilct;
        submitRunner.group = promise.getPromiseGroup();
        submitRunner.promise = promise;
        // The status check runs on the caller's thread, so a promise that is not Pending fails
        // here and is never posted.
        if(!submitRunner.checkPromise())
        {
            return;
        }
        // The myLooper() null check stops a thread with no looper from matching; only the looper
        // thread itself runs the runner inline.
        if(Looper.myLooper() != null && mHander.getLooper() == Looper.myLooper())
        {
           submitRunner.run();
        }
        else
        {
            mHander.post(submitRunner);
        }
    }


    /**
     * One-shot carrier of a single submission; destroy drops its references once it has either
     * failed the check or run.
     */
    private static class SubmitRunner implements Runnable
    {
        PromiseGroup group;

        PromiseImpl promise;

        Promise.Error error;

        Runnable suuccees;

        PromiseMainExecutorImpl impl;

        boolean cancelWhileConfilct;

        /**
         * The promise moves from Pending to Waiting and then onBeforeEnquene runs. If either step
         * fails, the promise's init is cleared, the exception goes to error or to the log, and
         * false tells submit not to post.
         */
        boolean checkPromise()
        {
           try
           {
               boolean setStatusOK = promise.setStatus(Promise.Status.Pending,Promise.Status.Waiting);
               if(!setStatusOK)
               {
                   promise.init(null,null,null,null);
                   throw new RuntimeException("can not set status: "+Promise.Status.Waiting);
               }
               promise.onBeforeEnquene();
               return true;
           }
           catch (Exception th)
           {
               promise.init(null,null,null,null);
               if(this.error!= null)
               {
                   try
                   {
                       // An exception thrown by the error callback itself is logged rather than
                       // rethrown, so submit never fails because of it.
                       error.doError(promise,th);
                   }
                   catch (Throwable ex)
                   {
                       impl.context.getLog().e(TAG,ex.getMessage(),ex);
                   }
               }
               else
               {
                   impl.context.getLog().e(TAG,th.getMessage(),th);
               }
               destroy();
               return false;
           }
        }

        @Override
        public void run()
        {
            try
            {
                // The group's gate is checked on the looper thread when the runner runs, not at
                // submit time; a refusal goes to the same error path as a failed enqueue.
                if(!group.isEnableSubmit())
                {
                    throw new RuntimeException("group reject submit, isEnableSubmit = false, group Id = "+group.ID);
                }
                // Enqueueing without priority appends to the tail of the group, so promises of one
                // group are queued first in, first out.
                impl.enqueue(promise,false);
                if(suuccees != null)
                {
                    try
                    {
                        suuccees.run();
                    }
                    catch (Throwable ex)
                    {
                        impl.context.getLog().e(TAG,ex.getMessage(),ex);
                    }
                }
            }
            catch (Throwable th)
            {
                if(this.error!= null)
                {
                    try
                    {
                        error.doError(promise,th);
                    }
                    catch (Throwable ex)
                    {
                        impl.context.getLog().e(TAG,ex.getMessage(),ex);
                    }
                }
                else
                {
                    impl.context.getLog().e(TAG,th.getMessage(),th);
                }
            }
            finally
            {
                // Runs on success and on failure alike, so a posted runner holds no promise after
                // it has run.
                destroy();
            }
        }

        private void destroy()
        {
            impl = null;
            group = null;
            error = null;
            promise = null;
        }
    }

    /**
     * Must run on the looper thread, because checkIfOnLooperThread throws anywhere else. Priority
     * puts the promise at the head of its group, which a worker uses when it hands back a promise
     * it was carrying as it exits.
     */
    void enqueue(Promise promise, boolean priority)
    {
        checkIfOnLooperThread();
        PromiseImpl p = (PromiseImpl) promise;
        if (priority)
        {
            mPromiseGroupManager.addFirst(p.getPromiseGroup(), p);
        }
        else
        {
            mPromiseGroupManager.addLast(p.getPromiseGroup(), p);
        }
        dispatch();
    }

    /**
     * killIfBlocked stops only a worker whose current emitter committed more than 5000 ms ago and
     * is still blocked; other workers go on.
     */
    public void killThreadIfBlocked()
    {
        // Called off the looper thread, so the snapshot is taken under the same lock as the
        // looper's adds and removes.
        PromiseThead[] threaArray;
        synchronized (this)
        {
            threaArray = threadList.toArray(new PromiseThead[0]);
        }
        for (PromiseThead thead : threaArray)
        {
            if (thead != null)
            {
                thead.killIfBlocked();
            }
        }

    }

    /**
     * Touches every worker and starts one per waiting promise, up to mThreadSize in all. Example:
     * limit 3, 1 waiting, 2 busy workers: both are touched and one new thread starts.
     */
    private void dispatch()
    {

        int caseSize = mPromiseGroupManager.getWaittingPromiseSize();
        if (caseSize > 0)
        {
            PromiseThead[] threaArray = threadList.toArray(new PromiseThead[0]);
            Debug.log.d(TAG, "dispatch: " + caseSize + ",threadSize:" + threaArray.length);
            int needThreaSize = Math.min(mThreadSize, threaArray.length + caseSize);
            // 启动一些新的线程
            for (int i = 0; i < needThreaSize; i++)
            {
                PromiseThead thead;
                // Slots past the snapshot's length, and null slots, get a new worker; existing
                // workers beyond the limit are not touched here.
                if (i < threaArray.length && (thead = threaArray[i]) != null)
                {
                    // This stops and interrupts the worker only when its current emitter
                    // committed more than 5000 ms ago.
                    thead.killIfBlocked();
                    // Wakes the worker only when it is idle in its timed wait; a busy worker
                    // ignores this and fetches the next promise on its own.
                    thead.notifyWait();
                }
                else
                {
                    PromiseThead newThead = new PromiseThead(this);
                    // Registering before start lets getCurrentThreadSize and the next dispatch
                    // snapshot count the worker at once.
                    onThreadCreate(newThead);
                    newThead.start();
                }
            }
        }
    }

    protected void onThreadCreate(PromiseThead thead)
    {

        synchronized (this)
        {
            threadList.add(thead);
        }
    }

    /**
     * Reached from the runnable a worker posts as it exits; dispatching again lets a new worker
     * pick up promises still waiting, such as one just re-enqueued.
     */
    protected void onThreadFinishend(PromiseThead thead)
    {
        synchronized (this)
        {
            threadList.remove(thead);
        }
        dispatch();
    }

    /**
     * Compares the current thread's looper with the handler's looper and throws a RuntimeException
     * when they differ.
     */
    void checkIfOnLooperThread()
    {
        if (Looper.myLooper() != mHander.getLooper())
        {
            throw new RuntimeException("must run in LooperThread!!!");
        }
    }

}
