/*
 * Runs promises for one group on top of a shared main executor: each submitted promise is bound to
 * this executor's context, group and a new log, then handed to the main executor, which owns the
 * handler and the group manager. Disposal has two phases: disposeWhileFinished posts a step that
 * stops submits and sets a flag, and a check posted 1500 ms later removes the group from the
 * manager and clears every reference if the group's queue is empty. Afterwards getHander returns
 * null, so isDispose reports true.
 */
package com.telmelix.base.core.impl;

import com.telmelix.base.core.Handler;
import com.telmelix.base.core.ILog;
import com.telmelix.base.core.Log;
import com.telmelix.base.core.Promise;
import com.telmelix.base.core.PromiseExecutor;
import com.telmelix.base.core.PromiseMainExecutor;
import com.telmelix.base.core.PromiseSubmiter;

import java.util.ArrayList;

public class PromiseExecutorImpl extends  PromiseExecutor {

    static String TAG = PromiseMainExecutorImpl.class.getName();

    private ArrayList<PromiseListener> promiseListeners;
    private PromiseMainExecutorImpl mMainExecutor = null;

    private PromiseContext context;


    final private int mGroupId;

    PromiseExecutorGroup mPromiseGroup;

    public  static class Factory{

         /**
          * Accepts a main executor or another group executor, whose main executor is reused, so
          * nested executors submit to the same main one. The context found there is only
          * null-checked; the context argument is what gets stored. Any other submitter type, or
          * null, throws NullPointerException.
          */
         public static PromiseExecutorImpl create(PromiseContext context,PromiseSubmiter executor){
             PromiseMainExecutorImpl mainPromiseExecutor = null;

             ContextImpl contextImpl = null;
             if(executor instanceof PromiseMainExecutorImpl){
                 mainPromiseExecutor = (PromiseMainExecutorImpl) executor;
                 contextImpl = mainPromiseExecutor.getContext();
             }else  if(executor instanceof PromiseExecutorImpl){
                 mainPromiseExecutor = ((PromiseExecutorImpl) executor).mMainExecutor;
                 contextImpl = mainPromiseExecutor.getContext();
             }

             if(contextImpl == null){
                 throw new NullPointerException("context is null");
             }

             return new PromiseExecutorImpl(context,mainPromiseExecutor,null);
         }


        /**
         * Same as the two-argument create, but the new executor uses the given group instead of a
         * new one.
         */
        public static PromiseExecutorImpl create(PromiseContext context,PromiseSubmiter executor,PromiseExecutorGroup group){
            PromiseMainExecutorImpl mainPromiseExecutor = null;

            ContextImpl contextImpl = null;
            if(executor instanceof PromiseMainExecutorImpl){
                mainPromiseExecutor = (PromiseMainExecutorImpl) executor;
                contextImpl = mainPromiseExecutor.getContext();
            }else  if(executor instanceof PromiseExecutorImpl){
                mainPromiseExecutor = ((PromiseExecutorImpl) executor).mMainExecutor;
                contextImpl = mainPromiseExecutor.getContext();
            }

            if(contextImpl == null){
                throw new NullPointerException("context is null");
            }

            return new PromiseExecutorImpl(context,mainPromiseExecutor,group);
        }


    }

    public  PromiseExecutorImpl(PromiseContext context, PromiseMainExecutorImpl executor, PromiseExecutorGroup group){
        this.promiseListeners = new ArrayList<PromiseListener>();
        this.mMainExecutor = executor;
        if(group != null){
            this.mPromiseGroup = group;
        }else{

            this.mPromiseGroup = new PromiseExecutorGroup();
        }

        // mGroupId is final, so it keeps the group ID even after dispose clears mPromiseGroup.
        this.mPromiseGroup.setPromiseExecutorImpl(this);
        this.mGroupId = this.mPromiseGroup.ID;
        this.context = context;
    }


    public  int getGroupId(){
        return mGroupId;
    }



