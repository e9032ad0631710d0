/*
 * Runs SslEngine unchanged except that connect wraps the output stream in a TlsRecordFilterStream,
 * so outgoing records are regrouped before they reach the socket.
 */
package hob.rdpsound;

import crypto.ssl.NativeBridge;
import hob.ssl.SslEngine;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

final class SslChannelFactory extends SslEngine
{
    SslChannelFactory(NativeBridge bridge)
    {
        super(bridge);
    }

    public final int connect(Socket socket, InputStream inputStream, OutputStream outputStream) throws UnknownHostException, IOException
    {
        return super.connect(socket, inputStream, new TlsRecordFilterStream(outputStream));
    }
}
