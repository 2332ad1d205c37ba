/*
 * Carries requests from SosProxy to the asynchronous sockets and turns their callbacks into
 * replies. A request method registers a socket or looks it up by id. The socket later calls back
 * on its own thread, and the callback finds the remoteId and socket id in the two maps to address
 * the reply. Every change to the maps is made to both together under the instance lock, so a
 * socket in one map is also in the other. Once a socket is removed, its later callbacks send no
 * reply.
 */
package com.oracle.sos.network;

import com.oracle.sos.Main;
import com.oracle.sos.proxy.SosProxy;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the open client and server sockets by id, together with the connection id (remoteId) of
 * the request that opened each, and answers the host through SosProxy when their operations
 * complete. Sockets are closed outside this object's lock, since close() waits for the socket's
 * threads, which may be waiting for that lock in a callback.
 */
public class NetworkManager implements AsyncSocketListener {

    /**
     * The holder class is initialised on the first getInstance call, which creates the single
     * instance lazily; class initialisation makes this thread-safe.
     */
    private static class NetworkManagerHolder {

        private static final NetworkManager instance = new NetworkManager();

    }

    public static NetworkManager getInstance() {
        return NetworkManagerHolder.instance;
    }

    /**
     * Maps a socket id to its socket. The ids come from newSocketId or from the host in
     * acceptOnServerSocket.
     */
    private final Map<Integer, AsyncSocket> sockets = new HashMap<>();
    /**
     * The reverse lookup used by callbacks: socket to the connection id whose replies it feeds.
     */
    private final Map<AsyncSocket, Integer> remoteIds = new HashMap<>();
    /**
     * The next candidate id. It only grows, and newSocketId skips ids already taken.
     */
    private int nextSocketId;

    private NetworkManager() {

    }

    /**
     * Connects a new client socket to ipNumber:port; the host is answered once it is connected or
     * has failed.
     */
    public void openSocketConnection(byte[] ipNumber, int port, int remoteId) {
        AsyncClientSocket socket = new SimpleAsyncClientSocket(ipNumber, port, 0, port, this);
        // The socket is registered before open so that an immediate open callback already finds
        // its remoteId. Otherwise getRemoteId would log the socket as closed and drop the reply.
        register(newSocketId(), socket, remoteId);
        socket.open();
    }

    public void writeToSocket(int socketId, byte[] data) {
        // An unknown id, or one naming a server socket, is logged by getClientSocket and the
        // request gets no reply.
        AsyncClientSocket socket = getClientSocket(socketId);
        if (socket != null) {
            socket.write(data);
        }
    }

    public void readFromSocket(int socketId, int bytesToRead) {
        AsyncClientSocket socket = getClientSocket(socketId);
        if (socket != null) {
            socket.read(bytesToRead);
        }
    }

    public void shutdownSocketConnection(int socketId) {
        AsyncClientSocket socket = getClientSocket(socketId);
        if (socket != null) {
            socket.shutdown();
        }
    }

    /**
     * Resolves a host name to its IPv4 address and answers at once.
     */
    public void getIpNumber(int remoteId, String hostName) {
        try {
            // Takes the first IPv4 address in resolver order. A host with only IPv6 addresses
            // falls through to the failure reply.
            for (InetAddress address : InetAddress.getAllByName(hostName)) {
                if (address instanceof Inet4Address) {
                    SosProxy.getInstance().sendGetIpNumberOperationResult(remoteId, address.getAddress());
                    return;
                }
            }
        } catch (UnknownHostException e) {
            // An unknown host reaches the same CONNECTION_NOT_FOUND reply as a host without an
            // IPv4 address.
            Main.LOGGER.debug("unknown host: " + hostName);
        }
        SosProxy.getInstance().sendSocketOperationFailed(remoteId,
                NetworkOperation.GET_IP_REQUEST, NetworkOperationResult.CONNECTION_NOT_FOUND);
    }

