package com.oracle.mobile.io.accesspoint;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.io.Connection;

/**
 * Provides information about network access points on the device, and their status. A network access point is a connection
 * endpoint that is used to access a network. Different types of access points may be used for
 * different purposes such as using private or public networks, checking which 
 * access points are available, or which networks ("data bearers") are currently connected.
 */
public class AccessPointManager {

  private static final AccessPointManager instance = new AccessPointManager();

  /**
   * How often the interfaces are read again while a listener is registered.
   */
  private static final long POLL_INTERVAL_MILLIS = 1000;

  /**
   * One access point a network interface, by interface index, kept and updated in place.
   */
  private final Map<Integer, AccessPoint> accessPoints = new LinkedHashMap<>();

  private final Map<Connection, AccessPoint> connections =
      Collections.synchronizedMap(new WeakHashMap<Connection, AccessPoint>());

  private final List<AccessPointListener> listeners = new CopyOnWriteArrayList<>();

  private Thread poller;

  /**
   * The constructor is package-private, so callers outside the package obtain the manager through
   * getInstance.
   */
  AccessPointManager() {
    update();
  }
  
  /**
   * Retrieves a ready to use {@link AccessPoint} based on its access point ID. This ID can for
   * example be queried from {@link AccessPoint#getId()}. This can be used, for instance, to restore
   * an access point from a persisted state
   * 
   * @param id
   *          is the access point id to query
   * @return the identified access point or null if not found
   * @see AccessPoint#getId()
   */
  public synchronized AccessPoint getAccessPointById(int id) {
    update();
    return accessPoints.get(id);
  }

  /**
   * Retrieves the {@link AccessPoint} corresponding to this connection. This is needed to reuse
   * the exact access point used when a given connection was created. This can be used for instance
   * to get consistent security behavior when using multiple connections with specific parameters
   * (to use dedicated private networks, specific credentials, etc.)
   * 
   * @param connection is the connection to retrieve the access point from
   * @return the access point corresponding to this connection, or null if none
   * @throws IOException is thrown if the connection is invalid for instance because it has been closed
   */
  public AccessPoint getAccessPointFromConnection(Connection connection) throws IOException {
    return connections.get(connection);
  }

  /**
   * Records the access point that {@link com.oracle.mobile.io.ConnectorEx} opened a connection
   * through, for {@link #getAccessPointFromConnection(Connection)}.
   */
  public void recordConnection(Connection connection, AccessPoint accessPoint) {
    connections.put(connection, accessPoint);
  }

  /**
   * @return the default access point: the connected one with the highest priority, or null when
   * none is connected
   */
  public synchronized AccessPoint getDefaultAccessPoint(){
    update();
    AccessPoint best = null;
    for (AccessPoint accessPoint : accessPoints.values()) {
      if (accessPoint.connected && (best == null || accessPoint.priority > best.priority)) {
        best = accessPoint;
      }
    }
    return best;
  }
 
  /**
   * @return an array of every known Access Point.
   */
  public synchronized AccessPoint[] getAllAccessPoints(){
    update();
    return accessPoints.values().toArray(new AccessPoint[0]);
  }

  /**
   * @return an AccessPointManager instance
   */
  public static AccessPointManager getInstance(){
    return instance;
  }

  /**
   * Adds a listener for access point notifications. This will notify when an access point
   * becomes available, unavailable, connected or disconnected
   * 
   * @param listener is the AccessPointListener to add to the list of listeners.
   */
  public synchronized void addListener(AccessPointListener listener) {
    listeners.add(listener);
    if (poller == null) {
      poller = new Thread(this::poll, "access point poller");
      poller.setDaemon(true);
      poller.start();
    }
  }
  
  /**
   * Removes a listener for access point notifications.
   * 
   * @param listener is the AccessPointListener to remove from the list of listeners.
   */
  public synchronized void removeListener(AccessPointListener listener) {
    listeners.remove(listener);
    if (listeners.isEmpty() && poller != null) {
      poller.interrupt();
      poller = null;
    }
  }

  private void poll() {
    try {
      while (!Thread.currentThread().isInterrupted()) {
        Thread.sleep(POLL_INTERVAL_MILLIS);
        update();
      }
    } catch (InterruptedException e) {
      // the last listener was removed
    }
  }

