package com.oracle.mobile.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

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
    throws IOException {return null;}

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
    throws IOException {return null;}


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
    throws IOException {return null;}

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
    throws IOException {return null;}
  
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
    throws IOException {return null;}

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
    throws IOException {return null;}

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
      throws IOException {return null;}
  
}
