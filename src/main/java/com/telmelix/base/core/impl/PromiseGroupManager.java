/*
 * Routes promises to either the main group, held directly, or a PromiseQueue holding all other
 * groups, and hands them out with the main group first. Counts add the main group's figures to the
 * queue's.
 */
package com.telmelix.base.core.impl;

public class PromiseGroupManager {



    PromiseQueue mPromiseQueue;

    private PromiseGroup mainGroup;

    public PromiseGroup getMainGroup() {
        return mainGroup;
    }

    public void setMainGroup(PromiseGroup mainGroup) {
        this.mainGroup = mainGroup;
    }

    public PromiseGroupManager(){
        mPromiseQueue = new PromiseQueue();

    }


    public void addFirst(PromiseGroup group,PromiseImpl promise){
        if(promise == null){
            return;
        }

        if(group == mainGroup){
            group.addFirst(promise);
            return;
        }

        this.mPromiseQueue.addFirst(group,promise);
    }

    public void addLast(PromiseGroup group,PromiseImpl promise){

        if(promise == null){
            return ;
        }

        if(group == mainGroup){
            group.addLast(promise);
            return;
        }

        this.mPromiseQueue.addLast(group,promise);
    }


    public int totalPromiseSize(){
        int promiseCount = 0;
        if(mainGroup !=null){
            promiseCount = mainGroup.getPromiseCount();
        }
        return  mPromiseQueue.getPromiseCount() + promiseCount;
    }

    public int getWaittingPromiseSize(){

        int waitingSize = 0;
        if(mainGroup != null){
            waitingSize = mainGroup.getQueueSize();
        }
        return  mPromiseQueue.getWaitingSize() + waitingSize;
    }

    /**
     * mainGroup must be set before this is called, as it is polled without a null check. Example:
     * one promise in the main group and two in other groups yields the main one first, then the
     * queue's.
     */
    public PromiseImpl nextPromise(){

        PromiseImpl promise;
        synchronized (this) {
            promise = mainGroup.poll();
            if (promise != null) {
                return promise;
            }
        }
        return mPromiseQueue.poll();
    }

    /**
     * Searches only the PromiseQueue; the main group is not checked.
     */
    public boolean hasGroup(int groupId){
        return mPromiseQueue.findGroup(groupId) != null;
    }

    public void remove(PromiseGroup promiseGroup) {
        mPromiseQueue.deleate(promiseGroup);
    }
}
