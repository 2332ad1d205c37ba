package com.oracle.sos.network;

/**
 * Result of a socket operation, sent to the host as a 4-byte int. Failures are negative so the
 * host can tell them from the counts and ids that successful replies carry in the same field.
 */
public enum NetworkOperationResult {

    SUCCESS(0),
    FAIL(-1),
    CONNECTION_NOT_FOUND(-2);

    /**
     * Sent big-endian, so CONNECTION_NOT_FOUND goes over the line as FF FF FF FE.
     */
    private final int javacallValue;

    NetworkOperationResult(int javacallValue) {
        this.javacallValue = javacallValue;
    }

    public int javacallValue() {
        return javacallValue;
    }
}
