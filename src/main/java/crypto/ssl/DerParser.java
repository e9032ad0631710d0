package crypto.ssl;

import app.audio.AudioBuffer;

// ============================================================================
// DerParser - parses a DER-encoded encrypted blob (salt, iteration count and
// ciphertext), derives key and IV by iterated digest of the key material and
// the salt, decrypts the data and strips its padding.
// ============================================================================
public final class DerParser
{
  private static String expectedPrefix = "\6\11\52\206\110\206\367\15\1\5";

  // Reads a DER length of at most two length bytes; returns the bytes consumed, 0 on error
  private static int readLength(byte[] data, int offset, int remaining, int[] out)
  {
    int pos = offset;
    if (remaining == 0)
      return 0;

    int byte0 = data[pos++] & 0xFF;

    if ((byte0 & 0x80) == 0)
    {
      out[0] = byte0;
      return 1;
    }

    remaining--;
    int numBytes = byte0 & 0x7F;

    if (numBytes == 0 || numBytes > 2 || numBytes > remaining)
      return 0;

    out[0] = data[pos++] & 0xFF;
    numBytes--;
    if (numBytes == 0)
      return 2;
    
    if ((out[0] & 0x80) != 0)
      return 0;

    out[0] <<= 8;
    out[0] |= data[pos] & 0xFF;
    return 3;
  }

  public static int parseSignature(
      byte[] buffer,
      int offset,
      int bufferLen,
      byte[] key,
      int certLength,
      byte[][] result,
      int[] outLen)
  {
    int pos = offset;
    int remaining = bufferLen;

    int[] len = new int[1];
    byte[] cipherOut = new byte[16];
    int[] cipherState = new int[32];

    result[0] = null;

    if (remaining < 0x1B)
      return -660; // too short

    int tag = buffer[pos++] & 0xFF;
    if (tag != 0x30)
      return -661; // malformed
    remaining--;

    int nLen = readLength(buffer, pos, remaining, len);
    if (nLen == 0)
      return -661;
    remaining -= nLen;
    pos += nLen;

    int outerLen = len[0];
    if (remaining < len[0])
      return -660;

    int t2 = buffer[pos++] & 0xFF;
    if (t2 != 0x30)
      return -661; // malformed
    outerLen--;

    nLen = readLength(buffer, pos, outerLen, len);
    if (nLen == 0)
      return -661;
    outerLen -= nLen;
    pos += nLen;

    int innerLen = len[0];
    if (innerLen > outerLen)
      return -661; // malformed

    int prefixLen = 10;
    int prefixIdx = 0;
    int remaining2 = outerLen - innerLen;

    if (innerLen < 26)
      return -662; // unknown algorithm

    int idx = 0;
    int d = 10;
    do
    {
      byte pb = buffer[pos++];
      byte expectedVal = (byte) expectedPrefix.charAt(idx);
      if (pb != expectedVal)
        break;
      idx++;
      d--;
    } while (d != 0);

    if (d != 0)
      return -662; // prefix mismatch

    int lengthVal = buffer[pos++] & 0xFF;
    if (lengthVal != 1 && lengthVal != 3)
      return -662; // unknown algorithm

    innerLen -= (prefixLen + 1);

    tag = buffer[pos++] & 0xFF;
    if (tag != 0x30)
      return -661; // malformed

    innerLen--;

    nLen = readLength(buffer, pos, innerLen, len);
    if (nLen == 0)
      return -661;
    innerLen -= nLen;
    pos += nLen;

    int innerLen2 = len[0];
    if (innerLen2 != innerLen)
      return -661; // malformed

    // 8-byte salt
    int tag2 = buffer[pos++] & 0xFF;
    if (tag2 != 0x04)
      return -663; // bad parameters

    int lenByte = buffer[pos++] & 0xFF;
    if (lenByte != 8)
      return -663; // bad parameters
    prefixIdx = pos;
    pos += lenByte;
    innerLen2 -= (2 + lenByte);

    // iteration count
    int tagInt = buffer[pos++] & 0xFF;
    if (tagInt != 0x02)
      return -663; // bad parameters

    innerLen2--;
    nLen = readLength(buffer, pos, innerLen2, len);
    if (nLen == 0)
      return -661;
    pos += nLen;
    remaining = innerLen2 - nLen;

    if (remaining != len[0])
      return -661; // malformed

    int count = 0;
    innerLen2 = len[0];
    if (innerLen2 != 0 && innerLen2 <= 2)
    {
      count = buffer[pos++];
      if (innerLen2 == 2)
      {
        count <<= 8;
        count |= buffer[pos++] & 0xFF;
      }
    } else {
      return -663; // bad parameters
    }

    if (count <= 0)
      return -663; // invalid iteration count

    // encrypted data
    tag = buffer[pos++] & 0xFF;
    if (tag != 0x04)
      return -661; // malformed

    remaining2 -= 1;

    nLen = readLength(buffer, pos, remaining2, len);
    if (nLen == 0)
      return -661;
    remaining2 -= nLen;
    pos += nLen;

    if (len[0] != remaining2)
      return -661; // malformed

    int blks = len[0];
    if ((blks & 7) != 0)
      return -663; // not a multiple of 8

    byte[] plain = new byte[blks];
    // SymmetricCipher keeps its buffered count at index 80
    int[] digestState = new int[lengthVal == 1 ? 81 : 24];

    // Digest of key and salt, then re-digested count - 1 times
    if (lengthVal == 1)
    {
      SymmetricCipher.clearState(digestState);
      SymmetricCipher.update(digestState, key, 0, certLength);
      SymmetricCipher.update(digestState, buffer, prefixIdx, 8);
      SymmetricCipher.finish(digestState, cipherOut, 0);
      count--;
      for (; count != 0; count--)
      {
        SymmetricCipher.clearState(digestState);
        SymmetricCipher.update(digestState, cipherOut, 0, 16);
        SymmetricCipher.finish(digestState, cipherOut, 0);
      }
    }
    else
    {
      AudioBuffer.clearState(digestState);
      AudioBuffer.update(digestState, key, 0, certLength);
      AudioBuffer.update(digestState, buffer, prefixIdx, 8);
      AudioBuffer.finish(digestState, cipherOut, 0);
      count--;
      for (; count != 0; count--)
      {
        AudioBuffer.clearState(digestState);
        AudioBuffer.update(digestState, cipherOut, 0, 16);
        AudioBuffer.finish(digestState, cipherOut, 0);
      }
    }

    // Key from the first 8 digest bytes, IV from the last 8
    CbcDecryptor.init(cipherOut, 0, cipherState);

    CbcDecryptor.decrypt(
        buffer,
        pos,
        plain,
        0,
        cipherState,
        blks >> 3,
        cipherOut,
        8,
        1);

    pos = plain.length - 1;
    count = plain[pos];
    count &= 0xFF;

    if (count == 0)
      return -665; // bad padding length

    if (count > 8)
      return -665; // bad padding length

    pos = plain.length - count;
    remaining = count;
    while (true)
    {
      int pb = plain[pos++];
      if (pb != count)
        break;
      remaining--;
      if (remaining == 0)
      {
        outLen[0] = plain.length - count;
        result[0] = plain;

        return 0;
      }
    }

    return -666; // padding check failed
  }
}
