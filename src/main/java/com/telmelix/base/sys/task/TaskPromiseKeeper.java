/*
 * Runs one Task as a main promise and also serves as the executor group of its child promises,
 * overriding the hooks for each child's start and end. The startup job calls onStartup, chains the
 * first keep-run job, arms the schedule runners and notifies the context. Each keep-run job hands
 * queued schedule names to onTimeup. It then marks the task RUNNING when enough children are
 * active, or calls onKeepRunning and either loops or checks for idle. Child endings, child starts
 * and timeups start new keep-run jobs. stop sets STOPING, and doComplete shuts the task down and
 * drops its references.
 */
package com.telmelix.base.sys.task;

import com.telmelix.base.core.Handler;
import com.telmelix.base.core.Promise;
import com.telmelix.base.core.PromiseMainExecutor;
import com.telmelix.base.core.impl.PromiseEmitter;
import com.telmelix.base.core.impl.PromiseExecutorGroup;
import com.telmelix.base.core.impl.PromiseExecutorImpl;
import com.telmelix.base.core.impl.PromiseImpl;
import com.telmelix.base.core.impl.PromiseMainExecutorImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskPromiseKeeper extends PromiseExecutorGroup  implements Promise.Complete ,Promise.Error {
    /**
     * taskPromise, context, task and executor are set by TaskService.startup before the promise is
     * submitted; doComplete sets task, taskPromise and context back to null.
     */
    PromiseImpl taskPromise = null;
    TaskContext context = null;
    Task task = null;
    PromiseExecutorImpl executor = null;
    private ArrayList<TaskScheduleRunner> mScheduleRunnable = new ArrayList<>();
    private static final long LONG_TIME=Promise.INFINITE_TIME_OUT;
    /**
     * Names of schedules that fired but have not been handed to the task yet. Schedule runners
     * fill it and keep-run jobs drain it, so it is a synchronized list.
     */
    private List<String> timeUpScheduleName = Collections.synchronizedList(new ArrayList<String>());

    public Promise.Job crateStartupJob() {
        return new Promise.Job() {
            @Override
            public void doJob(Promise promise, Promise.Emitter emitter, Object data) {
                // START_UP is set before onStartup, so isRunning is already true inside the hook.
                task.setStatus(Task.Status.START_UP);

                task.onStartup(context, executor);
                emitter.invoke(createKeepRunJob(),LONG_TIME);

                prepareScheduleTime();

                context.onTaskStartUp(task);
                emitter.accept();

            }
        };
    }


    private void prepareScheduleTime() {
        // A copy, so later addScheduleTime calls do not change this set of runners.
        List<StartPoint> scheduleList = new ArrayList<>(task.mScheduleStartPointList);

        Handler h = executor.getHander();

        TaskScheduleRunner.TimeupRunnable timeupRun = new TaskScheduleRunner.TimeupRunnable() { //相当于 一个event
            @Override
            public void run(String scheudleName) {

                System.out.println("scheduleNextRun, new job : "+ scheudleName);
                timeUpScheduleName.add(scheudleName);

                // Timeups during START_UP or STOPING are only queued here; a later keep-run job
                // hands them to the task, or stopScheduleTimeJob clears them.
                if(task.getStatus() == Task.Status.SLEEP
                        || task.getStatus() == Task.Status.RUNNING
                        || task.getStatus() == Task.Status.KEEP_RUNNING)
                    runAnotherKeepRunningNow();
            }
        };

        for(StartPoint item :  scheduleList){
            TaskScheduleRunner runner = new TaskScheduleRunner(item);
            runner.start(h,timeupRun);//把timeupRun交给runner

            mScheduleRunnable.add(runner);
        }

    }



    /**
     * Does nothing when the main promise has no emitter; the timeup then stays queued for a later
     * keep-run job.
     */
    private void runAnotherKeepRunningNow() {
        PromiseEmitter emitter = taskPromise.getPromiseEmitter();
        if(emitter != null){
            emitter.invoke(createKeepRunJob(),LONG_TIME);
            emitter.accept();
        }
    }

    public void stop(){
        // STOPING is set first so the next keep-run job takes the stop branch. An exception from
        // onRequestStoping is swallowed so the stop still goes on.
        task.setStatus(Task.Status.STOPING);

        PromiseEmitter emitter = taskPromise.getPromiseEmitter();
        if (context!=null) {
            try {
                context.onRequestStoping(task);
            }catch (Exception ignore){

            }
        }
        if(emitter != null){
            emitter.accept();
        }

        //给阻塞的线程发送中断信号
        PromiseMainExecutor mainExe = executor.getMainPromiseExecutor();
        ((PromiseMainExecutorImpl) mainExe).killThreadIfBlocked();
    }

    public void cancelWaitingPromise(){
        PromiseImpl[] promises = super.get();
        if (promises!=null) {
            for (PromiseImpl t : promises) {
                if (t!=null) {
                    t.cancel();
                }
            }
        }
    }

    private void stopScheduleTimeJob(){
        // Disposing a runner removes its pending post and clears its references, so a run already
        // in progress does not reschedule.
        ArrayList<TaskScheduleRunner> runners = mScheduleRunnable;
        if(runners != null){
            for(TaskScheduleRunner runner : runners){
                runner.dispose();
            }
            runners.clear();
        }
        // Queued names are dropped as well, so onTimeup is not called after this point.
        timeUpScheduleName.clear();
    }

    public Promise.Job createKeepRunJob() {
        return new Promise.Job() {
            @Override
            public void doJob(Promise promise, Promise.Emitter emitter, Object data) {
                // Keep-run jobs must run on the task's own main promise; on any other promise they
                // throw.
                if(promise != taskPromise){
                    throw new IllegalStateException("createKeepRunJob error");
                }

                Task.Status status = task.getStatus();

                System.out.println("createKeepRunJob: "+status);

                if (status==Task.Status.STOPING) {
                    // Stop branch: the runners are disposed, the idle check may call accept when
                    // nothing is left, and accept is then called here in any case.
                    stopScheduleTimeJob();
                    checkIdleStatus();
                    emitter.accept();
                    return;
                }


                if (timeUpScheduleName.size()!=0) {
                    ArrayList<String> timeupNames;
                    // Copied and cleared under the list's lock, so a timeup that fires meanwhile
                    // is not lost.
                    synchronized (timeUpScheduleName) {
                        timeupNames = new ArrayList<>(timeUpScheduleName);
                        timeUpScheduleName.clear();
                    }
                    // Each queued name gets its own onTimeup call in firing order, so a schedule
                    // that fired twice is delivered twice.
                    for (String scheduleName : timeupNames){
                        context.getLog().i("KEERP", "onTimeup: "+timeupNames);
                        task.onTimeup(context, executor, scheduleName);
                    }
                }

                int currentPromiseCount = getPromiseCount();

                // Example with needPromiseSize 5: with 5 active children the task becomes RUNNING
                // and this chain ends, and a child ending later restarts it through _onEndPromise.
                // With 3 children, onKeepRunning is called.
                if (currentPromiseCount>=task.needPromiseSize()) {
                    task.setStatus(Task.Status.RUNNING);

                }else{

                    task.setStatus(Task.Status.KEEP_RUNNING);
                    context.getLog().i("KEERP", "keep running...");
                    long delayTime =task.onKeepRunning(context, executor);        // 处理子类的业务逻辑

                    if (delayTime>0) { //继续压入当前job
                        // A delay of 1000 waits 1000 ms and then runs a new keep-run job. This
                        // repeats until enough children are active or the hook returns 0 or less.
                        emitter.invokeDelay(delayTime);
                        emitter.invoke(createKeepRunJob(),LONG_TIME);//这个是loop
                        emitter.accept();
                        return;

                    }else{
                        checkIdleStatus();

                    }


                }

            }
        };
    }

//改进任务类的状态
    private void checkIdleStatus() {
        int promiseCount = getPromiseCount();

        PromiseEmitter emitter = taskPromise.getPromiseEmitter();

        boolean isIdle = promiseCount==0 &&  !taskPromise.hasJob()&& taskPromise.isDependencePromiseEmpty() && emitter!=null&&timeUpScheduleName.isEmpty();
        System.out.println("checkIdleStatus: isIdle : "+isIdle);

        if (!isIdle) {
            return;
        }

        // Acts only when idle. A stopping task calls accept on the main promise's emitter.
        // Otherwise only the first change to SLEEP calls onSleep, because setStatus refuses a
        // repeat.
        if (task.getStatus()==Task.Status.STOPING) {
            emitter.accept();

        }else{
            if(task.setStatus(Task.Status.SLEEP)) { //这里是线程安全的
                task.onSleep(context);
            }
        }
    }

    @Override
    public void doError(Promise promise, Object rejectData) {
        // Rejections are only logged. A Throwable keeps its stack trace, and a null value logs a
        // fixed message.
        if (rejectData instanceof Throwable) {
            Throwable th= (Throwable) rejectData;
            context.getLog().e(TaskService.TAG, th.getMessage(),th);

        }else{
            context.getLog().e(TaskService.TAG, rejectData!=null?rejectData.toString() : "未知错误");

        }
    }



    @Override
    public void doComplete(Promise promise, Object data) {
        // Runs when the main promise finishes. Runners stop first so no timeup reaches a finished
        // task. SHUT_DOWN and dispose run even if onShutdown throws, but the exception then skips
        // onTaskTerminate and the clearing below.
        stopScheduleTimeJob();

        try {
            task.onShutdown(context);
        }finally {
            task.setStatus(Task.Status.SHUT_DOWN);
            task.dispose();
        }

        context.onTaskTerminate(task);

        context.getLog().i(task.getName(), "任务执行完成: "+promise.getStatus());
        // Clearing runObj lets TaskService.startup start the same Task again, and clearing task
        // makes later _onEndPromise calls return early.
        task.runObj=null;
        task=null;
        taskPromise=null;
        context=null;
    }


    @Override
    public void _onEndPromise(Promise sub) {
        super._onEndPromise(sub);
        // A child that ends after doComplete (a cancelled or still running one) has no task left.
        if (task==null) {
            return;
        }
        int count=getPromiseCount();

        // Example: with needPromiseSize 5, a child ending and leaving 4 runs a new keep-run job at
        // once, but only if the status actually changes to KEEP_RUNNING; a RUNNING task left with 0
        // does the same, any other task at 0 gets the idle check instead.
        if (count<task.needPromiseSize() && (count>0 || task.getStatus()==Task.Status.RUNNING)) {
            Promise.Emitter emitter=taskPromise.getPromiseEmitter();

            // setStatus refuses the change when the task is already KEEP_RUNNING or is STOPING, so
            // no second chain starts and no new job starts during a stop.
            if (emitter!=null && task.setStatus(Task.Status.KEEP_RUNNING)) {
                emitter.invoke(createKeepRunJob(), LONG_TIME); //因为计数已减 相当于free容量 tofill足够数量的keepjob
                emitter.accept();
            }

        }else{
            // Covers a count at or above needPromiseSize and a task at 0 that is not RUNNING; the
            // idle check may move it to SLEEP or, when stopping, call accept.
            checkIdleStatus();
        }

    }

    @Override
    public void onStartPromise(Promise promise) {
        super.onStartPromise(promise);
        // Example with needPromiseSize 5: only a sixth active child marks the task RUNNING here;
        // at exactly 5 the keep-run job sets the status.
        int count =getPromiseCount();

        if (count>task.needPromiseSize()) {
            task.setStatus(Task.Status.RUNNING);
        }

        // A child that starts while the task sleeps wakes the keep-run chain at once.
        if (task.getStatus()==Task.Status.SLEEP) {
            runAnotherKeepRunningNow();
        }

    }
}
