package crypto.ssl;

import app.audio.AudioBuffer;

public class SslSession {

  private static String emptyText = "";
  private static String emptyLabel = "";
  private static byte[] emptyBytes = {};
  private static byte[] emptyBytes2 = {};

  private static String masterSecretLabel = "master secret";
  private static String keyExpansionLabel = "key expansion";

  private static String serverWriteKeyLabel = "server write key";
  private static String serverFinishedLabel = "server finished";

  private static String clientFinishedLabel = "client finished";

  private Session session = null;
  private ConnectionParams[] sessions = null;
  private int freeIndex = 0;
  private int pendingCount = 0;

  private Cipher[] connections = null;
  private int activeCount2 = 0;


 /**
  * Runs the client side of the handshake. The limits 1 and 3 are lowered
  * to 1000 while the handshake runs and restored once it is done.
  */
  private int connectAsClient(Cipher cipher) {
    int savedSendLimit = 0;
    int savedRequestLimit = 0;
    byte[] limitBytes = {0, 0, 0, 0};
    int[] recordType = new int[1];
    int[] alertCode = new int[1];
    Session session;
    int level = (session = cipher.stateTable).level;
    int ret;

    if (control(5, cipher.countR, limitBytes, 0, 0, cipher) != 0) {
      ret = -90;
    } else {
      savedSendLimit = (limitBytes[3] & 0xff) << 24 | (limitBytes[2] & 0xff) << 16
          | (limitBytes[1] & 0xff) << 8 | limitBytes[0] & 0xff;
      if (control(5, cipher.countR, limitBytes, 2, 0, cipher) != 0) {
        ret = -91;
      } else {
        savedRequestLimit = (limitBytes[3] & 0xff) << 24 | (limitBytes[2] & 0xff) << 16
            | (limitBytes[1] & 0xff) << 8 | limitBytes[0] & 0xff;
        if (control(5, cipher.countR, null, 1, 1000, cipher) != 0) {
          ret = -92;
        } else if (control(5, cipher.countR, null, 3, 1000, cipher) != 0) {
          ret = -93;
        } else {
          ret = 0;
        }
      }
    }
    if (ret != 0) {
      returnSlot(cipher);
      releaseSession(cipher, 0);
      return ret;
    }

    while (true) {
      int sent;
      if ((sent = encodeOutgoing(cipher, recordType, alertCode)) != 0) {
        if (sent == -2) {
          if (--level != 0) {
            continue;
          }
          sent = -94;
        }
        if (cipher.flagD == 1 && (session.version & 4) != 0) {
          session.version &= ~4;
          AudioBuffer.release(session.handler);
        }
        returnSlot(cipher);
        releaseSession(cipher, alertCode[0]);
        return sent;
      }

      if (cipher.engineBt == null) {
        int received;
        while (true) {
          if ((received = readRecord(cipher, recordType)) == 0
              && recordType[0] != 1 && recordType[0] != -4) {
            int answered;
            while ((answered = encodeOutgoing(cipher, recordType, alertCode)) != 0) {
              if (answered == -2) {
                if (--level != 0) {
                  continue;
                }
                answered = -94;
              }
              if (cipher.flagD == 1 && (session.version & 4) != 0) {
                session.version &= ~4;
                AudioBuffer.release(session.handler);
              }
              returnSlot(cipher);
              releaseSession(cipher, alertCode[0]);
              return answered;
            }
            if (cipher.modeW == 2) {
              // handshake done: restore the limits
              control(5, cipher.countR, null, 1, savedSendLimit, cipher);
              control(5, cipher.countR, null, 3, savedRequestLimit, cipher);
              returnSlot(cipher);
              return 0;
            }
            continue;
          }
          if (received != -2) {
            break;
          }
          if (--level == 0) {
            received = -95;
            break;
          }
        }

        if (cipher.flagD == 1 && (session.version & 4) != 0) {
          session.version &= ~4;
          AudioBuffer.release(session.handler);
        }

        if (received == 0) {
          if (recordType[0] == 1) {
            returnSlot(cipher);
            releaseSession(cipher, -20006);
            return -96;
          }
          if (recordType[0] == -4) {
            readRecordWithRetry(cipher, recordType, alertCode);
            returnSlot(cipher);
            releaseSession(cipher, alertCode[0]);
            return -97;
          }
        } else if (recordType[0] == -4) {
          readRecordWithRetry(cipher, recordType, alertCode);
        }
        returnSlot(cipher);
        releaseSession(cipher, 0);
        return received;
      }
    }
  }


