/*
 * Checks that ConnectionParameters keeps one value per type and rejects unknown types. It also
 * checks that ConnectorEx.open through an access point connects and records that access point,
 * which a plain Connector.open does not. Finally it checks that an http URL goes through the proxy
 * parameter and answers the proxy's Basic challenge with the given credentials. A small proxy on a
 * helper thread records the request headers for the last test.
 */
package com.oracle.mobile.io;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.mobile.io.accesspoint.AccessPoint;
import com.oracle.mobile.io.accesspoint.AccessPointManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Running each test on a separate thread with a 20 s limit turns a blocked accept or read into a
 * failure instead of a hang.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ConnectorExTest {

    @Test
    void parametersKeepOneValueATypeAndRejectUnknownTypes() {
        ConnectionParameters params = new ConnectionParameters();
        params.setParameter(ConnectionParameters.HTTP_PROXY_USERNAME_PARAMETER, "first");
        // The second set replaces the first, so only "second" remains for the username type.
        params.setParameter(ConnectionParameters.HTTP_PROXY_USERNAME_PARAMETER, "second");
        params.setParameter(ConnectionParameters.HTTP_PROXY_PASSWORD_PARAMETER, "secret");
        assertEquals("second", params.getParameter(ConnectionParameters.HTTP_PROXY_USERNAME_PARAMETER));

        List<?> all = Collections.list(params.getParameters());
        // The two entries are the username, once, and the password.
        assertEquals(2, all.size());
        for (Object parameter : all) {
            ConnectionParameters.Parameter set = (ConnectionParameters.Parameter) parameter;
            // Each enumerated Parameter must agree with getParameter for its own type.
            assertEquals(params.getParameter(set.getType()), set.getValue());
        }

        params.removeParameter(ConnectionParameters.HTTP_PROXY_PASSWORD_PARAMETER);
        assertNull(params.getParameter(ConnectionParameters.HTTP_PROXY_PASSWORD_PARAMETER));
        // The type numbers 0 and 5 are rejected rather than returning null.
        assertThrows(IllegalArgumentException.class, () -> params.getParameter(0));
        assertThrows(IllegalArgumentException.class, () -> params.getParameter(5));
    }

    @Test
    void opensThroughTheAccessPointAndRecordsIt() throws Exception {
        AccessPoint accessPoint = AccessPointManager.getInstance().getDefaultAccessPoint();
        ConnectionParameters params = new ConnectionParameters();
        params.setParameter(ConnectionParameters.ACCESS_POINT_PARAMETER, accessPoint);
        // Binds port 0 for a free port on loopback. The backlog holds the connection that open
        // makes before accept is called.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            String url = "socket://127.0.0.1:" + server.getLocalPort();
            StreamConnection connection = (StreamConnection) ConnectorEx.open(url, params);
            try (Socket peer = server.accept()) {
                connection.openOutputStream().write("ping\n".getBytes());
                assertEquals("ping", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
                peer.getOutputStream().write("pong".getBytes());
                // readNBytes blocks until all four bytes have come or the stream ends.
                assertEquals("pong", new String(connection.openInputStream().readNBytes(4)));
            }
            // assertSame requires the very object passed in the parameters, not an equal one.
            assertSame(accessPoint, AccessPointManager.getInstance().getAccessPointFromConnection(connection));
            connection.close();

            StreamConnection other = (StreamConnection) Connector.open(url);
            // A connection opened without ConnectionParameters has no recorded access point.
            assertNull(AccessPointManager.getInstance().getAccessPointFromConnection(other));
            other.close();
        }
    }

    @Test
    void httpGoesThroughTheProxyParameterWithItsCredentials() throws Exception {
        List<String> requests = new ArrayList<>();
        try (ServerSocket proxy = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            Thread proxyThread = new Thread(() -> answerAsProxy(proxy, requests));
            proxyThread.start();
            ConnectionParameters params = new ConnectionParameters();
            params.setParameter(ConnectionParameters.HTTP_PROXY_PARAMETER, "http://127.0.0.1:" + proxy.getLocalPort());
            params.setParameter(ConnectionParameters.HTTP_PROXY_USERNAME_PARAMETER, "user");
            params.setParameter(ConnectionParameters.HTTP_PROXY_PASSWORD_PARAMETER, "secret");
            // The host name is never resolved here. The request goes to the proxy with the
            // absolute URL in its request line, as the first assertion below checks.
            HttpConnection connection = (HttpConnection) ConnectorEx.open("http://sos.example/status", params);
            try {
                assertEquals(HttpConnection.HTTP_OK, connection.getResponseCode());
            } finally {
                connection.close();
                // Clears these properties so that later tests in the same JVM are not routed to a
                // proxy that has stopped.
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
            }
            // Joining waits for both requests to be recorded and makes the proxy thread's writes
            // to the unsynchronised list visible here.
            proxyThread.join();
        }
        assertEquals(2, requests.size());
        assertTrue(requests.get(0).startsWith("GET http://sos.example/status "));
        String credentials = Base64.getEncoder().encodeToString("user:secret".getBytes());
        // The first request carries no credentials and gets 407. The retry must carry "Basic " and
        // the Base64 of "user:secret", and the message shows the request on failure.
        assertTrue(requests.get(1).contains("Basic " + credentials), requests.get(1));
    }

    /**
     * Challenges the first request with 407 and answers the second, one connection each.
     */
    private static void answerAsProxy(ServerSocket proxy, List<String> requests) {
        try {
            for (String answer : new String[] {
                    "407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"sos\"", "200 OK"}) {
                try (Socket client = proxy.accept()) {
                    BufferedReader input = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    StringBuilder request = new StringBuilder();
                    // Collects header lines up to the blank line that ends them; a GET carries no
                    // body. A stream that ends early makes readLine return null, which throws and
                    // is recorded below.
                    for (String line; !(line = input.readLine()).isEmpty(); ) {
                        request.append(line).append('\n');
                    }
                    requests.add(request.toString());
                    OutputStream output = client.getOutputStream();
                    // Content-Length 0 and Connection: close let the client finish each response
                    // at once, so the retry arrives on a new connection.
                    output.write(("HTTP/1.1 " + answer + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                }
            }
        } catch (Exception e) {
            // Recording the exception keeps it visible, since the request count and contents
            // asserted by the test then differ.
            requests.add(e.toString());
        }
    }
}
