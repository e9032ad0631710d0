package hob.ssl;

import app.audio.StreamCodec;

/*
 * This part of the class reads and dispatches incoming records and attaches sessions to
 * connection slots.
 */
public class SslEngine {
  private static final int CIPHER_OBJECT_ERROR=-1;
  private static final int SSL_RECORD_TYPE_CHANGE_CIPHER_SPEC=20;
  private static final int SSL_RECORD_TYPE_ALERT=21;
  private static final int SSL_RECORD_TYPE_HANDSHAKE=22;
  private static final int SSL_RECORD_TYPE_APPLICATION_DATA=23;
  private static final int SSL_RECORD_TYPE_PROBE=0xff;
  private static final int INCOMPLETE_RECORD=1;
  private static final int BAD_RECORD=-4;
  private static final int READ_ERROR=-110;
  private static final int ENCRYPTION_FAILURE=-111;
  private static final int UNRECOGNIZED_MESSAGE=-113;
  private static final int SESSIONS_LIMITED=-401;
  private static final int MAX_BUFFER_SIZE=18432;
  private static final int LOG_DATA=8;
  private static final int ACQUIRE_SESSION_TIME_OUT=1000;
  private static String emptyText2="";
  private static String emptyLabel="";
  private static byte[] emptyBytes={ };
  private static byte[] emptyBytes2={ };
  private static String masterSecretLabel="master secret";
  private static String keyExpansionLabel="key expansion";
  private static String clientWriteKeyLabel="client write key";
  private Cipher[] connections=null;
  private int sessionCount=0;
  private int activeCount2=0;
  /***
   * Reads one ssl record, or the part of it that is available, and processes
   * it once it is complete.
   * @param cipher
   * @param isApplication
   * @return an error code
   *
   * We also accept V2 hello's. A newer version (v3 for SSL) has the same
   * SSL_HANDSHAKE_CLIENT_HELLO record as v2.0. The difference is simple,
   * the v3 will have a record type 0x03 at the second byte of the message,
   * and V2.0 would have random bytes there since it is actually the LSB of
   * a record length which is modded by 128.
   *
   */