 /**
  * Opens a connection in the client role and runs its handshake.
  *
  */
  public final int connect(int connection, byte[] params, int paramType, byte[] params2) {
    int ret;

    setup: {
      if (params == null || params2 == null) {
        ret = -1;
        break setup;
      }

      if (connection <= 0 || connection > session.blockCount) {
        ret = -400;
        break setup;
      }

      Cipher cipher = new Cipher();
      cipher.modeW = 0;
      cipher.context = new Object();
      cipher.tagZ = -1;
      cipher.flagD = -1;
      cipher.flagL = -1;
      cipher.tagM = -1;
      cipher.sizeP = -1;
      cipher.flagAg = -1;
      cipher.flagAm = -1;
      cipher.flagBC = -1;
      cipher.countR = connection;
      cipher.tagZ = (short) paramType;

      // both values are stored length-prefixed, with at most 16 bytes
      int paramLen = params.length;

      if (paramLen > 16) {
        paramLen = 16;
      }
      cipher.workA[0] = (byte) paramLen;
      System.arraycopy(params, 0, cipher.workA, 1, paramLen);

      int params2Len = params2.length;

      if (params2Len > 16) {
        params2Len = 16;
      }

      cipher.workB[0] = (byte) params2Len;
      System.arraycopy(params2, 0, cipher.workB, 1, params2Len);

      if (1 != session.offset) {
        freeConnection(cipher);
        ret = -403;
        break setup;
      }

      cipher.stateTable = session;
      cipher.flagD = 1;

      byte value = (byte) (session.state & 3);

      if ((session.flag & 0x10) != 0) {
        value |= 4;
      }

      if ((value & 4) != 0) {
        int supported;
        if ((supported = containsSupportedSuite(session.macBuffer)) < 0
            || (value & 3) == 0 && supported > 0) {
          freeConnection(cipher);
          ret = -428;
          break setup;
        }
        if (supported > 0) {
          value &= ~4;
        }
      }

      cipher.flagE = value;
      cipher.flagF = (byte) (session.state & ~3);
      cipher.flagG = session.flag;
      cipher.tagH = session.pad;

      int counter = session.counter;

      // attach a crypto context when the session asks for one
      Session owner;
      int contextRet;
      if ((owner = cipher.stateTable) == null) {
        contextRet = -1;
      } else if ((owner.pad & 0x40) == 0) {
        contextRet = 0;
      } else {
        CryptoContext context;
        if ((context = ContextPool.acquire()) == null) {
          contextRet = -3;
        } else {
          context.id = owner.contextId;
          int mode = owner.contextMode;
          context.flags &= ~0x12;
          if ((owner.pad & 0x80) != 0) {
            context.flags |= 2;
          }
          if ((owner.pad & 8) == 0) {
            context.flags |= 0x10;
          }
          cipher.cryptoContext = context;
          contextRet = 0;
        }
      }

      if (contextRet != 0) {
        freeConnection(cipher);
        ret = contextRet;
        break setup;
      }

      if (cipher.flagD == 0 && (cipher.tagH & 2) != 0) {
        cipher.countBm = 1;
      }

      resetCipherState(cipher);

      int sent;
      if (cipher.flagD == 1) {
        sent = sendClientHello(cipher);
      } else {
        sent = 0;
        if ((cipher.tagH & 1) == 0) {
          sent = sendEmptyMessage(cipher);
        }
      }

      if (sent != 0) {
        freeConnection(cipher);
        ret = -404;
        break setup;
      }

      cipher.modeW = 1;

      if ((ret = attachSession(connection, cipher)) != 0) {
        freeConnection(cipher);
      }
    }

    if (ret != 0) {
      if (ret > 0) {
        return -1;
      }
      return ret;
    }

    int handshake;
    if ((handshake = connectAsClient(connections[connection - 1])) != 0) {
      if (handshake > 0) {
        return -1;
      }
      return handshake;
    }

    return 0;
  }


