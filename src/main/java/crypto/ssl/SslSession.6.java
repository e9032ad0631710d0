package crypto.ssl;

import app.audio.AudioBuffer;

public class SslSession {
  private static String firstAlert_SessionID = "";
  private static String firstAlert_PeerID = "";
  private static byte[] clientWriteKey_label_seed = new byte[0];
  private static byte[] firstAlert_KeyBlock = new byte[0];
  private static String clientWriteKeyLabel = "client write key";
  private static String ivBlock_label = "IV block";
  private Cipher[] alert = null;
  private static Class classRef;

  private static int processRecord(
      Cipher ct, byte[] buffer, int max, int[] firstAlert, int[] firstAlert_HashEntry) {
    int offset = 0;
    firstAlert[0] = 47;
    firstAlert_HashEntry[0] = 2;

    // 24-bit handshake message length
    int recordLength =
        ((((short) buffer[3] & 0xff) & 0xffff)
                | (((((short) buffer[2] & 0xff) << 8) & 0xffff)
                    | (((((short) buffer[1] & 0xff) << 16) & 0x7fffffff)
                        | (((((short) buffer[0] & 0xff) << 8) << 16) & 0x7fffffff))))
            & 16777215;
    offset += 4;
    max -= 4;

    if (recordLength != max) {
      return -260;
    }

    // skip an optional 2-byte length prefix in front of the key exchange data
    if (ct.flagK != 1 && max >= 4) {
      recordLength = ((buffer[4] & 255) << 8 | buffer[5] & 255) + 2;
      if (recordLength == max) {
        if (ct.flagAd == 1) {
          max -= 2;
          offset += 2;
        } else {
          recordLength = ((buffer[6] & 255) << 8 | buffer[7] & 255) + 2;

          if (max == recordLength + 2) {
            max -= 2;
            offset += 2;
          }
        }
      }
    }

    boolean beAwareIDCached = false;
    switch (ct.flagAd) {
      case 1:
        KeySlots PMS = (ct.flagN & 8) != 0 ? ct.engineW : ct.keySlots;
        int[] outlen = new int[1];
        ct.sizeAa = 0;
        byte[] M_TEMP = new byte[48 + 1];
        outlen[0] = M_TEMP.length;

        // on a bad decryption or version a random premaster secret is used instead
        int res = RsaPadding.decryptType2(buffer, offset, max, M_TEMP, outlen, PMS);
        if (res != 0
            || (M_TEMP[0] != 3
                || M_TEMP[0 + 1] != ct.flagJ)) {
          res = -13;
          if (res == -13) {
            M_TEMP = new byte[48];
            if (SecureSeeder.nextBytes(M_TEMP, 0, M_TEMP.length) != 0) {
              firstAlert[0] = 80;
              return -267;
            }
            ct.bufferAb = M_TEMP;
            ct.sizeAa = ct.bufferAb.length;
            break;
          }
          firstAlert[0] = 80;
          return res;
        }
        ct.sizeAa = outlen[0];
        ct.bufferAb = M_TEMP;
        break;

      case 2:
      case 3:
      case 4:
      case 5:
        KeyParams tu;
        if ((tu = ct.tableU) != null) {
          beAwareIDCached = true;
        }
        if (tu == null
            || tu.timeoutHandler == null
            || tu.timeoutHandler.writeHandler == 0) {
          if (max <= 2) {
            return -262;
          }

          max -= 2;
          recordLength = ((buffer[offset] & 255) << 8 | buffer[offset + 1] & 255);
          offset += 2;

          if (max != recordLength) {
            return -260;
          }
          if (tu == null) {

            int numMP = (recordLength + 4 - 1)
                / 4;
            if ((tu = AudioBuffer.create(0, 0, 0, numMP, 0)) == null) {
              firstAlert[0] = 80;
              return -263;
            }
            ct.tableU = tu;
          }

          int x = 0;
          if ((x = MultiPrecisionMath.fromBytes(
              tu.timeoutHandler, buffer, offset, recordLength)) != 0) {
            firstAlert[0] = 80;
            return -264;
          }
        } else if (max != 0) {
          return -260;
        }

        int switchResult = switchCipherContexts(ct);
        if (switchResult != 0) {
          firstAlert[0] = 80;
          return -265;
        }
        break;
      default:
        firstAlert[0] = 80;
        return -266;
    }

    deriveMasterSecret(ct);
    expandKeyBlock(ct);

    ct.flagAV = 1;
    ct.flagBc = 1;

    if ((ct.flagF & 4) == 0 || beAwareIDCached) {
      RsaPadding.clearKey(ct.engineQ);
      AudioBuffer.release(ct.paramS);
      ct.engineQ = null;
      ct.paramS = null;
    }
    RsaPadding.clearKey(ct.keySlots);
    RsaPadding.clearKey(ct.engineW);
    AudioBuffer.release(ct.paramT);
    AudioBuffer.release(ct.tableU);
    AudioBuffer.release(ct.tableV);
    AudioBuffer.release(ct.tableX);
    ct.keySlots = null;
    ct.engineW = null;
    ct.paramT = null;
    ct.tableU = null;
    ct.tableV = null;
    ct.tableX = null;

    return 0;
  }

  private static int sendFinishedRecord(Cipher ourAlert) {
    int totalLen;
    if (ourAlert.flagK == 1) {
      totalLen = 36 + 4;
    } else {
      totalLen = 12 + 4;
    }
    int verifyLen = totalLen - 4;
    ByteChain bc = newBuffer(totalLen, (byte) 4);

    if (bc == null) {
      return -105;
    }
    byte[] verify_data = bc.data;
    verify_data[0] = 20;
    verify_data[1] = 0;
    verify_data[2] = 0;
    verify_data[3] = (byte) verifyLen;
    computeFinishedMessage(ourAlert, verify_data, 4, ourAlert.flagD);
    updateCipherContexts(ourAlert, verify_data, 0, totalLen);

    bc.offset = totalLen;
    appendBuffer(ourAlert, bc);
    return 0;
  }

  private static int verifyFinishedRecord(
      Cipher hash, byte[] finishedMsg, int n, int[] firstAlert, int[] firstAlert_HashEntry) {
    int offset = 0;
    int y = 0;
    byte[] hashResult = new byte[36];
    firstAlert[0] = 47;
    firstAlert_HashEntry[0] = 2;
    int VERIFY_DATA_LENGTH = (hash.flagK == 1) ? 36 : 12;

    // 24-bit handshake message length
    int x = (((short) finishedMsg[3] & 0xff) & 0xffff
        | ((((short) finishedMsg[2] & 0xff) << 8) & 0xffff
        | ((((short) finishedMsg[1] & 0xff) << 16) & 0x7fffffff
        | ((((short) finishedMsg[0] & 0xff) << 8) << 16) & 0x7fffffff))) & 0xffffff;

    offset += 4;
    n -= 4;
    if (x != n || x != VERIFY_DATA_LENGTH) {
      return -270;
    }

    boolean isClient = hash.flagD == 0;
    computeFinishedMessage(hash, hashResult, 0, hash.flagD == 0 ? 1 : 0);

    firstAlert[0] = 40;

    while (true) {
      if (finishedMsg[offset++] != hashResult[y++]) {
        return -271;
      }
      if (--n == 0) {
        if (hash.flagS == 1) {
          if (!isClient) {
            updateCipherContexts(hash, finishedMsg, 0, VERIFY_DATA_LENGTH + 4);
          }
        } else if (isClient) {
          updateCipherContexts(hash, finishedMsg, 0, VERIFY_DATA_LENGTH + 4);
        }
        return 0;
      }
    }
  }
}