    public void closeSocket(int socketId, boolean abort) {
        AsyncSocket socket;
        Integer remoteId;
        // Both entries are removed under the lock. remoteIds.remove(null) yields null when the id
        // was unknown, and the null check below handles that case.
        synchronized (this) {
            socket = sockets.remove(socketId);
            remoteId = remoteIds.remove(socket);
        }
        if (socket == null) {
            Main.LOGGER.error("no open socket with id " + socketId);
            return;
        }
        // Closing happens outside the lock because close waits for the socket's threads. The
        // success reply follows only after close returns, and remoteId is non-null here because
        // the maps change together.
        socket.close(abort);
        SosProxy.getInstance().sendSuccessfulSocketCloseOperationResult(remoteId);
    }

    /**
     * Opens a server socket on port, or on any free port when port is 0.
     */
    public void openServerSocket(int port, int remoteId) {
        AsyncServerSocket socket = new SimpleAsyncServerSocket(port, 0, port, this);
        // As with client sockets, registering before open lets onAsyncServerSocketOpened report
        // the id. With port 0 the chosen port is known only to the socket.
        register(newSocketId(), socket, remoteId);
        socket.open();
    }

    /**
     * Hands the next connection accepted by server socket serverSocketId to a new client socket
     * under socketId, the id the host chose for it.
     */
    public void acceptOnServerSocket(int serverSocketId, int socketId) {
        AsyncServerSocket serverSocket;
        AsyncClientSocket socket = new SimpleAsyncClientSocket(0, 0, this);
        synchronized (this) {
            AsyncSocket found = sockets.get(serverSocketId);
            if (!(found instanceof AsyncServerSocket)) {
                Main.LOGGER.error("no open server socket with id " + serverSocketId);
                return;
            }
            serverSocket = (AsyncServerSocket) found;
            // The accepted socket inherits the server socket's remoteId. So if a server was opened
            // on connection 3 and the accept was requested on connection 4, the accept and later
            // read replies go to connection 3. found being registered guarantees remoteIds holds a
            // value to unbox.
            register(socketId, socket, remoteIds.get(serverSocket));
        }
        // Queued outside the lock, since the accept callback locks this object.
        serverSocket.acceptConnection(socket);
    }

    /**
     * Closes and forgets every socket without answering the host.
     */
    public void clearOpenedConnections() {
        List<AsyncSocket> opened;
        synchronized (this) {
            // Takes a snapshot and clears both maps under the lock, then force-closes the sockets
            // outside it. Callbacks fired during those closes find no remoteId and send nothing.
            opened = new ArrayList<>(sockets.values());
            sockets.clear();
            remoteIds.clear();
        }
        for (AsyncSocket socket : opened) {
            socket.close(true);
        }
    }

    @Override
    public void onAsyncClientSocketOpenedByIp(AsyncClientSocket socket) {
        sendOpenConnectionByIpResult(socket, NetworkOperationResult.SUCCESS);
    }

    @Override
    public void onDataReadedFromAsyncClientSocket(AsyncClientSocket socket, byte[] data, int length) {
        // remoteId is null when the socket was closed or cleared while this read was in flight.
        Integer remoteId = getRemoteId(socket);
        if (remoteId != null) {
            SosProxy.getInstance().sendSocketReadOperationResult(remoteId, data, length);
        }
    }

    @Override
    public void onDataWrittenToAsyncClientSocket(AsyncClientSocket socket, int length) {
        Integer remoteId = getRemoteId(socket);
        if (remoteId != null) {
            SosProxy.getInstance().sendSocketWriteOperationResult(remoteId, length);
        }
    }

    @Override
    public void onAsyncServerSocketOpened(AsyncServerSocket socket) {
        Integer remoteId = getRemoteId(socket);
        if (remoteId != null) {
            SosProxy.getInstance().sendServerSocketOpenResult(remoteId, getSocketId(socket));
        }
    }

