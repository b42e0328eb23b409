/*
 * Static helpers that let code outside the package read package-private state of the promise and
 * executor implementations, and print debug dumps to standard output. Each helper casts the public
 * interface to its implementation class, so it throws ClassCastException for any other
 * implementation.
 */
package com.telmelix.base.core.impl;

import com.telmelix.base.core.Promise;
import com.telmelix.base.core.PromiseExecutor;
import com.telmelix.base.core.PromiseMainExecutor;

public class PromiseInternel {
    /**
     * True only when the error callbacks ran while the promise or an ancestor was cancelled.
     */
    public static boolean isRejectByCancel(Promise promise){
        PromiseImpl p = (PromiseImpl) promise;
        return p.isRejectByCancel;
    }
    public static boolean isDispose(PromiseExecutor executor){
        PromiseExecutorImpl p = (PromiseExecutorImpl) executor;
        return p.isDispose();
    }
    /**
     * Prints the main internal fields one per line, including the data value and the parent's
     * toString.
     */
    public static void printPromiseDetali(Promise p){
        PromiseImpl promise = (PromiseImpl)p;
        String strt ="{status:"+promise.getStatus()+"\n"+
                ",data:"+promise.data+"\n"+
                ",hasError:"+promise.hasError+"\n"+
                ",isActive:"+promise.isActive()+"\n"+
                ",mGroup:"+promise.getPromiseGroup()+"\n"+
                ",promiseThread:"+promise.promiseThread+"\n"+
                ",parentPromise:"+promise.parentPromise+"\n"+
                ",emmit:"+promise.emitter+"}";
        System.out.println(strt);
    }
    /**
     * Prints the main group's queue size and promises, then each other group's size and promises,
     * then one line per worker thread.
     */
    public static void printMainExecutorInfo(PromiseMainExecutor executor){
        PromiseMainExecutorImpl exe = (PromiseMainExecutorImpl)executor;
        PromiseGroupManager manager = exe.getPromiseGroupManager();
        System.out.println("[group manager]:");
        PromiseGroup mainGroup = manager.getMainGroup();
        PromiseImpl[] promises = mainGroup.get();
        System.out.println("    mainGroup: size = "+mainGroup.getQueueSize());
        if(promises!=null){
            for(PromiseImpl promise: promises){
                System.out.println("    "+promise);
            }
        }
        // Copies the group set into an array so the loop works on a fixed snapshot.
        PromiseGroup[] groups = manager.mPromiseQueue.mGroupSet.toArray(new PromiseGroup[0]);
        for(int i=0;i<groups.length;i++){
            System.out.println("    group-"+i+": "+groups[i].getQueueSize());
            promises = groups[i].get();
            if(promises!=null){
                for(PromiseImpl promise: promises){
                    System.out.println("    "+promise);
                }
            }
        }
        System.out.println("[Promise-Thread]:");
        PromiseThead[] promiseTheads;
        // Copies the thread list while holding the executor's lock, so printing runs outside that
        // lock on a snapshot.
        synchronized (exe) {
            promiseTheads = exe.threadList.toArray(new PromiseThead[0]);
        }
        for(int i=0;i<promiseTheads.length;i++){
            System.out.println("    "+promiseTheads[i].getINfo());
        }
    }
}
