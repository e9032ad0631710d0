/*
 * Session hooks: initialize, finish and a done check, plus building a connection request from
 * socket streams and sending it; both request methods may throw.
 */
package hob.rdpsound;

import net.jaldetra.Rdpext1Connection;
import net.jaldetra.SocketStreams;
import hob.tools.TriFunction;

interface SessionCallback {
    void initialize();

    void finish();

    boolean isDone();

    Rdpext1Connection createRequest(SocketStreams streams, TriFunction factory) throws Throwable;

    void sendRequest(Rdpext1Connection connection, SocketStreams streams) throws Throwable;
}
