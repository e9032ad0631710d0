/*
 * Applies block type 2 and block type 1 padding with modular exponentiation from
 * MultiPrecisionMath, using the big-number parts held in a KeySlots object, and checks recovered
 * block type 1 contents against a freshly computed digest. Every modPow and range check uses slotA
 * as the modulus. slotB is the exponent in padType2, verifyType1 and decryptType2's blinding step,
 * while signType1 and decryptType2 use the CRT parts slotD to slotH when hasAllParts finds them
 * all, or slotC otherwise. Each public routine returns 0 on success or a negative code naming the
 * failing step, and the padding routines zero their byte work buffer before returning.
 */
package crypto.ssl;

import app.audio.AudioBuffer;
import app.awt.AwtUtils;

public final class RsaPadding
{

  /**
   * The header length of 11 used by padType2 covers the two leading bytes, the zero separator and
   * at least eight random bytes, since j = keyBytes - sourceLength - 3 is then at least 8.
   */
  private static final int  PKCS1_BT2_HEADER_LEN  = 11;
  private static final int  PKCS1_BT1_HEADER_LEN  = 11;
  /**
   * signType1 always copies exactly this many bytes of source into the block, and this is the
   * payload length verifyType1 yields for a block signType1 produced.
   */
  private static final int  SIGNED_DATA_LEN       = 36;
  /**
   * Bit tested in verifyType1's verify_mode; when it is set, a recovered block whose first byte is
   * 0x00 is rejected with -741.
   */
  private static final int  RSA_ENCRYPT     = 0x00000001;
  /**
   * verifyDigest copies the first 18 chars of tagA into expected as the prefix for cases 0 and 1;
   * each char is narrowed to a byte.
   */
  private static       String  tagA      = "\60\40\60\14\6\10\52\206\110\206\367\15\2\5\5\0\4\20";
  /**
   * tagB and tagC give the 15-byte prefixes for verifyDigest cases 2 and 3.
   */
  private static       String  tagB      = "\60\41\60\11\6\5\53\16\3\2\32\5\0\4\24";
  private static       String  tagC      = "\60\41\60\11\6\5\53\44\3\2\1\5\0\4\24";

  /**
   * Clears all eight slots and then drops the references, so a cleared key reports 0 from keyBytes
   * and bitLength; a null key is ignored.
   */
  public static void clearKey(KeySlots key){
    if (key == null){
        return;
    }
    MultiPrecisionMath.clear(key.slotA);
    MultiPrecisionMath.clear(key.slotB);
    MultiPrecisionMath.clear(key.slotC);
    MultiPrecisionMath.clear(key.slotD);
    MultiPrecisionMath.clear(key.slotE);
    MultiPrecisionMath.clear(key.slotF);
    MultiPrecisionMath.clear(key.slotG);
    MultiPrecisionMath.clear(key.slotH);
    // keyAlias refers to the same object as key, so the following assignments null the slots of
    // the caller's key.
    KeySlots keyAlias = key;
    key.slotA = null;
    keyAlias.slotB = null;
    keyAlias.slotC = null;
    keyAlias.slotD = null;
    keyAlias.slotE = null;
    keyAlias.slotF = null;
    keyAlias.slotG = null;
    keyAlias.slotH = null;
    return;
  }

  /**
   * Allocates the eight slots in order A to H, sizing slotF like slotD and slotG and slotH like
   * slotE. The && chain stops at the first allocation that returns null.
   */
  public static KeySlots newKey(int nA,
    int nB,
    int nC,
    int nD,
    int nE){
    KeySlots key;
    if (((key = new KeySlots()).slotA = MultiPrecisionMath.allocate(nA)) != null &&
        (key.slotB = MultiPrecisionMath.allocate(nB)) != null &&
        (key.slotC = MultiPrecisionMath.allocate(nC)) != null &&
        (key.slotD = MultiPrecisionMath.allocate(nD)) != null &&
        (key.slotE = MultiPrecisionMath.allocate(nE)) != null &&
        (key.slotF = MultiPrecisionMath.allocate(nD)) != null &&
        (key.slotG = MultiPrecisionMath.allocate(nE)) != null &&
        (key.slotH = MultiPrecisionMath.allocate(nE)) != null)
    {
      return key;
    }
    // On a partial failure the slots already allocated are cleared before null is returned, so the
    // caller gets either a complete key or nothing.
    clearKey(key);
    return null;
  }

  /**
   * Returns whatever MultiPrecisionMath.bitLength reports for slotA; every padding routine below
   * uses this value as the block length in bytes for its work buffer, and it is 0 for a null key
   * or missing slotA.
   */
  public static int keyBytes(KeySlots key){
    if (key == null || key.slotA == null){
        return 0;
    }
    return MultiPrecisionMath.bitLength(key.slotA);
  }

