package com.oracle.mobile.io.accesspoint;

/**
 * Listener for notifications of access point changes. All changes will be reported in relation to
 * the current default access point. This listener can be added to the system using {@link
 * AccessPointManager#addListener(AccessPointListener)}.
 * 
 */
public interface AccessPointListener {

  /**
   * This event corresponds to an access point becoming available. "Available" means that it is
   * possible to attempt to connect to that access point
   */
  public static final int ACCESS_POINT_AVAILABLE_EVENT = 50;

  /**
   * This event corresponds to an access point becoming unavailable. "Unavailable" means
   * that any attempt to connect to that access point may fail
   */
  public static final int ACCESS_POINT_UNAVAILABLE_EVENT = 51;

  /**
   * This event corresponds to an access point becoming 'up', or connected.
   */
  public static final int ACCESS_POINT_CONNECTED_EVENT = 52;

  /**
   * This event corresponds to an access point becoming 'down', or disconnected.
   */
  public static final int ACCESS_POINT_DISCONNECTED_EVENT = 53;

  /**
   * Notifies access point changes. All changes are relative to the current default access point.
   * 
   * @param accessPoint is the access point which changed
   * @param eventType is a qualifier of the change, such as "AVAILABLE", "UNAVAILABLE", etc.
   */
  public void accessPointEventNotify(AccessPoint accessPoint, int eventType);
}
