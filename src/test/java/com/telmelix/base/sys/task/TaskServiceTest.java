/*
 * Checks how TaskService drives a RecordingTask through its life. This covers startup, the
 * keep-running loop that refills child promises, sleeping until a schedule point, stopping and
 * starting again, and cancelling children on an immediate shutdown. One TaskService over one Sys
 * context is shared by all tests, and each test uses its own named task in its own temp folder.
 * The tests sync with the task threads through RecordingTask.await on recorded events.
 */
package com.telmelix.base.sys.task;

import com.telmelix.TestSys;
import com.telmelix.base.core.Promise;
import com.telmelix.base.core.PromiseError;
import com.telmelix.base.sys.Sys;
import com.telmelix.flow.RecordingTask;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.telmelix.TestSys.await;
import static org.junit.jupiter.api.Assertions.*;

class TaskServiceTest {

    /**
     * Built once in init and shared by every test, so a test must shut its task down before it
     * ends.
     */
    static TaskService service;

    @BeforeAll
    static void init() {
        service = new TaskService(TestSys.init().getContext());
    }

    static RecordingTask task(File dir, String name) {
        RecordingTask task = new RecordingTask(new TaskConfig(dir));
        task.setName(name);
        return task;
    }

    @Test
    void keepRunningLoopAsksAgainAsChildrenEnd(@TempDir File dir) throws Exception {
        RecordingTask task = task(dir, "filling");
        // The task wants two children at a time.
        task.need = 2;
        // each child outlives the returned delay, so the task fills up and goes RUNNING
        task.keep = (context, executor) -> {
            // Each keep call submits one 300 ms child and asks to be called again after 50 ms.
            executor.submit(Promise.build().thenDelay(300));
            return 50;
        };
        service.startup(RecordingTask.context(), task);
        task.await("onTaskStartUp", 1);
        // Six keep calls with at most two live children can only happen if children end and the
        // loop asks again.
        task.await("keep", 6);
        assertEquals(Task.Status.START_UP, task.statuses.get(0));
        assertTrue(task.statuses.contains(Task.Status.KEEP_RUNNING));
        assertTrue(task.statuses.contains(Task.Status.RUNNING));
        task.shutdownImmediately();
        task.await("terminate", 1);
    }

    @Test
    void idleTaskSleepsAndScheduleWakesIt(@TempDir File dir) throws Exception {
        RecordingTask task = task(dir, "sleeping");
        // Sets a schedule point two whole seconds ahead by the local clock.
        LocalTime at = LocalTime.now().plusSeconds(2);
        StartPoint point = new StartPoint(at.getHour(), at.getMinute(), at.getSecond());
        task.addScheduleTime(point, "morning");
        service.startup(RecordingTask.context(), task);
        // There is no keep work and a schedule is pending, so the task goes to SLEEP before the
        // time comes.
        task.await("sleep", 1);
        assertEquals(Task.Status.SLEEP, task.getStatus());
        task.await("timeup:morning", 1);
        // When the time comes, onTimeup runs with the schedule's name, then keep is called again
        // and the task goes back to sleep.
        task.await("keep", 2);
        task.await("sleep", 2);
        // the point is re-armed for the same time tomorrow
        assertTrue(point.nextStartTime() - System.currentTimeMillis() > TimeUnit.HOURS.toMillis(23));
        task.shutdownAndWait();
        task.await("terminate", 1);
    }

    @Test
    void stopShutsDownAndTaskStartsAgain(@TempDir File dir) throws Exception {
        RecordingTask task = task(dir, "restarting");
        // Keep adds no children and asks to be called again every 50 ms.
        task.keep = (context, executor) -> 50;
        TaskContext context = RecordingTask.context();
        service.startup(context, task);
        task.await("keep", 2);
        Object keeper = TaskService.getRunObject(task);
        service.startup(context, task);
        // A second startup while running keeps the same run object, so the task is not started
        // twice.
        assertSame(keeper, TaskService.getRunObject(task));

        task.shutdownAndWait();
        task.await("terminate", 1);
        List<String> events = task.events();
        // A stop ends with shutdown, dispose and terminate, in that order.
        assertEquals(List.of("shutdown", "dispose", "terminate"), events.subList(events.size() - 3, events.size()));
        List<Task.Status> statuses = task.statuses;
        assertEquals(Task.Status.SHUT_DOWN, statuses.get(statuses.size() - 1));
        // STOPING comes right before SHUT_DOWN in the recorded statuses.
        assertEquals(Task.Status.STOPING, statuses.get(statuses.size() - 2));
        assertFalse(task.isRunning());

        // runObj is cleared right after onTaskTerminate returns
        TestSys.spinUntil(() -> TaskService.getRunObject(task) == null);
        service.startup(context, task);
        // After the run object is cleared, a new startup runs the task again, so "startup" is seen
        // twice.
        task.await("startup", 2);
        task.shutdownAndWait();
        task.await("terminate", 2);
    }

