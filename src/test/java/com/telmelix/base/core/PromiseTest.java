/*
 * Exercises promise chains on the shared Sys main executor and on child executors built over it.
 * The tests cover data passing, delays, timeouts, failures, sub-promises, cancellation, listeners,
 * thread counts and loopers of their own. Most tests build a chain, attach Outcome handlers and
 * block in TestSys.run until finalComplete. main is shared by every test in the process, so tests
 * that change its thread size set it back to 3 in a finally block.
 */
package com.telmelix.base.core;

import com.telmelix.TestSys;
import com.telmelix.base.core.impl.PromiseContext;
import com.telmelix.base.core.impl.PromiseImpl;
import com.telmelix.base.core.impl.PromiseInternel;
import com.telmelix.base.sys.Sys;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.telmelix.TestSys.await;
import static com.telmelix.TestSys.run;
import static org.junit.jupiter.api.Assertions.*;

class PromiseTest {

    /**
     * Assigned once in init, before any test runs.
     */
    static PromiseMainExecutor main;

    @BeforeAll
    static void init() {
        main = TestSys.init().getMainExecutor();
    }

    /** Records which handlers ran and what they got. */
    static class Outcome {
        /**
         * Written by the handlers on promise threads and read only after run's latch has opened.
         */
        Object success;
        Object error;
        boolean successRan;
        boolean errorRan;

        /**
         * Adds both handlers and returns the same promise, so the call can wrap a chain inline.
         */
        Promise watch(Promise p) {
            return p.catchSuccess((self, d) -> { successRan = true; success = d; })
                    .catchError((self, d) -> { errorRan = true; error = d; });
        }
    }

    static PromiseError.Type errorType(Object data) {
        // Checks the type first, so a wrong error fails with its value in the message instead of a
        // ClassCastException.
        assertTrue(data instanceof PromiseError, "not a PromiseError: " + data);
        return ((PromiseError) data).getType();
    }

    @Test
    void chainPassesDataToHandlers() throws Exception {
        Outcome o = new Outcome();
        StringBuilder order = new StringBuilder();
        // Data flows 1, then 1 + 1 = 2. The last step is a runnable, and the test requires 2 to
        // pass through it unchanged to both finalComplete and catchSuccess.
        Promise p = o.watch(Promise.build()
                .then((self, emitter, data) -> emitter.accept(1), 1000)
                .then((self, emitter, data) -> emitter.accept((Integer) data + 1), 1000)
                .then(() -> order.append("run")));
        assertEquals(2, run(main, p));
        assertEquals(2, o.success);
        assertEquals("run", order.toString());
        assertFalse(o.errorRan);
    }

    @Test
    void delaysWaitBeforeNextStep() throws Exception {
        long start = System.currentTimeMillis();
        // Only lower bounds are checked, because scheduling can add time but must never shorten a
        // delay.
        run(main, Promise.build().thenDelay(200).then(() -> {}));
        assertTrue(System.currentTimeMillis() - start >= 200);

        start = System.currentTimeMillis();
        // A delay range of 100 to 150 ms must wait at least its minimum.
        run(main, Promise.build().thenDelay(100, 150));
        assertTrue(System.currentTimeMillis() - start >= 100);

        start = System.currentTimeMillis();
        run(main, Promise.build().then((self, emitter, data) -> {
            // The job accepts right after invokeDelay, yet the chain must still take at least 200
            // ms.
            emitter.invokeDelay(200);
            emitter.accept();
        }, 1000));
        assertTrue(System.currentTimeMillis() - start >= 200);
    }

    @Test
    void jobThatNeverAcceptsTimesOut() throws Exception {
        Outcome o = new Outcome();
        // The job returns without accept or reject, so only its 100 ms timeout can end it, as a
        // TIME_OUT PromiseError.
        run(main, o.watch(Promise.build().then((self, emitter, data) -> { }, 100)));
        assertFalse(o.successRan);
        assertEquals(PromiseError.Type.TIME_OUT, errorType(o.error));
    }

