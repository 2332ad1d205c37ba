/*
 * Runs a TCP client connection on background threads and reports every result to the listener
 * instead of returning it. Connect, read and shutdown requests go into actionsList and are run one
 * at a time, in order, by a SocketLooper thread. Writes go into their own queue, which a
 * SocketOutputLooper thread drains, so a write does not wait behind a blocking read. The first
 * constructor queues a connect that runs once open() starts the looper, while
 * openWithUnderlyingConnection wraps a socket that is already connected. Callbacks and close()
 * share outputLock and isClosed, so once close() has set the flag no further read, write or open
 * callback reaches the listener.
 */
package com.oracle.sos.network;

import com.oracle.sos.Main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class SimpleAsyncClientSocket extends AsyncClientSocket {

    /**
     * Queue of connect, read and shutdown requests, and the monitor the looper waits on. The
     * looper reads the head and removes it only after the action finishes, and it is the only
     * thread that removes entries.
     */
    private final Vector<SocketAction> actionsList = new Vector<>();
    /**
     * Null until open() or openWithUnderlyingConnection() runs, which is why close() checks it
     * before use.
     */
    private SocketLooper socketLooper;
    /**
     * Pending outgoing buffers in arrival order, guarded by writeActionMonitor and drained only by
     * the output looper.
     */
    private final Vector<WriteAction> writeActions = new Vector<>();
    private final Object writeActionMonitor = new Object();
    /**
     * Volatile so both looper threads see close() without taking a lock. It is set only in close()
     * and never cleared, so a closed instance stays closed.
     */
    private volatile boolean isClosed;
    /**
     * Caps a single read, e.g. read(1000) reads at most 256 bytes into a 256-byte array.
     */
    private static final int MAX_READ_BUFFER_SIZE = 256;
    /**
     * Held around every listener callback and around close(), so a callback in progress finishes
     * before close() proceeds, and later callbacks see isClosed.
     */
    private final ReentrantLock outputLock = new ReentrantLock();

    /**
     * The connect action is queued before any looper exists, so it is the first request run after
     * open().
     */
    public SimpleAsyncClientSocket(byte[] ipn, int port, int localPort, int remotePort, AsyncSocketListener listener) {
        super(ipn, port, localPort, remotePort, listener);
        actionsList.add(new OpenConnectionByIpAction(ipn, port));
    }

    /**
     * Queues no connect action, so the input stream and output looper come only from
     * openWithUnderlyingConnection.
     */
    public SimpleAsyncClientSocket(int localPort, int remotePort, AsyncSocketListener listener) {
        super(localPort, remotePort, listener);
    }

    @Override
    public void open() {
        socketLooper = new SocketLooper();
        socketLooper.start();
    }

    @Override
    public void openWithUnderlyingConnection(Object o) throws IOException {
        socketLooper = new SocketLooper((Socket) o);
        socketLooper.startSocketOutputLooper();
        socketLooper.start();
    }

    @Override
    public void close(boolean force) {
        try {
            outputLock.lock();
            isClosed = true;
            if (socketLooper != null) {
                socketLooper.doCloseSocket();
            }
        } catch (Exception e) {
            Main.LOGGER.error(null, e);
        } finally {
            listener.onAsyncSocketClosed(this, force);
            outputLock.unlock();
        }
        // Notified after the lock is released. Both loopers recheck isClosed under these same
        // monitors before waiting, so this wake-up cannot be lost.
        synchronized (actionsList) {
            actionsList.notify();
        }
        synchronized (writeActionMonitor) {
            writeActionMonitor.notify();
        }
        try {
            if (socketLooper != null && socketLooper.socketOutputLooper != null) {
                try {
                    socketLooper.socketOutputLooper.join();
                } catch (InterruptedException ex) {
                    Main.LOGGER.error(null, ex);
                }
            }
            if (socketLooper != null) {
                try {
                    socketLooper.join();
                } catch (InterruptedException ex) {
                    Main.LOGGER.error(null, ex);
                }
            }
        } catch (Exception e) {
            Main.LOGGER.error(null, e);
        }
    }

    @Override
    public void read(int bytesToRead) {
        // here we have to ensure that at the same time we have only 1 request
        // that's why every request should be placed in actions queue
        // that looper thread, that working with socket, will take request
        // from queue, and will make requested operation
        synchronized (actionsList) {
            actionsList.add(new ReadAction(bytesToRead));
            actionsList.notify();
        }
    }

    @Override
    public void write(byte[] data) {
        synchronized (writeActionMonitor) {
            // Queued, so a write that arrives before the output looper has taken the previous
            // one is sent after it instead of replacing it.
            writeActions.add(new WriteAction(data));
            writeActionMonitor.notify();
        }
    }

    @Override
    public void shutdown() {
        // here we have to ensure that at the same time we have only 1 request
        // that's why every request should be placed in actions queue
        // that looper thread, that working with socket, will take request
        // from queue, and will make requested operation
        synchronized (actionsList) {
            actionsList.add(new ShutdownConnectionAction());
            actionsList.notify();
        }
    }

    private interface SocketAction {
    }

    /**
     * ipn holds raw address bytes for InetAddress.getByAddress, which accepts only 4 or 16 bytes.
     * Any other length gives UnknownHostException, reported as CONNECTION_NOT_FOUND.
     */
    private class OpenConnectionByIpAction implements SocketAction {

        private final byte[] ipn;
        private final int port;

        public OpenConnectionByIpAction(final byte[] ipn, final int port) {
            this.ipn = ipn;
            this.port = port;
        }

        public byte[] getIpn() {
            return ipn;
        }

        public int getPort() {
            return port;
        }
    }

    private class ReadAction implements SocketAction {

        private final int bytesToRead;

        public ReadAction(final int bytesToRead) {
            this.bytesToRead = bytesToRead;
        }

        public int getBytesToRead() {
            return bytesToRead;
        }
    }

    /**
     * Although it is a SocketAction, it is only ever placed in writeActions, never in actionsList.
     */
    private class WriteAction implements SocketAction {

        private final byte[] buf;

        public WriteAction(byte[] buf) {
            this.buf = buf;
        }

        public byte[] getBuf() {
            return buf;
        }
    }

    private class ShutdownConnectionAction implements SocketAction {
    }

    /**
     * One per connection, created once the socket exists. It sends buffers in queue order until
     * close() sets isClosed; buffers still queued then are not sent.
     */
    private class SocketOutputLooper extends Thread {

        private volatile OutputStream os;

        public SocketOutputLooper(OutputStream os) {
            this.os = os;
        }

        @Override
        public void run() {
            while (!isClosed) {
                byte[] data = null;
                synchronized (writeActionMonitor) {
                    if (!writeActions.isEmpty()) {
                        // Taken under the monitor so each buffer is sent once, while the write
                        // itself runs outside the monitor and write() is not blocked during I/O.
                        data = writeActions.remove(0).getBuf();
                    } else if (!isClosed) {
                        // isClosed is checked again under the monitor that close() notifies, so
                        // a close between the loop check and this wait is not missed.
                        try {
                            writeActionMonitor.wait();
                        } catch (InterruptedException ex) {
                            Main.LOGGER.error(null, ex);
                        }
                    }
                }
                if (data != null) {
                    doWriteToSocketConnection(data);
                }
            }
        }

        /**
         * The write runs outside outputLock, so close() is not held up by slow I/O. If close()
         * shuts the stream during a write, the resulting IOException is logged but not reported,
         * because isClosed is already set.
         */
        private void doWriteToSocketConnection(byte[] data) {
            try {
                // write the data to the output stream
                os.write(data);
                try {
                    outputLock.lock();
                    if (!isClosed) {
                        listener.onDataWrittenToAsyncClientSocket(
                                SimpleAsyncClientSocket.this,
                                data.length);
                    }
                } finally {
                    outputLock.unlock();
                }
            } catch (IOException ex) {
                Main.LOGGER.error(null, ex);
                try {
                    outputLock.lock();
                    if (!isClosed) {
                        listener.onAsyncSocketOperationFailed(SimpleAsyncClientSocket.this,
                            NetworkOperation.WRITE_REQUEST,
                            NetworkOperationResult.FAIL);
                    }
                } finally {
                    outputLock.unlock();
                }
            }
        }

        /**
         * Runs on close()'s thread through doCloseSocket, not on this looper's thread.
         */
        private void closeOutputStream() {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    Main.LOGGER.error(null, ex);
                }
            }
        }
    }

    private class SocketLooper extends Thread {

        private volatile Socket socket;
        private volatile InputStream is;
        private volatile SocketOutputLooper socketOutputLooper;

        public SocketLooper() {
        }

        /**
         * Takes the input stream up front because no connect action will run for a socket that is
         * already connected.
         */
        public SocketLooper(Socket connectedSocket) throws IOException {
            this.socket = connectedSocket;
            this.is = connectedSocket.getInputStream();
        }

        @Override
        public void run() {
            while (!isClosed) {
                SocketAction action = null;
                if (!actionsList.isEmpty()) {
                    action = actionsList.firstElement();
                }

                if (action != null) {
                    if (action instanceof OpenConnectionByIpAction) {
                        doOpenSocketConnectionByIp((OpenConnectionByIpAction) action);
                    } else if (action instanceof ReadAction) {
                        doReadFromSocketConnection(((ReadAction) action).getBytesToRead());
                    } else if (action instanceof ShutdownConnectionAction) {
                        doShutdownConnection();
                    } else {
                        Main.LOGGER.error("unsupported action: " + action);
                    }
                    actionsList.remove(0);
                }
                synchronized (actionsList) {
                    // Emptiness is checked again under the monitor that read() and shutdown()
                    // notify, so a request added after the peek is handled instead of waiting
                    // forever.
                    if (actionsList.isEmpty() && !isClosed) {
                        try {
                            actionsList.wait();
                        } catch (InterruptedException ex) {
                            Main.LOGGER.error(null, ex);
                        }
                    }
                }
            }
        }

        private void doOpenSocketConnectionByIp(OpenConnectionByIpAction action) {
            // The Socket constructor blocks until connected. The input stream and output looper
            // are set up before the listener is told, so the connection is fully usable inside
            // onAsyncClientSocketOpenedByIp.
            try {
                socket = new Socket(InetAddress.getByAddress(action.getIpn()), action.getPort());
                is = socket.getInputStream();
                startSocketOutputLooper();

                try {
                    outputLock.lock();
                    if (isClosed) {
                        // close() ran while connecting and found no socket yet, so it is closed
                        // here.
                        doCloseSocket();
                    } else {
                        listener.onAsyncClientSocketOpenedByIp(SimpleAsyncClientSocket.this);
                    }
                } finally {
                    outputLock.unlock();
                }

            } catch (UnknownHostException ex) {
                Main.LOGGER.error(null, ex);
                reportOpenFailed(NetworkOperationResult.CONNECTION_NOT_FOUND);
            } catch (ConnectException ex) {
                Main.LOGGER.error(null, ex);
                reportOpenFailed(NetworkOperationResult.CONNECTION_NOT_FOUND);
            } catch (Exception ex) {
                Main.LOGGER.error(null, ex);
                reportOpenFailed(NetworkOperationResult.FAIL);
            }
        }

        private void reportOpenFailed(NetworkOperationResult result) {
            try {
                outputLock.lock();
                if (!isClosed) {
                    listener.onAsyncSocketOperationFailed(SimpleAsyncClientSocket.this,
                        NetworkOperation.OPEN_BY_IP, result);
                }
            } finally {
                outputLock.unlock();
            }
        }

        /**
         * Does one read call, which may return fewer bytes than asked for. The listener gets the
         * whole array plus a count: read(100) with 40 bytes waiting gives a 100-byte array and 40.
         * End of stream (-1) is reported as 0. A negative request throws
         * NegativeArraySizeException and is reported as a READ_REQUEST failure.
         */
        private void doReadFromSocketConnection(int bytesToRead) {
            try {
                if (bytesToRead > MAX_READ_BUFFER_SIZE) {
                    bytesToRead = MAX_READ_BUFFER_SIZE;
                }
                byte[] data = new byte[bytesToRead];
                int read = is.read(data, 0, bytesToRead);
                try {
                    outputLock.lock();
                    if (!isClosed) {
                        listener.onDataReadedFromAsyncClientSocket(
                                SimpleAsyncClientSocket.this,
                                data,
                                read == -1 ? 0 : read);
                    }
                } finally {
                    outputLock.unlock();
                }

            } catch (Exception ex) {
                Main.LOGGER.error(null, ex);
                try {
                    outputLock.lock();
                    if (!isClosed) {
                        listener.onAsyncSocketOperationFailed(
                                SimpleAsyncClientSocket.this,
                                NetworkOperation.READ_REQUEST,
                                NetworkOperationResult.FAIL);
                    }
                } finally {
                    outputLock.unlock();
                }
            }
        }

        private void doShutdownConnection() {
            try {
                // No socket yet (connect still pending or failed) means nothing is done and no
                // callback is made.
                if (socket == null) {
                    return;
                }
                // Closes only the output side; the input stream stays readable for queued reads.
                socket.shutdownOutput();
                Main.LOGGER.debug("shutdown completed");
            } catch (Exception ex) {
                Main.LOGGER.error(null, ex);
            }
        }

        private void startSocketOutputLooper() throws IOException {
            // Requires socket to be set, which both the connect path and the wrapping constructor
            // do first.
            this.socketOutputLooper = new SocketOutputLooper(socket.getOutputStream());
            this.socketOutputLooper.start();
        }

        /**
         * Closes the output stream, then the input stream, then the socket. Each failure is only
         * logged, so later steps still run.
         */
        private void doCloseSocket() {
            if (socketOutputLooper != null) {
                socketOutputLooper.closeOutputStream();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Main.LOGGER.error(null, ex);
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    Main.LOGGER.error(null, ex);
                }
            }
        }
    }
}
