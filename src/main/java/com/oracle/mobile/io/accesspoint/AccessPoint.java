package com.oracle.mobile.io.accesspoint;

/**
 * Represents a working connection endpoint used for Generic Connections.
 */
public class AccessPoint {
  
  /**
   * The constructor is package-private, so only the accesspoint package can create access points.
   * Applications get them from AccessPointManager instead, by id, by connection, as the default or
   * as the full list.
   */
  AccessPoint(){}

  /**
   * The values AccessPointManager gives this access point when it reads the network interfaces.
   */
  int id;
  String name;
  int bearerType;
  int networkType;
  String networkServiceType;
  String localAddress;
  String httpProxy;
  int priority;
  boolean available;
  boolean connected;

  /**
   * Represents an unknown network type.
   */
  public static final int NETWORK_UNKNOWN = 100;

  /**
   * Represents a "Public" network. From the point of view of an external MIDlet, a public network is
   * configured on a local server and it's reachable via hosts which are visible as public hosts to
   * the former.
   */
  public static final int NETWORK_PUBLIC = 101;

  /**
   * Represents a "Private" network. From the point of view of an external MIDlet, a private network is
   * configured on a local server and it's reachable via private hosts which are not reachable from
   * outside the network.
   */
  public static final int NETWORK_PRIVATE = 102;

  /**
   * Represents a Service-Specific network. From the point of view of an external MIDlet, a service-specific 
   * network is configured on the intranet and it's reachable as a set of services available locally on the device.
   */
  public static final int NETWORK_SERVICE_SPECIFIC = 103;

  /**
   * Represents an unknown data bearer type.
   */
  public static final int BEARER_UNKNOWN = 0;

  /**
   * Represents a Wide Area Network, Circuit-Switched Data (CSD, i.e. GSM).
   */
  public static final int BEARER_CSD = 1;

  /**
   * Represents a Wide Area Network, Packet-Switched Data (PSD, i.e. GPRS, CDMA).
   */
  public static final int BEARER_PSD = 2;

  /**
   * Represents a Wireless Local Area Network (Wi-Fi). This includes IEEE 802.11b, IEEE 802.11a,
   * IEEE 802.11g, IEEE 802.11n
   */
  public static final int BEARER_WIFI = 3;

  /**
   * Represents a Wireless Metro Area Network (Wimax). This includes IEEE 802.16e
   */
  public static final int BEARER_WIMAX = 4;

  /**
   * Represents a network accessed through Bluetooth
   */
  public static final int BEARER_BLUETOOTH = 5;

  /**
   * Represents a wired (ethernet) network
   */
  public static final int BEARER_ETHERNET = 6;

  /**
   * Tests "internal" semantic equality between access points. This is used by {@link
   * AccessPointManager#getAccessPointFromConnection(javax.microedition.io.Connection)} to extract
   * an "equivalent" (rather than necessarily identical) access point from a connection.
   * 
   * @return an approximate test for equality for access points
   */
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && ((AccessPoint) o).id == id;
  }

  /**
   * Equal access points have the same id, and so the same hash code.
   */
  public int hashCode() {return id;}

  /**
   * Retrieves the network type, such as "public", "private", etc.
   * 
   * @return the network type
   */
  public int getNetworkType() {return networkType;}

  /**
   * Retrieves the service name corresponding to this service-specific network. This is only applicable 
   * for service-specific networks {@link #getNetworkType()}.
   * 
   * @return the name of the service if available, null otherwise
   * @see #NETWORK_SERVICE_SPECIFIC
   */
  public String getNetworkServiceType() {return networkServiceType;}

  /**
   * Retrieves the data bearer type, such as "Circuit-Switched Data" (CSD, i.e. the current GSM
   * technology), "Packet-Switched Data" (PSD, i.e. GPRS or equivalently one of CDMA or EVDO), etc.
   * 
   * @return the data bearer type
   */
  public int getBearerType() {return bearerType;}

  /**
   * Retrieves the access point id. This is a platform internal id which refers to this access
   * point. This can only be used with {@link AccessPointManager#getAccessPointById(int)}
   * 
   * @return the access point id
   */
  public int getId() {return id;}

  /**
   * Retrieves the name of this access point. This is a platform internal name that is used for
   * display purposes, but should not be used by applications other than to display a string to the user.
   * 
   * @return the name of this access point
   */
  public String getName() {return name;}

  /**
   * Retrieves a HTTP proxy to be used with this Access Point, in order to access the internet.
   * 
   * @return HTTP proxy in the form "proxyHostName:proxyPort"
   */
  public String getHttpProxy() {return httpProxy;}

  /**
   * Retrieves the priority of this access point with respect to other access points. The higher
   * priority access points should be used first. This priority is relative to other access points,
   * so this function should only be used to compare priorities.
   * 
   * @return the priority of this access point
   */
  public int getPriority() {return priority;}

  /**
   * Reports if this access point is available. If available, this access point may be
   * used. If not available, a connection should not be attempted on this access point, as it will most
   * likely fail.
   * 
   * @return this Access Point availability
   */
  public boolean isAvailable() {return available;}

  /**
   * Reports whether this access point is connected ("up") or disconnected ("down").
   * 
   * @return this Access Point connected status (true if connected)
   */
  public boolean isConnected() {return connected;}

  /**
   * Retrieves the local address for this access point
   * 
   * @return the local address in text form, or null, if not available
   */
  public String getLocalAddress() {return localAddress;}

}
