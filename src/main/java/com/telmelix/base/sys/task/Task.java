/*
 * Abstract long-running job driven by a TaskPromiseKeeper. TaskService.startup stores the keeper
 * in runObj, and the keeper calls the on* hooks and moves status through the Status values.
 * Schedule points must be added before the startup job runs, because the keeper copies the list at
 * that moment. needPromiseSize tells the keeper how many child promises to keep active.
 */
package com.telmelix.base.sys.task;

import com.telmelix.base.core.Context;
import com.telmelix.base.core.PromiseExecutor;

import java.util.ArrayList;

public abstract  class Task {

    /**
     * Holds the TaskPromiseKeeper while the task runs and is reset to null when it completes;
     * TaskService treats a non-null value as "already started" and refuses a second start.
     */
    Object runObj;
    Status status=Status.READY;

    private TaskConfig taskConfig;

    public Task(TaskConfig config){
        taskConfig=config;
    }
    public TaskConfig getTaskConfig() {
        return taskConfig;
    }

    /**
     * Both shutdown methods do nothing before startup or after completion, when runObj is not a
     * keeper.
     */
    public void shutdownAndWait() {
        if (runObj instanceof  TaskPromiseKeeper) {
            TaskPromiseKeeper tKeep= (TaskPromiseKeeper) runObj;
            tKeep.stop();
        }
    }
    public void shutdownImmediately(){
        if (runObj instanceof  TaskPromiseKeeper) {
            TaskPromiseKeeper tKeep= (TaskPromiseKeeper) runObj;
            tKeep.stop();
            // Unlike shutdownAndWait, this also cancels the promises that the keeper's group still
            // holds.
            tKeep.cancelWaitingPromise();
        }
    }

    public void dispose(){

    }

    public enum Status {
        READY, START_UP,SHUT_DOWN,STOPING,RUNNING,KEEP_RUNNING,SLEEP
    }

    /**
     * Example: a task in SLEEP or STOPING counts as running; only READY and SHUT_DOWN do not.
     */
    public boolean isRunning(){
        return  getStatus() != Status.READY &&  getStatus() != Status.SHUT_DOWN;
    }


    public abstract String getName();

    /**
     * Target count of active child promises. At or above it, the keep-run job marks the task
     * RUNNING and does not call onKeepRunning.
     */
    public int needPromiseSize(){
        return 5;
    }

    ArrayList<StartPoint> mScheduleStartPointList = new ArrayList<>();
    public void addScheduleTime(StartPoint startPoint, String scheduleName){
        startPoint.scheduleName = scheduleName;
        mScheduleStartPointList.add(startPoint);
    }

    protected  abstract void onStartup(Context context, PromiseExecutor executor);
    /**
     * Returns a delay in ms. A positive value queues that wait and then another keep-run job; zero
     * or less leads to the idle check.
     */
    protected abstract long onKeepRunning(Context context, PromiseExecutor executor);
    protected abstract void onTimeup(Context context, PromiseExecutor executor,String scheduleName);
    protected abstract void onShutdown(Context context);
    protected abstract void onSleep(Context context);

    public Status getStatus() {
        return status;
    }
    /**
     * Returns false when the status is unchanged, so callers can run a transition's side effect
     * only once. A stopping task only goes on to SHUT_DOWN, so a child promise ending during the
     * stop cannot undo it.
     */
    public synchronized boolean setStatus(Task.Status status) {
        if (this.status==status || (this.status==Status.STOPING && status!=Status.SHUT_DOWN)) {
            return false;
        }
        this.status = status;
        return true;
    }



}
