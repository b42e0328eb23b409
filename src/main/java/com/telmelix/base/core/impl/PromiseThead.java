/*
 * A worker thread that takes promises from the executor's group manager and advances each by one
 * ThenFunc per pass. Each step gets a new PromiseEmitter and runs with the promise marked Running,
 * and a promise that comes back to Waiting is kept as mNextPromise so the same worker carries on
 * with it. Finished or failed promises run their final callbacks and the worker moves on to the
 * parent. With nothing to do, the worker waits on ThreadLock for up to WAITING_WHILE_NO_PROMISE ms
 * and exits if nothing is waiting; on exit it posts to the executor's looper to re-enqueue a
 * carried promise and report that it has finished.
 */
package com.telmelix.base.core.impl;

import com.telmelix.base.core.Handler;
import com.telmelix.base.core.Promise;
import com.telmelix.base.core.PromiseError;
import com.telmelix.base.sys.Sys;

public class PromiseThead extends Thread
{
    /**
     * Idle wait in milliseconds before the worker checks whether it can exit.
     */
    public static final long WAITING_WHILE_NO_PROMISE = 1500;

    public static final String TAG = "PromiseThead";

    PromiseThead(PromiseMainExecutorImpl executor)
    {
        this.executor = executor;
    }

    private PromiseMainExecutorImpl executor;

    private boolean isDestroy = false;

    /**
     * Last step the worker reported; getINfo prints it, which is what killIfBlocked writes out for
     * a stuck worker.
     */
    private String proessText = "";

    public void printInfo()
    {
        System.out.println("onWaiting: "+onWaiting);
    }

