/*
 * Checks that there is one access point per network interface, with the interface index as id, the
 * same name, always available and connected exactly when the interface is up, plus fixed loopback
 * details. It also checks that the default access point has the highest priority among connected
 * ones, and that equality follows id and class. Finally it checks that opening through a fresh,
 * unconnected AccessPoint throws ConnectionNotFoundException.
 */
package com.oracle.mobile.io.accesspoint;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.mobile.io.ConnectionParameters;
import com.oracle.mobile.io.ConnectorEx;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.jupiter.api.Test;

class AccessPointManagerTest {

    @Test
    void accessPointsFollowTheNetworkInterfaces() throws Exception {
        AccessPointManager manager = AccessPointManager.getInstance();
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        assertEquals(interfaces.size(), manager.getAllAccessPoints().length);
        for (NetworkInterface networkInterface : interfaces) {
            AccessPoint accessPoint = manager.getAccessPointById(networkInterface.getIndex());
            assertEquals(networkInterface.getName(), accessPoint.getName());
            assertTrue(accessPoint.isAvailable());
            assertEquals(networkInterface.isUp(), accessPoint.isConnected());
            if (networkInterface.isLoopback()) {
                assertEquals(AccessPoint.NETWORK_SERVICE_SPECIFIC, accessPoint.getNetworkType());
                assertEquals("loopback", accessPoint.getNetworkServiceType());
                assertEquals(AccessPoint.BEARER_UNKNOWN, accessPoint.getBearerType());
                assertEquals("127.0.0.1", accessPoint.getLocalAddress());
            }
        }
        // -1 matches no interface index, so no access point is returned.
        assertNull(manager.getAccessPointById(-1));

        AccessPoint defaultAccessPoint = manager.getDefaultAccessPoint();
        for (AccessPoint accessPoint : manager.getAllAccessPoints()) {
            // No connected access point may outrank the default; equal priority is allowed.
            assertFalse(accessPoint.isConnected() && accessPoint.getPriority() > defaultAccessPoint.getPriority());
        }

        AccessPoint sameId = new AccessPoint();
        // The id field is set directly, which package access allows from this package.
        sameId.id = defaultAccessPoint.getId();
        assertEquals(defaultAccessPoint, sameId);
        assertEquals(defaultAccessPoint.hashCode(), sameId.hashCode());
        WifiAccessPoint otherClass = new WifiAccessPoint();
        otherClass.id = defaultAccessPoint.getId();
        // The same id in a WifiAccessPoint is not equal, so equality also requires the same class.
        assertNotEquals(defaultAccessPoint, otherClass);
    }

    @Test
    void openWithoutAConnectedAccessPointIsConnectionNotFound() {
        ConnectionParameters params = new ConnectionParameters();
        params.setParameter(ConnectionParameters.ACCESS_POINT_PARAMETER, new AccessPoint());
        assertThrows(ConnectionNotFoundException.class, () -> ConnectorEx.open("socket://127.0.0.1:1", params));
    }
}
