package com.oracle.mobile.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import com.oracle.mobile.io.accesspoint.AccessPoint;
import com.oracle.mobile.io.accesspoint.AccessPointManager;

/**
 * This class extends the capabilities of Connector to support opening a
 * connection with parameters
 */
public class ConnectorEx {
  
  /**
   * Opens an input stream for the given URL, with the specified {@link ConnectionParameters
   * }
   * 
   * @param name is the URL for the requested connection
   * @param params is a list of parameters used for this particular connection
   * @return a DataInputStream
   * @throws IOException
   */
  public static DataInputStream openDataInputStream(String name,
                                                    ConnectionParameters params)
    throws IOException {
    return new DataInputStream(openInputStream(name, params));
  }

  /**
   * Opens an output stream for the given URL, with the specified {@link ConnectionParameters
   * }
   * 
   * @param name is the URL for the requested connection
   * @param params is a list of parameters used for this particular connection
   * @return a DataOutputStream
   * @throws IOException
   */
  public static DataOutputStream openDataOutputStream(String name,
                                                      ConnectionParameters params)
    throws IOException {
    return new DataOutputStream(openOutputStream(name, params));
  }


  /**
   * Opens an input stream for the given URL, with the specified {@link ConnectionParameters }
   * 
   * @param name is the URL for the requested connection
   * @param params is a list of parameters used for this particular connection
   * @return an InputStream
   * @throws IOException
   */
  public static InputStream openInputStream(String name,
                                            ConnectionParameters params)
    throws IOException {
    return ((InputConnection) open(name, Connector.READ, params)).openInputStream();
  }

  /**
   * Opens and returns an output stream for the given URL, with the specified {@link ConnectionParameters
   * }
   * 
   * @param name is the URL for the requested connection
   * @param params is a list of parameters used for this particular connection
   * @return an OutputStream
   * @throws IOException
   */
  public static OutputStream openOutputStream(String name,
                                              ConnectionParameters params)
    throws IOException {
    return ((OutputConnection) open(name, Connector.WRITE, params)).openOutputStream();
  }
  
  /**
   * Constructs a new Connection instance for the given URL, with the specified {@link
   * ConnectionParameters }
   * 
   * @param name is the URL for which the connection is required
   * @param params is a list of parameters used for this particular connection
   * @return a connection
   * @throws IOException is thrown when the connection can not be created
   */
  public static Connection open(String name, ConnectionParameters params)
    throws IOException {
    return open(name, Connector.READ_WRITE, params);
  }

  /**
   * Constructs a new Connection instance for the given URL, with the specified {@link
   * ConnectionParameters }
   * 
   * @param name is the URL for which the connection is required
   * @param mode is an integer that is one of the following three constants: {@link
   * javax.microedition.io.Connector#READ}, {@link javax.microedition.io.Connector#WRITE} or
   * {@link javax.microedition.io.Connector#READ_WRITE}
   * @param params is a list of parameters used for this particular connection
   * @return a connection
   * @throws IOException is thrown if the connection can not be constructed
   */
  public static Connection open(String name, int mode,
                                ConnectionParameters params)
    throws IOException {
    return open(name, mode, false, params);
  }

   /**
   * Constructs a new Connection instance for the given URL, with the specified {@link
   * ConnectionParameters }
   * 
   * @param name is the URL for which the connection is required
   * @param mode is an integer that is one of the following three constants: {@link
   * javax.microedition.io.Connector#READ}, {@link javax.microedition.io.Connector#WRITE} or
   * {@link javax.microedition.io.Connector#READ_WRITE}
   * @param timeouts is a flag to indicate that the caller wants timeout 
   * exceptions to be thrown
   * @param params is a list of parameters used for this particular connection
   * @return a connection
   * @throws IOException is thrown if the connection can not be constructed
   */  
  public static Connection open(String name, int mode, boolean timeouts,
                                ConnectionParameters params)
      throws IOException {
    if (params == null) {
      params = new ConnectionParameters();
    }
    AccessPointManager manager = AccessPointManager.getInstance();
    AccessPoint accessPoint =
        (AccessPoint) params.getParameter(ConnectionParameters.ACCESS_POINT_PARAMETER);
    if (accessPoint == null) {
      accessPoint = manager.getDefaultAccessPoint();
    }
    if (accessPoint == null || !accessPoint.isConnected()) {
      throw new ConnectionNotFoundException("no connected access point for " + name);
    }
    Object proxy = params.getParameter(ConnectionParameters.HTTP_PROXY_PARAMETER);
    if (name.startsWith("http") && proxy != null) {
      useHttpProxy(new URL(proxy.toString()),
          params.getParameter(ConnectionParameters.HTTP_PROXY_USERNAME_PARAMETER),
          params.getParameter(ConnectionParameters.HTTP_PROXY_PASSWORD_PARAMETER));
    }
    Connection connection = Connector.open(name, mode, timeouts);
    manager.recordConnection(connection, accessPoint);
    return connection;
  }

  /**
   * Connector's http connections are java.net.URLConnections, which take their proxy from the
   * http.proxyHost and http.proxyPort properties and answer its challenge through the default
   * Authenticator.
   */
  private static void useHttpProxy(URL proxy, final Object username, final Object password) {
    System.setProperty("http.proxyHost", proxy.getHost());
    System.setProperty("http.proxyPort",
        String.valueOf(proxy.getPort() == -1 ? proxy.getDefaultPort() : proxy.getPort()));
    if (username != null) {
      Authenticator.setDefault(new Authenticator() {
        protected PasswordAuthentication getPasswordAuthentication() {
          if (getRequestorType() != RequestorType.PROXY) {
            return null;
          }
          return new PasswordAuthentication(username.toString(),
              (password == null ? "" : password.toString()).toCharArray());
        }
      });
    }
  }

}
