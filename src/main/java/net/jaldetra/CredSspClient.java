/*
 * Runs the client side of a CredSSP exchange over a byte stream. readTsRequests first sends a
 * request built from a handshake step with no input. It then reads each TSRequest, passes every
 * negoToken back through the security context and sends the reply. When the context reports
 * completion, that reply also carries the public key sealed by the context. Once a pubKeyAuth
 * field unseals to that same key, the user, domain and password are encoded, sealed and sent,
 * which ends the exchange.
 */
package net.jaldetra;

import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.StreamBuffer;
import app.fileio.StringUtil;
import app.fileio.TraceWriter;
import app.net.sec.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client side of the CredSSP exchange: sends and reads TSRequest messages,
 * checks the server's echo of the public key and sends the sealed credentials.
 */
public final class CredSspClient {
  private OutputStream output;
  private ReadBuffer input;
  private String user;
  private String domain;
  private String password;
  private byte[] publicKey;
  private SecurityContext verifier;
  private TraceWriter traceSink;
  /**
   * Ids under which outgoing and incoming bytes are handed to the trace writer.
   */
  private int outChannelId, inChannelId;
  /**
   * Tag of the last parsed field and flags of the last handshake step; together they decide
   * whether a failed read ends the exchange quietly.
   */
  private int lastTag, lastFlags;

  public CredSspClient(InputStream stream, OutputStream output, String user, String domain, String password, byte[] publicKey, SecurityContext verifier, TraceWriter traceSink) {
    this.output = output;
    this.input = new ReadBuffer(new StreamBuffer(stream, 1024));
    this.user = user;
    this.domain = domain;
    this.password = password;
    this.publicKey = publicKey;
    this.verifier = verifier;
    this.traceSink = traceSink;
    outChannelId = 10;
    inChannelId = 9;
  }

  private void sendBuffer(ProtoBuffer buf) throws IOException {
    if (traceSink != null) {
      traceSink.writeDataWithId(outChannelId, buf.buf,
          buf.start, buf.length());
    }

    output.write(buf.buf, buf.start, buf.length());
  }

  /**
   * Runs one handshake step on the given token and sends the resulting TSRequest.
   */
  private void sendTsRequest(ReadBuffer input, int tokenLength) throws Exception {
    ProtoBuffer buf = new ProtoBuffer((byte) 0);
    int flags = verifier.handshake(input, tokenLength, buf);
    lastFlags = flags;

    // With flag bit 1 clear, only the token that handshake wrote into buf is wrapped. Headers are
    // prepended innermost first and each measures up to buf.limit, so every header covers all that
    // follows it.
    if ((flags & 1) == 0) {
      // TSRequest carrying only negoTokens
      buf.pos = buf.start;
      int limit = buf.limit;
      writeOctetStringHeader(buf, limit);  // negoToken
      writeTaggedHeader(buf, 0xA0, limit);
      writeSequenceHeader(buf, limit); // NegoDataItem
      writeSequenceHeader(buf, limit); // NegoData
      writeTaggedHeader(buf, 0xA1, limit); // negoTokens
      writeContextHeader(buf); // TSRequest version 2
      writeSequenceHeader(buf, limit); // type TSRequest
      buf.markStart();

      sendBuffer(buf);
      return;
    }

    // With flag bit 1 set, the public key is sealed too and both fields go into one request.
    ProtoBuffer tmp = new ProtoBuffer(0);
    byte[] publicKey = this.publicKey;
    verifier.seal(publicKey, 0, publicKey.length, tmp);

    // size only has to leave room in front of the sealed key for every header; space that is not
    // used lies before the point markStart records.
    int size = 48 + buf.length() + 6/*authinfo ctx_head*/ + 6/*pubkeyinfo ctx_head*/ + tmp.length();
    ProtoBuffer request = new ProtoBuffer(size);
    request.setLimit(size);
    int limit = request.limit;

    // TSRequest pubKeyAuth [3]
    request.prependBytesRange(tmp.buf, tmp.start, tmp.length());
    writeOctetStringHeader(request, limit);
    writeTaggedHeader(request, 0xA3, limit);

    // TSRequest negoTokens [1], only when there is a token to send
    int start = request.pos;
    if (buf.length() > 0) {
      request.prependBytesRange(buf.buf, buf.start, buf.length());
      writeOctetStringHeader(request, start);
      writeTaggedHeader(request, 0xA0, start);
      writeSequenceHeader(request, start);
      writeSequenceHeader(request, start);
      writeTaggedHeader(request, 0xA1, start);
    }

    // TSRequest version
    writeContextHeader(request);
    writeSequenceHeader(request, limit);
    request.markStart();

    sendBuffer(request);
  }