  private int readRecord(Cipher cipher,int[] isApplication) {
    byte[][] adata=new byte[1][];
    int[] alen=new int[1], aoffset=new int[1];

    if (cipher == null || isApplication == null) return CIPHER_OBJECT_ERROR;

    isApplication[0] = 0;
    switch (cipher.readState) {
      case 0:
        /* We start reading in the new SSL record here. */
        cipher.headerRead=0;
        //keep reading until we have a 5 byte buffer
        cipher.readState=1;
      case 1:
        {
          int countToRead = 5 - cipher.headerRead;
          int bytesRead;
          if ((bytesRead = socketIo(2, cipher.socket, cipher.header, cipher.headerRead, countToRead, cipher)) <= 0) {
            if (bytesRead < 0) {
              if (bytesRead == -2) {
                if (cipher.role != 2)
                  return bytesRead;
                isApplication[0] = -3;
                return 0;
              }
              isApplication[0] = -2;
              return READ_ERROR;
            }
            isApplication[0] = INCOMPLETE_RECORD;
            return 0;
          }
          int missing = countToRead - bytesRead;
          int available = 5 - missing;
          int check;
          // validate the header bytes read so far
          checkHeader: {
            if (available <= 0) {
              check = 0;
            } else {
              int position = cipher.headerRead;
              invalid: {
                byte negotiated;
                if ((negotiated = cipher.version) != 0) {
                  switch (position) {
                    case 0:
                      //is record type valid?
                      if (negotiated == 1
                        && (cipher.header[0] < SSL_RECORD_TYPE_CHANGE_CIPHER_SPEC
                        || cipher.header[0] > SSL_RECORD_TYPE_APPLICATION_DATA)) {
                        check = UNRECOGNIZED_MESSAGE;
                        break checkHeader;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                    case 1:
                      // record major version
                      if (cipher.header[1] != 3) {
                        break invalid;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                    case 2:
                      //record minor version
                      if (negotiated == 3 && cipher.header[2] != 2
                        || negotiated == 2 && cipher.header[2] != 1
                        || negotiated == 1 && cipher.header[2] != 0) {
                        check = UNRECOGNIZED_MESSAGE;
                        break checkHeader;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                    case 3:
                      // record length
                      if ((cipher.header[3] & 0xff) << 8 > MAX_BUFFER_SIZE) {
                        break invalid;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                      break;
                    case 4:
                      break;
                    default:
                      check = UNRECOGNIZED_MESSAGE;
                      break checkHeader;
                  }
                  if (((cipher.header[3] & 0xff) << 8 | cipher.header[4] & 0xff) <= MAX_BUFFER_SIZE) {
                    check = 0;
                    break checkHeader;
                  }
                } else {
                  byte enabled = cipher.enabledVersions;
                  hello: {
                    if (cipher.expectHello != 0) {
                      switch (position) {
                        case 0:
                          if (--available <= 0) {
                            check = 0;
                            break checkHeader;
                          }
                        case 1:
                          {
                            if (cipher.header[1] == 3) {
                              // not an SSL 2.0 hello, check it as a normal record header
                              position = 0;
                              available++;
                              cipher.expectHello = 0;
                              break hello;
                            }
                            if ((cipher.header[0] & ~0x7f) == 0) {
                              break invalid;
                            }
                            int helloLength;
                            if ((helloLength = (cipher.header[0] & 0x7f) << 8 | cipher.header[1] & 0xff) < 28
                              || helloLength > 256) {
                              check = UNRECOGNIZED_MESSAGE;
                              break checkHeader;
                            }
                            if (--available <= 0) {
                              check = 0;
                              break checkHeader;
                            }
                          }
                        case 2:
                          if (cipher.header[2] != 1) {
                            break invalid;
                          }
                          if (--available <= 0) {
                            check = 0;
                            break checkHeader;
                          }
                        case 3:
                          if (cipher.header[3] != 3) {
                            check = ENCRYPTION_FAILURE;
                            break checkHeader;
                          }
                          if (--available <= 0) {
                            check = 0;
                            break checkHeader;
                          }
                          break;
                        case 4:
                          break;
                        default:
                          check = UNRECOGNIZED_MESSAGE;
                          break checkHeader;
                      }
                      if (cipher.header[4] != 2 && cipher.header[4] != 1 && cipher.header[4] != 0) {
                        check = ENCRYPTION_FAILURE;
                        break checkHeader;
                      }
                      if (cipher.header[4] == 0 && (enabled & 1) == 0) {
                        check = ENCRYPTION_FAILURE;
                        break checkHeader;
                      }
                      cipher.expectHello = 0;
                      check = 0;
                      break checkHeader;
                    }
                  }
                  switch (position) {
                    case 0:
                      if ((enabled & 6) == 0
                        && (cipher.header[0] < SSL_RECORD_TYPE_CHANGE_CIPHER_SPEC
                        || cipher.header[0] > SSL_RECORD_TYPE_APPLICATION_DATA)) {
                        check = UNRECOGNIZED_MESSAGE;
                        break checkHeader;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                    case 1:
                      if (cipher.header[1] != 3) {
                        break invalid;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                    case 2:
                      if (cipher.header[2] != 2 && cipher.header[2] != 1 && cipher.header[2] != 0) {
                        break invalid;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                    case 3:
                      if ((cipher.header[3] & 0xff) << 8 > MAX_BUFFER_SIZE) {
                        break invalid;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                      break;
                    case 4:
                      break;
                    default:
                      break invalid;
                  }
                  if (((cipher.header[3] & 0xff) << 8 | cipher.header[4] & 0xff) <= MAX_BUFFER_SIZE) {
                    check = 0;
                    break checkHeader;
                  }
                }
              }
              check = UNRECOGNIZED_MESSAGE;
            }
          }

          if (check != 0) {
            sendAlert(cipher, 10, 2);
            isApplication[0] = BAD_RECORD;
            return 0;
          }

          if (missing != 0) {
            cipher.headerRead += bytesRead;
            return 0;
          }
          cipher.bodyOffset = 0;
          int recordLength;
          if ((cipher.header[0] & 0xff & 0x80) != 0) {
            // an SSL 2.0 formatted hello is only accepted under all of these conditions
            if (cipher.cipherActive != 0 || cipher.role != 1 || cipher.handshakeStarted != 0
              || (cipher.protocolOptions & 2) == 0 || cipher.header[2] != 1
              || cipher.header[3] != 3
              || cipher.header[4] != 2 && cipher.header[4] != 1 && cipher.header[4] != 0) {
              sendAlert(cipher, 10, 2);
              isApplication[0] = BAD_RECORD;
              return 0;
            }
            if ((recordLength = (((cipher.header[0] & 0xff) << 8 | cipher.header[1] & 0xff) & 0x7fff) - 3) < 11
              || recordLength > 32767) {
              sendAlert(cipher, 22, 2);
              isApplication[0] = BAD_RECORD;
              return 0;
            }
            // mark the record as an SSL 2.0 hello
            cipher.header[0] = -1;
          } else if ((recordLength = (cipher.header[3] & 0xff) << 8 | cipher.header[4] & 0xff) < 0
            || recordLength > MAX_BUFFER_SIZE) {
            sendAlert(cipher, 22, 2);
            isApplication[0] = BAD_RECORD;
            return 0;
          }
          cipher.recordOffset = 5;
          cipher.recordLength = recordLength;
          cipher.bodyRemaining = recordLength;
          if (recordLength == 0) {
            cipher.readState = 0;
            break;
          }
          //Keep reading until you have a buffer of size recordLength
          cipher.readState = 2;
        }
      case 2:
        //implement the recordLength buffer
        cipher.record = new byte[cipher.recordLength + 5];
        //the first 5 bytes hold the header
        cipher.bodyOffset = 5;
        cipher.readState = 3;
      case 3:
        {
          int countToRead = cipher.bodyRemaining;
          int bytesRead;
          if ((bytesRead = socketIo(2, cipher.socket, cipher.record, cipher.bodyOffset, countToRead, cipher)) <= 0) {
            if (bytesRead < 0) {
              if (bytesRead == -2) {
                if (cipher.role != 2)
                  return bytesRead;
                isApplication[0] = -3; //Timeout
                return 0;
              }
              isApplication[0] = -2;
              return READ_ERROR;
            }
            isApplication[0] = INCOMPLETE_RECORD;
            return 0;
          }
          if (countToRead - bytesRead != 0) {
            cipher.bodyOffset += bytesRead;
            cipher.bodyRemaining -= bytesRead;
            return 0;
          }
          cipher.readState = 0;
          break;
        }
      default:
        break;
    }

    byte[] dataBuffer=cipher.record;
    int recordType = cipher.header[0] & 0xff;
    int majorVersion = cipher.header[1] & 0xff;
    int minorVersion = cipher.header[2] & 0xff;
    if (recordType == SSL_RECORD_TYPE_PROBE) {
      // an SSL 2.0 hello carries its version in bytes 3 and 4
      majorVersion = cipher.header[3] & 0xff;
      minorVersion = cipher.header[4] & 0xff;
    }

    int recordOffset = cipher.recordOffset;
    int recordLength = cipher.recordLength;
    byte version = cipher.version;
    if (cipher.readState != 4) {
      if (dataBuffer != null)
        System.arraycopy(cipher.header, 0, dataBuffer, 0, 5);
      if (majorVersion != 3
        || minorVersion != 2
        && minorVersion != 1
        && minorVersion != 0) {
        cipher.record = null;
        sendAlert(cipher, 47, 2);
        isApplication[0] = BAD_RECORD;
        return 0;
      }
      if (version == 0) {
        if (cipher.cipherActive == 0) {
          byte enabled = cipher.enabledVersions;
          if (minorVersion == 1 && (enabled & 3) == 0
            || minorVersion == 0 && (enabled & 1) == 0) {
            cipher.record = null;
            sendAlert(cipher, 47, 2);
            isApplication[0] = BAD_RECORD;
            return ENCRYPTION_FAILURE;
          }
        }
      } else if (version == 1 && minorVersion != 0
        || version == 2 && minorVersion != 1
        || version == 3 && minorVersion != 2) {
        cipher.record = null;
        sendAlert(cipher, 47, 2);
        isApplication[0] = BAD_RECORD;
        return ENCRYPTION_FAILURE;
      }
      //update record receive count, an unsigned 64 bit value held in two ints
      if (cipher.role == 2) {
        if ((cipher.receivedLow & 0xffffffffL) > ((long) cipher.receivedLow + (recordLength + 5) & 0xffffffffL)) {
          cipher.receivedHigh++;
        }
        cipher.receivedLow += recordLength + 5;
      }
      if ((recordType < SSL_RECORD_TYPE_CHANGE_CIPHER_SPEC
        || recordType > SSL_RECORD_TYPE_APPLICATION_DATA)
        && recordType != SSL_RECORD_TYPE_PROBE) {
        cipher.record = null;
        if (minorVersion != 0) {
          return 0;
        }
        sendAlert(cipher, 47, 2);
        isApplication[0] = BAD_RECORD;
        return 0;
      }
      if (recordLength == 0) {
        cipher.record = null;
        return 0;
      }
      if (recordType == SSL_RECORD_TYPE_PROBE) {
        int rslt = processRecord(cipher, (byte) 17, dataBuffer, recordLength + 5, isApplication);
        cipher.record = null;
        return rslt;
      }

      alen[0] = recordLength;
      aoffset[0] = recordOffset;
      // decrypt the record body and strip the block padding
      int cipherLength = alen[0];
      decrypt: {
        byte bulkCipher;
        if ((bulkCipher = cipher.bulkCipher) != 0) {
          int start = aoffset[0];
          if (bulkCipher == 1) {
            if (cipherLength >= 0 && cipherLength != 0) {
              StreamCodec.streamCrypt(dataBuffer, start, cipherLength, dataBuffer, start, cipher.streamState);
            }
          } else {
            byte blockSize = cipher.blockSize;
            int blocks;
            if (cipherLength >= blockSize && blockSize != 0 && (blocks = cipherLength / blockSize) * blockSize == cipherLength) {
              byte[] iv = cipher.readIv;
              switch (bulkCipher) {
                case 2:
                  BlockCipher.process(dataBuffer, start, dataBuffer, start, cipherLength, cipher.blockCipherKey, iv, 0);
                  break;
                case 3:
                  Des.processSingle(dataBuffer, start, dataBuffer, start, cipher.desKey1, blocks, iv, 0, 1);
                  break;
                case 4:
                  Des.processTriple(dataBuffer, start, dataBuffer, start, cipher.desKey1, cipher.desKey2, cipher.desKey3, blocks, iv, 1);
                  break;
                case 7:
                  Aes.process(dataBuffer, start, dataBuffer, start, cipher.aesKey, blocks, iv, cipher.keyLength / 4 + 6, 1);
                  break;
                default:
                  break decrypt;
              }
              int last = start + cipherLength - 1;
              int pos = last - 1;
              int padding;
              int remaining;
              if (((padding = dataBuffer[last] & 0xff) < blockSize || cipher.version != 1)
                && (remaining = cipherLength - padding - 1) >= 0) {
                if (padding != 0 && cipher.version != 1) {
                  int count = padding;
                  do {
                    if (dataBuffer[pos--] != (byte) padding) {
                      break decrypt;
                    }
                  } while (--count != 0);
                }
                if (cipher.version == 3) {
                  aoffset[0] = start + blockSize;
                }
                alen[0] = remaining;
              }
            }
          }
        }
      }

      int plainOffset = aoffset[0];
      // verify the record MAC
      int macInput = alen[0];
      byte[] mac = new byte[20];
      int macResult;
      verify: {
        byte macAlgorithm;
        if ((macAlgorithm = cipher.macAlgorithm) == 0) {
          macResult = 0;
        } else {
          byte macVersion = cipher.version;
          byte ivLength = 0;
          if (macVersion == 3 && cipher.bulkCipher != 0 && cipher.cipherType == 1) {
            ivLength = cipher.blockSize;
          }
          byte[] sequence = cipher.readSequence;
          int[] macInner = cipher.readMacInner;
          int[] macOuter = cipher.readMacOuter;
          byte macLength = cipher.macLength;
          int contentLength;
          if ((contentLength = macInput - macLength) >= 0) {
            dataBuffer[4] = (byte) contentLength;
            dataBuffer[3] = (byte) (contentLength >> 8);
            switch (macAlgorithm) {
              case 1:
                computeRecordMac(dataBuffer, contentLength, mac, 0, sequence, macInner, macOuter, macVersion, ivLength);
                break;
              case 2:
                computeRecordMacAlt(dataBuffer, contentLength, mac, 0, sequence, macInner, macOuter, macVersion, ivLength);
                break;
              default:
                macResult = -60;
                break verify;
            }
            int pos = macInput - 1 + 5;
            for (int i = macLength - 1; i >= 0; i--) {
              if (dataBuffer[pos--] != mac[i]) {
                macResult = -67;
                break verify;
              }
            }
            incrementSequence(sequence);
            alen[0] = contentLength;
            macResult = 0;
          } else {
            macResult = -66;
          }
        }
      }
      if (macResult != 0) {
        cipher.record = null;
        sendAlert(cipher, 20, 2);
        isApplication[0] = BAD_RECORD;
        return macResult;
      }

      cipher.recordLength = alen[0] - (plainOffset - 5);
      cipher.recordOffset = plainOffset;
    }

    int dataLength = cipher.recordLength;
    int dataOffset = cipher.recordOffset;

    if (cipher.compression != 0) {
      alen[0] = dataLength;
      int decompressResult;
      if (cipher != null && dataBuffer != null) {
        adata[0] = null;
        int compressedLength = alen[0];
        switch (cipher.compression & 0xff) {
          case 244:
            {
              if (compressedLength <= 0) {
                decompressResult = -50;
                break;
              }
              CompressionStream stream;
              if ((stream = cipher.decompressor) == null) {
                decompressResult = -51;
                break;
              }
              byte[] output = new byte[16384];
              stream.input = dataBuffer;
              stream.inputOffset = dataOffset;
              stream.inputEnd = dataOffset + compressedLength;
              stream.output = output;
              stream.outputOffset = 0;
              stream.outputEnd = 16384;
              StreamCodec.inflate(stream);
              if (stream.status != 0) {
                decompressResult = -52;
                break;
              }
              int produced = stream.outputOffset;
              if (cipher.role == 2) {
                if ((cipher.compressedLow & 0xffffffffL) > ((long) cipher.compressedLow + compressedLength & 0xffffffffL)) {
                  cipher.compressedHigh++;
                }
                cipher.compressedLow += compressedLength;
              }
              adata[0] = output;
              alen[0] = produced;
              decompressResult = 0;
              break;
            }
          default:
            decompressResult = -53;
            break;
        }
      } else {
        decompressResult = -1;
      }
      if (decompressResult != 0) {
        cipher.record = null;
        sendAlert(cipher, 30, 2);
        isApplication[0] = BAD_RECORD;
        return decompressResult;
      }
      if (adata[0] == null) {
        cipher.readState = 4;
        return 0;
      }
      cipher.readState = 0;
      dataLength = alen[0];
      dataBuffer = adata[0];
      cipher.record = dataBuffer;
      dataOffset = 0;
    }

    int result = 0;
    switch (recordType) {
      case SSL_RECORD_TYPE_CHANGE_CIPHER_SPEC:
        result = handleChangeCipherSpec(cipher, dataBuffer, dataOffset, dataLength, isApplication);
        break;
      case SSL_RECORD_TYPE_ALERT:
        result = handleAlert(cipher, dataBuffer, dataOffset, dataLength, isApplication);
        break;
      case SSL_RECORD_TYPE_HANDSHAKE:
        {
          // reassemble handshake messages that may span several records
          int remaining = dataLength;
          int pos = dataOffset;
          byte[] message = null;
          int handshakeResult;
          reassemble: {
            if (cipher != null && dataBuffer != null && isApplication != null) {
              isApplication[0] = 0;
              do {
                switch (cipher.handshakeState) {
                  case 0:
                    cipher.handshakeHeaderRead = 0;
                    cipher.handshakeState = 1;
                  case 1:
                    {
                      byte[] messageHeader = cipher.handshakeHeader;
                      int headerRead = cipher.handshakeHeaderRead;
                      int needed = 4 - headerRead;
                      if (remaining < needed) {
                        System.arraycopy(dataBuffer, pos, messageHeader, headerRead, remaining);
                        cipher.handshakeHeaderRead = headerRead + remaining;
                        handshakeResult = 0;
                        break reassemble;
                      }
                      System.arraycopy(dataBuffer, pos, messageHeader, headerRead, needed);
                      pos += needed;
                      remaining -= needed;
                      cipher.handshakeState = 2;
                      int messageLength = ((short) messageHeader[3] & 0xff & 0xffff
                        | ((short) messageHeader[2] & 0xff) << 8 & 0xffff
                        | ((short) messageHeader[1] & 0xff) << 16
                        | ((short) messageHeader[0] & 0xff) << 8 << 16) & 0xffffff;
                      cipher.handshakeLength = messageLength;
                      cipher.handshakeRemaining = messageLength;
                      byte[] buffer = new byte[messageLength + 4];
                      cipher.handshakeMessage = buffer;
                      System.arraycopy(messageHeader, 0, buffer, 0, 4);
                      cipher.handshakeOffset = 4;
                      if (messageLength == 0) {
                        cipher.handshakeState = 0;
                        message = buffer;
                        break;
                      }
                      if (remaining == 0) {
                        handshakeResult = 0;
                        break reassemble;
                      }
                    }
                  case 2:
                    {
                      message = cipher.handshakeMessage;
                      int messageOffset = cipher.handshakeOffset;
                      int messageRemaining;
                      if ((messageRemaining = cipher.handshakeRemaining) > (remaining & 0xffff)) {
                        System.arraycopy(dataBuffer, pos, message, messageOffset, remaining);
                        cipher.handshakeRemaining = messageRemaining - (remaining & 0xffff);
                        cipher.handshakeOffset = messageOffset + (remaining & 0xffff);
                        handshakeResult = 0;
                        break reassemble;
                      }
                      System.arraycopy(dataBuffer, pos, message, messageOffset, messageRemaining);
                      remaining -= messageRemaining;
                      pos += messageRemaining;
                      cipher.handshakeState = 0;
                      break;
                    }
                  default:
                    break;
                }
                if (message[0] != 0 && message[0] != 1 && message[0] != 20 && message[0] != 15) {
                  updateCipherContexts(cipher, message, 0, cipher.handshakeLength + 4);
                }
                int processResult;
                if ((processResult = processRecord(cipher, cipher.handshakeHeader[0], message, 4 + cipher.handshakeLength, isApplication)) != 0
                  || isApplication[0] != 0) {
                  cipher.handshakeMessage = null;
                  handshakeResult = processResult;
                  break reassemble;
                }
                message = null;
                cipher.handshakeMessage = null;
              } while (remaining != 0);
              handshakeResult = 0;
            } else {
              handshakeResult = -1;
            }
          }
          result = handshakeResult;
          break;
        }
      case SSL_RECORD_TYPE_APPLICATION_DATA:
        result = queueInput(cipher, dataBuffer, dataOffset, dataLength, isApplication);
        break;
      default:
        break;
    }
    cipher.record=null;

    return result;
  }


  private int attachSession(int session,Cipher cipher)
  {
    synchronized(this)
    {
      session--;
      if(connections[session]!=null)
        return(SESSIONS_LIMITED);
      connections[session]=cipher;
      sessionCount++;
      if(session>activeCount2)
        activeCount2=session;
    }
    if((cipher.options.flags&LOG_DATA)!=0)
      acquireSession(cipher);
    else
      cipher.attachCount++;
    return(0);
  }

  private int readRecordWithRetry(Cipher cipher,int[] session,int[] t)
  {
    int retry=10;
    int r=socketIo(5,cipher.socket,null,1,ACQUIRE_SESSION_TIME_OUT,cipher);
    if(r!=0)
      return(-100);
    int error;
    // retry up to ten times while the read times out
    while(((error=processIncoming(cipher,session,t))!=0||cipher.writeQueue==null&&cipher.readQueue==null)&&error==-2)
    {
      if(--retry==0)
      {
        error=-100;
        break;
      }
    }
    return(error);
  }
}
