package com.oracle.mobile.io.accesspoint;

/**
 * Represents a working Wi-Fi connection 
 * 
 */
public class WifiAccessPoint extends AccessPoint {

  /**
   * The constructor is package-private, like AccessPoint's, so instances come only from this
   * package. They are expected to be reached through AccessPointManager.
   */
  WifiAccessPoint() {}

  /**
   * Set by AccessPointManager. The SSID is never known: Java offers no way to read it.
   */
  int signalStrength;


  /**
   * Retrieves the network ID, also known as SSID, for this Access Point, or null if no network ID is available.
   * 
   * @return the network ID for this Access Point
   */
  public String getNetworkSSID() {return null;}

  /**
   * Retrieves the signal strength associated with this Access Point.
   * 
   * @return the signal strength
   */
  public int getSignalStrength() {return signalStrength;}
}
