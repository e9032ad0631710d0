/*
 * Encrypts outgoing and decrypts incoming payloads in place with one cipher state keyed from
 * clientRandom. Each payload gets an 8-byte MAC from two nested digests, whose prefixes over
 * hostKeyMod and the pads are hashed once in the constructor. Both directions share that key
 * state, a use counter and a sequence number without locking, so calls must come in one order.
 * After each 4096 uses the key is derived again and written over the leading bytes of
 * clientRandom.
 */
package net.jaldetra;

import app.audio.AudioBuffer;
import app.fileio.FileIoPlatform;
import app.fileio.ProtoBuffer;
import app.fileio.StringUtil;
import app.net.sec.Hasher;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Standard RDP security: RC4 encryption with a MAC and periodic key update.
 */
final class RdpSecurity {
  /**
   * The pads hold 40 bytes of 0x36 and 48 of 0x5c, the exact lengths fed to the first and second
   * digest.
   */
  static final byte[] pad36 = new byte[]{
      0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
      0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
      0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36,
      0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36, 0x36};
  static final byte[] pad5c = new byte[]{
      0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
      0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
      0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c,
      0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c, 0x5c};

  private final int keyMode;
  private final byte[] clientRandom;
  private final byte[] serverRandom;
  private final Hasher decryptCipher;
  private final Object decryptState;
  private final Hasher encryptCipher;
  private final Object encryptState;

  private final byte[] encryptKey;
  private final byte[] macBuffer;
  private final byte[] saltBuffer;
  private final byte[] sessionKey;
  private final byte[] macResult;

  /**
   * Counts uses of the current key in both directions. sequenceNumber advances on every call but
   * enters the MAC only when the rc4 flag is set.
   */
  private int encryptCount;
  private int sequenceNumber;

  RdpSecurity(final int keyMode, byte[] clientRandom, byte[] serverRandom, byte[] hostKeyMod) {
    this.keyMode = keyMode;
    this.clientRandom = clientRandom;
    this.serverRandom = serverRandom;
    encryptKey = new byte[258];
    macBuffer = new byte[8];
    saltBuffer = new byte[4];
    sessionKey = new byte[24];
    macResult = new byte[16];

    // The state after hostKeyMod and 40 pad bytes is saved so computeMac can restore it instead of
    // hashing that prefix again; the second digest does the same with 48 bytes.
    Hasher encryptCipher = FileIoPlatform.createDigest(2);
    encryptCipher.reset();
    encryptCipher.update(hostKeyMod, 0, hostKeyMod.length);
    encryptCipher.update(pad36, 0, 40);
    this.encryptCipher = encryptCipher;
    encryptState = encryptCipher.getState();

    Hasher decryptCipher = FileIoPlatform.createDigest(1);
    decryptCipher.reset();
    decryptCipher.update(hostKeyMod, 0, hostKeyMod.length);
    decryptCipher.update(pad5c, 0, 48);
    this.decryptCipher = decryptCipher;
    decryptState = decryptCipher.getState();

    AudioBuffer.initKey(encryptKey, clientRandom, clientRandom.length);
  }

  final boolean decryptAndVerify(byte[] buf, int bufBase, int payloadStart, int payloadLength, boolean rc4) {
    // Calls 1 to 4096, counting both methods, use the current key; call 4097 derives a new one and
    // resets the count to 1.
    if (++encryptCount == 4097) {
      updateSessionKey(clientRandom, serverRandom);
      AudioBuffer.initKey(encryptKey, clientRandom, clientRandom.length);
      encryptCount = 1;
    }

    AudioBuffer.crypt(buf, bufBase, payloadStart, buf, bufBase, encryptKey);
    byte[] macBuffer = this.macBuffer;
    computeMac(buf, bufBase, payloadStart, macBuffer, 0, rc4, sequenceNumber);
    sequenceNumber += 1;
    // mismatch is negative only when all 8 bytes at offset payloadLength equal the computed MAC;
    // the sequence number has advanced either way.
    if (StringUtil.mismatch(macBuffer, 0, buf, payloadLength, 8) < 0) {
      // MAC matches
      return true;
    }

    return false;
  }

