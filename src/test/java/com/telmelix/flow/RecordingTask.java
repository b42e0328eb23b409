/*
 * A FlowTask for tests that records each lifecycle callback as a named event and each real status
 * change. Tests can then wait, with a timeout, until an event has been seen a given number of
 * times. The keep-running work and the wanted child count are public fields each test sets. Events
 * are guarded by the task's monitor, and event wakes every waiter so await recounts after each new
 * one.
 */
package com.telmelix.flow;

import com.telmelix.base.core.Context;
import com.telmelix.base.core.PromiseExecutor;
import com.telmelix.base.sys.task.Task;
import com.telmelix.base.sys.task.TaskConfig;
import com.telmelix.base.sys.task.TaskContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Task for the tests: records its callbacks and status changes; onKeepRunning is set per test.
 */
public class RecordingTask extends FlowTask {

    /**
     * Called by onKeepRunning, which returns its result to the task as the delay.
     */
    public interface KeepRun {
        long run(Context context, PromiseExecutor executor);
    }

    /**
     * Returned by needPromiseSize; tests lower it to control how many children the task wants.
     */
    public int need = 5;
    /**
     * By default keep submits nothing and returns 0.
     */
    public KeepRun keep = (context, executor) -> 0;
    /**
     * A synchronized list, because status changes come from task threads while tests read it.
     */
    public final List<Status> statuses = Collections.synchronizedList(new ArrayList<>());
    /**
     * Guarded by this object's monitor; outside code only sees copies from events().
     */
    private final List<String> events = new ArrayList<>();

    public RecordingTask(TaskConfig config) {
        super(config);
    }

    /** A TaskContext that records onTaskStartUp and onTaskTerminate on the task. */
    public static TaskContext context() {
        // Only onTaskStartUp and onTaskTerminate are recorded; no other context callback is
        // overridden.
        return new TaskContext() {
            public void onTaskStartUp(Task task) {
                ((RecordingTask) task).event("onTaskStartUp");
            }

            public void onTaskTerminate(Task task) {
                ((RecordingTask) task).event("terminate");
            }
        };
    }

    /**
     * Called from task threads; notifyAll wakes every await so each can recount.
     */
    synchronized void event(String event) {
        events.add(event);
        notifyAll();
    }

    public synchronized List<String> events() {
        // The copy is taken under the lock, so callers can scan it while new events are still
        // being added.
        return new ArrayList<>(events);
    }

    /** Waits until the event has been seen the given number of times. */
    public synchronized void await(String event, int times) throws InterruptedException {
        // One 10 s deadline covers all wakeups; each loop waits only the time left, and once that
        // runs out the assertion fails and lists the events seen.
        long end = System.currentTimeMillis() + 10000;
        while (Collections.frequency(events, event) < times) {
            long left = end - System.currentTimeMillis();
            assertTrue(left > 0, "no " + times + " x " + event + " in " + events);
            // wait releases the monitor so event can add from other threads.
            wait(left);
        }
    }

    @Override
    public synchronized boolean setStatus(Status status) {
        // Only real changes are recorded, so setting the same status again adds nothing; the lock
        // keeps the list in the order set.
        boolean changed = super.setStatus(status);
        if (changed) {
            statuses.add(status);
        }
        return changed;
    }

    @Override
    public int needPromiseSize() {
        return need;
    }

    @Override
    public void dispose() {
        event("dispose");
    }

    @Override
    protected void onStartup(Context context, PromiseExecutor executor) {
        context.getLog().i(getName(), "started");
        event("startup");
    }

    @Override
    protected long onKeepRunning(Context context, PromiseExecutor executor) {
        // The event is recorded only after the test's callback returns, so a test that sees "keep"
        // knows the callback's submits are done.
        long delay = keep.run(context, executor);
        event("keep");
        return delay;
    }

    @Override
    protected void onTimeup(Context context, PromiseExecutor executor, String scheduleName) {
        event("timeup:" + scheduleName);
    }

    @Override
    protected void onShutdown(Context context) {
        event("shutdown");
    }

    @Override
    protected void onSleep(Context context) {
        event("sleep");
    }
}
