package com.oracle.sos.network;

import java.io.IOException;

/**
 * Client socket whose operations complete through AsyncSocketListener callbacks.
 */
public abstract class AsyncClientSocket extends AsyncSocket {

    /**
     * Read by listener callbacks on the socket's own threads, so writes from another thread must
     * be visible there.
     */
    private volatile byte[] ipn;

    /**
     * A socket that open() connects to ipn:port.
     */
    protected AsyncClientSocket(byte[] ipn, int port, int localPort, int remotePort, AsyncSocketListener listener) {
        super(localPort, remotePort, listener);
        this.ipn = ipn;
    }

    /**
     * A socket that is handed an already connected socket by openWithUnderlyingConnection.
     */
    protected AsyncClientSocket(int localPort, int remotePort, AsyncSocketListener listener) {
        // The address stays null until setIpn, and NetworkManager sends a null address as 0.
        super(localPort, remotePort, listener);
    }

    /**
     * @return the remote IPv4 address, 4 bytes
     */
    public byte[] getIpn() {
        // This returns the stored array itself, so changing it changes the socket's address.
        return ipn;
    }

    public void setIpn(byte[] ipn) {
        this.ipn = ipn;
    }

    /**
     * A failure must be reported as onAsyncSocketOperationFailed with OPEN_BY_IP, which
     * NetworkManager casts back to a client socket.
     */
    public abstract void open();

    public abstract void openWithUnderlyingConnection(Object o) throws IOException;

    public abstract void read(int bytesToRead);

    /**
     * Writes queued before an earlier one completes must all go out in order, and none may replace
     * another.
     */
    public abstract void write(byte[] data);

    /**
     * Gives the peer end of stream while the socket stays registered and can still be read.
     */
    public abstract void shutdown();
}