  /**
   * Reads the network interfaces again, updates their access points and tells the listeners of
   * every change.
   */
  private synchronized void update() {
    Set<Integer> present = new HashSet<>();
    try {
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        present.add(networkInterface.getIndex());
        AccessPoint accessPoint = accessPoints.get(networkInterface.getIndex());
        if (accessPoint == null) {
          boolean wifi = new File("/sys/class/net/" + networkInterface.getName() + "/wireless").exists();
          accessPoint = wifi ? new WifiAccessPoint() : new AccessPoint();
          accessPoints.put(networkInterface.getIndex(), accessPoint);
        }
        boolean wasAvailable = accessPoint.available;
        boolean wasConnected = accessPoint.connected;
        read(networkInterface, accessPoint);
        if (!wasAvailable) {
          notifyListeners(accessPoint, AccessPointListener.ACCESS_POINT_AVAILABLE_EVENT);
        }
        if (accessPoint.connected != wasConnected) {
          notifyListeners(accessPoint, accessPoint.connected
              ? AccessPointListener.ACCESS_POINT_CONNECTED_EVENT
              : AccessPointListener.ACCESS_POINT_DISCONNECTED_EVENT);
        }
      }
    } catch (SocketException e) {
      // the interfaces cannot be read now; they are read again on the next call
      return;
    }
    for (AccessPoint accessPoint : accessPoints.values()) {
      if (accessPoint.available && !present.contains(accessPoint.id)) {
        accessPoint.available = false;
        accessPoint.connected = false;
        notifyListeners(accessPoint, AccessPointListener.ACCESS_POINT_UNAVAILABLE_EVENT);
      }
    }
  }

  private void read(NetworkInterface networkInterface, AccessPoint accessPoint) throws SocketException {
    boolean loopback = networkInterface.isLoopback();
    List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
    InetAddress address = addresses.isEmpty() ? null : addresses.get(0);
    for (InetAddress candidate : addresses) {
      if (candidate instanceof Inet4Address) {
        address = candidate;
        break;
      }
    }
    accessPoint.id = networkInterface.getIndex();
    accessPoint.name = networkInterface.getName();
    accessPoint.available = true;
    accessPoint.connected = networkInterface.isUp();
    accessPoint.localAddress = address == null ? null : address.getHostAddress();
    if (accessPoint instanceof WifiAccessPoint) {
      accessPoint.bearerType = AccessPoint.BEARER_WIFI;
      accessPoint.priority = 1;
      ((WifiAccessPoint) accessPoint).signalStrength = readLinkQuality(accessPoint.name);
    } else {
      accessPoint.bearerType = loopback ? AccessPoint.BEARER_UNKNOWN : AccessPoint.BEARER_ETHERNET;
      accessPoint.priority = loopback ? 0 : 2;
    }
    accessPoint.networkServiceType = loopback ? "loopback" : null;
    if (loopback) {
      accessPoint.networkType = AccessPoint.NETWORK_SERVICE_SPECIFIC;
    } else if (address == null) {
      accessPoint.networkType = AccessPoint.NETWORK_UNKNOWN;
    } else if (address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
      accessPoint.networkType = AccessPoint.NETWORK_PRIVATE;
    } else {
      accessPoint.networkType = AccessPoint.NETWORK_PUBLIC;
    }
    String proxyHost = System.getProperty("http.proxyHost");
    accessPoint.httpProxy = proxyHost == null ? null : proxyHost + ":" + System.getProperty("http.proxyPort", "80");
  }

  /**
   * @return the link quality /proc/net/wireless lists for the interface, 0 where it lists none
   */
  private static int readLinkQuality(String name) {
    try {
      for (String line : Files.readAllLines(Paths.get("/proc/net/wireless"))) {
        String[] fields = line.trim().split("\\s+");
        if (fields.length > 2 && fields[0].equals(name + ":")) {
          return (int) Double.parseDouble(fields[2]);
        }
      }
    } catch (IOException | NumberFormatException e) {
      // no wireless statistics
    }
    return 0;
  }

  private void notifyListeners(AccessPoint accessPoint, int event) {
    for (AccessPointListener listener : listeners) {
      listener.accessPointEventNotify(accessPoint, event);
    }
  }
}