  /**
   * Returns true once credentials are sent. Returns false when reading the next message fails
   * right after a negoTokens field while the last handshake flags had bit 2 set. Other failures
   * propagate.
   */
  public final boolean readTsRequests() throws Exception {
    sendTsRequest(null, 0);

    int length;
    boolean success = false;
    do {
      try {
        length = readSequenceLength(input);
      } catch (Error ex) {
        if (lastTag == 0xA1 && (lastFlags & 2) != 0) {
          return false;
        }
        throw ex;
      }

      byte[] tokenBuffer = new byte[length];
      input.readFully(tokenBuffer, 0, length);
      if (traceSink != null) {
        traceSink.writeDataWithId(inChannelId, tokenBuffer, 0, length);
      }

      // nextPos marks each field's end; setting the position there after every case skips any
      // bytes that case left unread.
      ReadBuffer inputBuffer = new ReadBuffer(tokenBuffer, 0, length);
      while (inputBuffer.hasMore()) {
        int tag = inputBuffer.readUnsignedByte();
        length = inputBuffer.readAsn1Length();
        int nextPos = inputBuffer.position() + length;
        switch (tag) {
          case 0xA1: // negoTokens
            readSequenceLength(inputBuffer); // NegoData
            readSequenceLength(inputBuffer); // NegoDataItem
            // parseNegTokenInit returns false on every path, so only the pubKeyAuth case sets
            // success and the do loop keeps reading messages until then.
            success |= parseNegTokenInit(inputBuffer, nextPos);
            break;

          case 0xA5: // clientNonce, from a server of a later version: version 2 has no use for it,
            tag = lastTag; // and the field before it stays the last one read
            break;

          case 0xA0: {
            // TSRequest version, an INTEGER read directly from the buffer
            if (inputBuffer.pos >= inputBuffer.limit) {
              inputBuffer.ensureAvailable(1);
            }
            if (inputBuffer.data[inputBuffer.pos++] != 2) {
              throw new Error("Invalid ASN1 type");
            }
            if (inputBuffer.pos >= inputBuffer.limit) {
              inputBuffer.ensureAvailable(1);
            }
            int size = inputBuffer.data[inputBuffer.pos++] & 0xff;
            if (inputBuffer.pos + size >= inputBuffer.limit) {
              inputBuffer.ensureAvailable(size);
            }
            int value;
            switch (size) {
              case 1:
                value = inputBuffer.data[inputBuffer.pos++] & 0xff;
                break;
              case 2:
                value = (inputBuffer.data[inputBuffer.pos++] & 0xff) << 8
                    | inputBuffer.data[inputBuffer.pos++] & 0xff;
                break;
              case 3:
                value = (inputBuffer.data[inputBuffer.pos++] & 0xff) << 16
                    | (inputBuffer.data[inputBuffer.pos++] & 0xff) << 8
                    | inputBuffer.data[inputBuffer.pos++] & 0xff;
                break;
              case 4:
                value = (inputBuffer.data[inputBuffer.pos++] & 0xff) << 24
                    | (inputBuffer.data[inputBuffer.pos++] & 0xff) << 16
                    | (inputBuffer.data[inputBuffer.pos++] & 0xff) << 8
                    | inputBuffer.data[inputBuffer.pos++] & 0xff;
                break;
              default:
                throw new Error("Unsupported ASN.1 integer size " + size);
            }
            // a server of a later version answers with its own and talks version 2 with this client
            if (value < 2) {
              throw new Error("unsupported TsRequest version");
            }
            break;
          }

          case 0xA3: {
            // pubKeyAuth
            int typeLength = readOctetStringLength(inputBuffer);
            ProtoBuffer recvBuffer = new ProtoBuffer((byte) 0);
            byte[] data = new byte[typeLength];
            inputBuffer.readFully(data, 0, typeLength);
            if (!verifier.verify(data, typeLength, recvBuffer)) {
              throw new IOException("CredSSP message verification failed");
            }

            data = recvBuffer.buf;
            int start = recvBuffer.start;
            int size = recvBuffer.length();
            // the server echoes the public key with its first byte incremented
            data[start]--;
            // Length and every byte must match. The decrement above edits recvBuffer's own array,
            // so a key beginning 0x30 passes only if it came back beginning 0x31.
            if (publicKey.length != size
                || StringUtil.mismatch(publicKey, 0, data, start, size) != -1) {
              throw new IOException("CredSSP invalid public key token");
            }

            String user = this.user;
            String domain = this.domain;
            String password = this.password;
            int userSize = utf16Size(user);
            int domainSize = utf16Size(domain);
            int passwordSize = utf16Size(password);
            // Room for TSPasswordCreds; utf16Size allows six header bytes plus two per character,
            // so a user "bob" counts 12.
            int secSize = 12/*seq hdr*/ + passwordSize + 6/*ctx_head*/
                + userSize + 6/*ctx_head*/ + domainSize;
            ProtoBuffer creds = new ProtoBuffer(secSize);
            creds.setLimit(secSize);
            // Fields are prepended last to first, so the encoded order is password [0], user [1],
            // domain [2], each as an OCTET STRING.
            int start2 = creds.pos;
            writeUtf16String(creds, domain); // domain name
            writeTaggedHeader(creds, 0xA2, start2);
            start2 = creds.pos;
            writeUtf16String(creds, user); // user name
            writeTaggedHeader(creds, 0xA1, start2);
            start2 = creds.pos;
            writeUtf16String(creds, password); // password
            writeTaggedHeader(creds, 0xA0, start2);
            writeSequenceHeader(creds, creds.limit);

            creds.markStart(); // TSPasswordCreds now completed
            // The finished TSPasswordCreds is copied out to become the OCTET STRING field [1] of
            // TSCredentials, after credType 1 as field [0].
            data = StringUtil.copyRange(creds.buf, creds.start, creds.length());
            int credsSize = 30 + data.length;
            creds = new ProtoBuffer(credsSize);
            creds.setLimit(credsSize);
            start2 = creds.pos;
            creds.prependBytes(data);
            writeOctetStringHeader(creds, start2);
            writeTaggedHeader(creds, 0xA1, start2); // credentials
            start2 = creds.pos;
            creds.prependTypedInt(1); // credType
            writeTaggedHeader(creds, 0xA0, start2);
            writeSequenceHeader(creds, creds.limit); // TSCredentials
            creds.markStart();

            recvBuffer = new ProtoBuffer((byte) 0);
            // The sealed TSCredentials become authInfo [2] of a new TSRequest with version [0],
            // built in a fresh array held by the same buffer object.
            verifier.seal(creds.buf, creds.start, creds.length(), recvBuffer);
            data = recvBuffer.buf;
            start = recvBuffer.start;
            size = recvBuffer.length();
            // room for the sealed credentials plus the TSRequest headers
            creds.buf = new byte[30 + data.length];
            creds.setLimit(creds.buf.length);
            int limit3 = creds.limit;
            creds.prependBytesRange(data, start, size);
            writeOctetStringHeader(creds, limit3);
            writeTaggedHeader(creds, 0xA2, limit3); // authInfo
            writeContextHeader(creds);
            writeSequenceHeader(creds, limit3);
            creds.markStart();

            sendBuffer(creds);
            success = true;
            break;
          }

          default:
            throw new Error("unsupported TsRequest field 0x" + Integer.toHexString(tag));
        }

        inputBuffer.setPosition(nextPos);
        lastTag = tag;
      }
    } while (!success);

    return true;
  }

