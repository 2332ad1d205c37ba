package com.oracle.sos.proxy;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Serial port with blocking receives and sends; ints travel as 4 bytes, big-endian. A receive on
 * a port that fails or is closed, also by close() on another thread, throws IOException.
 */
public class CommPort {

    private final String portName;
    private final SerialPort port;

    /**
     * Opens the named port.
     *
     * @param stopBits
     *            1 or 2
     * @param parity
     *            none, odd, even, mark or space as 0 to 4
     * @throws IOException if the port cannot be opened
     */
    public CommPort(String portName, int baudRate, int dataBits, int stopBits, int parity)
            throws IOException {
        this.portName = portName;
        try {
            // An unknown name throws here. A port that exists but cannot be opened is caught by
            // openPort below.
            port = SerialPort.getCommPort(portName);
        } catch (SerialPortInvalidPortException e) {
            throw new IOException("cannot open serial port " + portName, e);
        }
        // Any stopBits other than 2 gives one stop bit. Parity 0 to 4 is passed straight to
        // jSerialComm, where those values stand for none through space.
        port.setComPortParameters(baudRate, dataBits,
                stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT, parity);
        // A timeout of 0 with blocking mode makes reads and writes wait without limit.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
        if (!port.openPort()) {
            throw new IOException("cannot open serial port " + portName);
        }
    }

    public byte serialReceiveByte() throws IOException {
        return serialReceive(1)[0];
    }

    /**
     * @return exactly length bytes
     */
    public byte[] serialReceive(int length) throws IOException {
        byte[] data = new byte[length];
        int received = 0;
        // readBytes may return fewer bytes than asked, so the parts are added up. Four bytes
        // arriving as 1 and then 3 still give one int.
        while (received < length) {
            int count = port.readBytes(data, length - received, received);
            // The isOpen check ends the loop with IOException when close() runs on another thread.
            // Without it, the loop could keep spinning on empty reads.
            if (count < 0 || !port.isOpen()) {
                throw new IOException("serial port " + portName + " is closed or failed");
            }
            received += count;
        }
        return data;
    }

    public int serialReceiveInt() throws IOException {
        // Big-endian: 00 00 00 0C gives 12.
        return ByteBuffer.wrap(serialReceive(4)).getInt();
    }

    public void serialSendByte(byte data) throws IOException {
        serialSend(new byte[] {data}, 1);
    }

    /**
     * A short write throws. length must not exceed data.length.
     */
    public void serialSend(byte[] data, int length) throws IOException {
        if (port.writeBytes(data, length) != length) {
            throw new IOException("cannot write to serial port " + portName);
        }
    }

    public void serialSend(int value) throws IOException {
        // 0x7f000001 goes out as 7F 00 00 01.
        serialSend(ByteBuffer.allocate(4).putInt(value).array(), 4);
    }

    /**
     * Drops the input received so far; output is left alone.
     */
    public void clearChannel() {
        int available;
        // Repeats while input is still arriving, and returns at the first moment nothing is
        // available, without waiting.
        while ((available = port.bytesAvailable()) > 0) {
            port.readBytes(new byte[available], available);
        }
    }

    public void close() {
        port.closePort();
    }
}