    @Override
    public void onAsyncServerSocketAcceptedConnection(AsyncServerSocket serverSocket, AsyncClientSocket socket) {
        // Looks up the accepted socket, which was registered at accept time under the server's
        // remoteId.
        Integer remoteId = getRemoteId(socket);
        if (remoteId != null) {
            SosProxy.getInstance().sendAcceptConnectionOnServerSocketResult(remoteId,
                    getSocketId(socket), toInt(socket.getIpn()), socket.getRemotePort());
        }
    }

    @Override
    public void onAsyncServerSocketFailedToAcceptedConnection(AsyncServerSocket serverSocket,
            AsyncClientSocket socket, NetworkOperationResult result) {
        Integer remoteId;
        synchronized (this) {
            // Drops the socket queued for the failed accept so its id can be used again.
            // getSocketId gives -1 if the socket is already gone.
            sockets.remove(getSocketId(socket));
            remoteId = remoteIds.remove(socket);
        }
        if (remoteId != null) {
            SosProxy.getInstance().sendSocketOperationFailed(remoteId,
                    NetworkOperation.ACCEPT_CONNECTION_ON_SERVER, result);
        }
    }

    @Override
    public void onAsyncSocketOperationFailed(AsyncSocket socket, NetworkOperation operation,
            NetworkOperationResult result) {
        // A failed open is answered in the same open-by-IP reply as a success, carrying the
        // result, rather than the generic failure reply.
        if (operation == NetworkOperation.OPEN_BY_IP) {
            sendOpenConnectionByIpResult((AsyncClientSocket) socket, result);
            return;
        }
        Integer remoteId = getRemoteId(socket);
        if (remoteId != null) {
            SosProxy.getInstance().sendSocketOperationFailed(remoteId, operation, result);
        }
    }

    @Override
    public void onAsyncSocketClosed(AsyncSocket socket, boolean force) {
        Main.LOGGER.debug("socket closed, force " + force);
    }

    private void sendOpenConnectionByIpResult(AsyncClientSocket socket, NetworkOperationResult result) {
        Integer remoteId = getRemoteId(socket);
        if (remoteId != null) {
            SosProxy.getInstance().sendSocketOpenConnectionByIpResult(remoteId, getSocketId(socket),
                    toInt(socket.getIpn()), socket.getRemotePort(), result);
        }
    }

    /**
     * Skips ids in use, including ids the host chose. For example, with nextSocketId 3 and ids 3
     * and 4 taken, it returns 5 and leaves 6 as the next candidate.
     */
    private synchronized int newSocketId() {
        while (sockets.containsKey(nextSocketId)) {
            nextSocketId++;
        }
        return nextSocketId++;
    }

    private synchronized void register(int socketId, AsyncSocket socket, int remoteId) {
        sockets.put(socketId, socket);
        remoteIds.put(socket, remoteId);
    }

    private synchronized AsyncClientSocket getClientSocket(int socketId) {
        AsyncSocket socket = sockets.get(socketId);
        if (socket instanceof AsyncClientSocket) {
            return (AsyncClientSocket) socket;
        }
        Main.LOGGER.error("no open client socket with id " + socketId);
        return null;
    }

    /**
     * @return the remoteId of a socket that is still open, or null, logged, for a forgotten one
     */
    private synchronized Integer getRemoteId(AsyncSocket socket) {
        Integer remoteId = remoteIds.get(socket);
        if (remoteId == null) {
            Main.LOGGER.error("socket is no longer open");
        }
        return remoteId;
    }

    /**
     * A linear search by identity, returning -1 for a socket no longer registered.
     */
    private synchronized int getSocketId(AsyncSocket socket) {
        for (Map.Entry<Integer, AsyncSocket> entry : sockets.entrySet()) {
            if (entry.getValue() == socket) {
                return entry.getKey();
            }
        }
        return -1;
    }

    private static int toInt(byte[] ipn) {
        // A null address, as on a socket whose ipn was never set, is sent as 0.
        return ipn == null ? 0 : ByteBuffer.wrap(ipn).getInt();
    }
}