    @Override
    public void submit(Promise promise, boolean cancelWhileConfilct) {
        // Any Promise that is not a PromiseImpl fails this cast with ClassCastException; binding
        // to this executor and group happens before the main executor sees the promise.
        PromiseImpl promiseImpl = (PromiseImpl) promise;

        promiseImpl.init(context,this,mPromiseGroup,createLog());

        this.mMainExecutor.submit(promiseImpl,cancelWhileConfilct,null,null);
    }

    private Log createLog(){
        ILog iLog = context.getLog();
        return new Log.DefaultLog("promise-exe",iLog);
    }

    @Override
    public Promise submit(Runnable task) {
        PromiseImpl promise = PromiseMainExecutorImpl.createPromise(task);
        submit(promise,false);
        return promise;
    }


    @Override
    public int getPromiseCount() {
        if(mPromiseGroup!= null){

            return mPromiseGroup.getPromiseCount();
        }

        return 0;
    }

    @Override
    public PromiseMainExecutor getMainPromiseExecutor() {
        return mMainExecutor;
    }

    @Override
    public void disposeWhileFinished() {
        // Does nothing once disposed, since there is no handler then.
        Handler hander = getHander();

        if(hander != null){
            // Posted so the flag is set on the handler thread, where the delayed check below also
            // runs.
            hander.post(new Runnable() {
                @Override
                public void run() {
                    if(mPromiseGroup != null){
                        mPromiseGroup.setEnableSubmit(false);
                    }

                    disposeWhileFinished = true;
                }
            });

            // Runs one check only; if promises are still queued at that moment, this call leaves
            // the executor undisposed.
            hander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAndDipose();
                }
            },1500);
        }
    }

    
    /**
     * True after dispose clears the main executor, or when the main executor has no handler.
     */
    public synchronized boolean isDispose(){
        return getHander() == null;
        
    }

    @Override
    public void cancel() {
        if(mPromiseGroup != null){
            // Iterates an array copy so cancelling cannot disturb the loop; null means the group
            // was disposed.
            PromiseImpl[] promisees = mPromiseGroup.get();
            if(promisees == null){
                return ;
            }

            for (PromiseImpl p : promisees){
                if(p != null){
                    p.cancel();
                }
            }
        }
    }

    @Override
    public void addPromiseListener(PromiseListener promiseListener) {
        // A listener equal to one already registered is ignored, and so is any after dispose.
        if(promiseListeners != null && !promiseListeners.contains(promiseListener)){
            promiseListeners.add(promiseListener);
        }
    }

    @Override
    public void removePromiseListener(PromiseListener promiseListener) {
        if(promiseListeners != null){
            promiseListeners.remove(promiseListener);
        }
    }



    public Handler getHander() {

        if(mMainExecutor != null){
            return  mMainExecutor.mHander;
        }
        return null;

    }



    /**
     * After this, getHander returns null, listener lists come back empty and checkAndDipose
     * returns early.
     */
    private   synchronized void dispose(){
        if(mMainExecutor != null){

            mMainExecutor.getPromiseGroupManager().remove(mPromiseGroup);
        }

        mMainExecutor = null;
        mPromiseGroup = null;
        promiseListeners = null;
    }


    /**
     * Returns a copy, so callers may iterate while listeners change; empty after dispose.
     */
    PromiseListener[] getListenrs(){
        if(promiseListeners == null){
            return  new PromiseListener[0];
        }
        return  promiseListeners.toArray(new PromiseListener[0]);
    }

    public PromiseGroup getPromiseGroup(){
        return  mPromiseGroup;
    }




    private boolean disposeWhileFinished = false;


    /**
     * Acts only after disposeWhileFinished has run and before dispose; the main executor's
     * looper-thread check runs before the group is read.
     */
    public void checkAndDipose(){
      if(disposeWhileFinished && mMainExecutor != null && mPromiseGroup != null){
        mMainExecutor.checkIfOnLooperThread();

        if(mPromiseGroup.isEmpty()){
            dispose();
        }
    }
    }


}
