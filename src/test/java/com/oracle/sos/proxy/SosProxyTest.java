/*
 * Plays the device end of the serial line. Requests are a header byte, with the operation in the
 * high nibble and the connection id in the low nibble, followed by fields. Replies are a header
 * byte, a 4-byte length and that many bytes. All tests share one proxy, one socat line pair and
 * the opening handshake. The disconnect test is ordered last because it ends the proxy.
 */
package com.oracle.sos.proxy;

import static com.oracle.sos.network.NetworkOperation.*;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.sos.network.NetworkOperation;
import com.oracle.sos.network.NetworkOperationResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * Drives SosProxy over a socat line pair as the device would, against sockets on 127.0.0.1.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SosProxyTest {

    private static final byte[] LOOPBACK = {127, 0, 0, 1};

    private static Process socat;
    private static CommPort device;
    /**
     * Completed with the IOException that ends SosProxy.connect, which lets the disconnect test
     * see the proxy stop.
     */
    private static CompletableFuture<IOException> proxyStopped;

    @BeforeAll
    static void startProxyOnLine() throws Exception {
        Path dir = Files.createTempDirectory("sos");
        Path proxyEnd = dir.resolve("proxy");
        Path deviceEnd = dir.resolve("device");
        // raw with echo=0 lets every byte pass through the pseudo-terminals unchanged.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + proxyEnd,
                "pty,raw,echo=0,link=" + deviceEnd).inheritIO().start();
        // socat creates the links asynchronously, so this waits until both exist before either end
        // is opened.
        while (!Files.exists(proxyEnd) || !Files.exists(deviceEnd)) {
            Thread.sleep(50);
        }
        proxyStopped = new CompletableFuture<>();
        // connect blocks while it serves requests, so it runs on its own thread. proxyStopped is
        // completed only when connect throws.
        new Thread(() -> {
            try {
                SosProxy.getInstance().connect(proxyEnd.toString(), 115200, 8, 1, 0);
            } catch (IOException e) {
                proxyStopped.complete(e);
            }
        }).start();
        device = new CommPort(deviceEnd.toString(), 115200, 8, 1, 0);
        handshake();
    }

    @AfterAll
    static void stopLine() {
        SosProxy.getInstance().disconnect();
        device.close();
        socat.destroy();
    }

    @Test
    void clientSocketOpensWritesReadsShutsDownAndCloses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The reply to the open gives the socket id that later requests on connection 1 use.
            int socketId = open(1, server.getLocalPort());
            try (Socket peer = server.accept()) {
                InputStream peerInput = peer.getInputStream();
                // the peer reads nothing yet, so the first write still fills the socket's buffers
                // when the other two come, and none may replace another
                byte[] large = new byte[1 << 20];
                send(WRITE_REQUEST, 1, socketId, large.length, large);
                send(WRITE_REQUEST, 1, socketId, 5, "hello".getBytes());
                send(WRITE_REQUEST, 1, socketId, 6, " world".getBytes());
                peer.setSoTimeout(5000);
                // The peer must see the large block and then "hello world" intact and in order.
                assertArrayEquals(large, peerInput.readNBytes(large.length));
                assertEquals("hello world", new String(peerInput.readNBytes(11)));
                // The write replies come back in request order, each carrying its byte count:
                // 1048576, then 5, then 6.
                assertEquals(large.length, reply(WRITE_REQUEST, 1).getInt());
                assertEquals(5, reply(WRITE_REQUEST, 1).getInt());
                assertEquals(6, reply(WRITE_REQUEST, 1).getInt());

                peer.getOutputStream().write("pong".getBytes());
                // Asks for up to 1000 bytes and gets the 4 that are waiting.
                send(READ_REQUEST, 1, socketId, 1000);
                ByteBuffer read = reply(READ_REQUEST, 1);
                // The read reply is the count followed by the data, so "pong" starts at offset 4.
                assertEquals(4, read.getInt());
                assertEquals("pong", new String(read.array(), 4, 4));

                send(SHUTDOWN_REQUEST, 1, socketId);
                // After SHUTDOWN_REQUEST the peer reads end of stream.
                assertEquals(-1, peerInput.read());
                peer.close();
                send(READ_REQUEST, 1, socketId, 10);
                // Once the peer has closed, a read reports 0 bytes.
                assertEquals(0, reply(READ_REQUEST, 1).getInt());

                // The one-byte field after the socket id is the close flag; 0 here and 1 for the
                // accepted socket below.
                send(CLOSE_REQUEST, 1, socketId, (byte) 0);
                assertEquals(NetworkOperationResult.SUCCESS.javacallValue(), reply(CLOSE_REQUEST, 1).getInt());
            }
        }
    }

    @Test
    void getIpResolvesAHostName() throws Exception {
        // The int before the name equals its length in bytes, 9 for "localhost".
        send(GET_IP_REQUEST, 2, 9, "localhost".getBytes());
        assertEquals(0x7f000001, reply(GET_IP_REQUEST, 2).getInt());
    }

    @Test
    void serverSocketListensAndAccepts() throws Exception {
        int port;
        // Binding and then releasing port 0 finds a port that is free for the proxy to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        send(OPEN_SERVER_SOCKET, 3, port);
        int serverId = reply(OPEN_SERVER_SOCKET, 3).getInt();
        // The accept is requested on connection 4 with the host-chosen id 12. The reply arrives on
        // connection 3, the connection that opened the server.
        send(ACCEPT_CONNECTION_ON_SERVER, 4, serverId, 12);
        try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), port)) {
            ByteBuffer accepted = reply(ACCEPT_CONNECTION_ON_SERVER, 3);
            assertEquals(12, accepted.getInt());
            assertEquals(0x7f000001, accepted.getInt());
            // The accepted socket's remote port is the peer's local port.
            assertEquals(peer.getLocalPort(), accepted.getInt());

            peer.getOutputStream().write("abc".getBytes());
            // The read is requested on connection 4, and its reply again comes on connection 3.
            send(READ_REQUEST, 4, 12, 3);
            ByteBuffer read = reply(READ_REQUEST, 3);
            assertEquals(3, read.getInt());
            assertEquals("abc", new String(read.array(), 4, 3));
        }
        send(CLOSE_REQUEST, 3, 12, (byte) 1);
        reply(CLOSE_REQUEST, 3);
        send(CLOSE_REQUEST, 3, serverId, (byte) 0);
        reply(CLOSE_REQUEST, 3);
    }

    @Test
    void failuresAreAnsweredWithTheirResult() throws Exception {
        int closedPort;
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        // The port was freed above, so the connection is refused. The reply holds just 8 bytes,
        // the socket id and then the result, with no address or port.
        send(OPEN_BY_IP, 5, LOOPBACK, closedPort);
        ByteBuffer refused = reply(OPEN_BY_IP, 5);
        assertEquals(8, refused.capacity());
        refused.getInt();
        assertEquals(NetworkOperationResult.CONNECTION_NOT_FOUND.javacallValue(), refused.getInt());

        // The int is the name's length, 14. A name under .invalid does not resolve.
        send(GET_IP_REQUEST, 6, 14, "nosuch.invalid".getBytes());
        assertEquals(NetworkOperationResult.CONNECTION_NOT_FOUND.javacallValue(), reply(GET_IP_REQUEST, 6).getInt());

        try (ServerSocket busy = new ServerSocket(0)) {
            // busy still holds the port, so opening a server socket there fails with FAIL.
            send(OPEN_SERVER_SOCKET, 7, busy.getLocalPort());
            assertEquals(NetworkOperationResult.FAIL.javacallValue(), reply(OPEN_SERVER_SOCKET, 7).getInt());
        }
    }

    @Test
    void handshakeAndFinalizationDropOpenConnections() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            open(8, server.getLocalPort());
            try (Socket peer = server.accept()) {
                // A second handshake mid-session drops open connections, so the peer reads end of
                // stream.
                handshake();
                assertEquals(-1, peer.getInputStream().read());
            }
            open(9, server.getLocalPort());
            try (Socket peer = server.accept()) {
                // A header with no fields on connection 0 ends the session and closes its sockets.
                send(CONNECTION_FINALIZATION, 0);
                assertEquals(-1, peer.getInputStream().read());
            }
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void disconnectEndsTheProxyAndClosesItsSockets() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            open(10, server.getLocalPort());
            try (Socket peer = server.accept()) {
                // as the shutdown hook does, from another thread than the request loop
                SosProxy.getInstance().disconnect();
                // connect ends by throwing, which completes proxyStopped with a non-null exception
                // within 5 s.
                assertNotNull(proxyStopped.get(5, TimeUnit.SECONDS));
                assertEquals(-1, peer.getInputStream().read());
            }
        }
    }

    private static void handshake() throws IOException {
        send(CONNECTION_ESTABLISHMENT, 0);
        // The proxy answers the handshake with a fixed 5-byte string.
        assertEquals("t83k5", new String(device.serialReceive(5)));
    }

    /**
     * Opens a connection to 127.0.0.1:port and returns its socket id.
     */
    private static int open(int connectionId, int port) throws IOException {
        send(OPEN_BY_IP, connectionId, LOOPBACK, port);
        // The reply fields are socket id, result, address int and port, 16 bytes in all.
        ByteBuffer opened = reply(OPEN_BY_IP, connectionId);
        int socketId = opened.getInt();
        assertEquals(NetworkOperationResult.SUCCESS.javacallValue(), opened.getInt());
        assertEquals(0x7f000001, opened.getInt());
        assertEquals(port, opened.getInt());
        return socketId;
    }

    /**
     * Sends a request header and its fields: ints as 4 bytes, a byte alone, byte arrays as they are.
     */
    private static void send(NetworkOperation operation, int connectionId, Object... fields) throws IOException {
        // For example, WRITE_REQUEST (3) on connection 1 gives 0x31. An id above 15 would
        // overwrite operation bits.
        device.serialSendByte((byte) (operation.getIntValue() << 4 | connectionId));
        for (Object field : fields) {
            if (field instanceof Integer) {
                device.serialSend((Integer) field);
            } else if (field instanceof Byte) {
                device.serialSendByte((Byte) field);
            } else {
                device.serialSend((byte[]) field, ((byte[]) field).length);
            }
        }
    }

    /**
     * Receives a reply, checks its header and returns the fields that its length announces.
     */
    private static ByteBuffer reply(NetworkOperation operation, int connectionId) throws IOException {
        // Masking with 0xFF keeps headers of 0x80 and above positive. For example,
        // ACCEPT_CONNECTION_ON_SERVER on connection 3 is 0x83, which is 131, where the raw byte
        // would be -125.
        assertEquals(operation.getIntValue() << 4 | connectionId, device.serialReceiveByte() & 0xFF);
        // Reads the 4-byte length and then exactly that many payload bytes.
        return ByteBuffer.wrap(device.serialReceive(device.serialReceiveInt()));
    }
}