    @Test
    void shutdownImmediatelyCancelsWaitingChildren(@TempDir File dir) throws Exception {
        RecordingTask task = task(dir, "t3b");
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger cancelled = new AtomicInteger();
        // Submits three more children than the executor has threads, so at least three wait in the
        // queue while the rest block on release.
        int threads = Sys.get().getMainExecutor().getThreadSize();
        CountDownLatch ended = new CountDownLatch(threads + 3);
        task.keep = (context, executor) -> {
            for (int i = 0; i < threads + 3; i++) {
                executor.submit(Promise.build()
                        .then(() -> await(release))
                        .catchError((self, data) -> {
                            if (data instanceof PromiseError && ((PromiseError) data).getType() == PromiseError.Type.Cancel) {
                                cancelled.incrementAndGet();
                            }
                        })
                        .finalComplete((self, data) -> ended.countDown()));
            }
            return 0;
        };
        service.startup(RecordingTask.context(), task);
        task.await("keep", 1);
        // the children's submits are posted to the looper: let them reach the queue
        CountDownLatch queued = new CountDownLatch(1);
        // This task is posted after the children's submits, so by the time it runs they are
        // queued.
        Sys.get().post(queued::countDown);
        assertTrue(queued.await(5, TimeUnit.SECONDS));
        task.shutdownImmediately();
        // Release comes after the shutdown: children already running may finish normally, but
        // queued ones should already be cancelled.
        release.countDown();
        task.await("terminate", 1);
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        // At least the three children that had no thread must end with a Cancel error.
        assertTrue(cancelled.get() >= 3, "cancelled " + cancelled.get());
    }

    @Test
    void childEndingDuringStopDoesNotUndoIt(@TempDir File dir) throws Exception {
        RecordingTask task = task(dir, "t3c");
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        CountDownLatch running = new CountDownLatch(2);
        CountDownLatch terminated = new CountDownLatch(1);
        AtomicInteger calls = new AtomicInteger();
        task.keep = (context, executor) -> {
            // Only the first keep call submits children: two that block on first and second.
            if (calls.getAndIncrement() == 0) {
                executor.submit(() -> { running.countDown(); await(first); });
                executor.submit(() -> { running.countDown(); await(second); });
            }
            // The long delay keeps the main promise waiting while the stop happens.
            return 5000;
        };
        // An array holder lets the anonymous context read the keeper that the test thread stores
        // later.
        TaskPromiseKeeper[] keeper = new TaskPromiseKeeper[1];
        TaskContext context = new TaskContext() {
            // called by the stop once STOPING is set: the first child ends right then
            public void onRequestStoping(Task t) {
                first.countDown();
                // Holds the stop until the keeper is down to one promise, so the first child's end
                // lands while the task is STOPING.
                TestSys.spinUntil(() -> keeper[0].getPromiseCount() == 1);
            }

            public void onTaskTerminate(Task t) {
                terminated.countDown();
            }
        };
        service.startup(context, task);
        assertTrue(running.await(5, TimeUnit.SECONDS));
        keeper[0] = (TaskPromiseKeeper) TaskService.getRunObject(task);
        // the main promise waits out its delay
        TestSys.spinUntil(() -> keeper[0].taskPromise.getStatus() == Promise.Status.Detach);
        task.shutdownAndWait();
        // The stop must finish and terminate within four seconds even though the second child is
        // still blocked.
        assertTrue(terminated.await(4, TimeUnit.SECONDS));
        // Keep ran only once: the child ending during the stop did not start a new keep call.
        assertEquals(1, calls.get());
        // Releases the last child so no executor thread is left blocked.
        second.countDown();
    }
}
