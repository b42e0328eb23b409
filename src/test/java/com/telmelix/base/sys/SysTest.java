/*
 * Checks Sys: its working folders, its looper thread that runs posted and delayed work, and
 * lookups of services and local storges through registered source providers. Service lookups go by
 * schema and host, or by class, against each ServiceSource. The tests show how case and host
 * matching behave and which requests throw SysException.
 */
package com.telmelix.base.sys;

import com.telmelix.TestSys;
import com.telmelix.base.core.Looper;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class SysTest {

    /**
     * A minimal Service with a fixed name, schema and host; it passes null to the base
     * constructor.
     */
    static class NamedService extends Service {
        NamedService() {
            super(null);
        }

        public String getName() {
            return "named";
        }

        public String getDecription() {
            return null;
        }

        public String getSchema() {
            return "http";
        }

        public String getHost() {
            return "api";
        }
    }

    /**
     * Builds a source with the given schema and host that always creates a new NamedService and
     * reports NamedService as its class, so lookups by string and by class both reach it.
     */
    static ServiceSource source(String schema, String host) {
        return new ServiceSource() {
            public Service create() {
                return new NamedService();
            }

            public Class<? extends Service> getServiceClass() {
                return NamedService.class;
            }

            public String getSchema() {
                return schema;
            }

            public String getHost() {
                return host;
            }

            public String getDescription() {
                return null;
            }
        };
    }

    @Test
    void initGivesFoldersAndLooperThread() throws Exception {
        Sys sys = TestSys.init();
        File sub = sys.getOrCreateDir("sub/inner");
        assertTrue(sub.isDirectory());
        // getOrCreateDir makes the nested path under the Sys folder, two levels deep here.
        assertEquals(sys.getDir(), sub.getParentFile().getParentFile());
        assertEquals(new File(sys.getDir(), "services"), sys.getServiceDir());
        assertTrue(sys.getServiceDir().isDirectory());

        Looper sysLooper = sys.getContext().getLooper();
        CountDownLatch ran = new CountDownLatch(2);
        // The flags are written on the looper thread and read here only after the latch await,
        // which orders the writes before the reads.
        boolean[] onLooper = new boolean[2];
        sys.post(() -> { onLooper[0] = Looper.myLooper() == sysLooper; ran.countDown(); });
        long start = System.currentTimeMillis();
        sys.postDelay(() -> { onLooper[1] = Looper.myLooper() == sysLooper; ran.countDown(); }, 150);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The delayed task must not run before its 150 ms delay has passed.
        assertTrue(System.currentTimeMillis() - start >= 150);
        assertTrue(onLooper[0] && onLooper[1]);
        // The test thread has no looper, so both tasks ran on the Sys looper thread rather than
        // inline.
        assertNull(Looper.myLooper());
    }

    @Test
    void lookupsFindRegisteredSources() throws Exception {
        Sys sys = TestSys.init();
        sys.addSourceProvider(new SysSourceProvider() {
            public List<StorgeSource> getStorgeSource() {
                // A provider may return null for its storge sources; the service lookups below
                // still work.
                return null;
            }

            public List<ServiceSource> getServiceSource() {
                return List.of(source("HTTP", "Ap"));
            }
        });
        // The source registered as "HTTP" and "Ap" is found for "http" and "API/v1", so the test
        // expects a case-blind match on a host that begins with the source's host.
        assertTrue(sys.getService("http", "API/v1") instanceof NamedService);
        assertTrue(sys.getService(NamedService.class) instanceof NamedService);
        assertThrows(SysException.class, () -> sys.getService("http", "other"));
        assertThrows(SysException.class, () -> sys.getService("ftp", "api"));
        // Class lookup is exact: the base Service class matches no source, even though
        // NamedService extends it.
        assertThrows(SysException.class, () -> sys.getService(Service.class));
        assertThrows(SysException.class, () -> sys.getLocalStorge("no-such-storge"));
    }
}
