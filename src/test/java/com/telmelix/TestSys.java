package com.telmelix;

import com.telmelix.base.core.Promise;
import com.telmelix.base.core.PromiseSubmiter;
import com.telmelix.base.sys.Sys;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sys is one per process: every test class shares one initialised on a temporary folder.
 */
public final class TestSys {

    public static synchronized Sys init() {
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
        promise.finalComplete((self, d) -> {
            data[0] = d;
            done.countDown();
        });
        executor.submit(promise);
        assertTrue(done.await(10, TimeUnit.SECONDS), "promise did not end");
        return data[0];
    }
}
