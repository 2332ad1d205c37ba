/*
 * Lists the access points, then opens a URL through ConnectorEx on the default access point, sends
 * a line and prints the answer:
 *
 *   java -cp target/sos-proxy.jar examples/ConnectorExExample.java URL [PROXY [USER PASSWORD]]
 *
 * PROXY is an http URL, used for http names; USER and PASSWORD answer its challenge.
 */

import com.oracle.mobile.io.ConnectionParameters;
import com.oracle.mobile.io.ConnectorEx;
import com.oracle.mobile.io.accesspoint.AccessPoint;
import com.oracle.mobile.io.accesspoint.AccessPointManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * With one argument only the access point is set. With two or three arguments the proxy is added.
 * The username and password are set only when all four arguments are given, so a lone USER is
 * ignored.
 */
public class ConnectorExExample {

    public static void main(String[] args) throws Exception {
        AccessPointManager manager = AccessPointManager.getInstance();
        for (AccessPoint accessPoint : manager.getAllAccessPoints()) {
            System.out.println(describe(accessPoint));
        }
        AccessPoint defaultAccessPoint = manager.getDefaultAccessPoint();
        // getDefaultAccessPoint may return null, and then "default: null" is printed.
        System.out.println("default: " + (defaultAccessPoint == null ? null : defaultAccessPoint.getName()));

        ConnectionParameters params = new ConnectionParameters();
        // The default access point is passed even when it is null.
        params.setParameter(ConnectionParameters.ACCESS_POINT_PARAMETER, defaultAccessPoint);
        if (args.length > 1) {
            params.setParameter(ConnectionParameters.HTTP_PROXY_PARAMETER, args[1]);
        }
        if (args.length > 3) {
            params.setParameter(ConnectionParameters.HTTP_PROXY_USERNAME_PARAMETER, args[2]);
            params.setParameter(ConnectionParameters.HTTP_PROXY_PASSWORD_PARAMETER, args[3]);
        }
        // The cast throws ClassCastException if the URL opens something other than a
        // StreamConnection.
        StreamConnection connection = (StreamConnection) ConnectorEx.open(args[0], params);
        OutputStream output = connection.openOutputStream();
        output.write("hello from ConnectorEx\n".getBytes());
        // Flushing pushes the line out before readLine blocks waiting for the peer's answer, which
        // may depend on that line.
        output.flush();
        BufferedReader input = new BufferedReader(new InputStreamReader(connection.openInputStream()));
        // readLine blocks until a newline or end of stream. It gives null if the peer closes
        // without sending a line.
        System.out.println("answer: " + input.readLine());
        System.out.println("opened through: " + manager.getAccessPointFromConnection(connection).getName());
        connection.close();
    }

    /**
     * Builds one line from every property of the access point. A null property prints as "null".
     */
    private static String describe(AccessPoint accessPoint) {
        return accessPoint.getId() + " " + accessPoint.getName()
                + " bearer " + accessPoint.getBearerType()
                + " network " + accessPoint.getNetworkType() + " " + accessPoint.getNetworkServiceType()
                + " address " + accessPoint.getLocalAddress()
                + " proxy " + accessPoint.getHttpProxy()
                + " priority " + accessPoint.getPriority()
                + " available " + accessPoint.isAvailable()
                + " connected " + accessPoint.isConnected();
    }
}
