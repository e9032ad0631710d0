/*
 * Builds an OCSP request for a certificate chain, posts it to each responder location in turn, and
 * stores one combined status bit set in the request's epoch field. check is the only public entry.
 * It counts the zero-terminated location strings and may extend the chain through
 * BufferPool.extendPath. It then builds one CertID per chain entry from SHA-1 hashes of the issuer
 * name and issuer key, and encodes the request into a CipherContext. For each location it calls
 * AudioBuffer.postRequest, then parseCertificate, then checkResponse. Both the CipherContext and
 * every parsed HandshakeState own BufferPool blocks, which releaseChain and releaseCertificate
 * free on each exit path.
 */
package crypto.ssl;

import app.audio.AudioBuffer;
import app.awt.AwtUtils;

public final class SslParser {

  /**
   * headerTag is written into every CertID that check builds, and parseCertificate requires it in
   * every CertID of a response (error -9650 otherwise). tagTypeA must match the response type
   * before the body is parsed, and tagTypeB marks the nonce extension in both the request and the
   * response.
   */
  private static byte[] headerTag;
  private static byte[] tagTypeA;
  private static byte[] tagTypeB;
  /**
   * Each string field below is a template passed to BufferPool.applyInstructions, decodeBlocks or
   * encodeToBuffer, together with a count at the call site. The slots each template fills or reads
   * are therefore fixed by the code that uses it, so changing a template means changing the slot
   * indexes read at that call.
   */
  private static String digestTag;
  private static String sigTag;
  private static String pubTag;
  private static String infoTag;
  private static String lengthTag;
  private static String serialTag;
  private static String nameTag;
  private static String chainTag;
  private static String extTag;
  private static String ucTag;
  private static String keyTag;

  static {
    // OID contents: id-sha1 1.3.14.3.2.26, id-pkix-ocsp-basic 1.3.6.1.5.5.7.48.1.1, id-pkix-ocsp-nonce 1.3.6.1.5.5.7.48.1.2
    headerTag = new byte[] {0x2b, 0x0e, 0x03, 0x02, 0x1a};
    tagTypeA = new byte[] {0x2b, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01, 0x01};
    tagTypeB = new byte[] {0x2b, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01, 0x02};
    digestTag = "";
    sigTag = "";
    pubTag = "";
    infoTag = "";
    lengthTag = "";
    serialTag = "";
    nameTag = "";
    chainTag = "";
    extTag = "";
    ucTag = "";
    keyTag = "";
  }

  /**
   * Returns 0 only when both arrays are non-null, len is positive and every one of the len bytes
   * matches; any other case returns 1. Two zero-length values therefore never compare equal. For
   * example, comparing a 9-byte OID against tagTypeA with len 9 gives 0 only if all nine bytes
   * agree.
   */
  private static int compareBytes(byte[] a, int aoff, byte[] b, int boff, int len) {
    if (a == null || b == null || len <= 0) {
      return 1;
    }
    while (len != 0) {
      if (a[aoff++] != b[boff++]) {
        return 1;
      }
      len--;
    }
    return 0;
  }

  /**
   * A KeyBlock holds one CertID as four BufferPool blocks, as check fills them: clientWriteKey
   * holds the hash algorithm (two slots, OID and parameters), serverWriteKey the issuer name hash,
   * clientWriteIv the issuer key hash, and serverWriteIv the serial number.
   */
  private static void releaseBundle(KeyBlock b) {
    if (b == null) {
      return;
    }
    BufferPool.releaseBlock(b.clientWriteKey);
    BufferPool.releaseBlock(b.serverWriteKey);
    BufferPool.releaseBlock(b.clientWriteIv);
    BufferPool.releaseBlock(b.serverWriteIv);
  }

  /**
   * Allocates the four CertID blocks in field order, giving clientWriteKey two slots and the
   * others one each. If any allocation fails, the partly filled bundle goes to releaseBundle, with
   * null still in the fields not yet reached, and the method returns null.
   */
  private static KeyBlock allocBundle() {
    ChainData[] tmp = new ChainData[1];
    KeyBlock b = new KeyBlock();
    if (BufferPool.allocBlock(tmp, 2) == 0) {
      b.clientWriteKey = tmp[0];
      if (BufferPool.allocBlock(tmp, 1) == 0) {
        b.serverWriteKey = tmp[0];
        if (BufferPool.allocBlock(tmp, 1) == 0) {
          b.clientWriteIv = tmp[0];
          if (BufferPool.allocBlock(tmp, 1) == 0) {
            b.serverWriteIv = tmp[0];
            return b;
          }
        }
      }
    }
    releaseBundle(b);
    return null;
  }

  /**
   * Releases entries from index count-1 down to 0. A slot may still be null when building stopped
   * partway, for example after a failed CertID in check, and releaseBundle returns early for null.
   */
  private static void releaseBundles(KeyBlock[] arr, int count) {
    if (arr == null) {
      return;
    }
    while (count > 0) {
      count--;
      releaseBundle(arr[count]);
    }
  }

  /**
   * Frees everything a CipherContext owns: the requested CertIDs, plus the blocks check fills with
   * the encoded request list (writeKey), the nonce extension (readMac) and the final request body
   * (contextKey). It also frees readKey and writeMac.
   */
  private static void releaseChain(CipherContext cc) {
    if (cc == null) {
      return;
    }
    releaseBundles(cc.keyBlocks, cc.blockCount);
    BufferPool.releaseBlock(cc.readKey);
    BufferPool.releaseBlock(cc.writeKey);
    BufferPool.releaseBlock(cc.readMac);
    BufferPool.releaseBlock(cc.writeMac);
    BufferPool.releaseBlock(cc.contextKey);
  }

  /**
   * A BranchNode is one parsed single response. keyBlock is its CertID and data is its raw
   * single-extensions bytes; both are released here.
   */
  private static void releaseExtension(BranchNode e) {
    if (e == null) {
      return;
    }
    releaseBundle(e.keyBlock);
    BufferPool.releaseBlock(e.data);
  }

  private static void releaseExtensions(BranchNode[] arr, int count) {
    if (arr == null) {
      return;
    }
    while (count > 0) {
      count--;
      releaseExtension(arr[count]);
    }
  }

  /**
   * Frees a parsed response. cipherList (producedAt) and masterSecret (nonce) are dropped. The
   * decoded certificates in extensions go to wipeFrames, and every raw block copied out of the
   * response is released. parseCertificate calls this on its own failures, and check calls it
   * after reading flags.
   */
  private static void releaseCertificate(HandshakeState s) {
    if (s == null) {
      return;
    }
    releaseExtensions(s.branches, s.branchCount);
    s.cipherList = null;
    BufferPool.wipeFrames(s.extensions, s.extensionCount);
    s.masterSecret = null;
    BufferPool.releaseBlock(s.clientHello);
    BufferPool.releaseBlock(s.serverHello);
    BufferPool.releaseBlockSet(s.session);
    BufferPool.releaseBlock(s.certificate);
    BufferPool.releaseBlock(s.verifyData);
    BufferPool.releaseBlock(s.finished);
  }

