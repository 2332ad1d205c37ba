/*
 * Listens on a TCP port and accepts connections on a background ServerSocketLooper thread,
 * reporting results to the listener. The constructor queues a bind request, and open() starts the
 * looper, which runs queued requests one at a time in order. Each acceptConnection call queues one
 * accept, which fills the given client socket with the accepted connection and starts its threads
 * before the listener hears of it. Callbacks and close() share outputLock and isClosed, so once
 * close() has set the flag only onAsyncSocketClosed reaches the listener.
 */
package com.oracle.sos.network;

import com.oracle.sos.Main;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class SimpleAsyncServerSocket extends AsyncServerSocket {

    /**
     * Queue of bind and accept requests, and the monitor the looper waits on. Only the looper
     * removes entries, after the action at the head finishes.
     */
    private final Vector<ServerSocketAction> actionsList = new Vector<>();
    private volatile boolean isClosed;
    private ServerSocketLooper serverSocketLooper;
    private final ReentrantLock outputLock = new ReentrantLock();

    /**
     * The bind action is queued before the looper exists, so it always runs first.
     */
    public SimpleAsyncServerSocket(int localPort, int remotePort, int port, AsyncSocketListener listener) {
        super(localPort, remotePort, port, listener);
        actionsList.add(new OpenConnectionAction(port));
    }

    @Override
    public void open() {
        serverSocketLooper = new ServerSocketLooper();
        serverSocketLooper.start();
    }

    @Override
    public void close(boolean force) {
        try {
            outputLock.lock();
            isClosed = true;
            if (serverSocketLooper != null) {
                serverSocketLooper.doCloseServerSocket();
            }
        } catch (Exception e) {
            Main.LOGGER.error(null, e);
        } finally {
            listener.onAsyncSocketClosed(this, force);
            outputLock.unlock();
        }
        // if there is a looper - notify it to wake up
        synchronized (actionsList) {
            actionsList.notify();
        }
        // when all notified we can safely join all threads
        if (serverSocketLooper != null) {
            try {
                serverSocketLooper.join();
            } catch (Exception ex) {
                Main.LOGGER.error(null, ex);
            }
        }
    }

    private interface ServerSocketAction {
    }

    private class OpenConnectionAction implements ServerSocketAction {

        private final int port;

        public OpenConnectionAction(int port) {
            this.port = port;
        }

        public int getPort() {
            return port;
        }
    }

    /**
     * Carries the caller's client socket object, which is given the accepted connection.
     */
    private class AcceptConnectionAction implements ServerSocketAction {

        private final AsyncClientSocket clientSocketForAcceptedConnection;

        public AcceptConnectionAction(AsyncClientSocket clientSocketForAcceptedConnection) {
            this.clientSocketForAcceptedConnection = clientSocketForAcceptedConnection;
        }

        public AsyncClientSocket getClientSocketForAcceptedConnection() {
            return clientSocketForAcceptedConnection;
        }
    }

    private class ServerSocketLooper extends Thread {

        private volatile ServerSocket serverSocket;

        public ServerSocketLooper() {
        }

        @Override
        public void run() {
            while (!isClosed) {
                ServerSocketAction action = null;
                if (!actionsList.isEmpty()) {
                    action = actionsList.firstElement();
                }

                if (action != null) {
                    if (action instanceof OpenConnectionAction) {
                        doOpenServerSocketConnection(((OpenConnectionAction) action).getPort());
                        // If binding failed, the thread ends here without removing the bind
                        // action, so accept requests queued later are never run.
                        if (serverSocket == null) {
                            return;
                        }
                    } else if (action instanceof AcceptConnectionAction) {
                        doAcceptConnection(((AcceptConnectionAction) action).getClientSocketForAcceptedConnection());
                    } else {
                        Main.LOGGER.error("unsupported action: " + action);
                    }
                    actionsList.remove(0);
                }
                synchronized (actionsList) {
                    // Checked again under the monitor that acceptConnection() notifies, so a
                    // request added after the peek is not missed.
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

        private void doOpenServerSocketConnection(int port) {
            try {
                serverSocket = new ServerSocket(port);
                // Records the port actually bound, so a requested port of 0 is replaced by the
                // port the system chose.
                setLocalPort(serverSocket.getLocalPort());
                try {
                    outputLock.lock();
                    if (isClosed) {
                        // close() ran while the port was being bound and found no server socket
                        // yet, so it is closed here.
                        doCloseServerSocket();
                    } else {
                        listener.onAsyncServerSocketOpened(SimpleAsyncServerSocket.this);
                    }
                } finally {
                    outputLock.unlock();
                }
            } catch (Exception ex) {
                Main.LOGGER.error(null, ex);
                try {
                    outputLock.lock();
                    if (!isClosed) {
                        listener.onAsyncSocketOperationFailed(SimpleAsyncServerSocket.this,
                            NetworkOperation.OPEN_SERVER_SOCKET,
                            NetworkOperationResult.FAIL);
                    }
                } finally {
                    outputLock.unlock();
                }
            }
        }

        private void doAcceptConnection(AsyncClientSocket socket) {
            // accept blocks this thread, so requests queued behind it wait until a client
            // connects. The client socket gets its ports and address copied from the accepted
            // connection, then its own threads are started before the listener is told.
            Socket acceptedSocket = null;
            try {
                acceptedSocket = serverSocket.accept();
                socket.setLocalPort(acceptedSocket.getLocalPort());
                socket.setRemotePort(acceptedSocket.getPort());
                socket.setIpn(acceptedSocket.getInetAddress().getAddress());
                socket.openWithUnderlyingConnection(acceptedSocket);
                try {
                    outputLock.lock();
                    if (!isClosed) {
                        listener.onAsyncServerSocketAcceptedConnection(
                                SimpleAsyncServerSocket.this, socket);
                    }
                } finally {
                    outputLock.unlock();
                }
            } catch (Exception ex) {
                Main.LOGGER.error(null, ex);
                // Non-null only when accept succeeded and a later step failed; the connection is
                // closed so it is not left open with nothing reading it.
                if (acceptedSocket != null) {
                    try {
                    acceptedSocket.close();
                    } catch (IOException ex1) {
                        Main.LOGGER.error(null, ex1);
                    }
                }
                try {
                    outputLock.lock();
                    if (!isClosed) {
                        // The same client object is returned to the listener with the failure, so
                        // the caller can tell which accept request failed.
                        listener.onAsyncServerSocketFailedToAcceptedConnection(
                                SimpleAsyncServerSocket.this,
                                socket,
                                NetworkOperationResult.FAIL);
                    }
                } finally {
                    outputLock.unlock();
                }
            }
        }

        /**
         * Can run on close()'s thread or on the looper thread when close() ran during binding.
         */
        private void doCloseServerSocket() {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException ex) {
                    Main.LOGGER.error(null, ex);
                }
            }
        }
    }

    @Override
    public void acceptConnection(AsyncClientSocket socket) {
        synchronized (actionsList) {
            actionsList.add(new AcceptConnectionAction(socket));
            actionsList.notify();
        }
    }
}
