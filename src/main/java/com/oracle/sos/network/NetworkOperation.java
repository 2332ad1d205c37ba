package com.oracle.sos.network;

/**
 * Request types of the serial protocol. The value is the high nibble of a request or response
 * header byte, so every value stays within 0..15.
 */
public enum NetworkOperation {

    CONNECTION_ESTABLISHMENT(0),
    OPEN_BY_IP(1),
    READ_REQUEST(2),
    WRITE_REQUEST(3),
    GET_IP_REQUEST(4),
    SHUTDOWN_REQUEST(5),
    CLOSE_REQUEST(6),
    OPEN_SERVER_SOCKET(7),
    ACCEPT_CONNECTION_ON_SERVER(8),
    CONNECTION_FINALIZATION(9);

    /**
     * The header byte is value << 4 | connectionId, so GET_IP_REQUEST on connection 2 is 0x42.
     * Values are fixed by the protocol.
     */
    private final int intValue;

    NetworkOperation(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
