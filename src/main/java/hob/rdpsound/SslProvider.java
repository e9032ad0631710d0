package hob.rdpsound;

import app.awt.Widget;
import app.fileio.EventSink;
import app.fileio.StringUtil;

import java.io.IOException;
import java.net.Socket;

/**
 * Provider of SSL sockets, the implementation is loaded by name.
 *
 * @see   SslException
 */
abstract class SslProvider {


  /**
   * Loads and instantiates the SSL provider implementation.
   *
   * @throws SslException  if no implementation could be loaded
   */
  static SslProvider createProvider() throws SslException {
    Throwable
      cnf;

    try {
      return (SslProvider)StringUtil.loadClass("hob.rdpsound", "c_initssl_v2").newInstance();
    } catch (Throwable c) {
      StringUtil.logThrowable(cnf = c);
    }//end catch
    throw new SslException(1, "No SSL found", cnf);

  }//end createProvider






  /**
   * Initializes the SSL context.
   *
   * @param host       the server host name
   * @param params     the connection parameters
   * @param debugmode  whether debugging is enabled
   *
   * @throws SslException on failed initialization
   */
  public abstract void init(String host, ConnectionParams params, boolean debugmode) throws SslException;


  /**
   * Creates a socket connected to an SSL server.
   *
   * @param host        the server host name
   * @param serviceport the server port
   * @param backup      an existing socket to build on
   * @param certs       the trusted certificates
   * @param params      the connection parameters
   * @param ui          the user interface component
   * @param sink        the event sink
   * @param debugmode   whether debugging is enabled
   *
   * @return   the secured socket
   *
   * @throws SslException on SSL initialization or connection failure
   */
  public abstract Socket connectSsl(
      String host
    , int serviceport
    , Socket backup
    , String certs[]
    , ConnectionParams params
    , Widget ui
    , EventSink sink
    , boolean debugmode
  ) throws SslException;


  /**
   * Yields the supported SSL protocol names.
   *
   * @return  an array of protocol names
   */
  public abstract String[] getProtocols();


  /**
   * Extracts the certificate from a secured connection.
   *
   * @param chn      the socket returned by {@link #connectSsl
   *     connectSsl}
   *
   * @return   the encoded certificate
   *
   * @throws IOException   on I/O failure
   * @throws SslException  on SSL failure
   */
  public abstract byte[] getCertificate(Socket chn) throws IOException, SslException;


}//end SslProvider