    @Test
    void throwingOrRejectingJobEndsInReject() throws Exception {
        RuntimeException boom = new RuntimeException("boom");
        Outcome thrown = new Outcome();
        Promise p = thrown.watch(Promise.build().then((self, emitter, data) -> { throw boom; }, 1000));
        run(main, p);
        // The error data must be the very exception thrown, not a wrapper, and the status must be
        // Reject.
        assertSame(boom, thrown.error);
        assertEquals(Promise.Status.Reject, p.getStatus());

        // a child executor logs the failure through its own context
        Outcome child = new Outcome();
        // The same failure under a child executor built over main with its own context.
        run(PromiseSubmiter.build(new PromiseContext(), main),
                child.watch(Promise.build().then((self, emitter, data) -> { throw boom; }, 1000)));
        assertSame(boom, child.error);

        Outcome rejected = new Outcome();
        run(main, rejected.watch(Promise.build()
                .then((self, emitter, data) -> emitter.reject("bad"), 1000)
                .then(() -> fail("step after reject ran"))));
        // A fail() inside a promise step does not fail the test directly. The test relies on the
        // error still being "bad" and on success never running.
        assertEquals("bad", rejected.error);
        assertFalse(rejected.successRan);
    }

    @Test
    void subPromisesAndInvokedStepsRunBeforeParentGoesOn() throws Exception {
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        Promise p = Promise.build()
                .then((self, emitter, data) -> {
                    // The sub-promise, the runnable and the job are invoked in that order, and
                    // accept follows at once. Even so, all three must run, in invoke order, before
                    // the parent's next step.
                    emitter.invoke(Promise.build().then(() -> order.add("sub")));
                    emitter.invoke(() -> order.add("invokedRun"));
                    emitter.invoke((s, e, d) -> { order.add("invokedJob"); e.accept(); }, 1000);
                    emitter.accept();
                }, 1000)
                .then(() -> order.add("next"));
        run(main, p);
        assertEquals(List.of("sub", "invokedRun", "invokedJob", "next"), order);
    }

    @Test
    void rejectedSubPromiseFailsParent() throws Exception {
        Outcome o = new Outcome();
        run(main, o.watch(Promise.build()
                .then((self, emitter, data) -> {
                    // The sub-promise's rejection data must become the parent's error. The parent
                    // must stop there even though its own job accepted.
                    emitter.invoke(Promise.build().then((s, e, d) -> e.reject("sub failed"), 1000));
                    emitter.accept();
                }, 1000)
                .then(() -> fail("parent went on"))));
        assertEquals("sub failed", o.error);
        assertFalse(o.successRan);
    }

    @Test
    void cancelRejectsWithCancel() throws Exception {
        Outcome o = new Outcome();
        CountDownLatch started = new CountDownLatch(1);
        // The 5000 ms delay keeps the promise active while cancel is called.
        PromiseImpl p = (PromiseImpl) o.watch(Promise.build()
                .then(() -> started.countDown())
                .thenDelay(5000));
        CountDownLatch done = new CountDownLatch(1);
        p.finalComplete((self, d) -> done.countDown());
        main.submit(p);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // the delay step is armed on the looper after the first step detaches
        CountDownLatch onLooper = new CountDownLatch(1);
        Sys.get().postDelay(onLooper::countDown, 100);
        assertTrue(onLooper.await(5, TimeUnit.SECONDS));
        // Cancel during the delay must end the promise rejected with a Cancel PromiseError whose
        // message is "Cancel".
        p.cancel();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(PromiseError.Type.Cancel, errorType(o.error));
        assertEquals("Cancel", ((PromiseError) o.error).getMessage());
        assertTrue(PromiseInternel.isRejectByCancel(p));
    }

