package com.oracle.sos.proxy;

import com.oracle.sos.Main;
import com.oracle.sos.network.NetworkManager;
import com.oracle.sos.network.NetworkOperation;
import com.oracle.sos.network.NetworkOperationResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SosProxy {

    /**
     * The holder class makes the singleton lazily created and thread-safe through class
     * initialization.
     */
    private static class SosProxyHolder {
        
        private static final SosProxy instance = new SosProxy();
       
    }

    public static SosProxy getInstance() {
        return SosProxyHolder.instance;
    }
    
    private static final int RECEIVE_CHUNK_SIZE = 4096;

    private CommPort commPort;
    
    /**
     * Both flags are volatile because sender threads and disconnect() write them while the request
     * loop reads them.
     */
    private volatile boolean readRequests;
    
    private volatile boolean closed;
    
    private SosProxy() {
        
    }
    
    /**
     * Starts listening to host to read and handle requests.
     */
    public void connect(String transportName, int baudRate, int dataBits,
	    int stopBits, int parity) throws IOException {
        commPort = new CommPort(transportName, baudRate, dataBits, stopBits,
                parity);
        closed = false;

        readRequests = true;
        // This call blocks on the calling thread until the port fails or is closed. It always ends
        // by throwing IOException.
        processRequestsFromClient();
    }
    
    /**
     * Stops listening to the host, closes all opened connections and close port
     */
    public void disconnect() {
        try {
	    // The closed flag makes repeated calls harmless; the request loop and its error paths may
	    // all call this method.
	    if (!closed) {

		// first clear all opened socket connections, then close serial
		// port channel
		NetworkManager.getInstance().clearOpenedConnections();

		// Socket connections are cleared before the serial port is closed. Clearing the flag
		// before close() makes a blocked receive that then fails leave the loop instead of
		// handling another request.
		readRequests = false;
		if (commPort != null) {
		    commPort.close();
		}
		closed = true;
	    }
        } catch (Exception e) {
            Main.LOGGER.error("exception occured while closing the port", e);
        }
    }
    
    /**
     * Reads and handles all requests from host
     * 
     * @throws IOException if the port fails or is closed
     */
    private void processRequestsFromClient() throws IOException {
        while (readRequests) {
	    int requestType;
	    int connectionId;
            try {
                // Every request begins with one header byte: the type in the high nibble and the
                // connection id in the low nibble. Any extra fields are read by the handler for
                // that type.
                byte header = commPort.serialReceiveByte();
		requestType = decodeRequestType(header);
		connectionId = decodeConnectionId(header);
            } catch (IOException e) {
                Main.LOGGER.error("IOException in serial port operations");
                if (!closed) {
                    disconnect();
                }
                throw e;
            }

            try {
                if (requestType == NetworkOperation.CONNECTION_ESTABLISHMENT.getIntValue()) {
                    performConnectionEstablishment();
                    
                } else if (requestType == NetworkOperation.OPEN_BY_IP.getIntValue()) {
                    performOpenConnectionByIpn(connectionId);

                } else if (requestType == NetworkOperation.READ_REQUEST.getIntValue()) {
                    performReadOperation(connectionId);
                    
                } else if (requestType == NetworkOperation.WRITE_REQUEST.getIntValue()) {
                    performWriteOperation(connectionId);
                    
                } else if (requestType == NetworkOperation.GET_IP_REQUEST.getIntValue()) {
                    performGetIpNumber(connectionId);
                    
                } else if (requestType == NetworkOperation.CLOSE_REQUEST.getIntValue()) {
                    performCloseConnection(connectionId);
                    
                } else if (requestType == NetworkOperation.SHUTDOWN_REQUEST.getIntValue()) {
                    performShutdownConnection(connectionId);

                } else if (requestType == NetworkOperation.OPEN_SERVER_SOCKET.getIntValue()) {
                    performOpenServerConnection(connectionId);

                } else if (requestType == NetworkOperation.ACCEPT_CONNECTION_ON_SERVER.getIntValue()) {
                    performAcceptConnectionOnServerSocket(connectionId);

                } else if (requestType == NetworkOperation.CONNECTION_FINALIZATION.getIntValue()) {
                    performConnectionFinalization();

		} else {
		    // An unknown type is only logged, and its body is not consumed. Any bytes that follow
		    // it would then be read as the next header.
		    Main.LOGGER.error("unsupported request type: " + requestType);
		}

            } catch (Exception e) {
                Main.LOGGER.error("exception occured", e);
                if (!closed) {
                    disconnect();
                }
                // Only the message is kept, not the cause. Any handler failure ends the loop after
                // disconnecting.
                throw new IOException (e.getMessage());
            }
        }
        
        if (!closed) {
            disconnect();
        }
        // This point is reached only after readRequests was cleared, by disconnect() or by a
        // failed send.
        throw new IOException("COMM port is closed");
    }

    private static final byte[] CONN_ESTB_MAGIC_RESPONSE = {'t', '8', '3', 'k', '5'};
    /**
     * Handles a connection establishment request from the host.
     * 
     * @throws IOException if some I/O error occurs
     */
    private void performConnectionEstablishment() throws IOException {
	Main.LOGGER.debug("performConnectionEstablishment");

	// A new handshake resets state: connections left from an earlier session are dropped before
	// the host is answered.
	NetworkManager.getInstance().clearOpenedConnections();

	// The channel is cleared before the magic response, which discards any stale input received
	// before the handshake; cleared after it, it could also drop a request the host sends as soon
	// as it has the response.
	commPort.clearChannel();
	commPort.serialSend(CONN_ESTB_MAGIC_RESPONSE, CONN_ESTB_MAGIC_RESPONSE.length);

	Main.LOGGER.debug("performConnectionEstablishment: response is sent");
	Main.LOGGER.info("Connection with Java is established!");
    }

    /**
     * Handles a connection finalization request from the host.
     * 
     * @throws IOException if some I/O error occurs
     */
    private void performConnectionFinalization() throws IOException {
	Main.LOGGER.debug("performConnectionFinalization");

	NetworkManager.getInstance().clearOpenedConnections();

	Main.LOGGER.debug("performConnectionFinalization: done");
	Main.LOGGER.info("Remote side started disconnecting!");
    }

    /**
     * Handles a open connection by IP number request from the host.
     * 
     * @param remoteId
     *            client connection Id
     * @throws IOException if some I/O error occurs
     */
    private void performOpenConnectionByIpn(
	    int remoteId) throws IOException {
        Main.LOGGER.debug("performOpenConnectionByIpn: remoteId " + remoteId);
        // The address is 4 raw bytes, followed by an int port.
        byte[] ipNumber = commPort.serialReceive(4);
        int port  = commPort.serialReceiveInt();
        NetworkManager.getInstance().openSocketConnection(ipNumber, port, remoteId);
    }
    
    /**
     * Handles a read request from the host.
     * 
     * @param remoteId
     *            client connection Id
     * @throws IOException if some I/O error occurs
     */
    private void performReadOperation(int remoteId) throws IOException {
        Main.LOGGER.debug("performReadOperationImpl: remoteId " + remoteId);
        int socketId = commPort.serialReceiveInt();
        int length = commPort.serialReceiveInt();
        NetworkManager.getInstance().readFromSocket(socketId, length);
    }

    /**
     * Handles a write request from the host.
     * 
     * @param remoteId
     *            client connection Id
     * @throws IOException if some I/O error occurs
     */
    private void performWriteOperation(int remoteId) throws IOException {
        Main.LOGGER.debug("performWriteOperation: remoteId " + remoteId);
        int socketId = commPort.serialReceiveInt();
        int length = commPort.serialReceiveInt();
        byte[] data = receivePayload(length);
        NetworkManager.getInstance().writeToSocket(socketId, data);
    }

    /**
     * Receives a payload of the given length from the host, reading it in
     * chunks so that memory grows only with the data actually received.
     *
     * @param length
     *            payload length announced by the host
     * @return byte[]  received payload
     * @throws IOException if the length is negative or some I/O error occurs
     */
    private byte[] receivePayload(int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid payload length: " + length);
        }
        // The initial capacity is capped at one chunk, so a large announced length does not
        // reserve memory before any bytes arrive. A length of 0 returns an empty array without
        // reading from the port.
        ByteArrayOutputStream payload =
                new ByteArrayOutputStream(Math.min(length, RECEIVE_CHUNK_SIZE));
        int remaining = length;
        while (remaining > 0) {
            // For example, a length of 10000 is read as chunks of 4096, 4096 and 1808.
            int chunk = Math.min(remaining, RECEIVE_CHUNK_SIZE);
            byte[] part = commPort.serialReceive(chunk);
            payload.write(part, 0, part.length);
            remaining -= chunk;
        }
        return payload.toByteArray();
    }

    /**
     * Handles a get IP number request from the host.
     * 
     * @param remoteId
     *            client connection Id
     * @throws IOException if some I/O error occurs
     */
    private void performGetIpNumber(int remoteId) throws IOException {
        Main.LOGGER.debug("performGetIpNumber: remoteId " + remoteId);
        int length = commPort.serialReceiveInt();
        // The host name is decoded with the platform default charset.
        String hostName = new String(receivePayload(length));
        NetworkManager.getInstance().getIpNumber(remoteId, hostName);
    }


    /**
     * Handles a shutdown connection request from the host.
     * 
     * @param remoteId
     *            client connection Id
     * @throws IOException if some I/O error occurs
     */
    private void performShutdownConnection(int remoteId) throws IOException {
        Main.LOGGER.debug("performShutdownConnection: remoteId " + remoteId);
        int socketId = commPort.serialReceiveInt();
        NetworkManager.getInstance().shutdownSocketConnection(socketId);
    }

    /**
     * Handles a close connection request from the host.
     * 
     * @param remoteId
     *            client connection Id
     * @throws IOException if some I/O error occurs
     */
    private void performCloseConnection(int remoteId) throws IOException {
        Main.LOGGER.debug("performCloseOperation: remoteId " + remoteId);
        int socketId = commPort.serialReceiveInt();
        // Only the value 1 requests an abortive close; any other value means a normal close.
        byte abortConnection  = commPort.serialReceiveByte();
        NetworkManager.getInstance().closeSocket(socketId, abortConnection == 1);
    }

    /**
     * Handles a open server connection request from the host.
     * 
     * @param remoteId
     *            client connection Id
     * @throws IOException if some I/O error occurs
     */
    private void performOpenServerConnection(int remoteId) throws IOException {
        Main.LOGGER.debug("performOpenServerConnection: remoteId " + remoteId);
        int port  = commPort.serialReceiveInt();
        NetworkManager.getInstance().openServerSocket(port, remoteId);
    }

    /**
     * Handles a accept server connection request from the host.
     * 
     * @param remoteId
     *            client connection Id
     * @throws IOException if some I/O error occurs
     */
    private void performAcceptConnectionOnServerSocket(int remoteId) throws IOException {
        Main.LOGGER.debug("performAcceptConnectionOnServerSocket: remoteId " + remoteId);
        int serverSocketId = commPort.serialReceiveInt();
        int socketId = commPort.serialReceiveInt();
        NetworkManager.getInstance().acceptOnServerSocket(serverSocketId, socketId);
    }

    /**
     * Sends open socket connection by IP response
     * 
     * @param remoteId
     *            connection Id
     * @param socketId
     *            socket Id
     * @param ipNumber
     *            IP number
     * @param port
     *            port
     * @param socketOpenResult
     *            open socket request result
     */
    public synchronized void sendSocketOpenConnectionByIpResult(
	    int remoteId, int socketId, int ipNumber, int port, 
	    NetworkOperationResult socketOpenResult) {
	try {
	    Main.LOGGER.debug("sendSocketOpenConnectionByIpResult "
		    + remoteId + " started");
	    sendResponseHeader(remoteId,
		    NetworkOperation.OPEN_BY_IP.getIntValue());
	    // The packet length counts the bytes that follow it. On success these are socketId,
	    // result, ip and port (4 ints, 16 bytes); on failure only socketId and result (8 bytes).
	    // This value must match the fields sent below.
	    commPort.serialSend(socketOpenResult == NetworkOperationResult.SUCCESS ? 16 : 8); // packet length
	    commPort.serialSend(socketId);
	    commPort.serialSend(socketOpenResult.javacallValue());
	    if (socketOpenResult == NetworkOperationResult.SUCCESS) {
	        commPort.serialSend(ipNumber);
	        commPort.serialSend(port);
	    }
	    Main.LOGGER.debug("sendSocketOpenConnectionByIpResult "
		    + remoteId + "finished");
	} catch (IOException e) {
	    // Replies are sent from callers outside the request loop, so a send failure cannot throw
	    // into that loop. Clearing the flag instead makes the loop stop after its current request.
	    readRequests = false;
	    Main.LOGGER.error(null, e);
	}
    }

    /**
     * Sends read operation response
     * 
     * @param remoteId
     *            connection Id
     * @param dataToRead
     *            read data buffer
     * @param numberOfBytesRead
     *            bytes number
     */
    public synchronized void sendSocketReadOperationResult(int remoteId,
	    byte[] dataToRead, int numberOfBytesRead) {
	try {
	    Main.LOGGER.debug("sendSocketReadOperationResult "
		    + remoteId + " : started");
	    sendResponseHeader(remoteId, NetworkOperation.READ_REQUEST.getIntValue());
	    // The packet length is the 4-byte count field plus the data bytes. A read of 0 bytes sends
	    // length 4 and no payload.
	    commPort.serialSend(4 + numberOfBytesRead); // packet length
	    commPort.serialSend(numberOfBytesRead);
	    if (numberOfBytesRead > 0) {
	        commPort.serialSend(dataToRead, numberOfBytesRead);
	    }
	    Main.LOGGER.debug("sendSocketReadOperationResult "
		    + remoteId + " : finished");
	} catch (IOException e) {
	    readRequests = false;
	    Main.LOGGER.error(null, e);
	}
    }

    /**
     * Sends write operation response
     * 
     * @param remoteId
     *            connection Id
     * @param bytesWritten
     *            number of written bytes
     */
    public synchronized void sendSocketWriteOperationResult(int remoteId,
	    int bytesWritten) {
	try {
	    Main.LOGGER.debug("sendSocketWriteOperationResult "
		    + remoteId + " : started");
	    sendResponseHeader(remoteId, NetworkOperation.WRITE_REQUEST.getIntValue());
	    commPort.serialSend(4);  // packet length
	    commPort.serialSend(bytesWritten);
	    Main.LOGGER.debug("sendSocketWriteOperationResult "
		    + remoteId + " : finished");
	} catch (IOException e) {
	    readRequests = false;
	    Main.LOGGER.error(null, e);
	}
    }

    /**
     * Sends get Ip number operation response
     * 
     * @param remoteId
     *            connection Id
     * @param ip
     *            resolved IP number (4 bytes)
     */
    public synchronized void sendGetIpNumberOperationResult(int remoteId, byte[] ip) {
	try {
	    Main.LOGGER.debug("sendGetIpNumberOperationResult "
		    + remoteId + " : started");
	    sendResponseHeader(remoteId, NetworkOperation.GET_IP_REQUEST.getIntValue());
            // The reply carries exactly 4 bytes, so ip must hold at least 4 bytes.
            commPort.serialSend(4);
            commPort.serialSend(ip, 4);
	    Main.LOGGER.debug("sendGetIpNumberOperationResult "
		    + remoteId + " : finished");
	} catch (IOException e) {
	    readRequests = false;
	    Main.LOGGER.error(null, e);
	}
    }

    /**
     * Sends close operation response
     * 
     * @param remoteId
     *            connection Id
     */
    public synchronized void sendSuccessfulSocketCloseOperationResult(int remoteId) {
	try {
	    Main.LOGGER.debug("sendSuccessfulSocketCloseOperationResult "
		    + remoteId + " : started");
	    sendResponseHeader(remoteId, NetworkOperation.CLOSE_REQUEST.getIntValue());
	    commPort.serialSend(4);
	    commPort.serialSend(NetworkOperationResult.SUCCESS.javacallValue());
	    Main.LOGGER.debug("sendSuccessfulSocketCloseOperationResult "
		    + remoteId + " : finished");
	} catch (IOException e) {
	    readRequests = false;
	    Main.LOGGER.error(null, e);
	}
    }

    /**
     * Sends server socket open response
     * 
     * @param remoteId
     *            connection Id
     * @param serverSocketId
     *            server socket id
     */
    public synchronized void sendServerSocketOpenResult(int remoteId,
    	    int serverSocketId) {
	try {
	    Main.LOGGER.debug("sendServerSocketOpenResult "
		    + remoteId + " : started");
	    sendResponseHeader(remoteId, NetworkOperation.OPEN_SERVER_SOCKET.getIntValue());
	    commPort.serialSend(4);
	    commPort.serialSend(serverSocketId);
	    Main.LOGGER.debug("sendServerSocketOpenResult "
		    + remoteId + " : finished");
	} catch (IOException e) {
	    readRequests = false;
	    Main.LOGGER.error(null, e);
	}
    }

    /**
     * Sends accept operation response
     * 
     * @param remoteId
     *            connection Id
     * @param socketId
     *            accepted connection socket id
     * @param ipNumber
     *            accepted connection IP number
     * @param port
     *            socket port
     */
    public synchronized void sendAcceptConnectionOnServerSocketResult(int remoteId,
	        int socketId, int ipNumber, int port) {
	try {
	    Main.LOGGER.debug("sendAcceptConnectionOnServerSocketResult "
		    + remoteId + " : started");
	    sendResponseHeader(remoteId, NetworkOperation.ACCEPT_CONNECTION_ON_SERVER.getIntValue());
	    // This covers three ints: socketId, ipNumber and port.
	    commPort.serialSend(12);
	    commPort.serialSend(socketId);
	    commPort.serialSend(ipNumber);
	    commPort.serialSend(port);
	    Main.LOGGER.debug("sendAcceptConnectionOnServerSocketResult "
		    + remoteId + " : finished");
	} catch (IOException e) {
	    readRequests = false;
	    Main.LOGGER.error(null, e);
	}
    }

    /**
     * Sends a socket operation failed notification
     * 
     * @param remoteId
     *            connection Id
     * @param operation
     *            operation
     * @param errorCode
     *            error code
     */
    public synchronized void sendSocketOperationFailed(int remoteId,
	    NetworkOperation operation, NetworkOperationResult errorCode) {
        try {
	    Main.LOGGER.debug("sendSocketOperationFailed "
		    + remoteId + " : started");
	    sendResponseHeader(remoteId, operation.getIntValue());
	    commPort.serialSend(4);
	    commPort.serialSend(errorCode.javacallValue());
	    Main.LOGGER.debug("sendSocketOperationFailed "
		    + remoteId + " : finished");
	} catch (IOException e) {
	    readRequests = false;
	    Main.LOGGER.error(null, e);
	}
    }

    /**
     * Encodes and sends operation response header
     * 
     * @param remoteId
     *            connection Id
     * @param requestId
     *            request Id
     * @throws IOException if some I/O error occurs
     */
    private void sendResponseHeader(int remoteId, int requestId)
	    throws IOException {
	commPort.serialSendByte(encodeResponseHeader(remoteId, requestId));
    }

    /**
     * Encodes operation response header
     * 
     * @param remoteId
     *            connection Id
     * @param requestId
     *            request Id
     * @return byte  response header byte
     */
    private byte encodeResponseHeader(int remoteId, int requestId) {
	// Only the low 4 bits of each value survive: the type is shifted into the high nibble and the
	// id kept in the low nibble. For example, requestId 3 and remoteId 2 give 0x32. A requestId
	// above 15 or a remoteId above 15 would be silently truncated, so both must stay in the range
	// 0..15.
	return (byte)(((requestId << 4) & 0xFF) | (remoteId & 0xF));
    }

    /**
     * Decodes operation request type
     * 
     * @param requestHeader
     *            request header byte
     * @return int  request type
     */
    private int decodeRequestType(byte requestHeader) {
	// The mask after the shift is needed because the byte is sign-extended when promoted to int.
	// Header 0xA5 becomes -91, and -91 >> 4 is -6, which the 0xF mask turns back into 10.
	return (requestHeader >> 4) & 0xF;
    }

    /**
     * Decodes operation connection Id
     * 
     * @param requestHeader
     *            request header byte
     * @return int  connection Id
     */
    private int decodeConnectionId(byte requestHeader) {
	// The low nibble is the connection id, always in 0..15. It is echoed back unchanged in the
	// response header so the host can match replies to requests.
	return requestHeader & 0xF;
    }
}
