/*
 * Stand-in for the device at the far end of the serial line; it is not part of the proxy. It sends
 * the handshake, then one request per line typed on standard input, and prints each reply as it
 * arrives. Run against the built jar, on the other end of the line the proxy has opened:
 *
 *   java -cp target/sos-proxy.jar stubs/SosDevice.java PORT
 */

import com.oracle.sos.network.NetworkOperation;
import com.oracle.sos.network.NetworkOperationResult;
import com.oracle.sos.proxy.CommPort;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class SosDevice {

    private static final String USAGE = "requests: open IP PORT | write ID TEXT | read ID N | getip NAME"
            + " | shutdown ID | close ID | listen PORT | accept SERVERID ID | bye";

    private static CommPort line;
    private static int nextConnectionId;

    public static void main(String[] args) throws Exception {
        line = new CommPort(args[0], 115200, 8, 1, 0);
        line.serialSendByte(header(NetworkOperation.CONNECTION_ESTABLISHMENT, 0));
        String answer = new String(line.serialReceive(5), StandardCharsets.US_ASCII);
        if (!answer.equals("t83k5")) {
            System.err.println("unexpected handshake answer: " + answer);
            System.exit(1);
        }
        System.out.println("handshake answered; " + USAGE);
        Thread replies = new Thread(SosDevice::printReplies);
        replies.setDaemon(true);
        replies.start();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String text; (text = input.readLine()) != null; ) {
            String[] words = text.trim().split(" ", 3);
            try {
                if (words[0].equals("bye")) {
                    send(NetworkOperation.CONNECTION_FINALIZATION, 0);
                    break;
                }
                send(words);
            } catch (RuntimeException e) {
                System.out.println(USAGE);
            }
        }
        Thread.sleep(500);
        line.close();
    }

    private static void send(String[] words) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream fields = new DataOutputStream(bytes);
        NetworkOperation operation;
        int connectionId = 0;
        switch (words[0]) {
            case "open":
                operation = NetworkOperation.OPEN_BY_IP;
                connectionId = nextConnectionId();
                fields.write(InetAddress.getByName(words[1]).getAddress());
                fields.writeInt(Integer.parseInt(words[2]));
                break;
            case "write":
                operation = NetworkOperation.WRITE_REQUEST;
                byte[] data = words[2].getBytes();
                fields.writeInt(Integer.parseInt(words[1]));
                fields.writeInt(data.length);
                fields.write(data);
                break;
            case "read":
                operation = NetworkOperation.READ_REQUEST;
                fields.writeInt(Integer.parseInt(words[1]));
                fields.writeInt(Integer.parseInt(words[2]));
                break;
            case "getip":
                operation = NetworkOperation.GET_IP_REQUEST;
                connectionId = nextConnectionId();
                fields.writeInt(words[1].length());
                fields.writeBytes(words[1]);
                break;
            case "shutdown":
                operation = NetworkOperation.SHUTDOWN_REQUEST;
                fields.writeInt(Integer.parseInt(words[1]));
                break;
            case "close":
                operation = NetworkOperation.CLOSE_REQUEST;
                fields.writeInt(Integer.parseInt(words[1]));
                fields.writeByte(0);
                break;
            case "listen":
                operation = NetworkOperation.OPEN_SERVER_SOCKET;
                connectionId = nextConnectionId();
                fields.writeInt(Integer.parseInt(words[1]));
                break;
            case "accept":
                operation = NetworkOperation.ACCEPT_CONNECTION_ON_SERVER;
                fields.writeInt(Integer.parseInt(words[1]));
                fields.writeInt(Integer.parseInt(words[2]));
                break;
            default:
                throw new IllegalArgumentException(words[0]);
        }
        send(operation, connectionId);
        line.serialSend(bytes.toByteArray(), bytes.size());
    }

    private static void send(NetworkOperation operation, int connectionId) throws IOException {
        line.serialSendByte(header(operation, connectionId));
    }

    private static byte header(NetworkOperation operation, int connectionId) {
        return (byte) (operation.getIntValue() << 4 | connectionId);
    }

    private static int nextConnectionId() {
        int connectionId = nextConnectionId;
        nextConnectionId = (nextConnectionId + 1) % 16;
        return connectionId;
    }

    /**
     * Each reply is a header byte, a 4-byte length and that many bytes of fields.
     */
    private static void printReplies() {
        try {
            while (true) {
                byte header = line.serialReceiveByte();
                NetworkOperation operation = null;
                for (NetworkOperation candidate : NetworkOperation.values()) {
                    if (candidate.getIntValue() == (header >> 4 & 0xF)) {
                        operation = candidate;
                    }
                }
                ByteBuffer fields = ByteBuffer.wrap(line.serialReceive(line.serialReceiveInt()));
                System.out.println(operation + " connection " + (header & 0xF) + ": "
                        + describe(operation, fields));
            }
        } catch (IOException e) {
            System.out.println("line closed");
        }
    }

    private static String describe(NetworkOperation operation, ByteBuffer fields) {
        if (operation == NetworkOperation.OPEN_BY_IP) {
            String opened = "socket " + fields.getInt() + " " + result(fields.getInt());
            return fields.hasRemaining() ? opened + " " + address(fields.getInt()) + ":" + fields.getInt() : opened;
        }
        if (operation == NetworkOperation.ACCEPT_CONNECTION_ON_SERVER && fields.remaining() == 12) {
            return "socket " + fields.getInt() + " from " + address(fields.getInt()) + ":" + fields.getInt();
        }
        // A single field holds either a failure result or the reply's value.
        int value = fields.getInt();
        for (NetworkOperationResult result : NetworkOperationResult.values()) {
            if (result != NetworkOperationResult.SUCCESS && result.javacallValue() == value) {
                return result.name();
            }
        }
        switch (operation) {
            case READ_REQUEST:
                byte[] data = new byte[value];
                fields.get(data);
                return value + " bytes: " + new String(data);
            case WRITE_REQUEST:
                return value + " bytes written";
            case GET_IP_REQUEST:
                return address(value);
            case OPEN_SERVER_SOCKET:
                return "server socket " + value;
            default:
                return result(value);
        }
    }

    private static String result(int value) {
        for (NetworkOperationResult result : NetworkOperationResult.values()) {
            if (result.javacallValue() == value) {
                return result.name();
            }
        }
        return "result " + value;
    }

    private static String address(int ip) {
        return (ip >>> 24) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip & 0xFF);
    }
}