    @Test
    void executorCancelRejectsQueuedPromises() throws Exception {
        PromiseExecutor exe = PromiseSubmiter.build(new PromiseContext(), main);
        // With one worker, the blocking promise below holds it, so the queued promise cannot start
        // before cancel.
        main.setThreadSize(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch blocking = new CountDownLatch(1);
        try {
            main.submit(Promise.build().then(() -> {
                blocking.countDown();
                // Blocks the single worker until release; TestSys.await gives up after five
                // seconds.
                await(release);
            }));
            assertTrue(blocking.await(5, TimeUnit.SECONDS));
            Outcome o = new Outcome();
            Promise queued = o.watch(Promise.build().then(() -> fail("cancelled promise ran")));
            CountDownLatch done = new CountDownLatch(1);
            queued.finalComplete((self, d) -> done.countDown());
            exe.submit(queued);
            CountDownLatch onLooper = new CountDownLatch(1);
            // Waits for a runnable posted on the Sys looper after the submit, giving the submit
            // time to reach the executor before cancel.
            Sys.get().post(onLooper::countDown);
            assertTrue(onLooper.await(5, TimeUnit.SECONDS));
            exe.cancel();
            // Freeing the worker after cancel must not let the queued promise run; it must end by
            // Cancel instead.
            release.countDown();
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertFalse(o.successRan);
            assertEquals(PromiseError.Type.Cancel, errorType(o.error));
            assertTrue(PromiseInternel.isRejectByCancel(queued));
        } finally {
            // Restores the size the other tests expect.
            main.setThreadSize(3);
        }
    }

    @Test
    void runnablesRunOnMainAndChildExecutors() throws Exception {
        CountDownLatch ran = new CountDownLatch(2);
        // submit of a bare Runnable returns a promise on both the main and the child executor, and
        // the latch proves both runnables ran.
        Promise a = main.submit(ran::countDown);
        Promise b = PromiseSubmiter.build(new PromiseContext(), main).submit(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertNotNull(a);
        assertNotNull(b);
    }

    @Test
    void childExecutorCountsListensAndDisposes() throws Exception {
        PromiseExecutor exe = PromiseSubmiter.build(new PromiseContext(), main);
        List<String> changes = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch ended = new CountDownLatch(1);
        exe.addPromiseListener((promise, oldStatus, newStatus) -> {
            changes.add(oldStatus + ">" + newStatus);
            if (newStatus == Promise.Status.Accept) {
                ended.countDown();
            }
        });
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch running = new CountDownLatch(1);
        // The job holds in the running state until release, so the count is read while exactly one
        // promise is live.
        exe.submit(Promise.build().then((self, emitter, data) -> {
            running.countDown();
            await(release);
            emitter.accept();
        }, 5000));
        assertTrue(running.await(5, TimeUnit.SECONDS));
        assertEquals(1, exe.getPromiseCount());
        release.countDown();
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        // Each transition is recorded as old>new, and the list must match exactly, so an extra or
        // missing transition fails.
        assertEquals(List.of("Pending>Waiting", "Waiting>Running", "Running>Waiting", "Waiting>Running", "Running>Accept"), changes);

        // After dispose is requested, the test waits 1600 ms on the Sys looper rather than
        // polling, then expects the executor to be disposed.
        exe.disposeWhileFinished();
        CountDownLatch checked = new CountDownLatch(1);
        Sys.get().postDelay(checked::countDown, 1600);
        assertTrue(checked.await(5, TimeUnit.SECONDS));
        assertTrue(PromiseInternel.isDispose(exe));
        // Once the executor is disposed, adding a failing listener must not fire it, and removing
        // null must not throw.
        exe.addPromiseListener((promise, oldStatus, newStatus) -> fail("listener after dispose"));
        exe.removePromiseListener(null);
    }

    @Test
    void threadSizeLetsThatManyRunAtOnce() throws Exception {
        // Four promises each wait until all four are inside. With fewer than four workers the
        // latecomers could not start, the first ones would sit in await until its timeout, and the
        // allIn check would fail.
        main.setThreadSize(4);
        try {
            CountDownLatch allIn = new CountDownLatch(4);
            CountDownLatch done = new CountDownLatch(4);
            for (int i = 0; i < 4; i++) {
                main.submit(Promise.build().then(() -> {
                    allIn.countDown();
                    await(allIn);
                }).finalComplete((self, d) -> done.countDown()));
            }
            assertTrue(allIn.await(5, TimeUnit.SECONDS), "four promises did not run at once");
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } finally {
            main.setThreadSize(3);
        }
    }

    @Test
    void ownLooperGivesSecondMainExecutor() throws Exception {
        HandlerThread thread = new HandlerThread();
        thread.start();
        // getLooper blocks until the new thread has prepared its looper.
        Context context = Context.build(thread.getLooper());
        PromiseMainExecutor second = PromiseSubmiter.build(context);
        // The job's self.getContext() must be the context the second executor was built on.
        assertEquals(true, run(second, Promise.build()
                .then((self, emitter, data) -> emitter.accept(self.getContext() == context), 1000)));
        // The new looper must differ from the one behind Sys.
        assertNotSame(Sys.get().getContext().getLooper(), context.getLooper());
    }

    @Test
    void submitWhileRunningKeepsTheBusyWorker() throws Exception {
        HandlerThread thread = new HandlerThread();
        thread.start();
        PromiseMainExecutor exe = PromiseSubmiter.build(Context.build(thread.getLooper()));
        // Array slots because the lambdas cannot assign locals; they are read only after run has
        // returned.
        Thread[] workers = new Thread[2];
        run(exe, Promise.build()
                .then(() -> {
                    workers[0] = Thread.currentThread();
                    // A submit from inside a running step. The test requires the chain's next step
                    // to stay on the same worker thread.
                    exe.submit(() -> {});
                    // the submit's dispatch runs on the looper before this
                    CountDownLatch dispatched = new CountDownLatch(1);
                    new Handler(thread.getLooper()).post(dispatched::countDown);
                    await(dispatched);
                })
                .then(() -> workers[1] = Thread.currentThread()));
        assertSame(workers[0], workers[1]);
    }

    @Test
    void dumpsAndLogsWriteToConsole() throws Exception {
        // Finished before dumping, so the detail shows status Accept.
        Promise done = Promise.build().then(() -> {});
        run(main, done);
        String out = TestSys.captureOut(() -> {
            // DefaultLog with tag T over ConsoleLog: the sub-log's line and its warning both come
            // out under T, as the checks below expect.
            Log log = new Log.DefaultLog("T", new ILog.ConsoleLog());
            log.i("hello");
            log.newSubLog("sub").w("inner");
            log.e("failed", new IllegalStateException("why"));
            PromiseInternel.printPromiseDetali(done);
            PromiseInternel.printMainExecutorInfo(main);
        });
        // Only substrings are matched, so extra lines in the output do not matter.
        assertTrue(out.contains("I/T: hello"), out);
        assertTrue(out.contains("I/T: sub"), out);
        assertTrue(out.contains("W/T: inner"), out);
        assertTrue(out.contains("E/T: failed"), out);
        assertTrue(out.contains("IllegalStateException: why"), out);
        assertTrue(out.contains("{status:Accept"), out);
        assertTrue(out.contains("[group manager]:"), out);
        assertTrue(out.contains("[Promise-Thread]:"), out);
    }

    @Test
    void timeoutsAndDelaysAreBounded() throws Exception {
        Promise p = Promise.build();
        // A timeout must be at least 1 and at most INFINITE_TIME_OUT, and a delay must not be
        // negative. Each bad value throws while the chain is being built.
        assertThrows(IllegalArgumentException.class, () -> p.then((s, e, d) -> {}, 0));
        assertThrows(IllegalArgumentException.class, () -> p.then((s, e, d) -> {}, Promise.INFINITE_TIME_OUT + 1));
        assertThrows(IllegalArgumentException.class, () -> p.thenDelay(-1));
        // INFINITE_TIME_OUT itself is the largest timeout allowed.
        p.then((s, e, d) -> e.accept(), Promise.INFINITE_TIME_OUT);

        // a max below the min wins: the delay is the max alone
        long start = System.currentTimeMillis();
        run(main, p.thenDelay(5000, 100));
        long spent = System.currentTimeMillis() - start;
        // A time under 5000 ms proves the minimum of 5000 was ignored.
        assertTrue(spent >= 100 && spent < 5000, "spent " + spent);
    }

    @Test
    void secondSubmitOfActivePromiseIsRefused() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        // thenDelay(100) keeps p active while the second submits are tried.
        Promise p = Promise.build().then(runs::incrementAndGet).thenDelay(100)
                .finalComplete((self, d) -> done.countDown());
        main.submit(p);
        // Resubmitting an active promise throws, whether to the same executor or to another one.
        assertThrows(RuntimeException.class, () -> main.submit(p));
        // a refused submit leaves the running promise bound to its first executor
        assertThrows(RuntimeException.class, () -> PromiseSubmiter.build(new PromiseContext(), main).submit(p));
        // After the refused submits, getPromiseSubmiter still returns main.
        assertSame(main, ((PromiseImpl) p).getPromiseSubmiter());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The step ran once, so the refused submits queued nothing.
        assertEquals(1, runs.get());
        assertEquals(Promise.Status.Accept, p.getStatus());
        // a finished promise is refused through the log, not run again
        TestSys.spinUntil(() -> !p.isActive());
        // A finished promise is not run again and no exception escapes; its status stays Accept.
        main.submit(p);
        assertEquals(Promise.Status.Accept, p.getStatus());
    }
}
