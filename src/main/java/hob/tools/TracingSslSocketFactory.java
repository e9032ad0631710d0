/*
 * Wraps another SSL socket factory, forwarding every call to it and storing each socket it returns
 * in lastSocket, so a caller can later fetch or close that most recent socket. Only the
 * socket-layering createSocket prints a trace line; the cipher-suite queries pass straight through
 * to the delegate.
 */
package hob.tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

// SSLSocketFactory that delegates to another factory, traces socket creation and remembers the last socket created.
public final class TracingSslSocketFactory extends SSLSocketFactory
{
private SSLSocketFactory delegate;
/**
 * Holds only the newest socket from any createSocket overload; each call overwrites it, so earlier
 * sockets are no longer reachable from here.
 */
private Socket lastSocket;

public TracingSslSocketFactory()
	{
	System.out.println("Hob_ssl_factory.Hob_ssl_factory()");
	}

public TracingSslSocketFactory(SSLSocketFactory delegate)
	{
	this.delegate = delegate;
	System.out.println("Hob_ssl_factory.Hob_ssl_factory()");
	}

public final Socket createSocket(Socket sock, String host, int port, boolean autoClose) throws IOException
	{
	System.out.println("Hob_ssl_factory.createSocket() to " + host + ":" + port);
	// Layers SSL over the already connected socket; autoClose is passed on and decides whether
	// closing the SSL socket also closes sock.
	lastSocket = delegate.createSocket(sock, host, port, autoClose);
	return lastSocket;
	}

public final String[] getDefaultCipherSuites()
	{
	return delegate.getDefaultCipherSuites();
	}

public final String[] getSupportedCipherSuites()
	{
	return delegate.getSupportedCipherSuites();
	}

public final Socket createSocket(String host, int port) throws IOException, UnknownHostException
	{
	lastSocket = delegate.createSocket(host, port);
	return lastSocket;
	}

public final Socket createSocket(InetAddress address, int port) throws IOException
	{
	lastSocket = delegate.createSocket(address, port);
	return lastSocket;
	}

public final Socket createSocket(String host, int port, InetAddress clientAddress, int clientPort) throws IOException, UnknownHostException
	{
	lastSocket = delegate.createSocket(host, port, clientAddress, clientPort);
	return lastSocket;
	}

public final Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException
	{
	lastSocket = delegate.createSocket(address, port, clientAddress, clientPort);
	return lastSocket;
	}

public final Socket getLastSocket()
	{
	return lastSocket;
	}

// Close the last open socket, if any, that this factory created.
public final void closeSocket()
	{
	if (lastSocket != null)
		{
		// Close failures are ignored and the field is cleared in any case, so a second call, or a
		// call before any socket exists, does nothing.
		try
			{
			lastSocket.close();
			}
		catch (Exception e)
			{
			}
		lastSocket = null;
		}
	}

} // end of class TracingSslSocketFactory