 /**
  * Sets the limit of a connection; a transmitting connection gets it at once,
  * others when data is read next.
  *
  */
  public final int setSendLimit(int connection, int limit) {
    if (connection > 0 && connection <= session.blockCount && limit >= 0) {
      Cipher cipher;
      if ((cipher = borrowSlot(connection)) == null) {
        return -2;
      }

      int ret = 0;
      cipher.indexU = limit;

      if (cipher.indexV != limit && cipher.modeW == 2
          && (ret = control(5, cipher.countR, null, 3, limit, cipher)) == 0) {
        cipher.indexV = limit;
      }

      returnSlot(cipher);
      return ret;
    }
    return -1;
  }

 /**
  * Queries the limit of a connection.
  *
  */
  public final int getSendLimit(int connection, int[] ret) {
    if (connection > 0 && connection <= session.blockCount && ret != null) {
      Cipher cipher;
      if ((cipher = borrowSlot(connection)) == null) {
        return -2;
      }

      ret[0] = cipher.indexU;

      returnSlot(cipher);
      return 0;
    }
    return -1;
  }

 /**
  * Returns the number of received bytes that can be read, 1 when the
  * connection is closed, or -1 on error.
  *
  */
  public final int available(int connection) {
    int[] recordType = new int[1];
    int[] alertCode = new int[1];

    if (connection > 0 && connection <= session.blockCount) {
      Cipher cipher;
      if ((cipher = borrowSlot(connection)) == null) {
        return -1;
      }

      byte state = cipher.modeW;
      int result = 0;

      switch (state) {
        case 0:
        case 4:
          returnSlot(cipher);
          return -1;

        case 1:
        case 2:
          {
            if (cipher.pairBP == null) {
              if (control(3, cipher.countR, null, 0, 0, cipher) == 0) {
                returnSlot(cipher);
                return 0;
              }
              int ret = readRecord(cipher, recordType);
              int type = recordType[0];
              if (ret != 0) {
                // error
                alertCode[0] = 0;
                if (type == -2) {
                  returnSlot(cipher);
                  releaseSession(cipher, alertCode[0]);
                  return -1;
                }
                if (type == -4) {
                  cipher.modeW = 3;
                  readRecordWithRetry(cipher, recordType, alertCode);
                }
                returnSlot(cipher);
                releaseSession(cipher, alertCode[0]);
                return -1;
              }

              if (type == 1) {
                cipher.modeW = 3;
                returnSlot(cipher);
                return 1;
              }

              if (cipher.pairBP == null) {
                returnSlot(cipher);
                return 0;
              }
            }

            // compute the size of data queued
            int total = 0;
            ChunkNode recvBP = cipher.pairBP;
            do {
              total += recvBP.length;
            } while ((recvBP = recvBP.next) != null);
            returnSlot(cipher);
            return total;
          }

        case 3:
          returnSlot(cipher);
          return 1;

        default:
          returnSlot(cipher);
          return 0;
      }
    }
    return -1;
  }

 /**
  * Copies queued incoming data to the user buffer.
  *
  */
  private static int retrieveData(Cipher cipher, byte[] buf, int offset, int len) {
    int length = 0;
    ChunkNode recvBP = cipher.pairBP;
    int start;
    int avail;
    byte[] data;

    while (true) {
      start = recvBP.offset;
      avail = recvBP.length;
      data = recvBP.data;
      if (avail > len) {
        break;
      }

      // copy the whole chunk and move on to the next one
      System.arraycopy(data, start, buf, offset, avail);
      length += avail;
      offset += avail;
      len -= avail;

      ChunkNode next;
      if ((next = pollPendingEntry(cipher)) == null) {
        return length;
      }

      if (len == 0) {
        return length;
      }

      recvBP = next;
    }

    // copy 'len' bytes and keep the rest of the chunk
    System.arraycopy(data, start, buf, offset, len);
    int rest = avail - len;
    int newStart = start + len;
    int total = length + len;
    recvBP.offset = newStart;
    recvBP.length = rest;
    return total;
  }


