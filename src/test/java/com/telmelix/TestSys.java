/*
 * Test helpers shared by the suites. init gives the one Sys, run submits a promise and blocks
 * until it finishes, await and spinUntil bound their waits to five seconds, and captureOut records
 * console output. The latches let a test thread read results written on promise threads once they
 * open.
 */
package com.telmelix;

import com.telmelix.base.core.Promise;
import com.telmelix.base.core.PromiseSubmiter;
import com.telmelix.base.sys.Sys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sys is one per process: every test class shares one initialised on a temporary folder.
 */
public final class TestSys {

    public static synchronized Sys init() {
        // Synchronized so test classes starting together don't both call Sys.init.
        if (Sys.get() == null) {
            try {
                Sys.init(Files.createTempDirectory("sys").toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Sys.get();
    }

    /**
     * Submits the promise and waits for its finalComplete; returns the data it got.
     */
    public static Object run(PromiseSubmiter executor, Promise promise) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Object[] data = new Object[1];
        // Registered before submit so a fast promise cannot finish unseen. The array holds the
        // data because a lambda cannot assign a local.
        promise.finalComplete((self, d) -> {
            data[0] = d;
            done.countDown();
        });
        executor.submit(promise);
        // After ten seconds the test fails instead of hanging. Once the latch opens, data[0] is
        // visible to this thread.
        assertTrue(done.await(10, TimeUnit.SECONDS), "promise did not end");
        return data[0];
    }

    /** Waits up to five seconds on the latch, from inside a job or runnable. */
    public static void await(CountDownLatch latch) {
        try {
            // The result and any interrupt are ignored; the caller's own assertions show whether
            // the latch opened.
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
    }

    /** Spins for up to five seconds until the condition holds, where no callback tells of it. */
    public static void spinUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // Returns either way after five seconds, so the caller must check the condition itself.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.onSpinWait();
        }
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Runs the action with standard output captured, and returns what it printed. */
    public static String captureOut(Action action) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream autoflushes and is read back as UTF-8. The old stream is restored even when
        // the action throws.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return bytes.toString("UTF-8");
    }
}