  /**
   * Counts bits from the top nonzero word: (n - 1 << 2 << 3) is (n - 1) * 32 for the lower words,
   * plus the bit length of the highest word.
   */
  public static int bitLength(KeySlots key){
    int n;
    if (key == null || key.slotA == null){
        return 0;
    }
    if ((n = key.slotA.count) == 0){
        return 0;
    }
    // Example: count 4 with a top word whose bit length is 5 gives 5 + 3 * 32 = 101.
    return MultiPrecisionMath.intBitLength(key.slotA.values[n - 1]) + (n - 1 << 2 << 3);
  }

  /**
   * Returns 1 only when slotD through slotH are all present and nonempty; this decides whether the
   * CRT path in crtCheck is used or a single modPow with slotC.
   */
  private static int hasAllParts(KeySlots key){
    if (key.slotD == null || key.slotD.count == 0 ||
        key.slotE == null || key.slotE.count == 0 ||
        key.slotF == null || key.slotF.count == 0 ||
        key.slotG == null || key.slotG.count == 0 ||
        key.slotH == null || key.slotH.count == 0)
    {
      return 0;
    }
    return 1;
  }

  // Private-key operation on blockY using the CRT parts of the key, result in blockX.
  private static int crtCheck(CertEntry blockX, CertEntry blockY, KeySlots key){
    // Stays -700 unless every step below succeeds, because the && chain stops at the first nonzero
    // return.
    int err             = -700;

    CertEntry mpVar1, mpVar2;
    int nD;

    // Both temporaries are allocated with slotD's word count.
    nD = key.slotD.count;
    mpVar1 = MultiPrecisionMath.allocate(nD);
    mpVar2 = MultiPrecisionMath.allocate(nD);

    // Computes mpVar2 = (Y mod slotE)^slotG mod slotE and blockX = (Y mod slotD)^slotF mod slotD,
    // then blockX = ((blockX + slotD - mpVar2) * slotH) mod slotD, and finally blockX * slotE +
    // mpVar2 combines the two residues.
    if (mpVar2 != null && mpVar1 != null &&
        MultiPrecisionMath.modulo   (mpVar1, blockY, key.slotE, null) == 0 &&
        MultiPrecisionMath.modPow   (mpVar2, mpVar1, key.slotG, key.slotE, null, null) == 0 &&
        MultiPrecisionMath.modulo   (mpVar1, blockY, key.slotD, null) == 0 &&
        MultiPrecisionMath.modPow   (blockX, mpVar1, key.slotF, key.slotD, null, null) == 0 &&
        MultiPrecisionMath.add      (mpVar1, blockX, key.slotD) == 0 &&
        MultiPrecisionMath.subtract (blockX, mpVar1, mpVar2) == 0 &&
        MultiPrecisionMath.multiply (mpVar1, blockX, key.slotH) == 0 &&
        MultiPrecisionMath.modulo   (blockX, mpVar1, key.slotD, null) == 0 &&
        MultiPrecisionMath.multiply (mpVar1, blockX, key.slotE) == 0 &&
        MultiPrecisionMath.add      (blockX, mpVar1, mpVar2) == 0)
    {
      err = 0;
    }

    return err;
  }