 /**
  * Reads received and decrypted data into the user buffer.
  *
  */
  public final int read(int connection, byte[] buf, int offset, int len) {
    int[] recordType = new int[1];
    int[] alertCode = new int[1];

    if (connection > 0 && connection <= session.blockCount && buf != null) {
      Cipher cipher;
      if ((cipher = borrowSlot(connection)) == null) {
        return -2;
      }

      if (len == 0) {
        returnSlot(cipher);
        return 0;
      }

      byte state = cipher.modeW;
      int result = 0;

      switch (state) {
        case 0:
          returnSlot(cipher);
          return -1;

        case 2:
          if (cipher.indexV != cipher.indexU) {
            if (control(5, cipher.countR, null, 3, cipher.indexU, cipher) != 0) {
              returnSlot(cipher);
              return -3;
            }
            cipher.indexV = cipher.indexU;
          }
          break;

        case 3:
          if (cipher.pairBP == null) {
            returnSlot(cipher);
            return 0;
          }
          break;

        case 4:
          {
            int count = 0;
            if (cipher.pairBP != null) {
              count = retrieveData(cipher, buf, offset, len);

              // 64-bit counter of consumed bytes
              if ((cipher.ctxB & 0xffffffffL) > ((long) cipher.ctxB + count & 0xffffffffL)) {
                cipher.ctxA++;
              }
              cipher.ctxB += count;
            }
            returnSlot(cipher);
            return count;
          }

        default:
          break;
      }

    // there are data queued in recvBP
      if (cipher.pairBP != null) {
        int count = retrieveData(cipher, buf, offset, len);

        if ((cipher.ctxB & 0xffffffffL) > ((long) cipher.ctxB + count & 0xffffffffL)) {
          cipher.ctxA++;
        }
        cipher.ctxB += count;

        returnSlot(cipher);
        return count;
      }

      control(3, cipher.countR, null, 0, 0, cipher);
      int type;
      do {
        int ret = readRecord(cipher, recordType);
        type = recordType[0];
        if (ret != 0) {
          // error
          readRecordWithRetry(cipher, recordType, alertCode);
          returnSlot(cipher);
          releaseSession(cipher, alertCode[0]);
          return -1;
        }

        if (type == -3) {
          returnSlot(cipher);
          return -13000;
        }

        if (type == 1) {
          cipher.modeW = 3;
        }

        if (cipher.pairBP != null) {
          int count = retrieveData(cipher, buf, offset, len);

          if ((cipher.ctxB & 0xffffffffL) > ((long) cipher.ctxB + count & 0xffffffffL)) {
            cipher.ctxA++;
          }
          cipher.ctxB += count;
          returnSlot(cipher);
          return count;
        }
      } while (type != 1);

      // no data pending
      cipher.modeW = 4;
      returnSlot(cipher);
      return 0;
    }
    return -1;
  }