  /**
   * Only negoToken [0] is accepted; each OCTET STRING inside it goes to sendTsRequest, which
   * answers it straight away.
   */
  private boolean parseNegTokenInit(ReadBuffer inputBuffer, int end) throws Exception {
    while (inputBuffer.position() < end) {
      int tag = inputBuffer.readUnsignedByte();
      int length = inputBuffer.readAsn1Length();
      int nextPos = inputBuffer.position() + length;
      switch (tag) {
        case 0xA0: // negoToken
          while (inputBuffer.position() < nextPos) {
            int typeLength = readOctetStringLength(inputBuffer);
            int tokenEnd = inputBuffer.position() + typeLength;
            sendTsRequest(inputBuffer, typeLength);
            // Skips to the token's end however much the handshake consumed, so the next token
            // starts at its own header.
            inputBuffer.setPosition(tokenEnd);
          }
          break;

        default:
          throw new Error("unsupported NegTokenInit field 0x" + Integer.toHexString(tag));
      }

      inputBuffer.setPosition(nextPos);
    }

    return false;
  }

  private static int utf16Size(String string) {
    // ASN1 overhead 6
    return 6 + (string.length() << 1);
  }

  private static int readSequenceLength(ReadBuffer inputBuffer) {
    int type = inputBuffer.readUnsignedByte();
    if (type != 0x30) {
      throw new Error("invalid ASN1 type 0x" + Integer.toHexString(type));
    }

    return inputBuffer.readAsn1Length(); // message length
  }