  final void encryptAndSend(byte[] buf, int bufBase, int payloadStart, int macOffset, int sendStart, int sendLength, boolean rc4, OutputStream output) throws IOException {
    if (++encryptCount == 4097) {
      updateSessionKey(clientRandom, serverRandom);
      AudioBuffer.initKey(encryptKey, clientRandom, clientRandom.length);
      encryptCount = 1;
    }

    // The MAC is taken over plaintext and stored before the payload is encrypted; reversing the
    // steps would MAC the ciphertext.
    computeMac(buf, bufBase, payloadStart, buf, macOffset, rc4, sequenceNumber);
    AudioBuffer.crypt(buf, bufBase, payloadStart, buf, bufBase, encryptKey);
    sequenceNumber += 1;
    output.write(buf, sendStart, sendLength);
  }

  /**
   * Writes the new key over the leading bytes of newSessionKey and rekeys from them. saltKey must
   * hold at least newSessionKey.length bytes. Resetting the digests is harmless because computeMac
   * restores the saved states.
   */
  private void updateSessionKey(byte[] newSessionKey, byte[] saltKey) {
    int keyLength = newSessionKey.length;
    byte[] extraKey = new byte[258];

    int bytesLength;
    Hasher encryptCipher = this.encryptCipher;
    encryptCipher.reset();
    encryptCipher.update(saltKey, 0, keyLength);
    encryptCipher.update(pad36, 0, 40);
    encryptCipher.update(newSessionKey, 0, keyLength);
    byte[] sessionKey = this.sessionKey;
    encryptCipher.updateOffset(sessionKey, 0);
    Hasher decryptCipher = this.decryptCipher;
    decryptCipher.reset();
    decryptCipher.update(saltKey, 0, keyLength);
    decryptCipher.update(pad5c, 0, 48);
    decryptCipher.update(sessionKey, 0, 20);
    byte[] macResult = this.macResult;
    decryptCipher.updateOffset(macResult, 0);

    // Modes 1, 4 and 8 take 8 derived bytes and mode 2 takes 16. Any other mode returns with
    // newSessionKey unchanged, though sessionKey and macResult are already overwritten.
    switch (keyMode) {
      case 1:
        bytesLength = 8;
        break;
      case 2:
        bytesLength = 16;
        break;
      case 4:
      case 8:
        bytesLength = 8;
        break;
      default:
        return;
    }

    System.arraycopy(macResult, 0, newSessionKey, 0, bytesLength);
    AudioBuffer.initKey(extraKey, newSessionKey, bytesLength);
    AudioBuffer.crypt(newSessionKey, 0, bytesLength, newSessionKey, 0, extraKey);
    int keyMode = this.keyMode;
    if (keyMode == 1) {
      // salt
      newSessionKey[0] = (byte) 0xD1;
      newSessionKey[1] = (byte) 0x26;
      newSessionKey[2] = (byte) 0x9E;
    } else if (keyMode == 4 || keyMode == 8) {
      newSessionKey[0] = (byte) 0xD1;
    }
  }

  /**
   * The inner digest takes the 4-byte little-endian length, the payload and, if flag is set, the
   * sequence number. The outer digest takes 20 bytes of that result, and its first 8 bytes go into
   * macBuffer at bufEnd.
   */
  private void computeMac(byte[] buf, int bufBase, int payloadStart, byte[] macBuffer, int bufEnd, boolean flag, int sequenceNumber) {
    byte[] saltBuffer = this.saltBuffer;
    int messageLength = payloadStart;
    ProtoBuffer.writeIntLE(saltBuffer, 0, messageLength);

    Hasher encryptCipher = this.encryptCipher;
    encryptCipher.setState(encryptState);
    encryptCipher.update(saltBuffer, 0, 4);
    encryptCipher.update(buf, bufBase, payloadStart);
    if (flag) {
      ProtoBuffer.writeIntLE(saltBuffer, 0, sequenceNumber);
      encryptCipher.update(saltBuffer, 0, 4);
    }

    byte[] sessionKey = this.sessionKey;
    encryptCipher.updateOffset(sessionKey, 0);
    Hasher decryptCipher = this.decryptCipher;
    decryptCipher.setState(this.decryptState);
    decryptCipher.update(sessionKey, 0, 20);
    byte[] macResult = this.macResult;
    decryptCipher.updateOffset(macResult, 0);
    System.arraycopy(this.macResult, 0, macBuffer, bufEnd, 8);
  }
}