  /**
   * Parses DER OCSP response bytes into a new HandshakeState and returns 0 with out[0] set, or a
   * non-zero code with out[0] left null. Each level is split into slots by applyInstructions:
   * status and responseBytes, then response type and content, then the basic response (tbs data,
   * two algorithm slots, signature, certs), then the tbs data (version, byName, byKey, producedAt,
   * responses, extensions), and then each single response. Each break or failure falls through to
   * the slot releases and finally to releaseCertificate.
   */
  private static int parseCertificate(byte[] data, int dlen, int flags, HandshakeState[] out) {
    DataBuffer[] buf = null;
    DataBuffer[][] bufHolder = new DataBuffer[1][];

    if (data == null || out == null) {
      return -1;
    }

    out[0] = null;

    ChainData[] singleHolder = new ChainData[1];

    HandshakeState state = new HandshakeState();
    // The -1 values mean not yet set. checkResponse rejects a response whose cipherIndex
    // (responder type) or macLength (signature algorithm) is still -1.
    state.state = -1;
    state.cipherIndex = -1;
    state.keyLength = -1;
    state.macLength = -1;

    boolean ok = false;

    // Reserves the blocks later filled with the signed tbs bytes (clientHello), the raw responder
    // name (serverHello), the two-slot signature algorithm (certificate), the signature (finished)
    // and the raw response extensions (verifyData). A failure in any step releases the partial
    // state and returns -3.
    if (BufferPool.allocBlock(singleHolder, 1) == 0) {
      state.clientHello = singleHolder[0];

      if (BufferPool.allocBlock(singleHolder, 1) == 0) {
        state.serverHello = singleHolder[0];

        if (BufferPool.allocBlock(singleHolder, 2) == 0) {
          state.certificate = singleHolder[0];

          if (BufferPool.allocBlock(singleHolder, 1) == 0) {
            state.finished = singleHolder[0];

            if (BufferPool.allocBlock(singleHolder, 1) == 0) {
              state.verifyData = singleHolder[0];
              ok = true;
            }
          }
        }
      }
    }

    if (!ok) {
      releaseCertificate(state);
      state = null;
    }

    if (state == null) {
      return -3;
    }

    int result;
    if ((result = BufferPool.allocSlots(bufHolder, 2)) == 0) {
      buf = bufHolder[0];
      // Splits the outer structure into the response status (buf[0]) and the optional
      // responseBytes (buf[1]). An absent status gives -9670.
      if ((result = BufferPool.applyInstructions(data, 0, dlen, keyTag, 3, buf, 0)) == 0) {
        DataBuffer b0 = buf[0];
        if (b0.data != null && b0.length > 0) {
          // The status must be exactly one byte with a value from 0 to 6 other than 4; anything
          // else gives -9671. Any accepted value is stored in state.state.
          if (b0.length != 1) {
            result = -9671;
          } else {
            int ver = b0.data[b0.offset] & 0xFF;
            if (ver >= 0 && ver <= 6 && ver != 4) {
              state.state = ver;
              // Only status 0 goes on to parse the body, and then responseBytes must be present
              // (-9672 otherwise). Any other accepted status returns 0 with a near-empty state,
              // and checkResponse then only sets flag 2.
              if (ver == 0) {
                DataBuffer b1 = buf[1];
                if (b1.data != null && b1.length > 0) {
                  DataBuffer[] pbuf = null;
                  DataBuffer[][] pbufHolder = new DataBuffer[1][];
                  int perr;
                  if ((perr = BufferPool.allocSlots(pbufHolder, 2)) == 0) {
                    pbuf = pbufHolder[0];
                    if ((perr = BufferPool.applyInstructions(b1.data, b1.offset, b1.length, ucTag, 3, pbuf, 0)) == 0) {
                      DataBuffer pb0 = pbuf[0];
                      if (pb0.data != null && pb0.length > 0) {
                        // The response type must be the 9-byte basic OID in tagTypeA, or parsing
                        // stops with -9669. An empty type slot gives -9668.
                        if (pb0.length == 9 && compareBytes(pb0.data, pb0.offset, tagTypeA, 0, 9) == 0) {
                          DataBuffer pb1 = pbuf[1];
                          byte[] basicData = pb1.data;
                          int[] keyLengthOut = new int[1];
                          int[] macLengthOut = new int[1];
                          DataBuffer[] fb = null;
                          DataBuffer[][] fbHolder = new DataBuffer[1][];
                          ConnectionState[][] recordsHolder = new ConnectionState[1][];
                          int basicRc;
                          if (basicData == null) {
                            basicRc = -1;
                          } else {
                            if ((basicRc = BufferPool.allocSlots(fbHolder, 5)) == 0) {
                              fb = fbHolder[0];
                              // The tbs response data is kept whole in clientHello, because
                              // checkResponse verifies the signature over exactly these bytes.
                              if ((basicRc = BufferPool.applyInstructions(basicData, pb1.offset, pb1.length, extTag, 8, fb, 0)) == 0
                                  && (basicRc = BufferPool.copySlots(fb, 0, state.clientHello.items, 0, 1, 1)) == 0) {
                                state.clientHello.type |= 1;

                                DataBuffer fb0 = fb[0];
                                byte[] responseData = fb0.data;
                                int[] responseCount = new int[1];
                                int[] versionOut = new int[1];
                                DataBuffer[] rbuf = null;
                                DataBuffer[][] rbufHolder = new DataBuffer[1][];
                                Bucket[] bk = new Bucket[1];
                                BranchNode[][] bchHolder = new BranchNode[1][];
                                int dataRc;
                                if (responseData == null) {
                                  dataRc = -1;
                                } else {
                                  int rbo;
                                  // Every break tbs leaves with rbo holding the error, so that
                                  // rbuf is still released at the end of the block.
                                  tbs: {
                                    if ((rbo = BufferPool.allocSlots(rbufHolder, 6)) == 0) {
                                      rbuf = rbufHolder[0];
                                      if ((rbo = BufferPool.applyInstructions(responseData, fb0.offset, fb0.length, chainTag, 11, rbuf, 0)) == 0) {
                                        DataBuffer r0 = rbuf[0];
                                        int version;
                                        if (r0.data != null && r0.length > 0) {
                                          // The version may be at most 4 bytes, else -9660, and is
                                          // read as an unsigned integer. An absent version counts
                                          // as 0, and any non-zero version gives -9661.
                                          if (r0.length > 4) {
                                            rbo = -9660;
                                            break tbs;
                                          }
                                          if ((rbo = BufferPool.readUInt(r0.data, r0.offset, r0.length, versionOut)) != 0) {
                                            break tbs;
                                          }
                                          version = versionOut[0];
                                        } else {
                                          version = 0;
                                        }
                                        if (version != 0) {
                                          rbo = -9661;
                                        } else {
                                          // 0: responder given by name, 1: responder given by key hash
                                          int responderType = -1;
                                          DataBuffer r1 = rbuf[1];
                                          // Responder by name: the raw name is copied into
                                          // serverHello and parsed into a Bucket kept in
                                          // state.session. Option bit 0x10 sorts its items, and
                                          // findResponder later compares that Bucket against
                                          // certificate subjects.
                                          if (r1.data != null && r1.length > 0) {
                                            if ((rbo = BufferPool.setSlotData(state.serverHello.items, 0, r1.data, r1.offset, r1.length, 1)) != 0) {
                                              break tbs;
                                            }
                                            state.serverHello.type |= 1;
                                            DataBuffer r10 = state.serverHello.items[0];
                                            if ((rbo = BufferPool.readBlockList(r10.data, r10.offset, r10.length, bk)) != 0
                                                || (flags & 0x10) != 0 && (rbo = BufferPool.sortItemList(bk[0])) != 0) {
                                              break tbs;
                                            }
                                            state.session = bk[0];
                                            responderType = 0;
                                          }
                                          DataBuffer r2 = rbuf[2];
                                          // Responder by key: it may not appear together with a
                                          // name (-9662) and must be exactly 20 bytes (-9663). It
                                          // is copied into state.random for the SHA-1 key
                                          // comparison in findResponder. Having neither choice
                                          // gives -9664.
                                          if (r2.data != null && r2.length > 0) {
                                            if (responderType != -1) {
                                              rbo = -9662;
                                              break tbs;
                                            }
                                            if (r2.length != 20) {
                                              rbo = -9663;
                                              break tbs;
                                            }
                                            byte[] b20 = new byte[20];
                                            System.arraycopy(r2.data, r2.offset, b20, 0, 20);
                                            state.random = b20;
                                            responderType = 1;
                                          }
                                          if (responderType == -1) {
                                            rbo = -9664;
                                          } else {
                                            // cipherIndex holds the responder type, 0 for name and
                                            // 1 for key hash, which checkResponse passes on to
                                            // findResponder.
                                            state.cipherIndex = responderType;
                                            DataBuffer r3 = rbuf[3];
                                            // producedAt is attached to the state before it is
                                            // parsed, so releaseCertificate drops it on failure
                                            // too. checkResponse reads it as an 8-int date.
                                            int[] producedAt = new int[8];
                                            state.cipherList = producedAt;
                                            if ((rbo = BufferPool.parseDateTime(r3.data, r3.offset, r3.length, producedAt, 2)) == 0) {
                                              DataBuffer r4 = rbuf[4];
                                              byte[] listData = r4.data;
                                              int[] entryCount = new int[1];
                                              ChainData[] lcHolder = new ChainData[1];
                                              BranchNode[] exList = new BranchNode[1];
                                              int listRc;
                                              if (listData == null) {
                                                listRc = -1;
                                              } else {
                                                bchHolder[0] = null;
                                                responseCount[0] = 0;
                                                // Splits the responses list into entries and parses
                                                // each into a BranchNode, filling nl in order. The
                                                // first failing entry stops the loop, and every node
                                                // built so far is released.
                                                if ((listRc = BufferPool.decodeBlocks(listData, r4.offset, r4.length,
                                                    nameTag, 1, 1, lcHolder, entryCount)) == 0) {
                                                  ChainData ct0 = lcHolder[0];
                                                  DataBuffer[] lcb = ct0.items;
                                                  int ln = entryCount[0];
                                                  BranchNode[] nl = new BranchNode[ln];
                                                  listRc = 0;
                                                  for (int li = 0; li < ln; li++) {
                                                    DataBuffer li0 = lcb[li];
                                                    byte[] entryData = li0.data;
                                                    int[] criticalFound = new int[1];
                                                    DataBuffer[] ebuf = null;
                                                    DataBuffer[][] ebufHolder = new DataBuffer[1][];
                                                    KeyBlock[] ek = new KeyBlock[1];
                                                    int erc;
                                                    if (entryData == null) {
                                                      erc = -1;
                                                    } else {
                                                      exList[0] = null;
                                                      ChainData[] ndt = new ChainData[1];
                                                      BranchNode ne = new BranchNode();
                                                      // index will hold the certificate status, with
                                                      // validity bits ORed in later by checkResponse.
                                                      // length stays -1 until checkResponse pairs the node
                                                      // with a requested CertID, and a negative length
                                                      // marks the node as still unpaired.
                                                      ne.index = -1;
                                                      ne.length = -1;
                                                      BranchNode node;
                                                      if (BufferPool.allocBlock(ndt, 1) != 0) {
                                                        node = null;
                                                      } else {
                                                        ne.data = ndt[0];
                                                        node = ne;
                                                      }
                                                      if (node == null) {
                                                        erc = -3;
                                                      } else {
                                                        single: {
                                                          if ((erc = BufferPool.allocSlots(ebufHolder, 8)) == 0) {
                                                            ebuf = ebufHolder[0];
                                                            // Single-response slots: 0 CertID, 1 good, 2
                                                            // revocation time, 3 revocation reason, 4 unknown, 5
                                                            // thisUpdate, 6 optional nextUpdate and 7 optional
                                                            // single extensions.
                                                            if ((erc = BufferPool.applyInstructions(entryData, li0.offset, li0.length,
                                                                serialTag, 13, ebuf, 0)) == 0) {
                                                              DataBuffer ek0 = ebuf[0];
                                                              byte[] idData = ek0.data;
                                                              DataBuffer[] idBuf = null;
                                                              DataBuffer[][] idBufHolder = new DataBuffer[1][];
                                                              int idRc;
                                                              if (idData == null) {
                                                                idRc = -1;
                                                              } else {
                                                                ek[0] = null;
                                                                KeyBlock kb;
                                                                if ((kb = allocBundle()) == null) {
                                                                  idRc = -3;
                                                                } else {
                                                                  int kbRc;
                                                                  if ((kbRc = BufferPool.allocSlots(idBufHolder, 5)) == 0) {
                                                                    idBuf = idBufHolder[0];
                                                                    // The CertID splits into five slots. Algorithm OID
                                                                    // and parameters go to clientWriteKey, name hash to
                                                                    // serverWriteKey, key hash to clientWriteIv and
                                                                    // serial to serverWriteIv. This is the same layout
                                                                    // check builds, so compareChains can match the two
                                                                    // field by field.
                                                                    if ((kbRc = BufferPool.applyInstructions(idData, ek0.offset, ek0.length,
                                                                        digestTag, 7, idBuf, 0)) == 0
                                                                        && (kbRc = BufferPool.copySlots(idBuf, 0,
                                                                        kb.clientWriteKey.items, 0, 2, 1)) == 0) {
                                                                      kb.clientWriteKey.type |= 1;
                                                                      if ((kbRc = BufferPool.copySlots(idBuf, 2, kb.serverWriteKey.items, 0, 1, 1)) == 0) {
                                                                        kb.serverWriteKey.type |= 1;
                                                                        if ((kbRc = BufferPool.copySlots(idBuf, 3, kb.clientWriteIv.items, 0, 1, 1)) == 0) {
                                                                          kb.clientWriteIv.type |= 1;
                                                                          if ((kbRc = BufferPool.copySlots(idBuf, 4, kb.serverWriteIv.items, 0, 1, 1)) == 0) {
                                                                            kb.serverWriteIv.type |= 1;
                                                                            BufferPool.releaseSlots(idBuf, 5, 0);
                                                                            idBuf = null;
                                                                            DataBuffer alg = kb.clientWriteKey.items[0];
                                                                            // Only the SHA-1 algorithm OID in headerTag is
                                                                            // accepted. Any other OID, or one that is not
                                                                            // exactly 5 bytes, fails the entry with -9650.
                                                                            if (alg.length != 5 || compareBytes(alg.data, alg.offset, headerTag, 0, 5) != 0) {
                                                                              kbRc = -9650;
                                                                            }
                                                                          }
                                                                        }
                                                                      }
                                                                    }
                                                                  }
                                                                  if (kbRc == 0) {
                                                                    ek[0] = kb;
                                                                    idRc = 0;
                                                                  } else {
                                                                    BufferPool.releaseSlots(idBuf, 5, 0);
                                                                    releaseBundle(kb);
                                                                    idRc = kbRc;
                                                                  }
                                                                }
                                                              }
                                                              erc = idRc;
                                                              if (idRc == 0) {
                                                                node.keyBlock = ek[0];
                                                                // 0: good, 1: revoked, 2: unknown
                                                                int certStatus = -1;
                                                                // A good status must be exactly the two bytes tested
                                                                // here, or the entry fails with -9651.
                                                                DataBuffer goodBuf = ebuf[1];
                                                                if (goodBuf.data != null && goodBuf.length > 0) {
                                                                  int go = goodBuf.offset;
                                                                  if (goodBuf.length != 2 || goodBuf.data[go] != -128
                                                                      || goodBuf.data[go + 1] != 0) {
                                                                    erc = -9651;
                                                                    break single;
                                                                  }
                                                                  certStatus = 0;
                                                                }
                                                                // Good, revoked and unknown exclude one another; a
                                                                // second one present gives -9652. The revocation
                                                                // time is parsed only to validate it and is not
                                                                // kept.
                                                                DataBuffer revokedBuf = ebuf[2];
                                                                if (revokedBuf.data != null && revokedBuf.length > 0) {
                                                                  if (certStatus != -1) {
                                                                    erc = -9652;
                                                                    break single;
                                                                  }
                                                                  certStatus = 1;
                                                                  int[] revocationTime = new int[8];
                                                                  if ((erc = BufferPool.parseDateTime(revokedBuf.data, revokedBuf.offset,
                                                                      revokedBuf.length, revocationTime, 2)) != 0) {
                                                                    break single;
                                                                  }
                                                                  DataBuffer reasonBuf = ebuf[3];
                                                                  if (reasonBuf.data != null && reasonBuf.length > 0) {
                                                                    int reason = reasonBuf.data[reasonBuf.offset] & 0xff;
                                                                    // The reason, when present, must be one byte, and
                                                                    // the values 7 and above 8 are rejected with -9653.
                                                                    if (reasonBuf.length != 1 || reason == 7 || reason > 8) {
                                                                      erc = -9653;
                                                                      break single;
                                                                    }
                                                                  }
                                                                }
                                                                DataBuffer unknownBuf = ebuf[4];
                                                                if (unknownBuf.data != null && unknownBuf.length > 0) {
                                                                  if (certStatus != -1) {
                                                                    erc = -9652;
                                                                    break single;
                                                                  }
                                                                  // Only the first byte of the unknown slot is
                                                                  // checked, and it must equal -126 (-9654). An entry
                                                                  // with none of the three status choices fails with
                                                                  // -9655.
                                                                  if (unknownBuf.data[unknownBuf.offset] != -126) {
                                                                    erc = -9654;
                                                                    break single;
                                                                  }
                                                                  certStatus = 2;
                                                                }
                                                                if (certStatus == -1) {
                                                                  erc = -9655;
                                                                } else {
                                                                  // thisUpdate is required and kept in node.indices.
                                                                  // nextUpdate is kept in node.lengths only when
                                                                  // present, so a null lengths means it is absent, and
                                                                  // checkResponse tests for that.
                                                                  node.index = certStatus;
                                                                  DataBuffer fromBuf = ebuf[5];
                                                                  int[] validFrom = new int[8];
                                                                  node.indices = validFrom;
                                                                  if ((erc = BufferPool.parseDateTime(fromBuf.data, fromBuf.offset, fromBuf.length,
                                                                      validFrom, 2)) == 0) {
                                                                    DataBuffer untilBuf = ebuf[6];
                                                                    if (untilBuf.data != null && untilBuf.length > 0) {
                                                                      int[] validUntil = new int[8];
                                                                      node.lengths = validUntil;
                                                                      if ((erc = BufferPool.parseDateTime(untilBuf.data, untilBuf.offset,
                                                                          untilBuf.length, validUntil, 2)) != 0) {
                                                                        break single;
                                                                      }
                                                                    }
                                                                    DataBuffer extBuf = ebuf[7];
                                                                    // When single extensions are present, they are
                                                                    // copied raw into node.data and split by readFrames
                                                                    // into triples of OID, critical flag and value. This
                                                                    // is why total is extCount divided by 3 and each
                                                                    // step adds 3 to pos. If they are absent, erc keeps
                                                                    // the 0 from the thisUpdate parse.
                                                                    if (extBuf.data != null && extBuf.length > 0
                                                                        && (erc = BufferPool.setSlotData(node.data.items, 0, extBuf.data,
                                                                        extBuf.offset, extBuf.length, 1)) == 0) {
                                                                      node.data.type |= 1;
                                                                      int[] extCount = new int[1];
                                                                      int[] extExtra = new int[1];
                                                                      ChainData[] extHolder = new ChainData[1];
                                                                      criticalFound[0] = 0;
                                                                      int extRc;
                                                                      if ((extRc = BufferPool.readFrames(extBuf.data, extBuf.offset,
                                                                          extBuf.length, extHolder, extCount, extExtra)) == 0) {
                                                                        ChainData extensions = extHolder[0];
                                                                        // readFlag overwrites extCount[0] with the critical
                                                                        // flag of the triple at pos. total is taken before
                                                                        // the loop so the overwrite does not shorten it. The
                                                                        // first critical entry stops the scan and gives
                                                                        // -9656.
                                                                        int total = extCount[0] / 3;
                                                                        int pos = 0;
                                                                        // any critical entry extension is rejected
                                                                        for (int n = 0; n < total
                                                                            && (extRc = BufferPool.readFlag(extensions, pos + 1, extCount)) == 0;
                                                                            n++, pos += 3) {
                                                                          if (extCount[0] > 0) {
                                                                            criticalFound[0] = 1;
                                                                            break;
                                                                          }
                                                                        }
                                                                        BufferPool.releaseBlock(extensions);
                                                                      }
                                                                      erc = extRc;
                                                                      if (extRc == 0 && criticalFound[0] != 0) {
                                                                        erc = -9656;
                                                                      }
                                                                    }
                                                                  }
                                                                }
                                                              }
                                                            }
                                                          }
                                                        }
                                                        // ebuf is released on every path. The node is kept
                                                        // in exList[0] only when erc is 0; otherwise it is
                                                        // released with its CertID and extension block.
                                                        BufferPool.releaseSlots(ebuf, 8, 0);
                                                        if (erc != 0) {
                                                          releaseExtension(node);
                                                        } else {
                                                          exList[0] = node;
                                                        }
                                                      }
                                                    }
                                                    // Slots after the failing entry stay null, and
                                                    // releaseExtensions skips them when nl is freed with
                                                    // the full count ln.
                                                    listRc = erc;
                                                    if (erc != 0) {
                                                      break;
                                                    }
                                                    nl[li] = exList[0];
                                                  }
                                                  BufferPool.releaseBlock(ct0);
                                                  if (listRc != 0) {
                                                    releaseExtensions(nl, ln);
                                                  } else {
                                                    bchHolder[0] = nl;
                                                    responseCount[0] = ln;
                                                  }
                                                }
                                              }
                                              rbo = listRc;
                                              if (listRc == 0) {
                                                state.branches = bchHolder[0];
                                                state.branchCount = responseCount[0];
                                                DataBuffer r5 = rbuf[5];
                                                // When response extensions are present, they are
                                                // copied raw to verifyData and scanned in OID,
                                                // critical, value triples. The nonce OID may appear
                                                // once with a value (-9665 for a later one), and
                                                // that value is copied into masterSecret. Every
                                                // other extension must be non-critical (-9666).
                                                if (r5.data != null && r5.length > 0
                                                    && (rbo = BufferPool.setSlotData(state.verifyData.items, 0, r5.data, r5.offset,
                                                    r5.length, 1)) == 0) {
                                                  state.verifyData.type |= 1;
                                                  int received = 0;
                                                  int[] extCount = new int[1];
                                                  int[] extExtra = new int[1];
                                                  ChainData[] extHolder = new ChainData[1];
                                                  int nonceRc;
                                                  if ((nonceRc = BufferPool.readFrames(r5.data, r5.offset, r5.length, extHolder,
                                                      extCount, extExtra)) == 0) {
                                                    ChainData extensions = extHolder[0];
                                                    int total = extCount[0] / 3;
                                                    DataBuffer[] extItems = extensions.items;
                                                    int pos = 0;
                                                    nonceRc = 0;
                                                    for (int n = 0; n < total; n++, pos += 3) {
                                                      DataBuffer oid = extItems[pos];
                                                      if (oid.length == 9 && compareBytes(oid.data, oid.offset, tagTypeB, 0, 9) == 0) {
                                                        if (received > 0) {
                                                          nonceRc = -9665;
                                                          break;
                                                        }
                                                        DataBuffer value = extItems[pos + 2];
                                                        if ((received = value.length) > 0) {
                                                          byte[] nonce = new byte[received];
                                                          System.arraycopy(value.data, value.offset, nonce, 0, received);
                                                          state.masterSecret = nonce;
                                                          // keyLength briefly holds the nonce length here.
                                                          // decodeEntry further down overwrites it with the
                                                          // signature key type, which is what checkResponse
                                                          // reads.
                                                          state.keyLength = received;
                                                        }
                                                      } else {
                                                        if ((nonceRc = BufferPool.readFlag(extensions, pos + 1, extCount)) != 0) {
                                                          break;
                                                        }
                                                        if (extCount[0] > 0) {
                                                          nonceRc = -9666;
                                                          break;
                                                        }
                                                      }
                                                    }
                                                    BufferPool.releaseBlock(extensions);
                                                  }
                                                  rbo = nonceRc;
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                  }
                                  BufferPool.releaseSlots(rbuf, 6, 0);
                                  dataRc = rbo;
                                }

                                basicRc = dataRc;
                                // After the tbs data is parsed, the two algorithm slots go to
                                // certificate and decodeEntry turns them into a key type
                                // (keyLength) and an algorithm number (macLength). The signature
                                // goes to finished.
                                if (dataRc == 0 && (basicRc = BufferPool.copySlots(fb, 1, state.certificate.items, 0, 2, 1)) == 0) {
                                  state.certificate.type |= 1;
                                  DataBuffer[] algItems = state.certificate.items;
                                  if ((basicRc = BufferPool.decodeEntry(algItems[0], algItems[1], keyLengthOut,
                                      macLengthOut)) == 0) {
                                    state.keyLength = keyLengthOut[0];
                                    state.macLength = macLengthOut[0];
                                    if ((basicRc = BufferPool.copySlots(fb, 3, state.finished.items, 0, 1, 1)) == 0) {
                                      state.finished.type |= 1;
                                      // The optional certs are decoded one by one with
                                      // parseStructure. A failure wipes the records parsed so far.
                                      // keyLengthOut is reused to carry the count into
                                      // state.extensionCount.
                                      DataBuffer certsBuf = fb[4];
                                      if (certsBuf.data != null && certsBuf.length > 0) {
                                        int[] itemCount = new int[1];
                                        ChainData[] listHolder = new ChainData[1];
                                        ConnectionState[] recordHolder = new ConnectionState[1];
                                        recordsHolder[0] = null;
                                        keyLengthOut[0] = 0;
                                        int certsRc;
                                        if ((certsRc = BufferPool.decodeBlocks(certsBuf.data, certsBuf.offset, certsBuf.length,
                                            nameTag, 1, 1, listHolder, itemCount)) == 0) {
                                          ChainData list = listHolder[0];
                                          DataBuffer[] items = list.items;
                                          int count = itemCount[0];
                                          ConnectionState[] records = new ConnectionState[count];
                                          certsRc = 0;
                                          DataBuffer item;
                                          for (int n = 0; n < count
                                              && (certsRc = BufferPool.parseStructure((item = items[n]).data, item.offset,
                                              item.length, 0, 3, null, 0, recordHolder)) == 0; n++) {
                                            records[n] = recordHolder[0];
                                          }
                                          BufferPool.releaseBlock(list);
                                          if (certsRc != 0) {
                                            BufferPool.wipeFrames(records, count);
                                          } else {
                                            recordsHolder[0] = records;
                                            keyLengthOut[0] = count;
                                          }
                                        }
                                        basicRc = certsRc;
                                        if (certsRc == 0) {
                                          state.extensions = recordsHolder[0];
                                          state.extensionCount = keyLengthOut[0];
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                            BufferPool.releaseSlots(fb, 5, 0);
                          }
                          perr = basicRc;
                        } else {
                          perr = -9669;
                        }
                      } else {
                        perr = -9668;
                      }
                    }
                  }
                  BufferPool.releaseSlots(pbuf, 2, 0);
                  result = perr;
                } else {
                  result = -9672;
                }
              }
            } else {
              result = -9671;
            }
          }
        } else {
          result = -9670;
        }
      }
    }
    // This is the single exit for all parse results. The state is handed to the caller only when
    // result is 0 and is released otherwise.
    BufferPool.releaseSlots(buf, 2, 0);
    if (result != 0) {
      releaseCertificate(state);
    } else {
      out[0] = state;
    }
    return result;
  }

  /**
   * Scans count entries of an index list from store. Each entry is an offset into store.nodes, and
   * nodes[entry+3] indexes the record in store.frames. On the first record that matches, found is
   * set to that entry; errors are returned at once. If nothing matches, found stays -1 and the
   * method returns 0.
   */
  private static int findResponder(Bucket name, byte[] keyHash, int responderType, Table store,
                                   int[] indexes, int count, int[] found) {
    int[] mismatch = new int[1];
    found[0] = -1;
    int pos = 0;
    for (; count > 0; count--) {
      int entry = indexes[pos];
      int recordIndex = store.nodes[entry + 3];
      ConnectionState record = store.frames[recordIndex];
      int rc;
      if (responderType == 0) {
        // By name, BufferPool.compareNames compares the response Bucket with the record's subject
        // name, leaving 0 in mismatch on a match. A null record or name gives -1.
        rc = record != null && name != null ? BufferPool.compareNames(name, record.subjectName, mismatch) : -1;
      } else {
        // By key hash, the record's public key is hashed with SHA-1 through AwtUtils and the 20
        // bytes are compared with keyHash. A record with an empty key aborts the whole search with
        // -9675 instead of being skipped.
        int[] digest = new int[24];
        byte[] hash = new byte[20];
        if (record != null && keyHash != null) {
          mismatch[0] = 1;
          DataBuffer keyBuf = record.publicKey.items[0];
          if (keyBuf.data != null && keyBuf.length > 0) {
            AwtUtils.initDigestState(digest);
            AwtUtils.updateDigest(digest, keyBuf.data, keyBuf.offset, keyBuf.length);
            AwtUtils.finishDigest(digest, hash, 0);
            mismatch[0] = compareBytes(keyHash, 0, hash, 0, 20);
            rc = 0;
          } else {
            rc = -9675;
          }
        } else {
          rc = -1;
        }
      }
      if (rc != 0) {
        return rc;
      }
      if (mismatch[0] == 0) {
        found[0] = entry;
        return rc;
      }
      pos++;
    }
    return 0;
  }

  /**
   * Returns 0 only when both blocks have a non-null first item with the same positive length and
   * equal bytes; every other case gives 1. checkResponse chains three of these calls so that all
   * three CertID fields must match.
   */
  private static int compareChains(ChainData first, ChainData second) {
    if (first != null && second != null && first.count > 0 && second.count > 0) {
      DataBuffer[] firstItems = first.items;
      DataBuffer[] secondItems = second.items;
      if (firstItems != null && secondItems != null) {
        DataBuffer a = firstItems[0];
        DataBuffer b = secondItems[0];
        if (a != null && b != null) {
          int aLength = a.length;
          int bLength = b.length;
          if (aLength > 0 && bLength > 0 && aLength == bLength) {
            return compareBytes(a.data, a.offset, b.data, b.offset, aLength);
          }
        }
      }
    }
    return 1;
  }

  /**
   * Applies the request context to a parsed response and records problems as bits in
   * response.flags. A non-zero return is kept for processing errors such as a missing store or a
   * failed lookup, date or verification call. The steps run in order: responder signature (4),
   * nonce (8), producedAt window (0x10), CertID pairing (32, 64, 128, 256), then per-entry
   * validity (0x200) and status (0x400, 0x800).
   */
  private static int checkResponse(HandshakeState response, CipherContext context, Table store,
                                   int options, int clockSkew) {
    int[] matchResult = new int[1];
    int[] now = new int[8];
    if (response == null || context == null) {
      return -1;
    }
    // A non-successful status has no body to check, so it is reported only as flag 2 and counts as
    // checked.
    if (response.state != 0) {
      response.flags |= 2;
      return 0;
    }

    // signature of the response
    int trusted = 0;
    int[] chainLength = new int[1];
    int[] verifyB = new int[1];
    int[] verifyA = new int[1];
    ConnectionState[][] chainHolder = new ConnectionState[1][];
    KeySlots[] rsaKey = new KeySlots[1];
    HandlerSet[] dsaKey = new HandlerSet[1];
    int signatureRc;
    // A store is required (-1), and the responder type and signature algorithm must have been
    // parsed (-2), before the responder certificate can be looked up.
    if (store != null) {
      if (response.cipherIndex != -1 && response.macLength != -1) {
        Bucket name = response.session;
        byte[] keyHash = response.random;
        int type = response.cipherIndex;
        int[] found = new int[1];
        int lookupRc;
        if (type == 0 && name == null || type != 0 && keyHash == null) {
          lookupRc = -1;
        } else {
          chainHolder[0] = null;
          chainLength[0] = 0;
          int searchRc;
          // The six index lists of store are searched in the order D, E, G, H, I, J. Each later
          // list is tried only while the search has returned 0 and found[0] is still negative.
          if ((searchRc = findResponder(name, keyHash, type, store, store.indexD, store.countD, found)) == 0
              && found[0] < 0
              && (searchRc = findResponder(name, keyHash, type, store, store.indexE, store.countE, found)) == 0
              && found[0] < 0
              && (searchRc = findResponder(name, keyHash, type, store, store.indexG, store.countG, found)) == 0
              && found[0] < 0
              && (searchRc = findResponder(name, keyHash, type, store, store.indexH, store.countH, found)) == 0
              && found[0] < 0
              && (searchRc = findResponder(name, keyHash, type, store, store.indexI, store.countI, found)) == 0
              && found[0] < 0) {
            searchRc = findResponder(name, keyHash, type, store, store.indexJ, store.countJ, found);
          }
          if (searchRc != 0) {
            lookupRc = searchRc;
          } else {
            int entry;
            if ((entry = found[0]) >= 0) {
              int[] links = store.nodes;
              // The chain holds links[entry + 4] + 1 records, following links[entry] from each
              // node until it is negative. For example, a value of 2 gives the responder record,
              // then the record linked from it, then the next one.
              int length = links[entry + 4] + 1;
              ConnectionState[] records = store.frames;
              ConnectionState[] chain = new ConnectionState[length];
              int n = 0;
              while (n < length) {
                int current = entry;
                ConnectionState record = records[links[entry + 3]];
                chain[n++] = record;
                if ((entry = links[current]) < 0) {
                  break;
                }
              }
              chainHolder[0] = chain;
              chainLength[0] = length;
            }
            lookupRc = 0;
          }
        }
        int verifyRc = lookupRc;
        if (lookupRc == 0) {
          ConnectionState[] chain = chainHolder[0];
          int length;
          // No matching responder certificate is not an error: the response is marked with flag 4
          // and the later checks still run.
          if ((length = chainLength[0]) <= 0) {
            response.flags |= 4;
            signatureRc = 0;
          } else {
            // verifyChain reuses chainLength as an output. trusted becomes 1 only when both it and
            // verifyA come back 0, and a valid signature then leaves flag 4 clear.
            if ((verifyRc = BufferPool.verifyChain(chain, length, store, 0, verifyA, chainLength, verifyB)) == 0) {
              if (verifyA[0] == 0 && chainLength[0] == 0) {
                trusted = 1;
              }
              ConnectionState signer = chain[0];
              int keyType = signer.keyType;
              ChainData keyData = signer.publicKeyBits;
              DataBuffer signed = response.clientHello.items[0];
              DataBuffer signature = response.finished.items[0];
              int algorithm = response.macLength;
              // The responder key type must equal the key type decodeEntry took from the signature
              // algorithm. Type 0 goes through RsaPadding and type 2 through
              // AudioBuffer.verifySignature; any other type, or a mismatch, sets flag 4.
              if (keyType == response.keyLength) {
                switch (keyType) {
                  case 0:
                    if ((verifyRc = BufferPool.createPairFromBlock(keyData, rsaKey)) == 0) {
                      chainLength[0] = signature.length;
                      int verified = RsaPadding.verifyDigest(algorithm, signed.data, signed.offset, signed.length,
                          signature.data, signature.offset, chainLength, rsaKey[0]);
                      RsaPadding.clearKey(rsaKey[0]);
                      int outcome = -2;
                      if (verified == 0) {
                        // outcome becomes 1 only for a verified signature with trusted set. Both a
                        // bad signature and an unconfirmed chain set flag 4, while a failed key
                        // conversion returns its error code.
                        if (trusted == 0) {
                          outcome = 0;
                        } else {
                          outcome = 1;
                        }
                      }
                      if (outcome != 1) {
                        response.flags |= 4;
                      }
                    }
                    break;
                  case 2:
                    if ((verifyRc = BufferPool.createHandlerSetFromBlock(keyData, dsaKey)) == 0) {
                      int verified = AudioBuffer.verifySignature(signed.data, signed.offset, signed.length,
                          signature.data, signature.offset, signature.length, dsaKey[0], 0);
                      AudioBuffer.releaseHandlerSet(dsaKey[0]);
                      int outcome = -2;
                      if (verified == 0) {
                        if (trusted == 0) {
                          outcome = 0;
                        } else {
                          outcome = 1;
                        }
                      }
                      if (outcome != 1) {
                        response.flags |= 4;
                      }
                    }
                    break;
                  default:
                    response.flags |= 4;
                    break;
                }
              } else {
                response.flags |= 4;
              }
            }
            signatureRc = verifyRc;
          }
        } else {
          signatureRc = verifyRc;
        }
      } else {
        signatureRc = -2;
      }
    } else {
      signatureRc = -1;
    }
    if (signatureRc != 0) {
      return signatureRc;
    }

    // nonce sent with the request against the one in the response
    if (context.iv != null && context.ivLength > 0) {
      // This applies only when check sent a nonce. A response nonce of a different length or
      // content sets flag 8. A missing response nonce also sets flag 8 unless option bit 4 is set.
      if (response.masterSecret != null && response.masterSecret.length > 0) {
        if (context.ivLength != response.masterSecret.length
            || compareBytes(context.iv, 0, response.masterSecret, 0, context.ivLength) != 0) {
          response.flags |= 8;
        }
      } else if ((options & 4) == 0) {
        response.flags |= 8;
      }
    }

    int timeRc;
    // now is taken once and reused by the producedAt window check and by the per-entry validity
    // checks below.
    if ((timeRc = BufferPool.currentUtcDateTime(now)) != 0) {
      return timeRc;
    }

    if ((options & 0x20) == 0) {
      int[] shifted = new int[8];
      int[] delta = new int[8];
      int producedRc;
      int[] producedAt;
      if ((producedAt = response.cipherList) == null) {
        producedRc = -1;
      } else {
        System.arraycopy(now, 0, shifted, 0, 8);
        // clockSkew is placed in element 4 of an otherwise zero 8-int duration. check passes
        // request.length, which createRequest sets to 240.
        delta[4] = clockSkew;
        int adjustRc;
        if ((adjustRc = BufferPool.addDuration(shifted, delta, 0)) != 0) {
          producedRc = adjustRc;
        } else {
          // Skipped when option bit 0x20 is set. Flag 0x10 is set when producedAt compares above
          // now adjusted by addDuration mode 0.
          if (BufferPool.compareDateTimes(producedAt, shifted) == 1) {
            response.flags |= 0x10;
          }
          // The comparison in the other direction, producedAt below now adjusted with mode 1, is
          // made only when the response carried a nonce.
          if (response.masterSecret != null && response.masterSecret.length > 0) {
            System.arraycopy(now, 0, shifted, 0, 8);
            if ((adjustRc = BufferPool.addDuration(shifted, delta, 1)) != 0) {
              producedRc = adjustRc;
            } else {
              if (BufferPool.compareDateTimes(producedAt, shifted) == -1) {
                response.flags |= 0x10;
              }
              producedRc = 0;
            }
          } else {
            producedRc = 0;
          }
        }
      }
      if (producedRc != 0) {
        return producedRc;
      }
    }

    // pair every requested id with exactly one answer
    matchResult[0] = 0;
    KeyBlock[] requested = context.keyBlocks;
    int requestedCount = context.blockCount;
    BranchNode[] answers = response.branches;
    match: {
      // Every requested CertID must pair with exactly one response entry, and the counts must be
      // equal first (-1, flag 32). For example, with two ids and two entries that both match id 0,
      // entry 0 is paired and entry 1 then trips the duplicate check, giving -2 (flag 128). An id
      // with no entry gives -3 (flag 64).
      if (requestedCount != response.branchCount) {
        matchResult[0] = -1;
      } else if (requestedCount > 0 && requested != null && answers != null) {
        for (int r = 0; r < requestedCount; r++) {
          KeyBlock wanted = requested[r];
          int index = 0;
          int matched = 0;
          int duplicate = 0;
          while (index < requestedCount) {
            BranchNode answer = answers[index];
            KeyBlock id = answer.keyBlock;
            // Only entries not yet claimed by an earlier id are considered. Writing r into
            // answer.length claims the entry, so later ids cannot pair with it.
            if (answer.length < 0 && id != null) {
              int cmp;
              // The comparison checks serial number first, then issuer name hash, then issuer key
              // hash, and stops at the first difference.
              if (((cmp = compareChains(id.serverWriteIv, wanted.serverWriteIv)) != 0 ? cmp
                  : (cmp = compareChains(id.serverWriteKey, wanted.serverWriteKey)) != 0 ? cmp
                  : compareChains(id.clientWriteIv, wanted.clientWriteIv)) == 0) {
                if (matched != 0) {
                  duplicate = 1;
                  break;
                }
                answer.length = r;
                matched = 1;
              }
            }
            index++;
          }
          if (matched == 0) {
            matchResult[0] = -3;
            break match;
          }
          if (duplicate != 0) {
            matchResult[0] = -2;
            break match;
          }
        }
        matchResult[0] = 1;
      }
    }

    int matchFlag;
    // The pairing result becomes one flag. The full pairing clears nothing and adds 0. Equal
    // counts of zero, or null arrays, leave the result at 0, which maps to 256.
    switch (matchResult[0]) {
      case -3:
        matchFlag = 64;
        break;
      case -2:
        matchFlag = 128;
        break;
      case -1:
        matchFlag = 32;
        break;
      case 1:
        matchFlag = 0;
        break;
      default:
        matchFlag = 256;
        break;
    }
    response.flags |= matchFlag;

    // validity period and status of every answer
    int statusFlags = 0;
    int[] nowShifted = new int[8];
    int[] producedShifted = new int[8];
    int[] skew = new int[8];
    int statusRc;
    eval: {
      // matchResult is reused here to hold the per-entry bits. They are ORed into response.flags
      // only when the loop completes, so an error return leaves the flags from earlier steps
      // unchanged.
      matchResult[0] = 0;
      int[] producedAt;
      if ((producedAt = response.cipherList) == null) {
        statusRc = -1;
      } else {
        System.arraycopy(now, 0, nowShifted, 0, 8);
        System.arraycopy(producedAt, 0, producedShifted, 0, 8);
        // Both now and producedAt are shifted by the skew with mode 0 before thisUpdate is
        // compared; nextUpdate is compared with the unshifted values.
        skew[4] = clockSkew;
        int adjustRc;
        if ((adjustRc = BufferPool.addDuration(nowShifted, skew, 0)) != 0) {
          statusRc = adjustRc;
        } else if ((adjustRc = BufferPool.addDuration(producedShifted, skew, 0)) != 0) {
          statusRc = adjustRc;
        } else {
          BranchNode[] entries = response.branches;
          int entryCount;
          if ((entryCount = response.branchCount) <= 0) {
            statusRc = 0;
          } else if (entries != null) {
            for (int n = 0; n < entryCount; n++) {
              BranchNode entry;
              if ((entry = entries[n]) == null) {
                statusRc = -1;
                break eval;
              }
              int[] validFrom;
              // In each entry, validity bits go into entry.index: 1 when thisUpdate does not
              // compare below shifted now, and 2 against shifted producedAt unless option 0x20 is
              // set. Either one adds 0x200 to the response.
              if (BufferPool.compareDateTimes(validFrom = entry.indices, nowShifted) != -1) {
                statusFlags |= 0x200;
                entry.index |= 1;
              }
              if ((options & 0x20) == 0 && BufferPool.compareDateTimes(validFrom, producedShifted) != -1) {
                statusFlags |= 0x200;
                entry.index |= 2;
              }
              int[] validUntil;
              if ((validUntil = entry.lengths) != null) {
                // A present nextUpdate that does not compare above now sets bit 4, and one that
                // does not compare above producedAt sets bit 8 unless option 0x20 is set. Either
                // also adds 0x200.
                if (BufferPool.compareDateTimes(validUntil, now) != 1) {
                  statusFlags |= 0x200;
                  entry.index |= 4;
                }
                if ((options & 0x20) == 0 && BufferPool.compareDateTimes(validUntil, producedAt) != 1) {
                  statusFlags |= 0x200;
                  entry.index |= 8;
                }
              }
              int certStatus;
              // index now holds the parsed status (0 good, 1 revoked, 2 unknown) ORed with the
              // validity bits above. A value of exactly 1 adds 0x800 and any other non-zero value
              // adds 0x400.
              if ((certStatus = entry.index) != 0) {
                if (certStatus == 1) {
                  statusFlags |= 0x800;
                } else {
                  statusFlags |= 0x400;
                }
              }
            }
            matchResult[0] = statusFlags;
            statusRc = 0;
          } else {
            statusRc = -1;
          }
        }
      }
    }
    if (statusRc != 0) {
      return statusRc;
    }
    response.flags |= matchResult[0];
    return 0;
  }

  /**
   * Counts bytes from start up to the next zero byte, and returns 0 for null. The array must
   * contain a zero at or after start, because nothing bounds the scan.
   */
  private static int stringLength(byte[] bytes, int start) {
    int from = start;
    if (bytes == null) {
      return 0;
    }
    for (; bytes[start] != 0; start++) {}
    return start - from;
  }

  /**
   * Returns the index of the lowest set bit, or -1 for 0. For example, 0x240 gives 6, since bit 6
   * (0x40) is the lowest one set.
   */
  private static int lowestBit(int value) {
    int bit = 0;
    if (value == 0) {
      return -1;
    }
    while (bit < 32) {
      if ((value & 1) != 0) {
        return bit;
      }
      bit++;
      value >>= 1;
    }
    return -1;
  }

  /**
   * The only field set here is length, which check passes to checkResponse as the clock skew, 240
   * by default.
   */
  public static RecordState createRequest() {
    RecordState request = new RecordState();
    request.length = 240;
    return request;
  }

  /**
   * Checks the certificate chain in request.fragments against the locations in request.payload,
   * using request.recordType as the certificate store and request.sequence as option bits. The
   * chosen status is written to request.epoch. A return of 0 means a status was stored; any other
   * value is the first hard error.
   */
  public static int check(RecordState request) {
    CipherContext[] contextHolder = new CipherContext[1];
    HandshakeState[] responseHolder = new HandshakeState[1];
    int[] resultFlags = new int[1];
    int[] chainFlags = new int[1];
    int[] builtLength = new int[1];
    ConnectionState[][] builtChain = new ConnectionState[1][];
    if (request == null) {
      return -1;
    }
    // epoch is set to 1 before validation, so a request rejected by the checks below still carries
    // 1.
    request.epoch = 1;
    if (request.fragments == null || request.recordType == null) {
      return -1;
    }
    if (request.fragmentCount <= 0) {
      return -2;
    }
    byte[] locations = request.payload;
    int position = 0;
    if (locations == null) {
      return -1;
    }
    // the locations are zero-terminated strings, ended by an empty one
    int offset = 0;
    int locationCount = 0;
    int entryLength;
    // This counts locations without keeping them. For example, the bytes a, 0, b, b, 0, 0 give two
    // locations of lengths 1 and 2. The query loop later walks the same bytes again using
    // position.
    while ((entryLength = stringLength(locations, offset)) > 0) {
      locationCount++;
      offset += entryLength + 1;
    }
    if (locationCount <= 0) {
      return -2;
    }
    int options = request.sequence;
    int[] statuses = new int[locationCount];
    int chainLength = request.fragmentCount;
    ConnectionState[] chain = request.fragments;
    // Unless option bit 8 is set or the last entry has flag bit 1, BufferPool.extendPath builds a
    // longer chain from the store, and that chain replaces the given one for the rest of the call.
    if ((options & 8) == 0 && (chain[chainLength - 1].flags & 1) == 0) {
      int buildRc;
      if ((buildRc = BufferPool.extendPath(request.fragments, request.fragmentCount, request.recordType, chainFlags,
          builtChain, builtLength)) != 0) {
        return buildRc;
      }
      chainLength = builtLength[0];
      chain = builtChain[0];
    }

    // build the request
    int[] encodedLength = new int[1];
    byte[][] encoded = new byte[1][];
    DataBuffer[][] bufferHolder = new DataBuffer[1][];
    ChainData[] target = new ChainData[1];
    KeyBlock[][] idsHolder = new KeyBlock[1][];
    int requestRc;
    if (chain == null) {
      requestRc = -1;
    } else if (chainLength <= 0) {
      requestRc = -2;
    } else {
      contextHolder[0] = null;
      ChainData[] chainHolder = new ChainData[1];
      // The five context blocks receive the encoded pieces of the request. releaseChain frees all
      // of them on any failure, with the CertIDs, once attached.
      CipherContext context = new CipherContext();
      boolean ok = false;
      if (BufferPool.allocBlock(chainHolder, 1) == 0) {
        context.readKey = chainHolder[0];
        if (BufferPool.allocBlock(chainHolder, 1) == 0) {
          context.writeKey = chainHolder[0];
          if (BufferPool.allocBlock(chainHolder, 1) == 0) {
            context.readMac = chainHolder[0];
            if (BufferPool.allocBlock(chainHolder, 1) == 0) {
              context.writeMac = chainHolder[0];
              if (BufferPool.allocBlock(chainHolder, 1) == 0) {
                context.contextKey = chainHolder[0];
                ok = true;
              }
            }
          }
        }
      }
      if (!ok) {
        releaseChain(context);
        context = null;
      }
      if (context == null) {
        requestRc = -3;
      } else {
        // one certificate id per chain entry
        KeyBlock[] idHolder = new KeyBlock[1];
        int idsRc;
        ids: {
          idsHolder[0] = null;
          if (chainLength > 0) {
            KeyBlock[] ids = new KeyBlock[chainLength];
            int index = 0;
            // Entry index is paired with entry index+1 as its issuer, and the last entry is paired
            // with itself. For a chain of three, the ids are (0,1), (1,2) and (2,2).
            for (int remaining = chainLength; remaining > 0; remaining--) {
              ConnectionState cert = chain[index];
              ConnectionState issuer;
              if (remaining > 1) {
                issuer = chain[index + 1];
              } else {
                issuer = cert;
              }
              int[] mismatch = new int[1];
              byte[] hash = new byte[20];
              int[] digest = new int[24];
              int idRc;
              certId: {
                if (cert == null) {
                  idRc = -1;
                } else {
                  // A null issuer is accepted only when the certificate has flag bit 1, and the
                  // certificate then serves as its own issuer. Otherwise the call stops with
                  // -9641.
                  if (issuer == null) {
                    if ((cert.flags & 1) == 0) {
                      idRc = -9641;
                      break certId;
                    }
                    issuer = cert;
                  } else {
                    int issuerRc;
                    // BufferPool.compare must report no mismatch between the certificate and its
                    // issuer, or id building stops with -9642.
                    if ((issuerRc = BufferPool.compare(cert, issuer, 0, mismatch)) != 0) {
                      idRc = issuerRc;
                      break certId;
                    }
                    if (mismatch[0] != 0) {
                      idRc = -9642;
                      break certId;
                    }
                  }
                  KeyBlock id;
                  if ((id = allocBundle()) == null) {
                    idRc = -3;
                  } else {
                    id.clientWriteKey.type |= 1;
                    DataBuffer[] algItems = id.clientWriteKey.items;
                    int copyRc;
                    if ((copyRc = BufferPool.setSlotData(algItems, 0, headerTag, 0, 5, 1)) == 0) {
                      // hash is borrowed as scratch for the two algorithm-parameter bytes before
                      // the digests overwrite it. setSlotData is called with flag 1 here before
                      // the array is reused.
                      hash[0] = 5;
                      hash[1] = 0;
                      if ((copyRc = BufferPool.setSlotData(algItems, 1, hash, 0, 2, 1)) == 0) {
                        // The issuer name hash is SHA-1 over the certificate's issuer field. The
                        // key hash is SHA-1 over the issuer certificate's public key. The serial
                        // is copied from the certificate.
                        DataBuffer issuerName = cert.issuer.items[0];
                        AwtUtils.initDigestState(digest);
                        AwtUtils.updateDigest(digest, issuerName.data, issuerName.offset, issuerName.length);
                        AwtUtils.finishDigest(digest, hash, 0);
                        id.serverWriteKey.type |= 1;
                        if ((copyRc = BufferPool.setSlotData(id.serverWriteKey.items, 0, hash, 0, 20, 1)) == 0) {
                          DataBuffer issuerKey = issuer.publicKey.items[0];
                          AwtUtils.initDigestState(digest);
                          AwtUtils.updateDigest(digest, issuerKey.data, issuerKey.offset, issuerKey.length);
                          AwtUtils.finishDigest(digest, hash, 0);
                          id.clientWriteIv.type |= 1;
                          if ((copyRc = BufferPool.setSlotData(id.clientWriteIv.items, 0, hash, 0, 20, 1)) == 0
                              && (copyRc = BufferPool.copySlots(cert.serialNumber.items, 0, id.serverWriteIv.items, 0, 1, 1)) == 0) {
                            id.serverWriteIv.type |= 1;
                          }
                        }
                      }
                    }
                    if (copyRc == 0) {
                      idHolder[0] = id;
                      idRc = 0;
                    } else {
                      releaseBundle(id);
                      idRc = copyRc;
                    }
                  }
                }
              }
              // On the first failure, every id built so far is freed. releaseBundles gets the full
              // chainLength, and the unfilled null slots are skipped.
              if (idRc != 0) {
                releaseBundles(ids, chainLength);
                idsRc = idRc;
                break ids;
              }
              ids[index] = idHolder[0];
              index++;
            }
            idsHolder[0] = ids;
          }
          idsRc = 0;
        }
        int rc = idsRc;
        build: {
          if (idsRc == 0) {
            context.keyBlocks = idsHolder[0];
            context.blockCount = chainLength;
            KeyBlock[] ids = idsHolder[0];
            ChainData[] listHolder = new ChainData[1];
            int encodeRc;
            encode: {
              if (ids == null) {
                encodeRc = -1;
              } else {
                encoded[0] = null;
                encodedLength[0] = 0;
                if (chainLength <= 0) {
                  encodeRc = -9644;
                } else {
                  int allocRc;
                  // Each CertID is encoded with digestTag and then wrapped alone with sigTag into
                  // one list item. The items are then joined and wrapped once more by encodeBytes.
                  // encoded and encodedLength are reused as the output of every step.
                  if ((allocRc = BufferPool.allocBlock(listHolder, chainLength)) == 0) {
                    ChainData list = listHolder[0];
                    list.type |= 1;
                    DataBuffer[] items = list.items;
                    int total = 0;
                    for (int n = 0; n < chainLength; n++) {
                      KeyBlock id = ids[n];
                      byte[][] certIdBytes = new byte[1][];
                      int[] certIdLength = new int[1];
                      ChainData[] entryHolder = new ChainData[1];
                      int entryRc;
                      if (id == null) {
                        entryRc = -1;
                      } else {
                        encoded[0] = null;
                        encodedLength[0] = 0;
                        int entryAllocRc;
                        if ((entryAllocRc = BufferPool.allocBlock(entryHolder, 2)) != 0) {
                          entryRc = entryAllocRc;
                        } else {
                          ChainData entry = entryHolder[0];
                          ChainData[] fieldsHolder = new ChainData[1];
                          int certIdRc;
                          certIdBytes[0] = null;
                          certIdLength[0] = 0;
                          int fieldsAllocRc;
                          if ((fieldsAllocRc = BufferPool.allocBlock(fieldsHolder, 5)) != 0) {
                            certIdRc = fieldsAllocRc;
                          } else {
                            ChainData fields = fieldsHolder[0];
                            int fieldsRc;
                            // Slot layout matches the response CertID: algorithm in slots 0 and 1,
                            // name hash in 2, key hash in 3 and serial in 4.
                            if ((fieldsRc = BufferPool.copyBlockRange(id.clientWriteKey, 0, fields, 0, 2, 0)) == 0
                                && (fieldsRc = BufferPool.copyBlockRange(id.serverWriteKey, 0, fields, 2, 1, 0)) == 0
                                && (fieldsRc = BufferPool.copyBlockRange(id.clientWriteIv, 0, fields, 3, 1, 0)) == 0
                                && (fieldsRc = BufferPool.copyBlockRange(id.serverWriteIv, 0, fields, 4, 1, 0)) == 0
                                && (fieldsRc = BufferPool.encodeToBuffer(fields.items, digestTag, 7, certIdBytes, certIdLength)) == 0) {
                              BufferPool.releaseBlock(fields);
                              certIdRc = 0;
                            } else {
                              BufferPool.releaseBlock(fields);
                              certIdRc = fieldsRc;
                            }
                          }
                          int entryStep = certIdRc;
                          if (certIdRc == 0) {
                            if ((entryStep = BufferPool.setSlotData(entry.items, 0, certIdBytes[0], 0, certIdLength[0], 0)) == 0) {
                              entryStep = BufferPool.encodeToBuffer(entry.items, sigTag, 3, encoded, encodedLength);
                            }
                          }
                          BufferPool.releaseBlock(entry);
                          entryRc = entryStep;
                        }
                      }
                      if (entryRc != 0) {
                        BufferPool.releaseBlock(list);
                        encodeRc = entryRc;
                        break encode;
                      }
                      int storeRc;
                      if ((storeRc = BufferPool.setSlotData(items, n, encoded[0], 0, encodedLength[0], 0)) != 0) {
                        BufferPool.releaseBlock(list);
                        encodeRc = storeRc;
                        break encode;
                      }
                      total += encodedLength[0];
                    }
                    // The joined bytes are copied from each item's start, using the item's length.
                    // Their total is the sum of the encoded lengths collected in the first loop.
                    byte[] all = new byte[total];
                    int pos = 0;
                    for (int n = 0; n < chainLength; n++) {
                      DataBuffer item = items[n];
                      System.arraycopy(item.data, 0, all, pos, item.length);
                      pos += item.length;
                    }
                    BufferPool.releaseBlock(list);
                    encodeRc = BufferPool.encodeBytes(all, 0, total, encoded, encodedLength);
                  } else {
                    encodeRc = allocRc;
                  }
                }
              }
            }
            rc = encodeRc;
            if (encodeRc == 0) {
              // The encoded request list is stored in writeKey, and encoded[0] is cleared so the
              // next encoding starts fresh.
              target[0] = context.writeKey;
              if ((rc = BufferPool.putBlockData(encoded[0], 0, encodedLength[0], 0, 1, target)) == 0) {
                encoded[0] = null;
                if ((options & 2) == 0) {
                  // random nonce extension
                  encoded[0] = new byte[16];
                  context.iv = encoded[0];
                  context.ivLength = 16;
                  if ((rc = SecureSeeder.nextBytes(encoded[0], 0, 16)) != 0) {
                    break build;
                  }
                  byte[] nonce = encoded[0];
                  DataBuffer[][] extHolder = new DataBuffer[1][];
                  int extRc;
                  encoded[0] = null;
                  encodedLength[0] = 0;
                  int extAllocRc;
                  if ((extAllocRc = BufferPool.allocSlots(extHolder, 3)) != 0) {
                    extRc = extAllocRc;
                  } else {
                    DataBuffer[] ext;
                    int extCopyRc;
                    // Slot 0 holds the nonce OID and slot 2 the nonce; slot 1 is left unset. The
                    // encoded extension is stored in readMac.
                    if ((extCopyRc = BufferPool.setSlotData(ext = extHolder[0], 0, tagTypeB, 0, 9, 0)) == 0
                        && (extCopyRc = BufferPool.setSlotData(ext, 2, nonce, 0, 16, 0)) == 0) {
                      extCopyRc = BufferPool.encodeToBuffer(ext, pubTag, 4, encoded, encodedLength);
                    }
                    BufferPool.releaseSlots(ext, 3, 0);
                    extRc = extCopyRc;
                  }
                  rc = extRc;
                  if (extRc != 0) {
                    break build;
                  }
                  target[0] = context.readMac;
                  if ((rc = BufferPool.putBlockData(encoded[0], 0, encodedLength[0], 0, 1, target)) != 0) {
                    break build;
                  }
                  encoded[0] = null;
                }
                // The request body is encoded from slots 1 to 3 (readKey, the request list and the
                // nonce extension), with slot 0 left unset. It is then wrapped with writeMac's
                // slot under lengthTag. The result in contextKey is what gets posted to each
                // location.
                if ((rc = BufferPool.allocSlots(bufferHolder, 4)) == 0) {
                  DataBuffer[] parts = bufferHolder[0];
                  DataBuffer e1 = context.readKey.items[0];
                  BufferPool.setSlotData(parts, 1, e1.data, e1.offset, e1.length, 0);
                  DataBuffer e2 = context.writeKey.items[0];
                  BufferPool.setSlotData(parts, 2, e2.data, e2.offset, e2.length, 0);
                  DataBuffer e3 = context.readMac.items[0];
                  BufferPool.setSlotData(parts, 3, e3.data, e3.offset, e3.length, 0);
                  rc = BufferPool.encodeToBuffer(parts, infoTag, 6, encoded, encodedLength);
                  BufferPool.releaseSlots(parts, 4, 0);
                  if (rc == 0) {
                    byte[] body = encoded[0];
                    int bodyLength = encodedLength[0];
                    if ((rc = BufferPool.allocSlots(bufferHolder, 2)) == 0) {
                      DataBuffer[] outer;
                      if ((rc = BufferPool.setSlotData(outer = bufferHolder[0], 0, body, 0, bodyLength, 0)) != 0) {
                        BufferPool.releaseSlots(outer, 2, 0);
                      } else {
                        DataBuffer e4 = context.writeMac.items[0];
                        BufferPool.setSlotData(outer, 1, e4.data, e4.offset, e4.length, 0);
                        rc = BufferPool.encodeToBuffer(outer, lengthTag, 3, encoded, encodedLength);
                        BufferPool.releaseSlots(outer, 2, 0);
                        if (rc == 0) {
                          target[0] = context.contextKey;
                          rc = BufferPool.putBlockData(encoded[0], 0, encodedLength[0], 0, 1, target);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        if (rc != 0) {
          releaseChain(context);
        } else {
          contextHolder[0] = context;
        }
        requestRc = rc;
      }
    }
    if (requestRc != 0) {
      return requestRc;
    }

    // ask each location in turn
    CipherContext context = contextHolder[0];
    // Locations are tried in order. A location whose status has no bits in 0x7ff ends the loop at
    // once; otherwise every status is collected for the three passes below.
    for (int n = 0; n < locationCount; n++) {
      Table store = request.recordType;
      int requestOptions = request.sequence;
      int skew = request.length;
      byte[][] responseBytes = new byte[1][];
      int[] responseLength = new int[1];
      HandshakeState[] parsed = new HandshakeState[1];
      resultFlags[0] = 0;
      responseHolder[0] = null;
      int length;
      int queryRc;
      if ((length = stringLength(locations, position)) <= 0) {
        queryRc = -2;
      } else {
        DataBuffer body = context.contextKey.items[0];
        int sendRc;
        // The location bytes are turned into a String with the platform default charset and
        // receive contextKey's bytes as the posted body.
        if ((sendRc = AudioBuffer.postRequest(new String(locations, position, length), body.data, body.offset,
            body.length, responseBytes, responseLength)) != 0) {
          resultFlags[0] = 1;
          // The listed send errors only mark this location with status 1 and move on to the next
          // one. Any other send error aborts check with that code.
          switch (sendRc) {
            case -9634:
            case -9633:
            case -9632:
            case -9630:
            case -9627:
            case -9626:
            case -9619:
            case -9614:
            case -9613:
            case -9612:
            case -9611:
            case -9610:
            case -9609:
              queryRc = 0;
              break;
            default:
              queryRc = sendRc;
              break;
          }
        } else if (parseCertificate(responseBytes[0], responseLength[0], requestOptions, parsed) != 0) {
          // An unparsable response marks this location with status 2 and moves on.
          // parseCertificate has already freed its partial state.
          resultFlags[0] = 2;
          queryRc = 0;
        } else {
          HandshakeState response;
          int checkRc;
          // An error from checkResponse aborts the whole call. A response that was checked passes
          // its flags on as this location's status.
          if ((checkRc = checkResponse(response = parsed[0], context, store, requestOptions, skew)) != 0) {
            releaseCertificate(response);
            queryRc = checkRc;
          } else {
            resultFlags[0] = response.flags;
            responseHolder[0] = response;
            queryRc = 0;
          }
        }
      }
      // The response is no longer needed once its flags are copied. On the failure paths
      // responseHolder[0] is null and nothing more is released.
      releaseCertificate(responseHolder[0]);
      if (queryRc != 0) {
        releaseChain(context);
        return queryRc;
      }
      int status = resultFlags[0];
      statuses[n] = status;
      if ((status & 0x7ff) == 0) {
        releaseChain(context);
        request.epoch = status;
        return 0;
      }
      position += stringLength(locations, position) + 1;
    }
    // With no clean status, the first status with no bits in 0x3ff is taken. It may still carry
    // 0x400, 0x800 or higher bits; for example, a status of 0x400 is taken ahead of an earlier
    // 0x4.
    for (int n = 0; n < locationCount; n++) {
      int status;
      if (((status = statuses[n]) & 0x3ff) == 0) {
        releaseChain(context);
        request.epoch = status;
        return 0;
      }
    }
    // Next, the first status whose bits in 0x1ef are all clear is taken. Such a status may still
    // carry 0x10 or any bit from 0x200 up.
    for (int n = 0; n < locationCount; n++) {
      int status;
      if (((status = statuses[n]) & 0x1ef) == 0) {
        releaseChain(context);
        request.epoch = status;
        return 0;
      }
    }
    // otherwise take the status whose lowest set bit is highest
    int best = 0;
    int bestBit = 0;
    // best starts at index 0 and bestBit at 0, so a status whose lowest bit is 0 can never win.
    // For example, statuses 0x3 and 0x240 pick 0x240, whose lowest bit is 6.
    for (int n = 0; n < locationCount; n++) {
      int bit;
      if ((bit = lowestBit(statuses[n])) >= 0 && bit > bestBit) {
        bestBit = bit;
        best = n;
      }
    }
    request.epoch = statuses[best];
    releaseChain(context);
    return 0;
  }
}