  private static int readOctetStringLength(ReadBuffer inputBuffer) {
    int type = inputBuffer.readUnsignedByte();
    if (type != 0x04) {
      throw new Error("invalid ASN1 type 0x" + Integer.toHexString(type));
    }

    return inputBuffer.readAsn1Length(); // message length
  }

  private static void writeSequenceHeader(ProtoBuffer buf, int limit) {
    buf.prependTaggedInt(limit - buf.pos); // SEQUENCE
    buf.prependByte((byte) 0x30);
  }

  private static void writeOctetStringHeader(ProtoBuffer buf, int limit) {
    buf.prependTaggedInt(limit - buf.pos); // OCTET STRING
    buf.prependByte((byte) 0x04);
  }

  private static void writeContextHeader(ProtoBuffer buf) {
    int start = buf.pos;
    buf.prependTypedInt(2); // version
    writeTaggedHeader(buf, 0xA0, start);
  }

  /**
   * Prepends a length of limit minus the current position, then the tag, so the header sits right
   * before the bytes it measures; the SEQUENCE and OCTET STRING helpers do the same with fixed
   * tags.
   */
  private static void writeTaggedHeader(ProtoBuffer buf, int tag, int limit) {
    buf.prependTaggedInt(limit - buf.pos);
    buf.prependByte((byte) tag);
  }

  /**
   * Prepends characters last to first as little-endian 16-bit units, so the text reads forward,
   * then adds an OCTET STRING header sized from start.
   */
  private static void writeUtf16String(ProtoBuffer buf, String string) {
    int start = buf.pos;
    for (int index = string.length(); --index >= 0; ) {
      buf.prependShortLE(string.charAt(index));
    }

    writeOctetStringHeader(buf, start);
  }
}