 /**
  * Encrypts and sends data to the peer.
  *
  */
  public final int sendData(int connection, byte[] buf, int offset, int len) {
    int[] recordType = new int[1];
    int[] alertCode = new int[1];

    if (connection > 0 && connection <= session.blockCount && buf != null) {
      Cipher cipher;
      if ((cipher = borrowSlot(connection)) == null) {
        return -1;
      }

      if (len == 0) {
        returnSlot(cipher);
        return 0;
      }

      byte state;
      switch (state = cipher.modeW) {
        case 1:
        case 2:
          {
            SendBuffer sendBP;
            if ((sendBP = newBuffer(len, (byte) 0)) == null) {
              returnSlot(cipher);
              return 0;
            }
            System.arraycopy(buf, offset, sendBP.data, 0, len);
            sendBP.length = len;
            appendBuffer(cipher, sendBP);

            if (state == 1) {
              // finish the handshake before the data goes out
              byte current;
              do {
                if (cipher.engineBt != null) {
                  do {
                    int ret = encodeOutgoing(cipher, recordType, alertCode);
                    int status = 0;
                    if (ret != 0) {
                      returnSlot(cipher);
                      releaseSession(cipher, alertCode[0]);
                      return -1;
                    }
                  } while (cipher.engineBt != null);
                }

                if (cipher.modeW != 1) {
                  break;
                }

                control(3, cipher.countR, null, 0, 0, cipher);
                int status = 0;
                do {
                  int ret = readRecord(cipher, recordType);
                  int type = recordType[0];
                  current = cipher.modeW;
                  if (ret != 0) {
                    readRecordWithRetry(cipher, recordType, alertCode);
                    returnSlot(cipher);
                    releaseSession(cipher, alertCode[0]);
                    return -1;
                  }
                  if (type == 1) {
                    if (current != 2) {
                      returnSlot(cipher);
                      releaseSession(cipher, 0);
                      return -1;
                    }
                    cipher.modeW = 3;
                    break;
                  }
                } while (current != 2);
              } while (current != 2);
            }

            do {
              int ret = encodeOutgoing(cipher, recordType, alertCode);
              int status = 0;
              if (ret != 0) {
                returnSlot(cipher);
                releaseSession(cipher, alertCode[0]);
                return -1;
              }
            } while (cipher.engineBt != null || cipher.engineBv != null);

            // 64-bit counter of sent bytes
            if ((cipher.ctxH & 0xffffffffL) > ((long) cipher.ctxH + len & 0xffffffffL)) {
              cipher.ctxG++;
            }
            cipher.ctxH += len;
            returnSlot(cipher);
            return len;
          }

        default:
          returnSlot(cipher);
          return -1;
      }
    }
    return -1;
  }


 /**
  * Sends the closing alert to the peer and releases the connection.
  *
  */
  public final int close(int connection) {
    int[] recordType = new int[1];
    int[] alertCode = new int[1];

    if (connection > 0 && connection <= session.blockCount) {
      Cipher cipher;
      if ((cipher = borrowSlot(connection)) == null) {
        return -2;
      }

      if ((cipher.workC[0] & 0xff) != 0 && cipher.modeW == 2) {
        sendAlert(cipher, 0, 1);
      } else {
        sendAlert(cipher, 255, 2);
      }

      readRecordWithRetry(cipher, recordType, alertCode);

      returnSlot(cipher);
      releaseSession(cipher, alertCode[0]);
      return 0;
    }
    return -1;
  }


  private static int countEntries(Table table, int[] slots, int count, int[] cnt) {
    int[] switchFlag = new int[1];
    cnt[0] = 0;

    for (int index = 0; index < count; index++) {
      int ret;
      if ((ret = ObjectPool.checkPathAt(table, slots[index], 31, switchFlag)) != 0) {
        return ret;
      }

      // count only entries that are not flagged
      if (switchFlag[0] == 0) {
        cnt[0]++;
      }
    }
    return 0;
  }


  private static int checkUnused(Table table, int[] slots, int count) {
    int[] switchFlag = new int[1];

    if (count == 0) {
      return 0;
    }

    for (int index = 0; index < count; index++) {
      int ret;
      if ((ret = ObjectPool.checkPathAt(table, slots[index], 48, switchFlag)) != 0) {
        return ret;
      }

      if (switchFlag[0] != 0) {
        return -219;
      }
    }
    return 0;
  }


  private static int checkAll(Table table) {
    int ret;
    if ((ret = checkUnused(table, table.slotsG, table.slotCountG)) != 0) {
      return ret;
    }
    if ((ret = checkUnused(table, table.slotsD, table.slotCountD)) != 0) {
      return ret;
    }
    if ((ret = checkUnused(table, table.slotsH, table.slotCountH)) != 0) {
      return ret;
    }
    if ((ret = checkUnused(table, table.slotsE, table.slotCountE)) != 0) {
      return ret;
    }
    if ((ret = checkUnused(table, table.slotsI, table.slotCountI)) != 0) {
      return ret;
    }
    if ((ret = checkUnused(table, table.slotsJ, table.slotCountJ)) != 0) {
      return ret;
    }
    return 0;
  }