  /**
   * Builds 0x00, 0x02, nonzero random bytes, 0x00 and the source bytes into a keyBytes-long block,
   * then raises it to slotB modulo slotA and writes the result into padded.
   */
  public static int padType2(byte[] source,
    int sourcePosition,
    int sourceLength,
    byte[] padded,
    int paddedPosition,
    int[] paddedLength,
    KeySlots key){
    int err, i, j, k, keyBytes;
    int pos = 0, nB;
    CertEntry mpVar1, mpVar2;
    byte[] work;

    keyBytes = keyBytes(key);

    // Rounds keyBytes up to a multiple of four and divides by four; e.g. 128 gives 32 and 129
    // gives 33.
    nB = keyBytes + 4 - 1;
    nB >>= 2;
    // Example: with keyBytes 128 at most 117 source bytes fit.
    if (sourceLength > keyBytes - PKCS1_BT2_HEADER_LEN){
        return -711;
    }
    // paddedLength[0] carries the caller's capacity in; it must hold at least keyBytes.
    if (paddedLength[0] < keyBytes){
        return -712;
    }
    work = new byte[keyBytes];

    work[pos++] = (byte)0x00;
    work[pos++] = (byte)0x02;
    // Random byte count; keyBytes 128 and sourceLength 100 give 25, filled from index 2.
    j = keyBytes - sourceLength - 3;
    if ((err = SecureSeeder.nextBytes(work, 2, j)) != 0){
        err = -713;
    }
    else{
        // the random padding must not contain zero bytes
        for (i = 0; i < j; i++){
        if (work[pos] == (byte)0x00){
            // Each zero byte is redrawn one byte at a time, at most 1000 draws, stopping early on
            // a nonzero byte or a seeder error.
            k = 1000;
            while ((err = SecureSeeder.nextBytes(work, pos, 1)) == 0){
            if (--k == 0 || work[pos] != (byte)0x00){
                break;
            }
            }
            if (err != 0){
            err = -713;
            break;
            }
            // A byte that is still zero after the retry budget fails the call with -713 instead of
            // leaving a zero in the padding.
            if (work[pos] == (byte)0x00){
            err = -713;
            break;
            }
        }
        pos++;
        }
        if (err == 0){
        // After the loop pos = 2 + j, so the separator plus sourceLength bytes end exactly at
        // keyBytes.
        work[pos++] = (byte)0x00;
        for (i = sourcePosition, j = 0; j < sourceLength; j++){
            work[pos++] = source[i++];
        }
        mpVar1 = MultiPrecisionMath.allocate(nB);
        mpVar2 = MultiPrecisionMath.allocate(nB);
        if (mpVar1 == null || mpVar2 == null){
            err = -714;
        }
        else if (MultiPrecisionMath.fromBytes(mpVar1, work, 0, keyBytes) != 0){
            err = -715;
        }
        else{
            // mpVar2 = mpVar1^slotB mod slotA.
            if (MultiPrecisionMath.modPow(mpVar2, mpVar1, key.slotB, key.slotA,
                         null, null) != 0)
            {
            err = -716;
            }
            else{
            if (MultiPrecisionMath.toBytesPadded(
                 padded, paddedPosition, paddedLength, mpVar2, keyBytes) != 0)
            {
                err = -717;
            }
            }
        }
        }
    }

    // Zeroes the scratch block, which held the plaintext, on both the success and the error paths.
    do {
      work[--keyBytes] = 0;
    }
    while (keyBytes != 0);

    return err;
  }

  /**
   * Pads the first 36 bytes of source as 0x00, 0x01, a run of 0xFF, 0x00, data, and applies the
   * private operation.
   */
  public static int signType1(byte[] source,
    byte[] padded,
    int paddedPosition,
    int[] paddedLength,
    KeySlots key){
    int err, i, keyBytes, pos = 0;
    byte[] work;
    CertEntry mpVar1, mpVar2;

    keyBytes = keyBytes(key);

    // Requires keyBytes of at least 47 so that at least eight 0xFF bytes precede the data.
    if (SIGNED_DATA_LEN > keyBytes - PKCS1_BT1_HEADER_LEN){
        return -721;
    }
    // Capacity must be at least keyBytes + 1 bytes.
    if (paddedLength[0] < keyBytes + 1){
        return -722;
    }
    err = 0;
    work = new byte[keyBytes];

    work[pos++] = (byte)0x00;
    work[pos++] = (byte)0x01;
    // Example: keyBytes 128 gives 89 bytes of 0xFF, and 2 + 89 + 1 + 36 = 128.
    i = keyBytes - SIGNED_DATA_LEN - 3;
    while (i != 0){
      work[pos++] = (byte)0xFF;
      i--;
    }
    work[pos++] = (byte)0x00;
    // source must hold at least 36 bytes, or arraycopy throws.
    System.arraycopy(source, 0, work, pos, SIGNED_DATA_LEN);

    mpVar1 = MultiPrecisionMath.allocate(keyBytes);
    mpVar2 = MultiPrecisionMath.allocate(keyBytes);

    if (mpVar1 == null || mpVar2 == null){
        err = -723;
    }
    else{
       // Reads from index 1, skipping the leading zero byte, so keyBytes - 1 bytes form the
       // number.
       if (MultiPrecisionMath.fromBytes(mpVar1, work, 1, keyBytes - 1) != 0){
         err = -724;
       }
    }
    if (err == 0){
        // With all CRT parts present crtCheck does the exponentiation; otherwise slotC is the
        // exponent modulo slotA.
        if (hasAllParts(key) != 0){
        if (crtCheck(mpVar2, mpVar1, key) != 0){
          err = -725;
        }
        }
        else{
        if (MultiPrecisionMath.modPow(mpVar2, mpVar1, key.slotC, key.slotA, null, null) != 0){
          err = -726;
        }
        }
    }
    if (err == 0){
        if (MultiPrecisionMath.toBytesPadded(padded, paddedPosition, paddedLength, mpVar2, keyBytes) != 0){
        err = -727;
      }
    }

    do {
      work[--keyBytes] = 0;
    } while (keyBytes != 0);

    return err;
  }