    public String getINfo()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append("mCurrentEmitter:"+ mCurrentEmitter);
        sb.append(",isDestroy:"+isDestroy);
        sb.append(",proessText:"+proessText);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Reads onWaiting under ThreadLock, the same lock the worker holds while setting it and
     * waiting, so the check and the wait cannot interleave. It returns false without notifying
     * when the worker is not waiting.
     */
    public boolean notifyWait()
    {
        synchronized (ThreadLock)
        {
            try
            {
                if(!onWaiting)
                {
                    return false;
                }
                ThreadLock.notify();
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }

    private void setProessText(String proessText)
    {
        this.proessText = proessText;
    }

    /**
     * Volatile because killIfBlocked reads it from other threads; it is non-null only while one
     * ThenFunc step is in progress.
     */
    private volatile PromiseEmitter mCurrentEmitter = null;

    /**
     * Volatile because killIfBlocked sets it from another thread; run checks it at the top of each
     * pass.
     */
    private volatile boolean isStop = false;

    /**
     * Guarded by ThreadLock, and true only inside the timed wait.
     */
    boolean onWaiting = false;

    final Object ThreadLock = new Object();


    public void killIfBlocked()
    {
        PromiseEmitter emitter = this.mCurrentEmitter;
        if (emitter != null)
        {
            if (emitter.hasCommited())
            {
                // Example: an emitter committed at 1000 ms and checked at 7000 ms has spent 6000
                // ms, which is over the 5000 ms limit.
                long spendTime = System.currentTimeMillis() - emitter.commitTime;
                if (spendTime > 5000)
                {
                    // Only a blocked worker is stopped; it leaves its loop at the next check.
                    isStop = true;
                    System.err.println("kill thread because of block:"+getINfo());
                    try
                    {
                        // The interrupt breaks a wait or sleep inside the job; failures of the
                        // interrupt and of the detach are swallowed so the caller's loop over the
                        // workers goes on.
                        this.interrupt();
                    }
                    catch (Throwable e)
                    {

                    }
                    try
                    {
                        emitter.detachPromise();
                    }
                    catch (Throwable e)
                    {

                    }
                }
            }
        }
    }

    public void run()
    {
        // Promise to continue before asking the manager: the parent after a child ends, or the
        // same promise after it returns to Waiting or fails.
        PromiseImpl mNextPromise = null;
        PromiseLoop:
        while (!this.isInterrupted())
        {
            if (isStop)
            {
                break;
            }
            // The finally blocks must have cleared the emitter before the next pass starts.
            if (mCurrentEmitter != null)
            {
                throw new RuntimeException("emmitter must be null");
            }
            PromiseImpl promise = mNextPromise;
            mNextPromise = null;
            try
            {
                setProessText("开始处理下一个promise");
                if (promise == null)
                {
                    promise = executor.getPromiseGroupManager().nextPromise();
                }

                if (promise != null)
                {
                    setProessText("当前处理promise:" + promise);
                    if (!promise.isActive())
                    {
                        // An inactive promise is skipped and its parent is tried next; a null
                        // parent makes the next pass ask the manager.
                        mNextPromise = promise.parentPromise;
                        setProessText("promise已经结束");
                        continue;
                    }
                    PromiseImpl denpenPrmose = promise.nextDependensiePromose();
                    if (denpenPrmose != null)
                    {
                        setProessText("转而处理依赖promise");
                        // An unfinished dependency is run in place of the promise itself.
                        promise = denpenPrmose;
                    }

                    // Only Waiting promises may run. The PromiseError goes to the catch below, which
                    // sets hasError, so the next pass ends the promise instead of failing again.
                    if (promise.getStatus() != Promise.Status.Waiting && !promise.hasError)
                    {
                        throw new PromiseError(PromiseError.Type.SYSYTEM, "unexpeted status: " + promise.getStatus());
                    }

                    setProessText("获取promise的nextFunc:" + promise);
                    ThenFunc runFunc = promise.nextThenFunc();
                    // With no function left, an error set or the promise cancelled, the worker
                    // runs the success or error callbacks under Running, stores the status they
                    // return, runs the complete callbacks, disposes the promise and continues with
                    // its parent.
                    if (runFunc == null || promise.hasError || promise.isCancel())
                    {
                        setProessText("promise的生命周期已结束,has Error: " + promise.hasError+",iscanel"+promise.isCancel());
                        promise.promiseThread = this;
                        try
                        {
                            promise.setStatus(Promise.Status.Running);
                            Promise.Status status = promise._doAllSuccessOrErrorWihoutException();
                            promise.setStatus(status);
                            promise._doAllfinalCompltesWihoutException();
                        }
                        finally
                        {
                            promise.promiseThread = null;
                            mNextPromise = promise.parentPromise;
                            promise._dispose();
                            setProessText("final promise:" + promise);
                        }
                        continue;
                    }

                    setProessText("new PromiseEmitter:" + promise);
                    PromiseEmitter emitter = new PromiseEmitter(executor, promise);
                    mCurrentEmitter = emitter;

                    // In debug builds the promise must report this emitter as its own, unless the
                    // emitter has already committed.
                    if(Sys.isDebug() && promise.getPromiseEmitter() != emitter)
                    {
                        if(!emitter.hasCommited())
                        {
                            throw new IllegalStateException("error emitter match!");
                        }
                    }
                    try
                    {
                        promise.promiseThread = this;
                        promise.setStatus(Promise.Status.Running);
                        // With a timeout, the emitter starts its timer and the function or the
                        // timeout must settle the promise. Without one, the worker accepts
                        // promise.data itself right after the call.
                        boolean timeoutThen = runFunc.timeout != null;
                        setProessText("promise thread -begin : " + promise);
                        if (timeoutThen)
                        {
                            setProessText("promise thread -begin => tiemout: " + promise);
                            boolean rejectWhiteTimout = runFunc.job != null;
                            emitter.startTimeout(runFunc.timeout, rejectWhiteTimout);
                            if(Sys.isDebug() && promise.getPromiseEmitter() != emitter)
                            {
                                if(!emitter.hasCommited())
                                {
                                    throw new IllegalStateException("error emitter match-2 ： "+promise.emitter);
                                }
                            }
                            runFunc.doPromise(promise, emitter);
                        }
                        else
                        {
                            setProessText("promise thread -begin => noraml: " + promise);
                            runFunc.doPromise(promise, emitter);
                            emitter.accept(promise.data);
                        }
                    }
                    catch (Throwable th)
                    {
                        // A throwable from the function rejects the emitter and is logged as a
                        // warning, so the worker keeps running.
                        emitter.reject(th);
                        promise.getContext().getLog().w(PromiseMainExecutorImpl.TAG,th.getMessage(),th);
                    }
                    finally
                    {
                        promise.promiseThread = null;
                        emitter.detachPromise();
                        mCurrentEmitter = null;
                        // A promise back in Waiting after this step is kept by this same worker
                        // for the next pass instead of going back to the queue.
                        if(promise.getStatus() == Promise.Status.Waiting)
                        {
                            mNextPromise = promise;
                        }


                        setProessText("promise thread -end : " + promise);
                        if (Sys.isDebug())
                        {
                            // After the step the promise must be settled, so Running means the
                            // emitter was left open, and a Detach promise must not be carried on.
                            if (promise.getStatus() == Promise.Status.Running)
                            {
                                throw new IllegalStateException("error status:" + promise.getStatus());
                            }
                            if (promise.getStatus() == Promise.Status.Waiting)
                            {
                                promise.emitter = null;
                                if(promise.getPromiseEmitter() != null)
                                {
                                    throw new IllegalStateException("emmitter must null in status : " + promise.getStatus()+", old status: "+promise.getOldStatus());
                                }
                            }
                            if(promise.getStatus() == Promise.Status.Detach && mNextPromise!= null)
                            {
                                throw new IllegalStateException("mNextPromise must null in status : " + promise.getStatus()+", old status: "+promise.getOldStatus());

                            }
                        }


                    }
                }
                else
                {
                    long startTime = System.currentTimeMillis();
                    synchronized (ThreadLock)
                    {
                        // Set under ThreadLock so notifyWait only notifies while this worker is
                        // inside the wait.
                        onWaiting = true;
                        try
                        {
                            ThreadLock.wait(WAITING_WHILE_NO_PROMISE);
                        }
                        catch (Throwable e)
                        {

                        }
                        onWaiting = false;
                    }
                    setProessText("没有下一个，准备结束线程:" + (System.currentTimeMillis() - startTime));
                    // The worker exits only when nothing is waiting after the wait; otherwise it
                    // loops and fetches again.
                    if (executor.getPromiseGroupManager().getWaittingPromiseSize() == 0)
                    {
                        setProessText("退出线程");
                        break PromiseLoop;
                    }
                }
            }
            catch (PromiseError ex)
            {
                // Failures outside the step's function, such as the status check, mark the promise
                // as failed with the error as its data and keep it, so the next pass runs its
                // error and complete callbacks.
                if (promise != null)
                {
                    promise.hasError = true;
                    promise.data = ex;
                    mNextPromise = promise;
                }
            }
            catch (Throwable th)
            {
                if (promise != null)
                {
                    promise.hasError = true;
                    promise.data = th;
                    mNextPromise = promise;
                }
            }
            finally
            {
                mCurrentEmitter = null;
            }
        }
        // Reached after isStop, an interrupt, or an idle wait with nothing waiting. The carried
        // promise and the executor are handed to a runnable posted on the looper, because enqueue
        // and onThreadFinishend must run there.
        final Promise enqunePromise = mNextPromise;
        Handler h = executor.mHander;
        final PromiseMainExecutorImpl impl = executor;
        executor = null;
        mNextPromise = null;

        h.post(new Runnable() {
            @Override
            public void run()
            {
                if(enqunePromise!= null)
                {
                    impl.enqueue(enqunePromise,true);
                }
                impl.onThreadFinishend(PromiseThead.this);
            }
        });
        // Set after the exit callback is posted, so getINfo shows a worker that has left its loop.
        isDestroy = true;
    }
}
