package com.oracle.sos.network;

/**
 * Listening socket whose opening and accepted connections are reported through
 * AsyncSocketListener callbacks.
 */
public abstract class AsyncServerSocket extends AsyncSocket {

    protected AsyncServerSocket(int localPort, int remotePort, int port, AsyncSocketListener listener) {
        super(localPort, remotePort, listener);
    }

    /**
     * Success is reported through onAsyncServerSocketOpened.
     */
    public abstract void open();

    /**
     * Queues an accept; the next accepted connection is handed to the given client socket.
     */
    public abstract void acceptConnection(AsyncClientSocket socket);
}