  /**
   * Recovers a block type 2 payload: the input is blinded with a random factor, put through the
   * private operation, unblinded, converted to bytes and unpadded into decrypted.
   */
  public static int decryptType2(byte[] source,
    int sourcePosition,
    int sourceLength,
    byte[] decrypted,
    int[] decryptedLength,
    KeySlots key){
    int err, i, j, keyBytes, pos = 0, nb;
    int[] sizeHolder = new int[1];
    byte[] work;
    CertEntry mpVar1, mpVar2, mpVar3, mpVar4, mpVar5, swap;

    work = new byte[keyBytes = keyBytes(key)];
    // nb is the bit length of slotA and sets the size of the random blinding value.
    nb = bitLength(key);

    mpVar1 = MultiPrecisionMath.allocate(keyBytes);
    mpVar2 = MultiPrecisionMath.allocate(keyBytes);
    mpVar3 = MultiPrecisionMath.allocate(keyBytes);
    mpVar4 = MultiPrecisionMath.allocate(keyBytes);
    mpVar5 = MultiPrecisionMath.allocate(keyBytes);
    if (mpVar1 == null || mpVar2 == null || mpVar3 == null ||
        mpVar4 == null || mpVar5 == null)
    {
      err = -751;
    }
    else{
      if (MultiPrecisionMath.fromBytes(mpVar2, source,
                       sourcePosition, sourceLength) != 0)
      {
        err = -752;
      }
      else{
      // The input must be strictly smaller than slotA; compare returns -1 only for less.
      if (MultiPrecisionMath.compare(mpVar2, key.slotA) != -1){
        err = -753;
      }
      else{
        err = 0;
        // blinding: draw a random factor that has an inverse modulo the key
        for (i = 32; i > 0; i--){
          if (MultiPrecisionMath.generateRandom(mpVar3, nb, 1, 1) != 0){
            err = -761;
            break;
          }
          // A random value larger than slotA is reduced into mpVar4 and the references are
          // swapped, so mpVar3 always holds the value that is inverted.
          if (MultiPrecisionMath.compare(mpVar3, key.slotA) == 1){
            if (MultiPrecisionMath.modulo(mpVar4, mpVar3, key.slotA, null) != 0){
              err = -761;
              break;
            }
            swap = mpVar4;
            mpVar4 = mpVar3;
            mpVar3 = swap;
          }
          // 0 means mpVar4 now holds the inverse of mpVar3 modulo slotA; -604 lets the loop draw
          // again, and any other code aborts.
          if ((j = MultiPrecisionMath.modInverse(mpVar4, mpVar3, key.slotA)) == 0){
            break;
          }
          if (j != -604){
            err = -761;
            break;
          }
        }
        if (err == 0){
          // i reaches 0 only when all 32 draws failed to find an invertible value.
          if (i == 0){
            err = -761;
          }
          else{
            // mpVar2 becomes input * mpVar3^slotB mod slotA, the blinded value that the private
            // operation sees.
            if (MultiPrecisionMath.modPow(mpVar1, mpVar3, key.slotB, key.slotA,
                         null, null) != 0)
            {
              err = -755;
            }
            else{
              if (MultiPrecisionMath.modMultiply(mpVar2, mpVar2, mpVar1, key.slotA, null) != 0){
                err = -755;
              }
              else{
                if (hasAllParts(key) != 0){
                  if (crtCheck(mpVar5, mpVar2, key) != 0){
                    err = -754;
                  }
                }
                else{
                  if (MultiPrecisionMath.modPow(mpVar5, mpVar2, key.slotC, key.slotA,
                         null, null) != 0)
                  {
                    err = -755;
                  }
                }

                if (err == 0){
                  // Multiplying by the inverse mpVar4 removes the factor that the private
                  // operation leaves from mpVar3^slotB, for a matching key pair.
                  if (MultiPrecisionMath.modMultiply(mpVar5, mpVar5, mpVar4, key.slotA, null) != 0){
                    err = -755;
                  }
                  else{
                    // sizeHolder passes the buffer capacity in to toBytes.
                    sizeHolder[0] = keyBytes;
                    if (MultiPrecisionMath.toBytes(work, 0, sizeHolder, mpVar5, 0) != 0){
                      err = -756;
                    }
                    else{
                      pos++;
                      // work[0] is checked against 0x02 directly, so the converted block starts at
                      // the block type byte.
                      if (work[0] != (byte)0x02){
                        err = -757;
                      }
                      else{
                        // Counts nonzero padding bytes from index 1 until a zero separator or
                        // until keyBytes - 2 bytes have been scanned; pos ends just past the
                        // separator.
                        for (i = 0, j = keyBytes - 2; work[pos++] != (byte)0x00;){
                          if (++i >= j){
                            break;
                          }
                        }
                        // i equal to j means no separator was found within the block.
                        if (i == j){
                          err = -758;
                        }
                        else{
                          // Fewer than eight padding bytes is rejected.
                          if (i < 8){
                            err = -759;
                          }
                          else{
                            // Example: keyBytes 128, 8 padding bytes, i becomes 9 and the payload
                            // is 126 - 9 = 117 bytes, starting at pos.
                            i++;
                            // decryptedLength[0] carries the capacity in and the payload length
                            // out.
                            if (decryptedLength[0] < j - i){
                              err = -760;
                            }
                            else{
                              decryptedLength[0] = j - i;
                              if (i > 0){
                                System.arraycopy(work, pos, decrypted, 0,
                                     decryptedLength[0]);
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      }
    }

    do {
      work[--keyBytes] = 0;
    } while (keyBytes != 0);

    return err;
  }

  /**
   * Raises the input to slotB modulo slotA, then strips block type 1 padding (or a run of zero
   * bytes for type 0) and copies what remains into decrypted.
   */
  public static int verifyType1(int source_len,
    byte[] source,
    int source_offset,
    byte[] decrypted,
    int[] decrypted_len,
    KeySlots key,
    int verify_mode){
    int  err      = 0;
    int  pos      = 0;
    int  keyBytes = 0;
    int  i, j, k;
    byte c;
    int[] sizeHolder = new int[1];
    byte[] work;
    CertEntry mpVar1, mpVar2;

    keyBytes = keyBytes(key);

    work = new byte[keyBytes];

    mpVar1 = MultiPrecisionMath.allocate(keyBytes);
    mpVar2 = MultiPrecisionMath.allocate(keyBytes);

    if (mpVar1 == null || mpVar2 == null){
        err = -731;
    }
    else{
    if (MultiPrecisionMath.fromBytes(mpVar1, source, source_offset, source_len) != 0){
      err = -732;
    }
    else{
      if (MultiPrecisionMath.compare(mpVar1, key.slotA) != -1){
        err = -733;
      }
      else{
        if (MultiPrecisionMath.modPow(mpVar2, mpVar1, key.slotB, key.slotA, null, null) != 0){
          err = -734;
        }
        else{
          sizeHolder[0] = keyBytes;
          if (MultiPrecisionMath.toBytes(work, 0, sizeHolder, mpVar2, 0) != 0){
            err = -735;
          }
          else{
            // The converted block must begin with block type 0x00 or 0x01.
            if (work[0] != (byte)0x00 && work[0] != (byte)0x01){
              err = -736;
            }
            else{
              // Callers that set the RSA_ENCRYPT bit accept only block type 1.
              if (work[0] == (byte)0x00 && (verify_mode & RSA_ENCRYPT) != 0){
                err = -741;
              }
              else{
                pos++;
                // Type 1 padding is a run of 0xFF and type 0 padding a run of 0x00; c selects
                // which byte is skipped.
                c = (byte)((work[0] == (byte)0x01) ? 0xFF : 0x00);
                // j counts padding bytes from index 1 and stops at keyBytes - 2.
                for (j = 0, k = keyBytes - 2; work[pos] == c;){
                  pos++;
                  if (++j >= k){
                    break;
                  }
                }
                // Only type 1 has an explicit zero separator; a run reaching k or a nonzero byte
                // after the run is an error, and j++ counts the separator.
                if (c == (byte)0xFF){
                  if (j == k){
                    err = -737;
                    j = 0;
                  }
                  else if (work[pos++] != (byte)0x00){
                    err = -738;
                    j = 0;
                  }
                  else{
                    j++;
                  }
                }
                if (err == 0){
                  // Requires at least nine bytes between the type byte and the data, that is eight
                  // padding bytes plus the separator for type 1.
                  if (j < 9){
                    err = -739;
                  }
                  else{
                    // Example: keyBytes 128 with 89 bytes of 0xFF and a separator gives j = 90 and
                    // i = 126 - 90 = 36 bytes of data.
                    i = k - j;
                    if (decrypted_len[0] < i){
                      err = -740;
                    }
                    else{
                      decrypted_len[0] = i;
                      if (i > 0){
                        System.arraycopy(work, pos, decrypted, 0, i);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    }

    do {
      work[--keyBytes] = 0;
    } while (keyBytes != 0);

    return  err;
  }

  // Hashes the data with the selected digest and compares the result with
  // the contents recovered from the block type 1 signature.
  public static int verifyDigest(int int_objectIdentifier,
    byte[] field_handshakeSignature,
    int source_offset,
    int source_len,
    byte[] decrypted,
    int decrypted_offset,
    int[] decrypted_len,
    KeySlots key){
    // Large enough for the 24 words that case 3 uses and for whatever state the other digest calls
    // keep.
    int[]  hashState = new int[100];
    int[]  recoveredLength = new int[1];
    int    required;

    // Returns -770 when slotA is missing or has zero length, and also at the end when slotB is
    // empty.
    if (key.slotA == null){
      return -770;
    }
    if ((required = keyBytes(key)) == 0){
      return -770;
    }
    if (key.slotB != null && key.slotB.count != 0){
      int signatureLength = decrypted_len[0];
      // A leading zero byte in the signature is not counted when its length is compared with the
      // key length.
      if (decrypted[decrypted_offset] == 0){
        signatureLength--;
      }
      if (signatureLength > required){
        return -772;
      }
      // expected holds the prefix followed by the digest; recovered receives the data from
      // verifyType1.
      byte[] expected = new byte[38];
      byte[] recovered = new byte[required];
      int expectedLength;
      switch (int_objectIdentifier){
        // Cases 0 and 1 share the 18-byte tagA prefix and differ only in byte 13; the digest is
        // written from offset 18, and an expectedLength of 34 leaves 16 bytes for it.
        case 0:
        {
          int idx = 18;
          do {
            idx--;
            expected[idx] = (byte) tagA.charAt(idx);
          } while (idx != 0);
          expected[13] = 2;
          expectedLength = 34;
          SymmetricCipher.clearState(hashState);
          SymmetricCipher.update(hashState, field_handshakeSignature, source_offset, source_len);
          SymmetricCipher.finish(hashState, expected, 18);
          break;
        }
        case 1:
        {
          int idx = 18;
          do {
            idx--;
            expected[idx] = (byte) tagA.charAt(idx);
          } while (idx != 0);
          expected[13] = 5;
          expectedLength = 34;
          AudioBuffer.md5Init(hashState);
          AudioBuffer.md5Update(hashState, field_handshakeSignature, source_offset, source_len);
          AudioBuffer.md5Final(hashState, expected, 18);
          break;
        }
        // Cases 2 and 3 use 15-byte prefixes with the digest written from offset 15; an
        // expectedLength of 35 leaves 20 bytes for it.
        case 2:
        {
          int idx = 15;
          do {
            idx--;
            expected[idx] = (byte) tagB.charAt(idx);
          } while (idx != 0);
          expectedLength = 35;
          AwtUtils.initDigestState(hashState);
          AwtUtils.updateDigest(hashState, field_handshakeSignature, source_offset, source_len);
          AwtUtils.finishDigest(hashState, expected, 15);
          break;
        }
        case 3:
        {
          int idx = 15;
          do {
            idx--;
            expected[idx] = (byte) tagC.charAt(idx);
          } while (idx != 0);
          expectedLength = 35;
          // hash state: words 0..15 block buffer, 16..20 chaining value,
          // 21..22 bit count (low, high), 23 bytes pending in the block buffer
          hashState[16] = 1732584193;
          hashState[17] = -271733879;
          hashState[18] = -1732584194;
          hashState[19] = 271733878;
          hashState[20] = -1009589776;
          hashState[21] = 0;
          hashState[22] = 0;
          hashState[23] = 0;
          byte[] data = field_handshakeSignature;
          int remaining = source_len;
          update:
          {
            if (remaining != 0){
              // The bit count is kept as a 64-bit value split across words 21 and 22; an unsigned
              // wrap of the low word carries into the high word. Example: low word 0xFFFFFFF8 plus
              // 16 wraps to 8, so word 22 is incremented.
              int bitCount = remaining << 3;
              if ((hashState[21] & 0xffffffffL) > ((long) hashState[21] + bitCount & 0xffffffffL)){
                hashState[22]++;
              }
              hashState[21] += bitCount;
              int cursor = source_offset;
              if (hashState[23] != 0){
                int wordIndex = ((short) hashState[23] & 0x7f) >> 2;
                int bytePos = hashState[23] & 3;
                if (hashState[23] + remaining < 64){
                  hashState[23] += remaining;
                  if (bytePos + remaining < 4){
                    int pendingWord = hashState[wordIndex];
                    switch (bytePos){
                      case 0:
                        pendingWord = (data[cursor++] & 0xff) << 24;
                        if (--remaining == 0){
                          break;
                        }
                      case 1:
                        pendingWord |= (data[cursor++] & 0xff) << 16;
                        if (--remaining == 0){
                          break;
                        }
                      case 2:
                        pendingWord |= (data[cursor++] & 0xff) << 8;
                        if (--remaining == 0){
                          break;
                        }
                      case 3:
                        pendingWord |= data[cursor] & 0xff;
                        break;
                      default:
                        break;
                    }
                    hashState[wordIndex] = pendingWord;
                    break update;
                  }
                  int filled;
                  int tailBytes = (filled = hashState[23] & 0xff) & 3;
                  int wordEnd = filled >> 2;
                  int headWord = 0;
                  switch (bytePos){
                    case 0:
                      headWord = ((short) data[source_offset + 3] & 0xff) << 8 << 16;
                    case 3:
                      headWord |= ((short) data[source_offset + 2] & 0xff) << 16;
                    case 2:
                      headWord |= ((short) data[source_offset + 1] & 0xff) << 8 & 0xffff;
                    case 1:
                      headWord |= (short) data[source_offset] & 0xff & 0xffff;
                      break;
                    default:
                      break;
                  }
                  if (bytePos == 0){
                    cursor += 4;
                  }
                  else{
                    cursor = source_offset + bytePos;
                  }
                  hashState[wordIndex] = headWord;
                  wordIndex++;
                  for (; wordIndex < wordEnd; wordIndex++){
                    int word = (data[cursor + 3] & 0xff) << 24 | (data[cursor + 2] & 0xff) << 16
                        | (data[cursor + 1] & 0xff) << 8 | data[cursor] & 0xff;
                    cursor += 4;
                    hashState[wordIndex] = word;
                  }
                  if (tailBytes != 0){
                    int tail = 0;
                    switch (tailBytes){
                      case 3:
                        tail = ((short) data[cursor + 2] & 0xff) << 16;
                      case 2:
                        tail |= ((short) data[cursor + 1] & 0xff) << 8 & 0xffff;
                      case 1:
                        tail |= (short) data[cursor] & 0xff & 0xffff;
                        break;
                      default:
                        break;
                    }
                    hashState[wordIndex] = tail;
                  }
                  break update;
                }
                int headWord = 0;
                switch (bytePos){
                  case 0:
                    headWord = ((short) data[source_offset + 3] & 0xff) << 8 << 16;
                  case 3:
                    headWord |= ((short) data[source_offset + 2] & 0xff) << 16;
                  case 2:
                    headWord |= ((short) data[source_offset + 1] & 0xff) << 8 & 0xffff;
                  case 1:
                    headWord |= (short) data[source_offset] & 0xff & 0xffff;
                    break;
                  default:
                    break;
                }
                if (bytePos == 0){
                  cursor += 4;
                }
                else{
                  cursor = source_offset + bytePos;
                }
                hashState[wordIndex] = headWord;
                wordIndex++;
                for (; wordIndex < 16; wordIndex++){
                  int word = (data[cursor + 3] & 0xff) << 24 | (data[cursor + 2] & 0xff) << 16
                      | (data[cursor + 1] & 0xff) << 8 | data[cursor] & 0xff;
                  cursor += 4;
                  hashState[wordIndex] = word;
                }
                remaining -= 64 - hashState[23];
                AudioBuffer.compress(hashState);
                hashState[23] = 0;
              }
              // Each full 64-byte block is packed into words 0 to 15 with the byte at cursor as
              // the low byte, e.g. bytes 01 02 03 04 give 0x04030201, then compressed into the
              // chaining value.
              for (; remaining >= 64; remaining -= 64){
                int blockWord = 0;
                for (int group = 4; group != 0; group--){
                  int word = (data[cursor + 3] & 0xff) << 24 | (data[cursor + 2] & 0xff) << 16
                      | (data[cursor + 1] & 0xff) << 8 | data[cursor] & 0xff;
                  cursor += 4;
                  hashState[blockWord++] = word;
                  word = (data[cursor + 3] & 0xff) << 24 | (data[cursor + 2] & 0xff) << 16
                      | (data[cursor + 1] & 0xff) << 8 | data[cursor] & 0xff;
                  cursor += 4;
                  hashState[blockWord++] = word;
                  word = (data[cursor + 3] & 0xff) << 24 | (data[cursor + 2] & 0xff) << 16
                      | (data[cursor + 1] & 0xff) << 8 | data[cursor] & 0xff;
                  cursor += 4;
                  hashState[blockWord++] = word;
                  word = (data[cursor + 3] & 0xff) << 24 | (data[cursor + 2] & 0xff) << 16
                      | (data[cursor + 1] & 0xff) << 8 | data[cursor] & 0xff;
                  cursor += 4;
                  hashState[blockWord++] = word;
                }
                AudioBuffer.compress(hashState);
              }
              // Bytes left over from the last partial block stay in the buffer: word 23 records
              // their count, full words are packed as above and a 1 to 3 byte tail fills the low
              // bytes of the next word.
              hashState[23] = remaining & 0xff;
              int fullWords = remaining >> 2;
              int tailBytes = remaining & 3;
              int wordPos;
              for (wordPos = 0; wordPos < fullWords; wordPos++){
                int word = (data[cursor + 3] & 0xff) << 24 | (data[cursor + 2] & 0xff) << 16
                    | (data[cursor + 1] & 0xff) << 8 | data[cursor] & 0xff;
                cursor += 4;
                hashState[wordPos] = word;
              }
              if (tailBytes != 0){
                int tail = 0;
                switch (tailBytes){
                  case 3:
                    tail = ((short) data[cursor + 2] & 0xff) << 16;
                  case 2:
                    tail |= ((short) data[cursor + 1] & 0xff) << 8 & 0xffff;
                  case 1:
                    tail |= (short) data[cursor] & 0xff & 0xffff;
                    break;
                  default:
                    break;
                }
                hashState[wordPos] = tail;
              }
            }
          }
          // Appends the byte 0x80 right after the pending data. Example: 6 pending bytes give
          // padWord 1 and pending & 3 = 2, so 0x80 goes into bits 16 to 23 of word 1.
          byte[] padding = {(byte) 0x80, 0, 0, 0};
          int pending;
          int padWord = (pending = hashState[23]) >> 2;
          int lastWord = hashState[padWord];
          switch (pending & 3){
            case 0:
              lastWord = padding[3] << 24 | (padding[2] & 0xff) << 16 | (padding[1] & 0xff) << 8 | padding[0] & 0xff;
              break;
            case 1:
              lastWord |= padding[2] << 24 | (padding[1] & 0xff) << 16 | (padding[0] & 0xff) << 8;
              break;
            case 2:
              lastWord |= padding[1] << 24 | (padding[0] & 0xff) << 16;
              break;
            case 3:
              lastWord |= padding[0] << 24;
              break;
            default:
              break;
          }
          hashState[padWord] = lastWord;
          padWord++;
          // With 56 or more bytes pending there is no room left for the two length words, so this
          // block is zero-filled and compressed, and the lengths go into a fresh block.
          if (hashState[23] >= 56){
            for (; padWord < 16; padWord++){
              hashState[padWord] = 0;
            }
            AudioBuffer.compress(hashState);
            padWord = 0;
          }
          for (; padWord < 14; padWord++){
            hashState[padWord] = 0;
          }
          // Words 14 and 15 carry the low and high halves of the bit count into the final
          // compression.
          hashState[15] = hashState[22];
          hashState[14] = hashState[21];
          AudioBuffer.compress(hashState);
          // Words 16 to 20 are written out low byte first, filling expected[15] to expected[34].
          int digestWord = hashState[16];
          expected[15] = (byte) digestWord;
          expected[16] = (byte) (digestWord >> 8);
          expected[17] = (byte) (digestWord >> 16);
          expected[18] = (byte) (digestWord >> 24);
          digestWord = hashState[17];
          expected[19] = (byte) digestWord;
          expected[20] = (byte) (digestWord >> 8);
          expected[21] = (byte) (digestWord >> 16);
          expected[22] = (byte) (digestWord >> 24);
          digestWord = hashState[18];
          expected[23] = (byte) digestWord;
          expected[24] = (byte) (digestWord >> 8);
          expected[25] = (byte) (digestWord >> 16);
          expected[26] = (byte) (digestWord >> 24);
          digestWord = hashState[19];
          expected[27] = (byte) digestWord;
          expected[28] = (byte) (digestWord >> 8);
          expected[29] = (byte) (digestWord >> 16);
          expected[30] = (byte) (digestWord >> 24);
          digestWord = hashState[20];
          expected[31] = (byte) digestWord;
          expected[32] = (byte) (digestWord >> 8);
          expected[33] = (byte) (digestWord >> 16);
          expected[34] = (byte) (digestWord >> 24);
          // Zeroes the 24 state words used by the inline digest.
          int wipe = 0;
          do {
            hashState[wipe] = 0;
          } while (++wipe < 24);
          break;
        }
        default:
          return -774;
      }
      // recovered can hold required bytes, which is the keyBytes value.
      recoveredLength[0] = required;
      int err;
      // Mode 0 leaves the RSA_ENCRYPT bit clear, so both block type 0 and type 1 are accepted
      // here.
      if (verifyType1(decrypted_len[0], decrypted, decrypted_offset, recovered, recoveredLength, key, 0) != 0){
        err = -776;
      }
      else{
        err = -777;
        // Succeeds only if the recovered length equals the prefix-plus-digest length and every
        // byte matches; any difference leaves -777.
        if (recoveredLength[0] == expectedLength){
          int idx;
          for (idx = 0; idx < recoveredLength[0] && recovered[idx] == expected[idx]; idx++){}
          if (idx >= recoveredLength[0]){
            err = 0;
          }
          return err;
        }
      }
      return err;
    }
    return -770;
  }

}
