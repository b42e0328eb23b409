/*
 * Checks the promise from createTestIpPromise against three local proxies. One is a JDK HttpServer
 * that answers every request, one is a port with nothing listening, and one is a socket that takes
 * connections into its backlog but never replies. Each case runs the promise on the Sys main
 * executor and inspects the final status and data.
 */
package com.telmelix.base.service;

import com.sun.net.httpserver.HttpServer;
import com.telmelix.TestSys;
import com.telmelix.base.core.Promise;
import com.telmelix.base.core.PromiseError;
import com.telmelix.base.sys.Sys;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Proxies on 127.0.0.1 only; the target host is never resolved, the proxy answers for it.
 */
class IpProxyServiceTest {

    /**
     * Sent to the proxy as an absolute URI, so it reaches the handler as the request URI.
     */
    static final String HOST = "http://proxied.test/";

    @BeforeAll
    static void init() {
        TestSys.init();
    }

    /** Runs the proxy test and returns {status, data}. */
    static Object[] test(int port, long timeout) throws Exception {
        Promise p = Sys.get().getIpProxyService().createTestIpPromise("127.0.0.1", port, HOST, timeout);
        Object data = TestSys.run(Sys.get().getMainExecutor(), p);
        return new Object[]{p.getStatus(), data};
    }

    @Test
    void acceptsWithElapsedTimeThroughWorkingProxy() throws Exception {
        List<String> requested = new ArrayList<>();
        // Port 0 picks a free ephemeral port. Because this server is the proxy, the request URI it
        // sees is the full target URL.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().toString());
            byte[] page = "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        try {
            Object[] result = test(proxy.getAddress().getPort(), 5000);
            assertEquals(Promise.Status.Accept, result[0]);
            assertTrue(result[1] instanceof Long && (Long) result[1] >= 0, String.valueOf(result[1]));
            // Exactly one request, for the full target, proves the load went through the proxy.
            assertEquals(List.of(HOST), requested);
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    void rejectsWhenProxyRefuses() throws Exception {
        int port;
        // Binding then closing leaves a free port with no listener, so the connection is refused
        // and the promise must reject with an IOException.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Object[] result = test(port, 5000);
        assertEquals(Promise.Status.Reject, result[0]);
        assertTrue(result[1] instanceof java.io.IOException, String.valueOf(result[1]));
    }

    @Test
    void timesOutWhenProxyNeverAnswers() throws Exception {
        // The backlog takes TCP connections but nothing reads them, so the page load hangs until
        // the 500 ms limit, which must end as a TIME_OUT PromiseError.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Object[] result = test(silent.getLocalPort(), 500);
            assertEquals(Promise.Status.Reject, result[0]);
            assertTrue(result[1] instanceof PromiseError, String.valueOf(result[1]));
            assertEquals(PromiseError.Type.TIME_OUT, ((PromiseError) result[1]).getType());
        }
    }
}