 /**
  * Keeps only the cipher suites of the session's list for which usable
  * entries are present. The list starts with its length in bytes (two
  * bytes), followed by two-byte suite codes.
  */
  private static int buildSelection(Session session) {
    int type_rsa = -1;
    int type_num = -1;
    int type_pki = -1;
    int type_dss = -1;
    int offset = 0;
    int out = 2;
    int rc = 0;
    int[] cnt = new int[1];
    Table table = session.owner;

    byte[] suites;
    int suite_len = ((suites = session.macBuffer)[0] & 0xff) << 8 | suites[1] & 0xff;
    offset += 2;
    int left;
    byte[] selframe = new byte[(left = suite_len / 2) + 1 << 1];

    do {
      int symbol = (suites[offset] & 0xff) << 8 | suites[offset + 1] & 0xff;
      offset += 2;

      int index;
      if ((index = indexOfSymbol((byte) symbol)) == -1) {
        return -420;
      }

      int ret;
      switch ((byte) suiteTable.charAt(index + 10) & 0xff) {
        case 1:
        case 5:
          if (type_rsa < 0) {
            type_rsa = 0;
            if (table.slotCountG != 0 || table.slotCountD != 0) {
              if (table.slotCountG != 0) {
                if ((ret = countEntries(table, table.slotsG,
                            table.slotCountG, cnt)) != 0) {
                  return ret;
                }
                type_rsa += cnt[0];
              }
              if (table.slotCountD != 0) {
                if ((ret = countEntries(table, table.slotsD,
                            table.slotCountD, cnt)) != 0) {
                  return ret;
                }
                type_rsa += cnt[0];
              }
            }
          }
          if (type_rsa > 0) {
            selframe[out + 1] = (byte) symbol;
            selframe[out]     = (byte) (symbol >> 8);
            out += 2;
            rc++;
          }
          break;

        case 2:
          if (type_dss < 0) {
            type_dss = 0;
            if (table.slotCountJ != 0) {
              if ((ret = countEntries(table, table.slotsJ,
                            table.slotCountJ, cnt)) != 0) {
                return ret;
              }
              type_dss += cnt[0];
            }
          }
          if (type_dss > 0) {
            selframe[out + 1] = (byte) symbol;
            selframe[out]     = (byte) (symbol >> 8);
            out += 2;
            rc++;
          }
          break;

        case 3:
          if (type_pki < 0) {
            type_pki = 0;
            if (table.slotCountI != 0) {
              if ((ret = countEntries(table, table.slotsI,
                            table.slotCountI, cnt)) != 0) {
                return ret;
              }
              type_pki += cnt[0];
            }
          }
          if (type_pki > 0) {
            selframe[out + 1] = (byte) symbol;
            selframe[out]     = (byte) (symbol >> 8);
            out += 2;
            rc++;
          }
          break;

        case 4:
          if (type_num < 0) {
            type_num = 0;
            if (table.slotCountH != 0 || table.slotCountE != 0) {
              if (table.slotCountH != 0) {
                if ((ret = countEntries(table, table.slotsH,
                            table.slotCountH, cnt)) != 0) {
                  return ret;
                }
                type_num += cnt[0];
              }
              if (table.slotCountE != 0) {
                if ((ret = countEntries(table, table.slotsE,
                            table.slotCountE, cnt)) != 0) {
                  return ret;
                }
                type_num += cnt[0];
              }
            }
          }
          if (type_num > 0) {
            selframe[out + 1] = (byte) symbol;
            selframe[out]     = (byte) (symbol >> 8);
            out += 2;
            rc++;
          }
          break;

        default:
          return -420;
      }
    } while (--left != 0);

    if (rc == 0) {
      return -421;
    }

    int selected = rc << 1;
    selframe[1] = (byte) selected;
    selframe[0] = (byte) (selected >> 8);
    System.arraycopy(selframe, 0, suites, 0, selected + 2);
    return 0;
  }

}
