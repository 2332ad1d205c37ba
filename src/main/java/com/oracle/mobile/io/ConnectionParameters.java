package com.oracle.mobile.io;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used to set parameters to use for a network connection. It can
 * be used to set the access point to use as well as other configuration options
 */
public class ConnectionParameters {

  /**
   * Each Parameter pairs a type code, one of the *_PARAMETER constants, with its value. The
   * constructor is package-private, so code outside this package cannot create a Parameter
   * directly. Such code adds entries through setParameter(int, Object) instead.
   */
  public class Parameter {
    private int type;
    private Object value;
    /**
     * Only code in com.oracle.mobile.io can construct a Parameter. As an inner class, each
     * Parameter is also tied to an enclosing ConnectionParameters instance.
     */
    Parameter() {}

    public int getType() {return type;}

    public Object getValue() {return value;}
  }

  /**
   * At most one Parameter a type, keyed by its type.
   */
  private final Hashtable<Integer, Parameter> parameters = new Hashtable<>();
  
  /**
   * Parameter type that represents the Access Point in this set of parameters.
   * The Access Point is contained in value as an
   * {@link com.oracle.mobile.io.accesspoint.AccessPoint} object.
   * <p>
   * The "open" methods of {@link ConnectorEx} use this access point in case the
   * arguments specify that the connection must be made in the default
   * context (i.e. ";interface=DEFAULT" or no explicit access point for a name
   * starting with "http" etc.)
   */
  public static final int ACCESS_POINT_PARAMETER = 1;

  /**
   * Parameter type that represents the HTTP proxy, as an http url.
   */
  public static final int HTTP_PROXY_PARAMETER = 2;

  /**
   * Parameter type that represents the HTTP proxy username.
   */
  public static final int HTTP_PROXY_USERNAME_PARAMETER = 3;

  /**
   * Parameter type that represents the HTTP proxy password.
   */
  public static final int HTTP_PROXY_PASSWORD_PARAMETER = 4;

  /**
   * @return Whatever value is set with the parameter matching <code>type</code>
   * @param type is the type for the parameter for which the content is needed
   */
  public Object getParameter(int type) throws IllegalArgumentException {
    if (type < ACCESS_POINT_PARAMETER || type > HTTP_PROXY_PASSWORD_PARAMETER) {
      throw new IllegalArgumentException("unknown parameter type " + type);
    }
    Parameter parameter = parameters.get(type);
    return parameter == null ? null : parameter.getValue();
  }

  /**
   * 
   * @param newParam is the new ConnectionParameters.Parameter to add to the set
   */
  public void setParameter(Parameter newParam) {
    parameters.put(newParam.getType(), newParam);
  }

  /**
   * 
   * @param type is the type for the parameter to set
   * @param value is the value to set as the parameter
   */
  public void setParameter(int type, Object value) {
    Parameter parameter = new Parameter();
    parameter.type = type;
    parameter.value = value;
    setParameter(parameter);
  }

  /**
   * 
   * @return an enumeration of elements that are Parameter instances
   */
  public Enumeration getParameters() {
    return parameters.elements();
  }

  /**
   * 
   * @param type is the type for the parameter to remove from the set of
   *            parameters
   */
  public void removeParameter(int type) {
    parameters.remove(type);
  }

}
