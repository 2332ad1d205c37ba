package com.oracle.sos.network;

/**
 * Base of the client and server sockets: the listener that hears of their operations, and the
 * local and remote TCP ports once they are known.
 */
public abstract class AsyncSocket {

    /**
     * One listener hears every operation of this socket, from the socket's own threads.
     */
    protected final AsyncSocketListener listener;
    /**
     * Volatile because a port may be learned on a socket thread, for example after an accept, and
     * read from other threads.
     */
    private volatile int localPort;
    private volatile int remotePort;

    /**
     * Callers pass 0 for a port that is not known yet.
     */
    protected AsyncSocket(int localPort, int remotePort, AsyncSocketListener listener) {
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.listener = listener;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * Closes the socket and ends its threads; the listener hears onAsyncSocketClosed before this
     * returns. Must not be called from one of the socket's own callbacks.
     */
    public abstract void close(boolean force);
}
