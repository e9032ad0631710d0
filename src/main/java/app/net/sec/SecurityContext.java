/*
 * Declares a message security context: a handshake step that reads a peer token and writes a
 * reply, plus sealing and verifying messages.
 */
package app.net.sec;

import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;

public interface SecurityContext {
    int handshake(ReadBuffer cursor, int inputLength, ProtoBuffer out) throws Exception;

    void seal(byte[] data, int start, int length, ProtoBuffer out) throws Exception;

    boolean verify(byte[] data, int length, ProtoBuffer out) throws Exception;
}
