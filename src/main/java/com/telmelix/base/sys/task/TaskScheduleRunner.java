/*
 * Calls a callback with a schedule name each time its StartPoint comes due, by posting itself on a
 * Handler and asking the StartPoint for the next time after every run. start binds the handler and
 * callback, and stop removes the pending post. dispose also drops all references, so a later run
 * or reschedule does nothing.
 */
package com.telmelix.base.sys.task;

import com.telmelix.base.core.Handler;

public class TaskScheduleRunner implements Runnable {

    private StartPoint startPoint;
    private Handler mHandler;
    private TimeupRunnable mTimeupRunnable =null;

    public TaskScheduleRunner(StartPoint startPoint) {
        this.startPoint = startPoint;
    }

    public boolean start(Handler h, TimeupRunnable runnable){
        mHandler = h;
        mTimeupRunnable =runnable;

        return scheduleNextRun();
    }

    private boolean scheduleNextRun(){
        StartPoint point = startPoint;
        Handler h = mHandler;

        if(point == null || h == null){
            return false;
        }
        long nextTime = point.nextStartTime();
        // A time already past gives a delay of 0. Removing this runner's earlier posts first keeps
        // them from stacking into duplicate runs.
        long delay = nextTime - System.currentTimeMillis();
        if (delay<=0) {
            delay=0;
        }
        h.removeCallbacks(this);
        h.postDelayed(this,delay);//根据调度的到的时间再运行一次调度

        System.out.println("scheduleNextRun, delay : "+ delay);
        return true;
    }

    public void stop(){
        Handler h = mHandler;
        if(h == null){
            return;
        }
        h.removeCallbacks(this);
    }

    @Override
    public void run() {
        TimeupRunnable runnable = mTimeupRunnable;
        StartPoint sp = startPoint;

        if(runnable != null && sp != null){
            // The callback runs before the next time is computed, so a slow callback delays the
            // next post.
            runnable.run(sp.scheduleName);
        }
        scheduleNextRun();
    }

    //dispose =stop+clear

    public void dispose(){
        this.stop();
        mHandler = null;
        mTimeupRunnable = null;
        startPoint = null;
    }

    public  interface TimeupRunnable{
        void run(String scheduleName);
    }

}
