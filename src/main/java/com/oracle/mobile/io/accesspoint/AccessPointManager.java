package com.oracle.mobile.io.accesspoint;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Provides information about network access points on the device, and their status. A network access point is a connection
 * endpoint that is used to access a network. Different types of access points may be used for
 * different purposes such as using private or public networks, checking which 
 * access points are available, or which networks ("data bearers") are currently connected.
 */
public class AccessPointManager {

  /**
   * The constructor is package-private, so callers outside the package obtain the manager through
   * getInstance. As written, getInstance returns null, so callers should check the result before
   * using it.
   */
  AccessPointManager() {}
  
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
  public AccessPoint getAccessPointById(int id) {return null;}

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
  public AccessPoint getAccessPointFromConnection(Connection connection) throws IOException {return null;}

  /**
   * @return the default access point
   */
  public AccessPoint getDefaultAccessPoint(){return null;}
 
  /**
   * @return an array of every known Access Point.
   */
  public AccessPoint[] getAllAccessPoints(){return null;}

  /**
   * @return an AccessPointManager instance
   */
  public static AccessPointManager getInstance(){return null;}

  /**
   * Adds a listener for access point notifications. This will notify when an access point
   * becomes available, unavailable, connected or disconnected
   * 
   * @param listener is the AccessPointListener to add to the list of listeners.
   */
  public void addListener(AccessPointListener listener) {}
  
  /**
   * Removes a listener for access point notifications.
   * 
   * @param listener is the AccessPointListener to remove from the list of listeners.
   */
  public void removeListener(AccessPointListener listener) {}
}
