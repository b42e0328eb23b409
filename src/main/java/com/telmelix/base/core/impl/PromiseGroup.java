/*
 * Keeps a synchronized queue of promises with a process-wide numeric ID and a running count.
 * Promises can be pushed to either end and are polled from the front; dispose drops the queue,
 * after which every accessor treats the group as empty and adds are silently ignored. The count
 * moves only through onStartPromise and _onEndPromise.
 */
package com.telmelix.base.core.impl;

import com.telmelix.base.core.Promise;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

abstract class PromiseGroup {

    private LinkedList<PromiseImpl> mQueue = new LinkedList<>();

    /**
     * Shared by all groups, so IDs are 0, 1, 2 and so on in construction order across the process.
     */
    static AtomicInteger idGenerater = new AtomicInteger(0);

    final Integer ID ;

    private boolean enableSubmit = true;

    private boolean cancelRunning = true;

    private AtomicInteger mProimiseCount = new AtomicInteger(0);




    protected synchronized PromiseImpl[] get(){
        if(mQueue == null){
            return  null;
        }

        return mQueue.toArray(new PromiseImpl[0]);
    }

    public synchronized int getQueueSize(){
        if(mQueue == null){
            return  0;
        }
        return  mQueue.size();
    }

    /**
     * 获取等待中以及运行中的总任务数
     */
    public synchronized int getPromiseCount(){
        return mProimiseCount.get();
    }

    public boolean isEnableSubmit() {
        // Returns false after dispose even if the flag was set back to true.
        return mQueue != null && enableSubmit;
    }

    public void setEnableSubmit(boolean enableSubmit) {
        this.enableSubmit = enableSubmit;
    }


    public synchronized void dispose(){
        this.enableSubmit = false;
        this.mQueue = null;
    }

    PromiseGroup(){
        ID = idGenerater.getAndIncrement();
    }


    public final synchronized void addFirst(PromiseImpl promise) {
        if(mQueue == null){
            return;
        }



        // The disposed check comes first, so a null promise throws only while the queue exists.
        if(promise == null){
            throw  new RuntimeException();
        }

        mQueue.addFirst(promise);
    }


    public final synchronized void addLast(PromiseImpl promise) {
        if(mQueue == null){
            return;
        }

        if(promise ==null){
            throw  new RuntimeException();
        }
        mQueue.addLast(promise);
    }


    public final synchronized  float getWeight() {
        return 20;
    }


    public final synchronized PromiseImpl poll() {
        if(mQueue == null){
            return  null;
        }
        try{
            // removeFirst throws on an empty list; the catch turns that into the null return.
            return mQueue.removeFirst();
        }catch(NoSuchElementException ex){

        }
        return null;
    }

    public   synchronized boolean isEmpty(){
        if(mQueue == null){
            return  true;
        }

        return mQueue.isEmpty();
    }

    public void onStatusChanged(Promise promise, Promise.Status oldStatus,Promise.Status newStatus) {


    }

    public void _onEndPromise(Promise promise){
        mProimiseCount.decrementAndGet();
    }

    public void onStartPromise(Promise promise){
        mProimiseCount.incrementAndGet();
    }
}
