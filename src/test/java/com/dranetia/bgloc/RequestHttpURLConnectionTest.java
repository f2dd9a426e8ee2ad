/*
 * Runs RequestHttpURLConnection.request against a JDK HttpServer on the loopback address. The
 * handler stores the method, the method-override header and the body in fields that the tests read
 * after each call. It answers with the status field and a JSON body split over two lines.
 */
package com.dranetia.bgloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RequestHttpURLConnectionTest {
    private HttpServer server;
    private String method, override, body;
    private int status = 200;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The body holds a line break, and the test at the end of the first case expects it
            // gone. For example, {"ok": followed by a new line and " true}" comes back as {"ok":
            // true}.
            byte[] answer = "{\"ok\":\n true}".getBytes(StandardCharsets.UTF_8);
            // status is read per request, so a test sets it before calling request; it defaults to
            // 200.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/location";
    }

    @Test
    public void postsTheJsonAsPatchAndReturnsTheBody() {
        String answer = new RequestHttpURLConnection().request(url(), "{\"lat\":37.5}");
        assertEquals("POST", method);
        assertEquals("PATCH", override);
        assertEquals("{\"lat\":37.5}", body);
        assertEquals("{\"ok\": true}", answer);
    }

    @Test
    public void givesNullForAnAnswerOtherThan200AndForAServerThatCannotBeReached() throws Exception {
        status = 201;
        // 201 is still a success code, yet anything other than 200 gives null.
        assertNull(new RequestHttpURLConnection().request(url(), "{}"));
        int closed;
        // Closing the socket frees the port, leaving nothing listening there, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertNull(new RequestHttpURLConnection().request("http://127.0.0.1:" + closed + "/", "{}"));
        assertNull(new RequestHttpURLConnection().request("not a url", "{}"));
    }
}
