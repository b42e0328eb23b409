/*
 * Starts a Task by building a TaskPromiseKeeper, a PromiseExecutorImpl that reports to it, and a
 * named main promise whose first job is the keeper's startup job, then submits that promise to the
 * Sys main executor. The Service identity methods return null, and the parameter methods are
 * overridden to store and return nothing.
 */
package com.telmelix.base.sys.task;

import com.telmelix.base.core.Context;
import com.telmelix.base.core.Promise;
import com.telmelix.base.core.impl.PromiseExecutorImpl;
import com.telmelix.base.core.impl.PromiseImpl;
import com.telmelix.base.core.impl.PromiseMainExecutorImpl;
import com.telmelix.base.sys.Service;
import com.telmelix.base.sys.Sys;

public class TaskService extends Service {

    public static final String TAG = TaskService.class.getSimpleName();


    public TaskService(Context context) {
        super(context);
    }


    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getDecription() {
        return null;
    }

    @Override
    public String getSchema() {
        return null;
    }

    @Override
    public String getHost() {
        return null;
    }



    @Override
    public String getParam(String name) {
        return null;
    }

    @Override
    public void putParam(String name, String value) {

    }

    public void startup(TaskContext taskContext, Task task) {
        // Throws if Sys.init has not run or if the main executor is not a PromiseMainExecutorImpl.
        PromiseMainExecutorImpl mainExecutor = (PromiseMainExecutorImpl) Sys.get().getMainExecutor();

        TaskPromiseKeeper tKeep;
        // Locking on the task lets only one of several concurrent startup calls create a keeper; a
        // task that is already started returns here with no effect.
        synchronized (task) {
            if(task.runObj!=null){
                return;
            }
            tKeep = new TaskPromiseKeeper();
            task.runObj = tKeep;
        }

        //直接转向tKeep处理
        PromiseExecutorImpl executor = new PromiseExecutorImpl(taskContext, mainExecutor, tKeep);
        // The keeper's fields are all set before submit, so the startup job never sees them as
        // null.
        tKeep.executor = executor;


        tKeep.context = taskContext;
        tKeep.task = task;


        Promise promise = Promise.build(); //一个task相当于一个空的promise
        tKeep.taskPromise = (PromiseImpl) promise;
        promise.name( task.getName()+"-main-promise");
        promise.then(tKeep.crateStartupJob(), Promise.INFINITE_TIME_OUT);  //one promise one startupjob
        promise.catchError(tKeep);
        promise.finalComplete(tKeep);

        // 提交给主执行器执行
        taskContext.getLog().i(TAG, "开始执行任务："+task.getName());
        mainExecutor.submit(promise, false);


    }

    public static Object getRunObject(Task task) {
        return task.runObj;
    }
}
