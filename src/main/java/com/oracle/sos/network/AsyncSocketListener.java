/*
 * Declares the callbacks by which a socket reports completed or failed operations and its closing.
 * Each callback runs on the socket's own thread, so an implementation must not close that same
 * socket from inside the callback, since close waits for those threads.
 */
package com.oracle.sos.network;

/**
 * Callbacks of the asynchronous sockets, made from their own threads.
 */
public interface AsyncSocketListener {

    void onAsyncClientSocketOpenedByIp(AsyncClientSocket socket);

    void onDataReadedFromAsyncClientSocket(AsyncClientSocket socket, byte[] data, int length);

    void onDataWrittenToAsyncClientSocket(AsyncClientSocket socket, int length);

    void onAsyncServerSocketOpened(AsyncServerSocket socket);

    /**
     * Receives the client socket that was queued by acceptConnection, now connected.
     */
    void onAsyncServerSocketAcceptedConnection(AsyncServerSocket serverSocket, AsyncClientSocket socket);

    void onAsyncServerSocketFailedToAcceptedConnection(AsyncServerSocket serverSocket,
            AsyncClientSocket socket, NetworkOperationResult result);

    void onAsyncSocketOperationFailed(AsyncSocket socket, NetworkOperation operation,
            NetworkOperationResult result);

    void onAsyncSocketClosed(AsyncSocket socket, boolean force);
}
