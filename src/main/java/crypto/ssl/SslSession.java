/*
 * Runs SSL 3.0 and TLS 1.0-style connections over a table of numbered slots: one Cipher context
 * per connection and one socket handle per slot. Public calls such as loadCert, read, write,
 * available, release and setTimeout take a 1-based connection number, borrow its Cipher with
 * borrowSlot and give it back with returnSlot. Subclasses supply the record layer through the
 * abstract hooks. Handshake messages are built into ByteChain buffers queued on the Cipher and fed
 * into running MD5 and SHA-1 states, which later give the Finished and CertificateVerify values.
 * processRecord checks message order, dispatches to the parse and send helpers and turns failures
 * into alerts. Key material flows from the premaster secret (bufferAb) to the 48-byte master
 * secret (bufferAc) to a key block split into pending keys, which activateCipherState copies into
 * the active read or write state.
 */
package crypto.ssl;

import app.audio.AudioBuffer;
import hob.ssl.BlockCodec;
import hob.ssl.SslHandler;
import app.awt.AwtUtils;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Abstract because a subclass must supply the record layer through the five hooks below. The
 * constructor runs initialize and stores its result in the bridge's state. Every public call
 * dereferences session, so it may only be used after initialize returned 0.
 */
public abstract class SslSession {

    // Cipher suites of SSL 3.0 / TLS 1.0 (RFC 2246) and the AES suites (RFC 3268), 11 chars each:
    // suite id, bulk cipher (0 null, 1 RC4, 2 RC2, 3 DES, 4 3DES, 7 AES), block cipher, not export,
    // key material, expanded key, IV size, (unused), MAC (1 MD5, 2 SHA), MAC secret length,
    // key exchange (1 RSA, 2 DH_DSS, 3 DH_RSA, 4 DHE_DSS, 5 DHE_RSA)
    private static String emptyText = "\1\0\0\1\0\0\0\0\1\20\1\2\0\0\1\0\0\0\0\2\24\1\3\1\0\0\5\20\0\0\1\20\1\4\1\0\1\20\20\0\0\1\20\1\5\1\0\1\20\20\0\0\2\24\1\6\2\1\0\5\20\10\0\1\20\1\10\3\1\0\5\10\10\0\2\24\1\11\3\1\1\10\10\10\0\2\24\1\12\4\1\1\30\30\10\0\2\24\1\13\3\1\0\5\10\10\0\2\24\2\14\3\1\1\10\10\10\0\2\24\2\15\4\1\1\30\30\10\0\2\24\2\16\3\1\0\5\10\10\0\2\24\3\17\3\1\1\10\10\10\0\2\24\3\20\4\1\1\30\30\10\0\2\24\3\21\3\1\0\5\10\10\0\2\24\4\22\3\1\1\10\10\10\0\2\24\4\23\4\1\1\30\30\10\0\2\24\4\24\3\1\0\5\10\10\0\2\24\5\25\3\1\1\10\10\10\0\2\24\5\26\4\1\1\30\30\10\0\2\24\5\57\7\1\1\20\20\20\0\2\24\1\60\7\1\1\20\20\20\0\2\24\2\61\7\1\1\20\20\20\0\2\24\3\62\7\1\1\20\20\20\0\2\24\4\63\7\1\1\20\20\20\0\2\24\5\65\7\1\1\40\40\20\0\2\24\1\66\7\1\1\40\40\20\0\2\24\2\67\7\1\1\40\40\20\0\2\24\3\70\7\1\1\40\40\20\0\2\24\4\71\7\1\1\40\40\20\0\2\24\5";
    // compression methods: null, and 244 (the one SslEngine codes)
    private static String emptyText2 = "\0\364";
    // suite ids that may be negotiated
    private static String emptyLabel = "\0\1\2\3\4\5\6\10\11\12\13\14\15\16\17\20\21\22\23\24\25\26\57\60\61\62\63\65\66\67\70\71";
    /**
     * Four-byte sender value hashed first into the SSL 3.0 Finished value built for side 0 by
     * computeFinishedMessage; emptyBytes2 is the value for the other side. Both must stay exactly
     * 4 bytes, because senderLen is hard-coded to 4.
     */
    private static byte[] emptyBytes = {0x53, 0x52, 0x56, 0x52};
    private static byte[] emptyBytes2 = {0x43, 0x4C, 0x4E, 0x54};

    /**
     * PRF labels for tlsPrf. Their lengths (13, 13, 16, 16, 8, 15 and 15 characters) are passed as
     * separate literal arguments, so changing a string also means changing the length given at
     * each call.
     */
    private static String masterSecretLabel = "master secret";
    private static String keyExpansionLabel = "key expansion";
    private static String clientWriteKeyLabel = "client write key";
    private static String serverWriteKeyLabel = "server write key";
    private static String ivBlockLabel = "IV block";
    private static String serverFinishedLabel = "server finished";
    private static String clientFinishedLabel = "client finished";

    /**
     * Session built by initialize. Its blockCount is the upper bound of every connection number
     * accepted by the public methods, and its tables and suite list are shared by all connections.
     */
    protected Session session = null;

    /**
     * Socket slots indexed by handle minus one. pendingCount is one past the highest occupied
     * slot, activeCount is the number of occupied slots and count is the capacity. addConnection
     * and removeConnection keep activeCount <= pendingCount <= count.
     */
    protected SocketHandle[] sessions = null;
    protected int pendingCount = 0;
    private int activeCount = 0;
    private int count = 0;

    /**
     * Cipher contexts indexed by connection number minus one. sessionCount counts attached
     * contexts and activeCount2 tracks the highest slot in use; releaseSession lowers both.
     */
    protected Cipher[] connections = null;
    protected int sessionCount = 0;
    protected int activeCount2 = 0;


    /**
     * Flushes the queued handshake and data buffers to the peer. A nonzero result is an error:
     * connectAsClient retries -2 up to session.level times, and the value in alertCode[0] is what
     * releaseSession receives afterwards.
     */
    protected abstract int encodeOutgoing(Cipher cipher, int[] recordType, int[] alertCode);

    /**
     * Reads one record and reports its kind in recordType[0]. Callers treat 1 as the peer closing,
     * -4 as a received alert and -3 as a condition that read turns into -13000. A nonzero return
     * is a failure that detaches the connection.
     */
    protected abstract int readRecord(Cipher cipher, int[] recordType);

    /**
     * Called after a failure and before release to consume what the peer still sends. alertCode[0]
     * receives the value later passed to releaseSession.
     */
    protected abstract int readRecordWithRetry(Cipher cipher, int[] recordType, int[] alertCode);

    /**
     * Used by loadCert once the ClientHello is queued. A nonzero result makes loadCert wipe the
     * new Cipher. connectAsClient then takes the Cipher from connections[connection - 1].
     */
    protected abstract int attachSession(int connection, Cipher cipher);

    /**
     * Numbered operations as this class uses them. 3 is a query: a zero result makes available
     * return 0 without reading. 4 ends a connection and is issued by releaseSession with the alert
     * code. 5 reads a 4-byte value into data for dataIndex 0 or 2, or sets dataLength for index 1
     * or 3 when data is null.
     */
    protected abstract int control(int op, int handle, byte[] data, int dataIndex, int dataLength, Cipher cipher);

    /**
     * Clears the first len bytes, counting down from len - 1. A null array or len 0 does nothing.
     * A len larger than the array throws ArrayIndexOutOfBoundsException on the first store, so
     * callers pass the sizes they allocated.
     */
    private static void zeroBytes(byte[] arr, int len) {
        if (arr == null || len == 0) {
            return;
        }
        do {
            arr[--len] = 0;
        } while (len != 0);
    }

    /**
     * Always clears exactly 64 entries, the size of the subkey tables allocated in initAlgorithm
     * case 2. A shorter array would throw.
     */
    private static void zeroShorts(short[] arr) {
        if (arr == null) {
            return;
        }
        int i = 64;
        do {
            arr[--i] = 0;
        } while (i != 0);
    }

    /**
     * Same count-down clear as zeroBytes for int arrays. len must not exceed the array length, and
     * 0 or null does nothing.
     */
    private static void zeroInts(int[] arr, int len) {
        if (arr == null || len == 0) {
            return;
        }
        do {
            arr[--len] = 0;
        } while (len != 0);
    }

    /**
     * Also skips negative lengths. zeroBytes would turn a negative len into a negative index on
     * its first store, and initialize passes lengths returned by decoders that may not have run.
     */
    private static void wipeBytes(byte[] arr, int len) {
        if (arr == null) {
            return;
        }
        if (len > 0) {
            zeroBytes(arr, len);
        }
    }

    /**
     * Hands a verified chain to the connection's RecordState and runs SslParser.check on it,
     * reporting through outFlags[0] and outLen[0]. Without bit 0x40 in session.pad it only copies
     * flags and returns 0. Otherwise bit 0x20000 is added, and after a successful check the result
     * in rec.epoch picks the flags: any of the low 11 bits adds 8, else bit 0x800 adds 4, else the
     * original flags stay. Example: epoch 0x801 has low bits 1, so the result is flags|8.
     */
    private static int prepareRequest(Cipher ctx, Session session, ConnectionState[] fragments, int fragmentCount, Table recordType, int flags, int[] outFlags, int[] outLen) {
        RecordState rec;
        if (ctx == null || session == null || fragments == null || recordType == null || outFlags == null || outLen == null) {
            return -1;
        }
        outFlags[0] = flags;
        outLen[0] = 0;

        // loadCert only creates keyTable when this bit is set, so without it there is nothing to
        // check and the call succeeds unchanged.
        if ((session.pad & 0x40) == 0) {
            return 0;
        }
        outFlags[0] |= 0x20000;
        if ((rec = ctx.keyTable) == null) {
            return -1;
        }
        rec.fragments = fragments;
        rec.fragmentCount = fragmentCount;
        rec.recordType = recordType;
        // Bit 0x20 of the sequence mirrors bit 0x8000 of session.pad on every call, so it is
        // cleared before it may be set again.
        rec.sequence &= ~0x20;
        if ((session.pad & 0x8000) != 0) {
            rec.sequence |= 0x20;
        }

        int rc;
        // A nonzero check result is returned as is, leaving outFlags[0] with bit 0x20000 and
        // outLen[0] at 0.
        if ((rc = SslParser.check(rec)) != 0) {
            return rc;
        }

        int result = rec.epoch;
        outLen[0] = result;
        // The low-bit test comes first, so a result with both low bits and 0x800 reports 8 and
        // never 4.
        if ((result & 0x7ff) != 0) {
            outFlags[0] = flags | 8;
            return 0;
        }
        if ((result & 0x800) != 0) {
            outFlags[0] = flags | 4;
            return 0;
        }
        outFlags[0] = flags;
        return 0;
    }

    /**
     * Takes exclusive ownership of ctx by moving modeX from 0 to 1 under the ctx.context monitor.
     * While another holder keeps it nonzero, the thread waits in 100 ms steps and tests again; an
     * interrupt does not end the wait. Each call must be matched by one releaseSession(Cipher).
     */
    protected static void acquireSession(Cipher ctx) {
        synchronized (ctx.context) {
            // Wait until no one else holds the connection, then take it
            while (true) {
                if (ctx.modeX == 0) {
                    ctx.modeX++;
                    return;
                }
                while (true) {
                    try {
                        // The timed wait re-tests modeX even if a notifyAll was sent before this
                        // thread started waiting.
                        ctx.context.wait(100L);
                        break;
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Undoes one acquireSession. Waiters are woken only when the count is back to 0, so nested
     * holders release in any order.
     */
    protected static void releaseSession(Cipher ctx) {
        synchronized (ctx.context) {
            ctx.modeX--;
            if (ctx.modeX == 0) {
                ctx.context.notifyAll();
            }
            return;
        }
    }

    /**
     * Looks up the Cipher of a 1-based connection number and registers one use. When bit 8 of
     * stateTable.flags is set the use is exclusive via acquireSession, otherwise modeX is only
     * incremented. Returns null for an empty slot, which callers map to their own error codes.
     * Every non-null result must be paired with one returnSlot.
     */
    private Cipher borrowSlot(int index) {
        Cipher ctx;
        synchronized (this) {
            ctx = connections[index - 1];
        }
        if (ctx != null) {
            if ((ctx.stateTable.flags & 8) != 0) {
                acquireSession(ctx);
            } else {
                ctx.modeX++;
            }
        }
        return ctx;
    }

    /**
     * Reverses borrowSlot, using the same flag bit to choose between releaseSession and a plain
     * decrement. The bit must not change between the two calls, or modeX no longer returns to its
     * earlier value.
     */
    private void returnSlot(Cipher ctx) {
        synchronized (this) {
            if (ctx != null) {
                if ((ctx.stateTable.flags & 8) != 0) {
                    releaseSession(ctx);
                } else {
                    ctx.modeX--;
                }
            }
            return;
        }
    }

    /**
     * Drops both outgoing queues: the data chain engineBv/engineBw and the handshake and alert
     * chain engineBt/engineBu. Each node's data is nulled before the head and tail are cleared.
     * The method is static synchronized, so it shares the class lock with appendBuffer and
     * pollBuffer and cannot interleave with them.
     */
    protected static synchronized void releaseRecordBuffers(Cipher ctx) {
        if (ctx == null) {
            return;
        }
        ByteChain chain;
        if ((chain = ctx.engineBv) != null) {
            do {
                chain.data = null;
            } while ((chain = chain.next) != null);
            ctx.engineBv = null;
            ctx.engineBw = null;
        }
        ByteChain chain2;
        if ((chain2 = ctx.engineBt) != null) {
            do {
                chain2.data = null;
            } while ((chain2 = chain2.next) != null);
            ctx.engineBt = null;
            ctx.engineBu = null;
            return;
        }
    }

    /**
     * Drops the received-data chain pairBP/pairBQ that retrieveData reads, under the same class
     * lock as appendPendingEntry and pollPendingEntry.
     */
    private static synchronized void releaseQueueBuffers(Cipher ctx) {
        if (ctx == null) {
            return;
        }
        ChunkNode node;
        if ((node = ctx.pairBP) != null) {
            do {
                node.data = null;
            } while ((node = node.next) != null);
            ctx.pairBP = null;
            ctx.pairBQ = null;
            return;
        }
    }

    /**
     * Wipes and drops every secret a Cipher holds: both randoms, the premaster and master secrets,
     * the pending and active MAC secrets, keys and IVs, the 8-byte sequence numbers, the running
     * handshake hashes, the HMAC states, the cipher schedules, the public-key objects, the
     * compression streams and the peer identity buffers. It then empties all three queues. The
     * byte counts match the sizes the rest of the class writes: 32 for randoms and keys, 20 for
     * MAC secrets, 16 for IVs, 8 for sequence numbers, and 24 ints for each digest state.
     */
    private static void clearSessionState(Cipher ctx) {

        zeroBytes(ctx.keyY, 32);
        zeroBytes(ctx.keyZ, 32);
        // The premaster secret is cleared with its own recorded size sizeAa, because it can be 48
        // bytes from RSA or any length returned by the key agreement.
        zeroBytes(ctx.bufferAb, ctx.sizeAa);
        ctx.bufferAb = null;
        zeroBytes(ctx.bufferAc, 48);
        zeroBytes(ctx.digestAs, 20);
        zeroBytes(ctx.keyAI, 20);
        zeroBytes(ctx.digestAZ, 20);
        zeroBytes(ctx.digestBg, 20);
        zeroBytes(ctx.digestAt, 32);
        zeroBytes(ctx.keyAJ, 32);
        zeroBytes(ctx.digestBa, 32);
        zeroBytes(ctx.digestBh, 32);
        zeroBytes(ctx.digestAu, 16);
        zeroBytes(ctx.keyAK, 16);
        zeroBytes(ctx.digestBb, 16);
        zeroBytes(ctx.digestBi, 16);
        zeroBytes(ctx.digestAv, 8);
        zeroBytes(ctx.keyAL, 8);
        zeroInts(ctx.roundKeysAn, 24);
        zeroInts(ctx.roundKeysAo, 24);
        RsaPadding.clearKey(ctx.engineQ);
        RsaPadding.clearKey(ctx.engineR);
        AudioBuffer.release(ctx.paramS);
        AudioBuffer.release(ctx.paramT);
        AudioBuffer.release(ctx.tableU);
        AudioBuffer.release(ctx.tableV);
        RsaPadding.clearKey(ctx.engineW);
        AudioBuffer.release(ctx.tableX);
        ctx.engineQ = null;
        ctx.engineR = null;
        ctx.paramS = null;
        ctx.paramT = null;
        ctx.tableU = null;
        ctx.tableV = null;
        ctx.engineW = null;
        ctx.tableX = null;
        // The 258-byte states, 64-short tables and 32-int schedules are the arrays initAlgorithm
        // allocates for bulk ciphers 1, 2, 3 and 4.
        zeroBytes(ctx.bufferAy, 258);
        zeroBytes(ctx.bufferAO, 258);
        zeroShorts(ctx.tableAz);
        zeroShorts(ctx.tableAP);
        zeroInts(ctx.indexAA, 32);
        zeroInts(ctx.indexAB, 32);
        zeroInts(ctx.indexAC, 32);
        // indexAD and indexAT were allocated in initAlgorithm with (flagAh / 4 << 2) + 28 ints,
        // which equals flagAh + 28 when flagAh is a multiple of 4. The count is right only while
        // flagAh still holds the value used at allocation; resetCipherState sets it to 0.
        zeroInts(ctx.indexAD, ctx.flagAh + 28);
        zeroInts(ctx.indexAQ, 32);
        zeroInts(ctx.indexAR, 32);
        zeroInts(ctx.indexAS, 32);
        zeroInts(ctx.indexAT, ctx.flagAh + 28);
        zeroInts(ctx.wordsAw, 24);
        zeroInts(ctx.wordsAx, 24);
        zeroInts(ctx.wordsAM, 24);
        zeroInts(ctx.wordsAN, 24);
        ctx.bufferAy = null;
        ctx.bufferAO = null;
        ctx.tableAz = null;
        ctx.tableAP = null;
        ctx.indexAA = null;
        ctx.indexAB = null;
        ctx.indexAC = null;
        ctx.indexAQ = null;
        ctx.indexAR = null;
        ctx.indexAS = null;
        Stream inbound;
        if ((inbound = ctx.dataAE) != null) {
            // offsetA is set to 3 before this last process call, where initAudioBlock used 0 for
            // the set-up call. This lets AudioBuffer tell teardown from creation.
            inbound.offsetA = 3;
            AudioBuffer.processInbound(inbound);
            ctx.dataAE = null;
        }
        Stream outbound;
        if ((outbound = ctx.dataAU) != null) {
            outbound.offsetA = 3;
            AudioBuffer.processOutbound(outbound);
            ctx.dataAU = null;
        }
        ctx.bufferO = null;
        ctx.bufferP = null;
        ctx.bufferBn = null;
        ctx.bufferBL = null;
        ctx.bufferBx = null;
        // The queues go last, after the key material, so a late flush cannot find keys still
        // present.
        releaseRecordBuffers(ctx);
        releaseQueueBuffers(ctx);
    }

    /**
     * Releases the session-wide issuer table and full path built by initialize and drops the
     * scratch, input and output buffers. initialize calls it on its failure paths once the Session
     * object exists.
     */
    private static void clearParams(Session session) {
        if (session == null) {
            return;
        }
        BufferPool.release(session.owner);
        BufferPool.releaseBlock(session.listener);
        session.scratch = null;
        SlotRef handler = session.handler;
        session.input = null;
        session.output = null;
    }

    /**
     * Builds the key schedule of bulk cipher id for one direction, reusing arrays already on the
     * Cipher and allocating them on first use. Side 0 reads the active read key digestAt and fills
     * the ...Ay/Az/AA-AC/AD fields; side 1 reads the write key keyAJ and fills the
     * ...AO/AP/AQ-AS/AT fields. Id 0 needs nothing, 1 uses a 258-byte state, 2 a 64-short table, 3
     * one 32-int schedule, 4 three schedules and 7 an AES schedule. Returns -74 for any other id
     * and -75 when the AES tables cannot be prepared.
     */
    private static int initAlgorithm(Cipher ctx, int side, int id) {
        // The key length comes from the loaded suite (flagAh), so a schedule must be rebuilt
        // whenever a new suite is loaded.
        byte blockLen = ctx.flagAh;
        byte[] secret;
        if (side == 0) {
            secret = ctx.digestAt;
        } else {
            secret = ctx.keyAJ;
        }
        switch (id) {
            case 0:
                break;
            case 1: {
                byte[] buf;
                if (side == 0) {
                    buf = ctx.bufferAy;
                } else {
                    buf = ctx.bufferAO;
                }
                if (buf == null) {
                    buf = new byte[258];
                    if (side == 0) {
                        ctx.bufferAy = buf;
                    } else {
                        ctx.bufferAO = buf;
                    }
                }
                AudioBuffer.prepareKeyState(buf, secret, blockLen);
                break;
            }
            case 2: {
                short[] sub;
                if (side == 0) {
                    sub = ctx.tableAz;
                } else {
                    sub = ctx.tableAP;
                }
                if (sub == null) {
                    sub = new short[64];
                    if (side == 0) {
                        ctx.tableAz = sub;
                    } else {
                        ctx.tableAP = sub;
                    }
                }
                BlockCipher.deriveSubkeys(sub, secret, blockLen);
                break;
            }
            case 3: {
                int[] ks;
                if (side == 0) {
                    ks = ctx.indexAA;
                } else {
                    ks = ctx.indexAQ;
                }
                if (ks == null) {
                    ks = new int[32];
                    if (side == 0) {
                        ctx.indexAA = ks;
                    } else {
                        ctx.indexAQ = ks;
                    }
                }
                CbcDecryptor.loadBlock(secret, 0, ks);
                break;
            }
            case 4: {
                int[] ks1;
                int[] ks2;
                int[] ks3;
                if (side == 0) {
                    ks1 = ctx.indexAA;
                    ks2 = ctx.indexAB;
                    ks3 = ctx.indexAC;
                } else {
                    ks1 = ctx.indexAQ;
                    ks2 = ctx.indexAR;
                    ks3 = ctx.indexAS;
                }
                if (ks1 == null || ks2 == null || ks3 == null) {
                    if (ks1 == null) {
                        ks1 = new int[32];
                    }
                    if (ks2 == null) {
                        ks2 = new int[32];
                    }
                    if (ks3 == null) {
                        ks3 = new int[32];
                    }
                    if (ks1 == null || ks2 == null || ks3 == null) {
                        if (side == 0) {
                            ctx.indexAA = null;
                            ctx.indexAB = null;
                            ctx.indexAC = null;
                        } else {
                            ctx.indexAQ = null;
                            ctx.indexAR = null;
                            ctx.indexAS = null;
                        }
                        return -73;
                    }
                    if (side == 0) {
                        ctx.indexAA = ks1;
                        ctx.indexAB = ks2;
                        ctx.indexAC = ks3;
                    } else {
                        ctx.indexAQ = ks1;
                        ctx.indexAR = ks2;
                        ctx.indexAS = ks3;
                    }
                }
                // The 24-byte key is split into three 8-byte parts at offsets 0, 8 and 16, each
                // with its own schedule.
                CbcDecryptor.loadBlock(secret, 0, ks1);
                CbcDecryptor.loadBlock(secret, 8, ks2);
                CbcDecryptor.loadBlock(secret, 16, ks3);
                break;
            }
            case 7: {
                // For a 16-byte AES key words is 4 and the schedule gets 4 * 4 + 28 = 44 ints; for
                // 32 bytes, 8 words and 60 ints.
                int words = blockLen / 4;
                int[] ks;
                if (side == 0) {
                    ks = ctx.indexAD;
                } else {
                    ks = ctx.indexAT;
                }
                if (ks == null) {
                    if (AesCipher.initTables() != 0) {
                        return -75;
                    }
                    ks = new int[(words << 2) + 28];
                    if (side == 0) {
                        ctx.indexAD = ks;
                    } else {
                        ctx.indexAT = ks;
                    }
                }
                // The read side gets the decryption schedule and the write side the forward one,
                // so side 0 must always be the decrypting direction.
                if (side == 0) {
                    AesCipher.prepareDecryptKey(secret, words, ks);
                    break;
                } else {
                    AesCipher.aes_KeySchedule(secret, words, ks);
                    break;
                }
            }
            default:
                return -74;
        }
        return 0;
    }

    /**
     * Creates the per-direction stream for compression method 244 on first use. Method 0 needs
     * nothing, and any other value returns -31. A nonzero offsetB after the set-up call means
     * AudioBuffer refused the stream; the call then returns -30 and nothing is stored, so a later
     * call tries again.
     */
    private static int initAudioBlock(Cipher ctx, int side, int id) {
        switch (id) {
            case 0:
                return 0;
            case 0xf4:
                Stream stream;
                if (side == 0) {
                    stream = ctx.dataAE;
                } else {
                    stream = ctx.dataAU;
                }
                if (stream == null) {
                    stream = new Stream();
                    stream.countK = 12;
                    stream.countL = 250;
                    stream.offsetA = 0;
                    if (side == 0) {
                        // Side 0 is the inbound (read) stream and side 1 the outbound one, the
                        // same split as in initAlgorithm.
                        AudioBuffer.processInbound(stream);
                    } else {
                        AudioBuffer.processOutbound(stream);
                    }
                    if (stream.offsetB != 0) {
                        return -30;
                    }
                    if (side == 0) {
                        ctx.dataAE = stream;
                    } else {
                        ctx.dataAU = stream;
                    }
                }
                return 0;
            default:
                return -31;
        }
    }

    // mode 0: SSL 3.0 MAC padding (48 pad bytes); otherwise HMAC inner/outer states
    private static void hmacMd5(int[] ks1, int[] ks2, byte[] secret, int len, int mode) {
        // Prepares the two MD5 states once per key, so each record MAC only clones them in
        // computeRecordMac: ks1 holds the state after the inner block and ks2 after the outer
        // block. In mode 0 each state absorbs the secret and then 48 bytes of 0x36 or 0x5c.
        // Otherwise it absorbs the 64-byte key block XORed with the pads.
        byte[] block = new byte[64];
        if (mode == 0) {
            byte[] ipad = new byte[48];
            byte[] opad = new byte[48];
            int i = 48;
            do {
                i--;
                ipad[i] = 0x36;
                opad[i] = 0x5c;
            } while (i != 0);
            AudioBuffer.md5Init(ks1);
            AudioBuffer.md5Update(ks1, secret, 0, len);
            AudioBuffer.md5Update(ks1, ipad, 0, 48);
            AudioBuffer.md5Init(ks2);
            AudioBuffer.md5Update(ks2, secret, 0, len);
            AudioBuffer.md5Update(ks2, opad, 0, 48);
            return;
        }
        int i = 0;
        int j = 0;
        // A key of up to 64 bytes is XORed in directly. A longer key is first hashed to 16 bytes,
        // so i ends at 16 and the rest of the block is padding.
        if (len <= 64) {
            while (i < len) {
                block[i] = (byte) (0x36 ^ secret[j++]);
                i++;
            }
        } else {
            AudioBuffer.md5Init(ks1);
            AudioBuffer.md5Update(ks1, secret, 0, len);
            AudioBuffer.md5Final(ks1, block, 0);
            do {
                int idx = i;
                i++;
                block[idx] = (byte) (block[idx] ^ 0x36);
            } while (i < 16);
        }
        // Unused key bytes are zero, so their padded value is simply 0x36.
        while (i < 64) {
            block[i] = 0x36;
            i++;
        }
        AudioBuffer.md5Init(ks1);
        AudioBuffer.md5Update(ks1, block, 0, 64);

        // 0x36 ^ 0x6a == 0x5c: turn the inner pad into the outer pad
        int i2 = 64;
        do {
            block[--i2] = (byte) (block[i2] ^ 0x6a);
        } while (i2 != 0);
        AudioBuffer.md5Init(ks2);
        AudioBuffer.md5Update(ks2, block, 0, 64);
    }

    // mode 0: SSL 3.0 MAC padding (40 pad bytes); otherwise HMAC inner/outer states
    private static void hmacSha1(int[] ks1, int[] ks2, byte[] secret, int len, int mode) {
        // Same layout as hmacMd5 for SHA-1: the SSL 3.0 pads are 40 bytes each, and a key over 64
        // bytes is hashed to 20 bytes before padding.
        byte[] block = new byte[64];
        if (mode == 0) {
            byte[] ipad = new byte[40];
            byte[] opad = new byte[40];
            int i = 40;
            do {
                i--;
                ipad[i] = 0x36;
                opad[i] = 0x5c;
            } while (i != 0);
            AwtUtils.initDigestState(ks1);
            AwtUtils.updateDigest(ks1, secret, 0, len);
            AwtUtils.updateDigest(ks1, ipad, 0, 40);
            AwtUtils.initDigestState(ks2);
            AwtUtils.updateDigest(ks2, secret, 0, len);
            AwtUtils.updateDigest(ks2, opad, 0, 40);
            return;
        }
        int i = 0;
        int j = 0;
        // With len up to 64 the secret is used as it is; for len 0 the whole block is the pad.
        if (len <= 64) {
            while (i < len) {
                block[i] = (byte) (0x36 ^ secret[j++]);
                i++;
            }
        } else {
            AwtUtils.initDigestState(ks1);
            AwtUtils.updateDigest(ks1, secret, 0, len);
            AwtUtils.finishDigest(ks1, block, 0);
            do {
                int idx = i;
                i++;
                block[idx] = (byte) (block[idx] ^ 0x36);
            } while (i < 20);
        }
        while (i < 64) {
            block[i] = 0x36;
            i++;
        }
        AwtUtils.initDigestState(ks1);
        AwtUtils.updateDigest(ks1, block, 0, 64);

        // 0x36 ^ 0x6a == 0x5c: turn the inner pad into the outer pad
        int i2 = 64;
        do {
            block[--i2] = (byte) (block[i2] ^ 0x6a);
        } while (i2 != 0);
        AwtUtils.initDigestState(ks2);
        AwtUtils.updateDigest(ks2, block, 0, 64);
    }

    // TLS 1.0 PRF: P_MD5 over the first half of the secret, XORed with P_SHA1 over the second half
    private static void tlsPrf(byte[] secret, int secretOffset, int secretLength, String label, int labelLength, byte[] seed, int seedLength, byte[] output, int outputOffset, int outputLength) {
        // Writes outputLength bytes to output. The P_MD5 stream is copied in first, then the
        // P_SHA1 stream is XORed over the same range, so the region needs no prior clearing. Each
        // half of the secret is (length + 1) / 2 bytes; for an odd 47-byte secret both halves are
        // 24 bytes and share the middle byte. md5Pad1 and md5Pad2 hold the prepared inner and
        // outer HMAC states, and ipadCopy is the working clone.
        int[] md5Pad1 = new int[24];
        int[] md5Pad2 = new int[24];
        int[] ipadCopy = new int[24];
        byte[] ipad = new byte[64];
        byte[] accumA = new byte[20];
        byte[] accumB = new byte[20];
        // Zero output returns before any work. Every later loop assumes at least one byte is
        // wanted.
        if (outputLength == 0) {
            return;
        }

        // Label characters are narrowed to bytes, which keeps ASCII labels exact. labelLength must
        // be at least 1, because the do-while would otherwise index -1.
        byte[] labelBytes = new byte[labelLength];
        int pos = labelLength;
        do {
            labelBytes[--pos] = (byte) label.charAt(pos);
        } while (pos != 0);

        int i = 0;
        int halfLen = (secretLength + 1) / 2;
        int secIdx = secretOffset;
        // HMAC key handling as in hmacMd5: a half longer than 64 bytes is replaced by its 16-byte
        // MD5 digest.
        if (halfLen <= 64) {
            i = 0;
            while (i < halfLen) {
                ipad[i] = (byte) (secret[secIdx++] ^ 0x36);
                i++;
            }
        } else {
            AudioBuffer.md5Init(ipadCopy);
            AudioBuffer.md5Update(ipadCopy, secret, secretOffset, halfLen);
            AudioBuffer.md5Final(ipadCopy, ipad, 0);
            do {
                int idx = i;
                i++;
                ipad[idx] = (byte) (ipad[idx] ^ 0x36);
            } while (i < 16);
        }
        while (i < 64) {
            ipad[i] = 0x36;
            i++;
        }
        AudioBuffer.md5Init(md5Pad1);
        AudioBuffer.md5Update(md5Pad1, ipad, 0, 64);

        // XOR with 0x6a turns each 0x36-padded byte into the 0x5c-padded one, since 0x36 ^ 0x6a ==
        // 0x5c.
        int i2 = 64;
        do {
            ipad[--i2] = (byte) (ipad[i2] ^ 0x6a);
        } while (i2 != 0);
        AudioBuffer.md5Init(md5Pad2);
        AudioBuffer.md5Update(md5Pad2, ipad, 0, 64);

        // A(1) = HMAC(secret, label + seed)
        System.arraycopy(md5Pad1, 0, ipadCopy, 0, 24);
        AudioBuffer.md5Update(ipadCopy, labelBytes, 0, labelLength);
        AudioBuffer.md5Update(ipadCopy, seed, 0, seedLength);
        AudioBuffer.md5Final(ipadCopy, accumA, 0);

        // The first A value is hashed again with the outer state, completing HMAC(secret, label +
        // seed).
        System.arraycopy(md5Pad2, 0, ipadCopy, 0, 24);
        AudioBuffer.md5Update(ipadCopy, accumA, 0, 16);
        AudioBuffer.md5Final(ipadCopy, accumA, 0);

        int outIdx = outputOffset;
        int remaining = outputLength;
        while (true) {
            // Each round emits HMAC(secret, A(i) + label + seed) and copies up to 16 bytes. For 48
            // bytes of output that means three full rounds.
            System.arraycopy(md5Pad1, 0, ipadCopy, 0, 24);
            AudioBuffer.md5Update(ipadCopy, accumA, 0, 16);
            AudioBuffer.md5Update(ipadCopy, labelBytes, 0, labelLength);
            AudioBuffer.md5Update(ipadCopy, seed, 0, seedLength);
            AudioBuffer.md5Final(ipadCopy, accumB, 0);

            System.arraycopy(md5Pad2, 0, ipadCopy, 0, 24);
            AudioBuffer.md5Update(ipadCopy, accumB, 0, 16);
            AudioBuffer.md5Final(ipadCopy, accumB, 0);

            // The last round may copy fewer than 16 bytes, for example 12 for a TLS Finished
            // value, and remaining then reaches 0.
            int chunk = 16;
            if (remaining < 16) {
                chunk = remaining;
            }
            remaining -= chunk;
            int srcIdx = 0;
            System.arraycopy(accumB, 0, output, outIdx, chunk);
            outIdx += chunk;
            if (remaining == 0) {
                break;
            }

            // A(i + 1) = HMAC(secret, A(i))
            System.arraycopy(md5Pad1, 0, ipadCopy, 0, 24);
            AudioBuffer.md5Update(ipadCopy, accumA, 0, 16);
            AudioBuffer.md5Final(ipadCopy, accumA, 0);
            System.arraycopy(md5Pad2, 0, ipadCopy, 0, 24);
            AudioBuffer.md5Update(ipadCopy, accumA, 0, 16);
            AudioBuffer.md5Final(ipadCopy, accumA, 0);
        }

        // The SHA-1 half starts halfLen bytes before the end of the secret. With an even length
        // the halves do not overlap.
        int len = secretOffset + secretLength - halfLen;
        int secIdx2 = len;
        if (halfLen > 64) {
            AwtUtils.initDigestState(ipadCopy);
            AwtUtils.updateDigest(ipadCopy, secret, len, halfLen);
            AwtUtils.finishDigest(ipadCopy, ipad, 0);
            i = 0;
            while (i < 20) {
                ipad[i] = (byte) (ipad[i] ^ 0x36);
                i++;
            }
        } else {
            i = 0;
            while (i < halfLen) {
                ipad[i] = (byte) (secret[secIdx2++] ^ 0x36);
                i++;
            }
        }
        while (i < 64) {
            ipad[i] = 0x36;
            i++;
        }
        // md5Pad1 and md5Pad2 are reused here to hold SHA-1 states, which use the same 24-int
        // layout in this class.
        AwtUtils.initDigestState(md5Pad1);
        AwtUtils.updateDigest(md5Pad1, ipad, 0, 64);

        int i3 = 64;
        do {
            ipad[--i3] = (byte) (ipad[i3] ^ 0x6a);
        } while (i3 != 0);
        AwtUtils.initDigestState(md5Pad2);
        AwtUtils.updateDigest(md5Pad2, ipad, 0, 64);

        System.arraycopy(md5Pad1, 0, ipadCopy, 0, 24);
        AwtUtils.updateDigest(ipadCopy, labelBytes, 0, labelLength);
        AwtUtils.updateDigest(ipadCopy, seed, 0, seedLength);
        AwtUtils.finishDigest(ipadCopy, accumA, 0);

        System.arraycopy(md5Pad2, 0, ipadCopy, 0, 24);
        AwtUtils.updateDigest(ipadCopy, accumA, 0, 20);
        AwtUtils.finishDigest(ipadCopy, accumA, 0);

        outIdx = outputOffset;
        remaining = outputLength;
        while (true) {
            System.arraycopy(md5Pad1, 0, ipadCopy, 0, 24);
            AwtUtils.updateDigest(ipadCopy, accumA, 0, 20);
            AwtUtils.updateDigest(ipadCopy, labelBytes, 0, labelLength);
            AwtUtils.updateDigest(ipadCopy, seed, 0, seedLength);
            AwtUtils.finishDigest(ipadCopy, accumB, 0);

            System.arraycopy(md5Pad2, 0, ipadCopy, 0, 24);
            AwtUtils.updateDigest(ipadCopy, accumB, 0, 20);
            AwtUtils.finishDigest(ipadCopy, accumB, 0);

            // SHA-1 rounds produce 20 bytes. For 48 bytes of output that is 20, 20 and 8, XORed
            // onto the MD5 bytes already in place.
            int chunk = 20;
            if (remaining < 20) {
                chunk = remaining;
            }
            remaining -= chunk;
            int acc = 0;
            do {
                int idx = outIdx;
                outIdx++;
                output[idx] = (byte) (output[idx] ^ accumB[acc]);
                acc++;
                chunk--;
            } while (chunk != 0);
            if (remaining == 0) {
                return;
            }

            System.arraycopy(md5Pad1, 0, ipadCopy, 0, 24);
            AwtUtils.updateDigest(ipadCopy, accumA, 0, 20);
            AwtUtils.finishDigest(ipadCopy, accumA, 0);
            System.arraycopy(md5Pad2, 0, ipadCopy, 0, 24);
            AwtUtils.updateDigest(ipadCopy, accumA, 0, 20);
            AwtUtils.finishDigest(ipadCopy, accumA, 0);
        }
    }

    /**
     * Class object for byte[], looked up once by the constructor for the callback's parameter
     * list.
     */
    private static Class cachedClass;

    // The suite table holds records of 11 characters each.
    private static int indexOfSymbol(byte symbol)
    {
        // Compares the first character of each of 31 records, as a byte, with symbol, and returns
        // the record's start offset (a multiple of 11), not its ordinal. Callers add field offsets
        // 1 to 10 to this value. Returns -1 when no record starts with that byte.
        int index = 0;
        int remaining = 31;
        do
        {
            if ((byte) emptyText.charAt(index) == symbol)
            {
                return index;
            }
            index += 11;
        } while (--remaining != 0);
        return -1;
    }

    /**
     * Copies the fields of a suite's record into the Cipher: offset 10 to flagAd, 1 to flagAf, 8
     * to flagAk, 2 to flagAg, 3 to flagAm, 9 to flagAl, 5 to flagAh, 4 to flagAe, 6 to flagAi and
     * 7 to flagAj, with the id itself in tagM. A suite with a nonzero high byte, or missing from
     * the negotiable list or the table, leaves the Cipher unchanged. Every path returns 0, so
     * callers cannot tell whether anything was loaded.
     */
    private static int loadCipherSuite(Cipher cipher, int suite)
    {
        if (suite >> 8 != 0)
        {
            return 0;
        }
        int pos;
        // Searches the 32 negotiable ids from the end. The empty loop body is intended: pos stops
        // on the match or at -1.
        for (pos = 31; pos >= 0 && ((byte) emptyLabel.charAt(pos) & 0xff) != (byte) suite; pos--)
        {
        }
        if (pos < 0)
        {
            return 0;
        }
        int symbolIndex;
        if ((symbolIndex = indexOfSymbol((byte) suite)) == -1)
        {
            return 0;
        }
        cipher.tagM = (short) suite;
        cipher.flagAd = (byte) emptyText.charAt(symbolIndex + 10);
        cipher.flagAf = (byte) emptyText.charAt(symbolIndex + 1);
        cipher.flagAk = (byte) emptyText.charAt(symbolIndex + 8);
        cipher.flagAg = (byte) emptyText.charAt(symbolIndex + 2);
        cipher.flagAm = (byte) emptyText.charAt(symbolIndex + 3);
        cipher.flagAl = (byte) emptyText.charAt(symbolIndex + 9);
        cipher.flagAh = (byte) emptyText.charAt(symbolIndex + 5);
        cipher.flagAe = (byte) emptyText.charAt(symbolIndex + 4);
        cipher.flagAi = (byte) emptyText.charAt(symbolIndex + 6);
        cipher.flagAj = (byte) emptyText.charAt(symbolIndex + 7);
        return 0;
    }

    /**
     * Accepts a compression method only if it is one of the two listed in emptyText2, and stores
     * it in flagL. Returns -32 for an unlisted value and -33 for anything outside 0..254,
     * including negative values, whose shift is nonzero.
     */
    private static int setCompressionMethod(Cipher cipher, int type)
    {
        if (type >> 8 == 0 && type != 255)
        {
            int pos;
            for (pos = 1; pos >= 0 && (emptyText2.charAt(pos) & 0xFF) != type; pos--)
            {
            }
            if (pos < 0)
            {
                return -32;
            }
            cipher.flagL = (byte) type;
            return 0;
        }
        return -33;
    }

    /**
     * Clears the pending-keys flag of one direction: flagAV for direction 0 (read) and flagBc for
     * any other (write). activateCipherState refuses to switch a direction whose flag is clear, so
     * this marks pending keys as used up.
     */
    protected static void setWriteReady(Cipher cipher, int mode)
    {
        if (mode == 0)
        {
            cipher.flagAV = 0;
            return;
        }
        cipher.flagBc = 0;
    }

    /**
     * Returns a Cipher to its initial state before a handshake. The active compression, cipher and
     * MAC ids of both directions are cleared, both pending flags dropped, both randoms and
     * sequence numbers zeroed, and the MAC, key and IV lengths reset. The running MD5 and SHA-1
     * handshake hashes restart, so this must run before the first handshake message is hashed.
     */
    private static void resetCipherState(Cipher cipher)
    {
        cipher.flagAp = 0;
        cipher.flagAq = 0;
        cipher.flagAr = 0;
        cipher.flagAF = 0;
        cipher.flagAG = 0;
        cipher.flagAH = 0;
        setWriteReady(cipher, 0);
        setWriteReady(cipher, 1);
        zeroBytes(cipher.keyY, 32);
        zeroBytes(cipher.keyZ, 32);
        cipher.flagAl = 0;
        cipher.flagAh = 0;
        cipher.flagAi = 0;
        zeroBytes(cipher.digestAv, 8);
        zeroBytes(cipher.keyAL, 8);
        AudioBuffer.md5Init(cipher.roundKeysAn);
        AwtUtils.initDigestState(cipher.roundKeysAo);
    }

    /**
     * Switches one direction to its pending parameters. Direction 0 copies the read-side pending
     * ids (flagAW/AX/AY) and keys into the active read state; direction 1 copies the write-side
     * ones (flagBd/Be/Bf). The direction's 8-byte sequence number is reset, the HMAC states are
     * recomputed from the new MAC secret, and the cipher schedule and compression stream are
     * built. Returns -122 or -121 when that direction has no pending keys, so flagAV or flagBc
     * must be set first.
     */
    protected static int activateCipherState(Cipher cipher, int direction)
    {
        int side;
        // side becomes the HMAC mode below: 0 for flagK 1, which selects the SSL 3.0 padding form
        // in hmacMd5 and hmacSha1, and 1 for the HMAC form.
        if (cipher.flagK == 1)
        {
            side = 0;
        }
        else
        {
            side = 1;
        }
        if (direction == 0)
        {
            if (cipher.flagAV == 0)
            {
                return -122;
            }
            cipher.flagAp = cipher.flagAW;
            cipher.flagAq = cipher.flagAX;
            cipher.flagAr = cipher.flagAY;
            // The copy lengths come from the loaded suite: flagAl bytes of MAC secret, flagAh
            // bytes of key and flagAi bytes of IV.
            System.arraycopy(cipher.digestAZ, 0, cipher.digestAs, 0, cipher.flagAl);
            System.arraycopy(cipher.digestBa, 0, cipher.digestAt, 0, cipher.flagAh);
            System.arraycopy(cipher.digestBb, 0, cipher.digestAu, 0, cipher.flagAi);
            zeroBytes(cipher.digestAv, 8);
            // A MAC id other than 1 or 2 leaves the HMAC states as they were, which is the case
            // for a suite without a MAC.
            switch (cipher.flagAY)
            {
                case 1:
                    hmacMd5(cipher.wordsAw, cipher.wordsAx, cipher.digestAZ, cipher.flagAl, side);
                    break;
                case 2:
                    hmacSha1(cipher.wordsAw, cipher.wordsAx, cipher.digestAZ, cipher.flagAl, side);
                    break;
            }
            int result;
            if ((result = initAlgorithm(cipher, 0, cipher.flagAX)) != 0)
            {
                return result;
            }
            // The compression id is masked to 0..255, so a stored byte of 244 is not read as a
            // negative value.
            return initAudioBlock(cipher, 0, cipher.flagAW & 0xff);
        }
        if (cipher.flagBc == 0)
        {
            return -121;
        }
        cipher.flagAF = cipher.flagBd;
        cipher.flagAG = cipher.flagBe;
        cipher.flagAH = cipher.flagBf;
        System.arraycopy(cipher.digestBg, 0, cipher.keyAI, 0, cipher.flagAl);
        System.arraycopy(cipher.digestBh, 0, cipher.keyAJ, 0, cipher.flagAh);
        System.arraycopy(cipher.digestBi, 0, cipher.keyAK, 0, cipher.flagAi);
        zeroBytes(cipher.keyAL, 8);
        switch (cipher.flagBf)
        {
            case 1:
                hmacMd5(cipher.wordsAM, cipher.wordsAN, cipher.digestBg, cipher.flagAl, side);
                break;
            case 2:
                hmacSha1(cipher.wordsAM, cipher.wordsAN, cipher.digestBg, cipher.flagAl, side);
                break;
        }
        int result;
        if ((result = initAlgorithm(cipher, 1, cipher.flagBe)) != 0)
        {
            return result;
        }
        return initAudioBlock(cipher, 1, cipher.flagBd & 0xff);
    }

    // Adds one to the 8-byte big-endian sequence number.
    protected static void incrementSequence(byte[] sequence)
    {
        // Example: a sequence ending in 0x00 0xff becomes 0x01 0x00. The carry can run through all
        // 8 bytes, and a sequence of all 0xff wraps to all zero. The loop always visits every
        // byte, adding a zero carry once nothing is left to propagate.
        int index = 7;
        int carry = 1;
        do
        {
            int sum = carry + (sequence[index] & 0xff);
            sequence[index] = (byte) sum;
            carry = sum >> 8 & 0xff;
        } while (--index >= 0);
    }

    /**
     * Computes the 16-byte MD5 record MAC into mac[macOffset..]. The inner state is cloned, then
     * the 8-byte sequence number and a header and payload taken from record are absorbed and the
     * digest finalised; the outer state then absorbs that digest. record begins with a 5-byte
     * header whose bytes 3 and 4 hold the payload length, followed by length payload bytes.
     */
    protected static void computeRecordMac(byte[] record, int length, byte[] mac, int macOffset, byte[] seq, int[] inner, int[] outer, int mode, int extra)
    {
        int[] state = new int[24];
        System.arraycopy(inner, 0, state, 0, 24);
        AudioBuffer.md5Update(state, seq, 0, 8);
        switch (mode)
        {
            // Mode 1 leaves out header bytes 1 and 2: it hashes byte 0, then length - 3 + 5 =
            // length + 2 bytes from offset 3, which are the length field and the payload.
            case 1:
                AudioBuffer.md5Update(state, record, 0, 1);
                AudioBuffer.md5Update(state, record, 3, length - 3 + 5);
                break;
            case 2:
                AudioBuffer.md5Update(state, record, 0, length + 5);
                break;
            default:
                // With extra > 0 the first extra payload bytes are left out. Example: length 100
                // and extra 16 write 0x00 0x54 into the length field, hash the 5 header bytes and
                // 84 payload bytes from offset 21, then restore 0x00 0x64.
                if (extra == 0)
                {
                    AudioBuffer.md5Update(state, record, 0, length + 5);
                    break;
                }
                int payloadLength = length - extra;
                // record is changed in place and restored before return, so no other code may read
                // it during the call.
                record[4] = (byte) payloadLength;
                record[3] = (byte) (payloadLength >> 8);
                AudioBuffer.md5Update(state, record, 0, 5);
                AudioBuffer.md5Update(state, record, extra + 5, payloadLength);
                record[4] = (byte) length;
                record[3] = (byte) (length >> 8);
                break;
        }
        // The inner digest is written into mac and read back as input to the outer state, so mac
        // needs 16 free bytes at macOffset.
        AudioBuffer.md5Final(state, mac, macOffset);
        System.arraycopy(outer, 0, state, 0, 24);
        AudioBuffer.md5Update(state, mac, macOffset, 16);
        AudioBuffer.md5Final(state, mac, macOffset);
    }

    /**
     * SHA-1 form of computeRecordMac with the same record layouts and modes. The result is 20
     * bytes, and mac must have room for them at macOffset.
     */
    protected static void computeRecordMacAlt(byte[] record, int length, byte[] mac, int macOffset, byte[] seq, int[] inner, int[] outer, int mode, int extra)
    {
        int[] state = new int[24];
        System.arraycopy(inner, 0, state, 0, 24);
        AwtUtils.updateDigest(state, seq, 0, 8);
        switch (mode)
        {
            case 1:
                AwtUtils.updateDigest(state, record, 0, 1);
                AwtUtils.updateDigest(state, record, 3, length - 3 + 5);
                break;
            case 2:
                AwtUtils.updateDigest(state, record, 0, length + 5);
                break;
            default:
                if (extra == 0)
                {
                    AwtUtils.updateDigest(state, record, 0, length + 5);
                    break;
                }
                int payloadLength = length - extra;
                record[4] = (byte) payloadLength;
                record[3] = (byte) (payloadLength >> 8);
                AwtUtils.updateDigest(state, record, 0, 5);
                AwtUtils.updateDigest(state, record, extra + 5, payloadLength);
                record[4] = (byte) length;
                record[3] = (byte) (length >> 8);
                break;
        }
        AwtUtils.finishDigest(state, mac, macOffset);
        System.arraycopy(outer, 0, state, 0, 24);
        AwtUtils.updateDigest(state, mac, macOffset, 20);
        AwtUtils.finishDigest(state, mac, macOffset);
    }

    /**
     * Feeds handshake bytes into both running hashes: roundKeysAn with MD5 and roundKeysAo with
     * SHA-1. The send helpers call it for each message they build and several parse paths call it
     * for received ones, so the Finished and CertificateVerify values cover the exchange in order.
     */
    protected static void updateCipherContexts(Cipher cipher, byte[] data, int offset, int length)
    {
        int[] innerState = cipher.roundKeysAn;
        int[] outerState = cipher.roundKeysAo;
        AudioBuffer.md5Update(innerState, data, offset, length);
        AwtUtils.updateDigest(outerState, data, offset, length);
    }

    /**
     * For the key exchanges that use key tables (flagAd 2 to 5), hands the two tables to
     * AudioBuffer.exportTable and stores its output as the premaster secret (bufferAb, sizeAa),
     * releasing the tables afterwards. On the server (flagD 0), tableU holds the client's value
     * and tableV the server's table. On the client, tableU holds the server's values and tableV
     * the client's table, which is created when absent and then kept in tableX for the
     * ClientKeyExchange.
     */
    private static int switchCipherContexts(Cipher cipher)
    {
        byte[][] hashOut = new byte[1][];
        int[] sizeOut = new int[1];
        HandlerTable table;
        HandlerTable table2;
        int sourceType;
        CertEntry peer;
        table = cipher.tableU;
        table2 = cipher.tableV;
        if (cipher.flagD == 0)
        {
            if (table == null || table2 == null)
            {
                return -1;
            }
            // The server clears its own timeoutHandler and takes the one received in tableU, so
            // exportTable sees the server's table with the client's value.
            MultiPrecisionMath.clear(table2.timeoutHandler);
            table2.timeoutHandler = table.timeoutHandler;
            table.timeoutHandler = null;
            AudioBuffer.releaseHandlerTable(table);
            cipher.tableU = null;
            if (AudioBuffer.exportTable(hashOut, sizeOut, table2) != 0)
            {
                return -21;
            }
            AudioBuffer.releaseHandlerTable(table2);
            cipher.tableV = null;
        }
        else
        {
            if (table == null)
            {
                return -1;
            }
            if (table2 == null)
            {
                // The client's new table takes its sizes from the server's readHandler and
                // connectHandler and copies their values; AudioBuffer.initTable then completes it.
                sourceType = table.readHandler.type;
                if ((table2 = AudioBuffer.createHandlerTable(sourceType, 0, table.connectHandler.type, sourceType, sourceType)) == null)
                {
                    return -20;
                }
                MultiPrecisionMath.copy(table2.readHandler, table.readHandler);
                MultiPrecisionMath.copy(table2.connectHandler, table.connectHandler);
                if (AudioBuffer.initTable(table2) != 0)
                {
                    return -21;
                }
                cipher.tableX = table2;
            }
            // In this direction tableU keeps the server's values but receives flushHandler from
            // the client's table, whose own reference is cleared so the value has a single owner.
            peer = table.flushHandler;
            table.flushHandler = table2.flushHandler;
            table2.flushHandler = null;
            MultiPrecisionMath.clear(peer);
            if (AudioBuffer.exportTable(hashOut, sizeOut, table) != 0)
            {
                return -22;
            }
            AudioBuffer.releaseHandlerTable(table);
            cipher.tableU = null;
            AudioBuffer.releaseHandlerTable(cipher.tableV);
            cipher.tableV = null;
        }
        // Ownership of the exported bytes passes to the Cipher. deriveMasterSecret wipes and drops
        // them.
        cipher.sizeAa = sizeOut[0];
        cipher.bufferAb = hashOut[0];
        return 0;
    }

    // With flagK == 1 the SSL 3.0 derivation is used, otherwise the TLS PRF.
    private static void deriveMasterSecret(Cipher cipher)
    {
        // Writes 48 bytes into bufferAc from the premaster secret (bufferAb, sizeAa bytes) and the
        // two randoms, then wipes the premaster secret. The SSL 3.0 branch makes three 16-byte
        // blocks; the TLS branch calls the PRF with the client random followed by the server
        // random as the seed.
        int blockIndex = 1;
        int outPos = 0;
        int rounds = 3;
        int size = cipher.sizeAa;
        byte[] seedA = cipher.keyY;
        byte[] seedB = cipher.keyZ;
        byte[] outBuf = cipher.bufferAc;
        byte[] hash = cipher.bufferAb;
        byte[] labelBuf = new byte[64];
        int[] state = new int[24];
        if (cipher.flagK == 1)
        {
            do
            {
                // fill is 'A' + blockIndex - 1, repeated blockIndex times: round 1 hashes "A",
                // round 2 "BB" and round 3 "CCC".
                byte fill = (byte) (blockIndex + 64);
                int labelPos = 0;
                int n = blockIndex;
                do
                {
                    labelBuf[labelPos++] = fill;
                }
                while (--n != 0);
                AwtUtils.initDigestState(state);
                AwtUtils.updateDigest(state, labelBuf, 0, blockIndex);
                AwtUtils.updateDigest(state, hash, 0, size);
                // keyZ holds the client random and keyY the server random, so the SHA-1 input is
                // label, premaster, client random, server random.
                AwtUtils.updateDigest(state, seedB, 0, 32);
                AwtUtils.updateDigest(state, seedA, 0, 32);
                AwtUtils.finishDigest(state, labelBuf, 0);
                AudioBuffer.md5Init(state);
                AudioBuffer.md5Update(state, hash, 0, size);
                AudioBuffer.md5Update(state, labelBuf, 0, 20);
                // Each round's MD5 over the premaster and the SHA-1 result fills the next 16
                // bytes: 0, 16 and 32.
                AudioBuffer.md5Final(state, outBuf, outPos);
                outPos += 16;
                blockIndex++;
            }
            while (--rounds != 0);
        }
        else
        {
            System.arraycopy(seedB, 0, labelBuf, 0, 32);
            System.arraycopy(seedA, 0, labelBuf, 32, 32);
            tlsPrf(hash, 0, size, masterSecretLabel, 13, labelBuf, 64, outBuf, 0, 48);
        }
        // The premaster secret is wiped here, so this must run exactly once per handshake, after
        // bufferAb has been set, and before expandKeyBlock needs the master secret.
        zeroBytes(hash, size);
        cipher.bufferAb = null;
        cipher.sizeAa = 0;
    }

    /**
     * Turns the master secret in bufferAc into a key block and spreads it over the pending MAC
     * secrets (digestAZ/digestBg), cipher keys (digestBa/digestBh) and IVs (digestBb/digestBi).
     * The block holds, in order, two MAC secrets of flagAl bytes, two keys of flagAe bytes and,
     * for block ciphers, two IVs of flagAi bytes. The client-write slice comes first in each pair,
     * so a server (flagD 0) stores it in the read-side fields and a client in the write-side ones.
     */
    private static void expandKeyBlock(Cipher cipher)
    {
        int blockIndex = 1;
        int ivSize = 0;
        int outPos = 0;
        byte[] seedA = cipher.keyY;
        byte[] seedB = cipher.keyZ;
        byte[] outBuf = cipher.bufferAc;
        byte[] labelBuf = new byte[64];
        byte[] keyBlock = new byte[144];
        byte[] ivBuf = new byte[16];
        int[] state = new int[24];
        int keyLen = cipher.flagAl & 0xff;
        int macLen = cipher.flagAe & 0xff;
        if (cipher.flagAg == 1)
        {
            ivSize = cipher.flagAi & 0xff;
        }
        // Precedence makes this (keyLen + macLen + ivSize) << 1. Example: flagAl 20, flagAe 16 and
        // IV 8 give 88 bytes, which fit in the 144-byte keyBlock.
        int total = keyLen + macLen + ivSize << 1;
        if (cipher.flagK == 1)
        {
            // rounds is total / 16 rounded up. Each round adds 16 bytes as in deriveMasterSecret,
            // but over the master secret with the server random before the client random.
            int rounds = (total + 16 - 1) / 16;
            do
            {
                byte fill = (byte) (blockIndex + 64);
                int labelPos = 0;
                int n = blockIndex;
                do
                {
                    labelBuf[labelPos++] = fill;
                }
                while (--n != 0);
                AwtUtils.initDigestState(state);
                AwtUtils.updateDigest(state, labelBuf, 0, blockIndex);
                AwtUtils.updateDigest(state, outBuf, 0, 48);
                AwtUtils.updateDigest(state, seedA, 0, 32);
                AwtUtils.updateDigest(state, seedB, 0, 32);
                AwtUtils.finishDigest(state, labelBuf, 0);
                AudioBuffer.md5Init(state);
                AudioBuffer.md5Update(state, outBuf, 0, 48);
                AudioBuffer.md5Update(state, labelBuf, 0, 20);
                AudioBuffer.md5Final(state, keyBlock, outPos);
                outPos += 16;
                blockIndex++;
            }
            while (--rounds != 0);
        }
        else
        {
            System.arraycopy(seedA, 0, labelBuf, 0, 32);
            System.arraycopy(seedB, 0, labelBuf, 32, 32);
            // The TLS seed is server random followed by client random, the reverse of the master
            // secret seed.
            tlsPrf(outBuf, 0, 48, keyExpansionLabel, 13, labelBuf, 64, keyBlock, 0, total);
        }
        byte[] writeKeyA;
        byte[] writeKeyB;
        byte[] macA;
        byte[] macB;
        byte[] ivA;
        byte[] ivB;
        if (cipher.flagD == 0)
        {
            writeKeyA = cipher.digestAZ;
            writeKeyB = cipher.digestBg;
            macA = cipher.digestBa;
            macB = cipher.digestBh;
            ivA = cipher.digestBb;
            ivB = cipher.digestBi;
        }
        else
        {
            writeKeyA = cipher.digestBg;
            writeKeyB = cipher.digestAZ;
            macA = cipher.digestBh;
            macB = cipher.digestBa;
            ivA = cipher.digestBi;
            ivB = cipher.digestBb;
        }
        // The first two slices are the MAC secrets, flagAl bytes each; they land in the fields
        // activateCipherState feeds to the HMAC setup.
        System.arraycopy(keyBlock, 0, writeKeyA, 0, keyLen);
        System.arraycopy(keyBlock, keyLen, writeKeyB, 0, keyLen);
        int macOffset = keyLen + keyLen;
        // flagAm 1 (the table's 'not export' field) takes the keys and IVs straight from the
        // block. Otherwise the final keys are derived from the block's shorter key material plus
        // the randoms: SSL 3.0 uses MD5, TLS the PRF labels. Each derived key is 16 bytes.
        if (cipher.flagAm == 1)
        {
            System.arraycopy(keyBlock, macOffset, macA, 0, macLen);
            int ivOffset = macOffset + macLen;
            System.arraycopy(keyBlock, ivOffset, macB, 0, macLen);
            int tailOffset = ivOffset + macLen;
            if (ivSize != 0)
            {
                System.arraycopy(keyBlock, tailOffset, ivA, 0, ivSize);
                System.arraycopy(keyBlock, tailOffset + ivSize, ivB, 0, ivSize);
            }
        }
        else if (cipher.flagK == 1)
        {
            // SSL 3.0 final keys: MD5 of key material, client random and server random for the
            // first key, and key material, server random and client random for the second. The IVs
            // are MD5 of the two randoms alone in the same two orders.
            AudioBuffer.md5Init(state);
            AudioBuffer.md5Update(state, keyBlock, macOffset, macLen);
            AudioBuffer.md5Update(state, seedB, 0, 32);
            AudioBuffer.md5Update(state, seedA, 0, 32);
            AudioBuffer.md5Final(state, macA, 0);
            int ivOffset = macOffset + macLen;
            AudioBuffer.md5Init(state);
            AudioBuffer.md5Update(state, keyBlock, ivOffset, macLen);
            AudioBuffer.md5Update(state, seedA, 0, 32);
            AudioBuffer.md5Update(state, seedB, 0, 32);
            AudioBuffer.md5Final(state, macB, 0);
            if (cipher.flagAg == 1)
            {
                AudioBuffer.md5Init(state);
                AudioBuffer.md5Update(state, seedB, 0, 32);
                AudioBuffer.md5Update(state, seedA, 0, 32);
                AudioBuffer.md5Final(state, ivA, 0);
                AudioBuffer.md5Init(state);
                AudioBuffer.md5Update(state, seedA, 0, 32);
                AudioBuffer.md5Update(state, seedB, 0, 32);
                AudioBuffer.md5Final(state, ivB, 0);
            }
        }
        else
        {
            System.arraycopy(seedB, 0, labelBuf, 0, 32);
            System.arraycopy(seedA, 0, labelBuf, 32, 32);
            // Each final key is PRF(key material, write-key label, client random + server random),
            // truncated to 16 bytes.
            tlsPrf(keyBlock, macOffset, macLen, clientWriteKeyLabel, 16, labelBuf, 64, macA, 0, 16);
            tlsPrf(keyBlock, macOffset + macLen, macLen, serverWriteKeyLabel, 16, labelBuf, 64, macB, 0, 16);
            if (cipher.flagAg == 1)
            {
                // The IV block uses an empty secret: halfLen is 0 and the secret is never read.
                // The 16 output bytes are split into the two IVs, which works for ivSize up to 8.
                tlsPrf(null, 0, 0, ivBlockLabel, 8, labelBuf, 64, ivBuf, 0, 16);
                System.arraycopy(ivBuf, 0, ivA, 0, ivSize);
                System.arraycopy(ivBuf, ivSize, ivB, 0, ivSize);
            }
        }
    }

    /**
     * Fills 36 bytes of seed with the CertificateVerify hashes: 16 bytes of MD5 and then 20 of
     * SHA-1 over the handshake so far. It works on copies, so the running hashes keep
     * accumulating. For SSL 3.0 each hash uses the two-step form with the master secret and 48
     * (MD5) or 40 (SHA-1) pad bytes; otherwise the plain digests are used.
     */
    private static void computeFinishedVerify(Cipher cipher, byte[] seed)
    {
        byte[] outBuf = cipher.bufferAc;
        int[] inner = new int[24];
        int[] outer = new int[24];
        System.arraycopy(cipher.roundKeysAn, 0, inner, 0, 24);
        System.arraycopy(cipher.roundKeysAo, 0, outer, 0, 24);
        if (cipher.flagK == 1)
        {
            byte[] ipad = new byte[48];
            byte[] opad = new byte[48];
            int pos = 48;
            do
            {
                pos--;
                ipad[pos] = 54;
                opad[pos] = 92;
            }
            while (pos != 0);
            AudioBuffer.md5Update(inner, outBuf, 0, 48);
            AudioBuffer.md5Update(inner, ipad, 0, 48);
            AudioBuffer.md5Final(inner, seed, 0);
            // The second SSL 3.0 step starts a fresh MD5 state over master secret, outer pad and
            // the first result, and writes over the same 16 bytes.
            AudioBuffer.md5Init(inner);
            AudioBuffer.md5Update(inner, outBuf, 0, 48);
            AudioBuffer.md5Update(inner, opad, 0, 48);
            AudioBuffer.md5Update(inner, seed, 0, 16);
            AudioBuffer.md5Final(inner, seed, 0);
            AwtUtils.updateDigest(outer, outBuf, 0, 48);
            AwtUtils.updateDigest(outer, ipad, 0, 40);
            AwtUtils.finishDigest(outer, seed, 16);
            AwtUtils.initDigestState(outer);
            AwtUtils.updateDigest(outer, outBuf, 0, 48);
            AwtUtils.updateDigest(outer, opad, 0, 40);
            AwtUtils.updateDigest(outer, seed, 16, 20);
            AwtUtils.finishDigest(outer, seed, 16);
        }
        else
        {
            AudioBuffer.md5Final(inner, seed, 0);
            AwtUtils.finishDigest(outer, seed, 16);
        }
    }

    /**
     * Writes the Finished value at out[offset]. For SSL 3.0 it writes 36 bytes, built like
     * computeFinishedVerify but with the 4-byte sender value hashed first. Otherwise it writes 12
     * bytes of PRF(master secret, finished label, MD5 + SHA-1 of the handshake). Side 0 picks the
     * server's value or label and any other side the client's. senderLen is 4 or 15 and also
     * serves as the label length.
     */
    private static void computeFinishedMessage(Cipher cipher, byte[] out, int offset, int side)
    {
        int cursor = offset;
        byte kind = cipher.flagK;
        String label = null;
        byte[] sender = null;
        byte[] outBuf = cipher.bufferAc;
        byte[] digest = new byte[36];
        int[] inner = new int[24];
        int[] outer = new int[24];
        System.arraycopy(cipher.roundKeysAn, 0, inner, 0, 24);
        System.arraycopy(cipher.roundKeysAo, 0, outer, 0, 24);
        int senderLen;
        if (side == 0)
        {
            if (kind == 1)
            {
                sender = emptyBytes;
                senderLen = 4;
            }
            else
            {
                label = serverFinishedLabel;
                senderLen = 15;
            }
        }
        else if (kind == 1)
        {
            sender = emptyBytes2;
            senderLen = 4;
        }
        else
        {
            label = clientFinishedLabel;
            senderLen = 15;
        }
        if (kind == 1)
        {
            byte[] ipad = new byte[48];
            byte[] opad = new byte[48];
            int pos = 48;
            do
            {
                pos--;
                ipad[pos] = 54;
                opad[pos] = 92;
            }
            while (pos != 0);
            AudioBuffer.md5Update(inner, sender, 0, senderLen);
            AudioBuffer.md5Update(inner, outBuf, 0, 48);
            AudioBuffer.md5Update(inner, ipad, 0, 48);
            AudioBuffer.md5Final(inner, out, offset);
            AudioBuffer.md5Init(inner);
            AudioBuffer.md5Update(inner, outBuf, 0, 48);
            AudioBuffer.md5Update(inner, opad, 0, 48);
            AudioBuffer.md5Update(inner, out, offset, 16);
            AudioBuffer.md5Final(inner, out, offset);
            cursor += 16;
            AwtUtils.updateDigest(outer, sender, 0, senderLen);
            AwtUtils.updateDigest(outer, outBuf, 0, 48);
            AwtUtils.updateDigest(outer, ipad, 0, 40);
            AwtUtils.finishDigest(outer, out, cursor);
            AwtUtils.initDigestState(outer);
            AwtUtils.updateDigest(outer, outBuf, 0, 48);
            AwtUtils.updateDigest(outer, opad, 0, 40);
            AwtUtils.updateDigest(outer, out, cursor, 20);
            AwtUtils.finishDigest(outer, out, cursor);
        }
        else
        {
            // The 36 bytes of handshake digests are the PRF seed; the label length is senderLen,
            // 15 characters.
            AudioBuffer.md5Final(inner, digest, 0);
            AwtUtils.finishDigest(outer, digest, 16);
            tlsPrf(outBuf, 0, 48, label, senderLen, digest, 36, out, offset, 12);
        }
    }

    /**
     * Scans a list that starts with its length in bytes (two bytes) followed by two-byte suite
     * ids. Returns 0 as soon as a listed suite has the 'not export' field set to 1, returns 1 when
     * none has, and returns -1 for a missing list, an empty or odd length, or a suite not found in
     * the table.
     */
    private static int containsSupportedSuite(byte[] data)
    {
        int pos = 0;
        if (data == null)
        {
            return -1;
        }
        int remaining = (data[0] & 0xff) << 8 | data[1] & 0xff;
        pos += 2;
        if (remaining == 0 || (remaining & 1) != 0)
        {
            return -1;
        }
        do
        {
            int index;
            if ((index = indexOfSymbol((byte) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff))) == -1)
            {
                return -1;
            }
            if ((byte) emptyText.charAt(index + 3) == 1)
            {
                return 0;
            }
            pos += 2;
            remaining -= 2;
        } while (remaining > 0);
        return 1;
    }

    /**
     * Sets nonceI to five minutes (300000 ms) from now when flag is nonzero. A zero flag leaves
     * the deadline unchanged, so callers clear nonceI themselves.
     */
    private static void refreshExpiry(Cipher cipher, int flag)
    {
        if (flag == 0)
        {
            return;
        }
        cipher.nonceI = System.currentTimeMillis() + 300000L;
    }

    /**
     * Appends a received chunk at the tail of pairBP/pairBQ. The chunk's next must already be
     * null, because the tail is used as it is.
     */
    protected static synchronized void appendPendingEntry(Cipher cipher, ChunkNode chunk)
    {
        if (cipher.pairBP == null)
        {
            cipher.pairBP = chunk;
        }
        else
        {
            cipher.pairBQ.next = chunk;
        }
        cipher.pairBQ = chunk;
    }

    // Drops the head entry and returns the entry that follows it.
    private static synchronized ChunkNode pollPendingEntry(Cipher cipher)
    {
        // The removed head's data is nulled, so a caller must finish copying from it first, as
        // retrieveData does. The result is the new head, or null when the queue is now empty.
        if (cipher == null)
        {
            return null;
        }
        ChunkNode chunk;
        if ((chunk = cipher.pairBP) == null)
        {
            return null;
        }
        ChunkNode next = chunk.next;
        chunk.data = null;
        cipher.pairBP = next;
        if (next == null)
        {
            cipher.pairBQ = null;
        }
        return next;
    }

    /**
     * Detaches the Cipher from its slot and wipes it. countR is set to 0 first, so a second call
     * returns at once. The slot counters change under the instance lock; then control op 4 is
     * issued with the slot and the alert code, and clearSessionState wipes the keys. A code of
     * -30000 is passed with flag value 1, any other with 0.
     */
    private void releaseSession(Cipher cipher, int flag)
    {
        int slot;
        synchronized (this)
        {
            if ((slot = cipher.countR) == 0)
            {
                return;
            }
            cipher.countR = 0;
            connections[slot - 1] = null;
            sessionCount--;
            if (sessionCount == 0)
            {
                activeCount2 = 0;
            }
            else if (slot == activeCount2)
            {
                // activeCount2 only drops by one when the highest slot is released. Free slots
                // below it are not searched, so it can stay above the real highest slot in use.
                activeCount2--;
            }
        }
        int flagValue;
        if (flag == -30000)
        {
            flagValue = 1;
        }
        else
        {
            flagValue = 0;
        }
        control(4, slot, null, flagValue, flag, cipher);
        clearSessionState(cipher);
    }

    private static synchronized void appendBuffer(Cipher cipher, ByteChain buffer)
    {
        // Queues an outgoing buffer. Data buffers (flags 0) go on engineBv, stamped with flagK.
        // Other kinds go on engineBt, stamped with flagK or, before a version is set (flagK 0),
        // with the highest version enabled in flagE: bit 4 gives 3, bit 2 gives 2, else 1.
        // sumChainLength compares the stamps when it adds up adjacent buffers.
        if (buffer.flags == 0)
        {
            buffer.type = cipher.flagK;
            if (cipher.engineBv == null)
            {
                cipher.engineBv = buffer;
            }
            else
            {
                cipher.engineBw.next = buffer;
            }
            cipher.engineBw = buffer;
            return;
        }
        byte type;
        if ((type = cipher.flagK) == 0)
        {
            if ((cipher.flagE & 4) != 0)
            {
                type = 3;
            }
            else if ((cipher.flagE & 2) != 0)
            {
                type = 2;
            }
            else
            {
                type = 1;
            }
        }
        buffer.type = type;
        if (cipher.engineBt == null)
        {
            cipher.engineBt = buffer;
        }
        else
        {
            cipher.engineBu.next = buffer;
        }
        cipher.engineBu = buffer;
    }

    /**
     * Unlinks the head of the data queue (which 0) or the handshake queue (any other value) and
     * returns the new head, not the removed buffer. null means the queue is now empty or already
     * was. Unlike pollPendingEntry, the removed buffer's data is left as it is.
     */
    protected static synchronized ByteChain pollBuffer(Cipher cipher, int which)
    {
        if (cipher == null)
        {
            return null;
        }
        ByteChain buffer;
        if (which == 0)
        {
            buffer = cipher.engineBv;
        }
        else
        {
            buffer = cipher.engineBt;
        }
        if (buffer == null)
        {
            return null;
        }
        ByteChain next = buffer.next;
        if (which == 0)
        {
            cipher.engineBv = next;
            if (next == null)
            {
                cipher.engineBw = null;
            }
        }
        else
        {
            cipher.engineBt = next;
            if (next == null)
            {
                cipher.engineBu = null;
            }
        }
        return next;
    }

    /**
     * Allocates a ByteChain with a size-byte array. For size 0 there is no array, and the caller
     * attaches its own encoded message later. type goes into flags, which appendBuffer uses to
     * pick the queue; type stays 0 until appendBuffer stamps it.
     */
    private static ByteChain newBuffer(int size, byte type)
    {
        byte[] data = null;
        ByteChain buffer = new ByteChain();
        if (size != 0)
        {
            data = new byte[size];
        }
        buffer.next = null;
        buffer.data = data;
        buffer.offset = 0;
        buffer.length = 0;
        buffer.flags = type;
        buffer.type = 0;
        return buffer;
    }

/**
 * SSL/TLS engine: builds and parses handshake messages for its connections.
 */

	private static Class cClass;

	/**
	 * Queues a 2-byte alert (level, description) on the handshake queue. Level 1 gives buffer kind
	 * 2 and level 2 kind 3. Description 255 with a level other than 1 gives kind 5 with no
	 * payload; release queues it when the connection is not established with a session id.
	 */
	protected void sendAlert(Cipher cipher, int alertValue, int alertLevel) {
		int dataLen = 2;
		int bufSize;
		if (alertLevel == 1) {
			bufSize = 2;
		}
		else if (alertValue != 255) {
			bufSize = 3;
		}
		else {
			bufSize = 5;
			dataLen = 0;
		}

		ByteChain buf;
		if ((buf = newBuffer(dataLen, (byte) bufSize)) == null) {
			releaseSession(cipher, -20000);
		}
		else {
			if (dataLen != 0) {
				buf.data[0] = (byte) alertLevel;
				buf.data[1] = (byte) alertValue;
				buf.length = 2;
			}
			appendBuffer(cipher, buf);
		}
	}

	/**
	 * Sums the lengths of consecutive buffers of the same kind, capped at 16384.
	 */
	protected static int sumChainLength(ByteChain chain, byte type) {
		int total = 0;
		ByteChain next = null;
		while (true) {
			// Example: three handshake buffers of 10000 bytes reach 20000 > 16384 and report
			// 16384. A following buffer of another kind, or one stamped with another version, ends
			// the run.
			total += chain.length;
			if (total > 16384) {
				return 16384;
			}
			if ((next = chain.next) == null) {
				return total;
			}
			if (next.flags != type || next.type != chain.type) {
				return total;
			}
			chain = next;
		}
	}

	/**
	 * Queues the one-byte ChangeCipherSpec body (value 1) as buffer kind 1. It is not fed to the
	 * handshake hashes, because it is not a handshake message.
	 */
	private static int sendChangeCipherSpec(Cipher cipher) {
		ByteChain buf;
		if ((buf = newBuffer(1, (byte) 1)) == null) {
			return -105;
		}
		else {
			buf.data[0] = 1;
			buf.length = 1;
			appendBuffer(cipher, buf);
			return 0;
		}
	}

	/**
	 * Builds a ClientHello and queues it: 4-byte header, version, 32-byte random, session id from
	 * workC, suite list and compression list. With tagM -1 the configured suite list
	 * (stateTable.macBuffer, two length bytes then ids) is copied; otherwise only tagM is offered,
	 * with list length 2. Likewise flagL -1 sends the configured compression list
	 * (stateTable.keyBuffer, a count byte then methods), otherwise the single method flagL.
	 */
	protected static int sendClientHello(Cipher cipher) {
		byte version = 1;
		int extLen = 2;
		int pos = 0;
		byte[] extensions = null;
		byte[] sessionIdBytes = null;
		// When modeT is 0 the stored session id length is cleared, so only a handshake started
		// with modeT set offers the id kept in workC.
		if (cipher.modeT == 0) {
			cipher.workC[0] = 0;
		}
		short ciphables;
		if ((ciphables = cipher.tagM) == -1) {
			if ((extensions = cipher.stateTable.macBuffer) == null) {
				return -1;
			}
			extLen = (extensions[0] & 0xff) << 8 | extensions[1] & 0xff;
		}
		byte compression;
		if ((compression = cipher.flagL) == -1) {
			if ((sessionIdBytes = cipher.stateTable.keyBuffer) == null) {
				return -1;
			}
			version = sessionIdBytes[0];
		}

		int sessionLen = cipher.workC[0] & 0xff;
		// Size is 4 header + 2 version + 32 random + 1 + id + 2 + suite bytes + 1 + methods, where
		// the local named version holds the compression method count (1 unless the configured list
		// is used). Example with no id, one suite and one method: 4+2+32+1+0+2+2+1+1 = 45.
		int totalLen = 4 + 2 + 32 + 1 + sessionLen + 2 + extLen + 1 + version;
		ByteChain buf;
		if ((buf = newBuffer(totalLen, (byte) 4)) == null) {
			return -105;
		}

		byte[] out;
		byte[] bytes = out = buf.data;
		pos++;
		bytes[0] = 1;
		int bodyLen;
		out[pos++] = 0;
		// The 24-bit body length excludes the 4-byte header. Its top byte is written as 0, so the
		// body must stay below 65536 bytes.
		out[pos++] = (byte) ((bodyLen = totalLen - 4) >> 8);
		out[pos++] = (byte) bodyLen;
		out[pos++] = 3;

		byte keyType = cipher.flagK;
		// With modeS set the version already held in flagK is offered (3, 2, 1 give minor 2, 1,
		// 0); anything else returns -2. Without it, the highest version enabled in flagE is
		// offered.
		if (cipher.modeS != 0) {
			int suite;
			if (keyType == 3) {
				suite = 2;
			}
			else if (keyType == 2) {
				suite = 1;
			}
			else {
				if (keyType != 1) {
					return -2;
				}
				suite = 0;
			}

			out[pos++] = (byte) suite;
		}
		else {
			int suite;
			if ((cipher.flagE & 4) != 0) {
				suite = 2;
			}
			else if ((cipher.flagE & 2) != 0) {
				suite = 1;
			}
			else {
				if ((cipher.flagE & 1) == 0) {
					return -2;
				}
				suite = 0;
			}

			out[pos++] = (byte) suite;
		}

		// 32-byte random: 4 bytes of time followed by 28 random bytes
		int timeSeconds = SecureSeeder.currentTimeSeconds();
		out[9] = (byte) timeSeconds;
		out[8] = (byte) (timeSeconds >> 8);
		out[7] = (byte) (timeSeconds >> 16);
		out[6] = (byte) (timeSeconds >> 24);
		if (SecureSeeder.nextBytes(out, 10, 28) != 0) {
			return -25;
		}
		// keyZ keeps the client random, which every later derivation reads.
		System.arraycopy(out, 6, cipher.keyZ, 0, 32);
		pos += 32;
		out[pos++] = (byte) sessionLen;

		if (sessionLen != 0) {
			System.arraycopy(cipher.workC, 1, out, pos, sessionLen);
			pos += sessionLen;
		}
		out[pos++] = (byte) (extLen >> 8);
		out[pos++] = (byte) extLen;

		if (extensions == null) {
			out[pos++] = (byte) (ciphables >> 8);
			out[pos++] = (byte) ciphables;
		}
		else {
			// The configured list is copied without its two length bytes, which were already
			// written from extLen.
			System.arraycopy(extensions, 2, out, pos, extLen);
			pos += extLen;
		}

		out[pos++] = (byte) version;
		if (sessionIdBytes == null) {
			out[pos++] = (byte) compression;
		}
		else {
			System.arraycopy(sessionIdBytes, 1, out, pos, version);
		}
		// On a renegotiation (modeT 1) both handshake hashes restart here, so they cover only the
		// new handshake, starting with this hello.
		if (cipher.modeT == 1) {
			AudioBuffer.reset(cipher.roundKeysAn);
			AwtUtils.initDigestState(cipher.roundKeysAo);
		}
		updateCipherContexts(cipher, out, 0, totalLen);
		buf.length = totalLen;
		appendBuffer(cipher, buf);
		// A handshake in progress on a live connection gets a fresh five-minute deadline in
		// nonceI.
		if (cipher.modeT != 0) {
			refreshExpiry(cipher, 1);
		}
		return 0;
	}

	/**
	 * Parses a ClientHello for the server, starting at msg[offset] with the type byte. It checks
	 * the lengths, keeps the client's minor version in flagJ and its random in keyZ, then chooses
	 * flagK, the first offered suite found in the configured list and the first offered
	 * compression method found in the configured list. Returns 0, or a negative code with
	 * alertDesc[0] and alertLevel[0] set: illegal_parameter (47) at level 2 by default,
	 * handshake_failure (40) once negotiation starts, internal_error (80) for an unsupported
	 * method.
	 */
	private static int processClientHello(Cipher cipher, byte[] msg, int offset, int len, int[] alertDesc, int[] alertLevel) {
		int pos = offset + 1;
		alertDesc[0] = 47;
		alertLevel[0] = 2;

		// Both high bytes of the 24-bit length must be 0, and the low byte must equal len - 4 and
		// be at least 38: version 2, random 32, id length 1, suite length 2 and method count 1.
		if (msg[pos] != 0 || msg[pos + 1] != 0) {
			return -150;
		}

		int sessionLen = msg[pos + 2] & 0xff;
		pos += 3;
		if ((len -= 4) <= 0 || len != sessionLen || sessionLen < 38) {
			return -150;
		}

		byte suiteType;
		// Only major version 3 with minor 0, 1 or 2 is accepted.
		if (msg[pos++] != 3) {
			return -151;
		}
		if ((suiteType = msg[pos++]) != 2 && suiteType != 1 && suiteType != 0) {
			return -151;
		}
		cipher.flagJ = suiteType;
		System.arraycopy(msg, pos, cipher.keyZ, 0, 32);
		pos += 32;
		len -= 34;

		int sidPos = pos;
		int sidLen;
		// The session id may be up to 32 bytes and must leave room for the suite length and the
		// method count.
		if ((sidLen = msg[sidPos] & 0xff) > 32 || sidLen > len - 2 - 1) {
			return -153;
		}

		int extPos = sidPos + (sidLen + 1);
		int extRemain = len - (sidLen + 1);
		int extStart = extPos;
		int extLen;
		// The suite list length must be nonzero and even, and fit in what is left of the body.
		if (((extLen = (msg[extStart] & 0xff) << 8 | msg[extStart + 1] & 0xff) == 0) || (extLen & 1) != 0) {
			return -150;
		}
		if (extLen > extRemain - 1) {
			return -150;
		}
		int cmPos = extStart + (extLen + 2);
		int cmRemain = extRemain - (extLen + 2);
		int cmCount = msg[cmPos] & 0xff;
		cmRemain--;
		if (cmCount == 0 || cmCount > cmRemain) {
			return -150;
		}

		// On an established connection (modeW 2) a new ClientHello only marks a renegotiation. The
		// hashes restart and nothing is negotiated in this call.
		if (cipher.modeW == 2) {
			if (cipher.modeT != 0) {
				cipher.nonceI = 0L;
			}
			else {
				cipher.modeT = 1;
				cipher.nonceI = 0L;
			}
			AudioBuffer.reset(cipher.roundKeysAn);
			AwtUtils.initDigestState(cipher.roundKeysAo);
			return 0;
		}

		cipher.modeS = 0;
		cipher.workC[0] = 0;
		if (cipher.modeS == 1) {
			cipher.flagAW = cipher.flagL;
			cipher.flagBd = cipher.flagL;
			cipher.flagAX = cipher.flagAf;
			cipher.flagBe = cipher.flagAf;
			cipher.flagAY = cipher.flagAk;
			cipher.flagBf = cipher.flagAk;
			return 0;
		}

		alertDesc[0] = 40;
		// The version is the highest one enabled in flagE that does not exceed the client's: bit 4
		// allows flagK 3, bit 2 flagK 2, bit 1 flagK 1. Example: client minor 1 with flagE 4|1
		// gives flagK 1, because bit 2 is off.
		if (suiteType == 2) {
			if ((cipher.flagE & 4) != 0) {
				cipher.flagK = 3;
			}
			else if ((cipher.flagE & 2) != 0) {
				cipher.flagK = 2;
			}
			else {
				if ((cipher.flagE & 1) == 0) {
					return -151;
				}
				cipher.flagK = 1;
			}
		}
		else if (suiteType == 1) {
			if ((cipher.flagE & 2) != 0) {
				cipher.flagK = 2;
			}
			else {
				if ((cipher.flagE & 1) == 0) {
					return -151;
				}
				cipher.flagK = 1;
			}
		}
		else {
			if ((cipher.flagE & 1) == 0) {
				return -151;
			}
			cipher.flagK = 1;
		}

		// For flagK 3, offered suites whose 'not export' field is 0 are skipped.
		int wantIndex = 0;
		if (cipher.flagK == 3) {
			wantIndex = 1;
		}

		// first offered suite that is also in the configured list
		byte[] keyBlocks = cipher.stateTable.macBuffer;
		int wantFlag = wantIndex;
		byte[] table = keyBlocks;
		int searchPos = extStart;
		byte[] msgCopy = msg;
		int scanPos = searchPos;
		int found;
		suiteSearch : {
			if (msgCopy == null || table == null) {
				found = -1;
				break suiteSearch;
			}
			int count = (msgCopy[searchPos] & 0xff) << 8 | msgCopy[searchPos + 1] & 0xff;
			scanPos += 2;
			int tableCount = (table[0] & 0xff) << 8 | table[1] & 0xff;
			if (count == 0 || tableCount == 0) {
				found = -1;
				break suiteSearch;
			}
			do {
				int candidate = (msgCopy[scanPos] & 0xff) << 8 | msgCopy[scanPos + 1] & 0xff;
				int symIdx;
				if (wantFlag == 0
						|| ((symIdx = indexOfSymbol((byte) candidate)) != -1 && (byte) emptyText.charAt(symIdx + 3) != 0)) {
					// The client's order decides: the first offered suite that also appears in the
					// configured list wins.
					if (SslUtil.contains(table, 1, candidate) != 0) {
						found = candidate;
						break suiteSearch;
					}
				}
				scanPos += 2;
			} while ((count -= 2) > 0);
			found = -1;
		}

		int suiteId;
		// A suite id of 0 also counts as no match and fails with -159.
		if ((suiteId = found) <= 0) {
			return -159;
		}
		cipher.tagM = (short) suiteId;
		loadCipherSuite(cipher, suiteId);

		// first offered compression method that is also in the configured list
		byte[] compList = cipher.stateTable.keyBuffer;
		int compPos = cmPos;
		byte[] msgCopy2 = msg;
		int compScan = compPos;
		int compFound;
		compSearch : {
			if (msgCopy2 == null || compList == null) {
				compFound = -1;
			}
			else {
				// The configured compression list starts with a count byte; a zero count matches
				// nothing.
				compScan++;
				int compCount = msgCopy2[compPos] & 0xff;
				byte compFirst = compList[0];
				if (compCount == 0 || compFirst == 0) {
					compFound = -1;
				}
				else {
					do {
						int compCandidate = msgCopy2[compScan++] & 0xff;
						if (SslUtil.contains(compList, 0, compCandidate) != 0) {
							compFound = compCandidate;
							break compSearch;
						}
					} while (--compCount != 0);
					compFound = -1;
				}
			}
		}

		int compChoice = compFound;
		if (compFound < 0) {
			return -161;
		}
		cipher.flagL = (byte) compChoice;
		// setCompressionMethod can still refuse a configured method not handled here, reported as
		// internal_error (80).
		if (setCompressionMethod(cipher, compChoice) != 0) {
			alertDesc[0] = 80;
			return -162;
		}
		// Both directions start from the same pending ids: compression flagL, cipher flagAf and
		// MAC flagAk. activateCipherState later moves them into the active state.
		cipher.flagAW = cipher.flagL;
		cipher.flagBd = cipher.flagL;
		cipher.flagAX = cipher.flagAf;
		cipher.flagBe = cipher.flagAf;
		cipher.flagAY = cipher.flagAk;
		cipher.flagBf = cipher.flagAk;
		return 0;
	}

	/**
	 * Rebuilds an SSLv2-format hello in the v3 layout and parses the result.
	 */
	private static int processV2ClientHello(Cipher cipher, byte[] msg, int offset, int[] alertDesc, int[] alertLevel) {
		// The v2 hello has its type at msg[2] and version at msg[3..4], followed by three 2-byte
		// lengths: cipher specs (3 bytes each), session id and challenge. Only specs whose first
		// two bytes are 0 are kept, as two-byte ids. The 16- to 32-byte challenge becomes the
		// right-aligned end of the 32-byte random, so a 16-byte challenge is preceded by 16 zero
		// bytes.
		alertDesc[0] = 47;
		alertLevel[0] = 2;

		int totalLen = (msg[5] & 0xff) << 8 | msg[6] & 0xff;
		int extra1 = (msg[7] & 0xff) << 8 | msg[8] & 0xff;
		int extra2 = (msg[9] & 0xff) << 8 | msg[10] & 0xff;
		if (totalLen < 3 || totalLen % 3 != 0) {
			return -150;
		}
		// A v2 session id is not supported and gives -153.
		if (extra1 != 0) {
			return -153;
		}
		if (extra2 < 16 || extra2 > 32) {
			return -150;
		}

		// offset is the end of the message, so it must equal the 11 header bytes plus the three
		// lengths exactly.
		if (offset != 11 + totalLen + extra1 + extra2) {
			return -150;
		}

		int entries = totalLen / 3;
		int scan = 11;
		int countLeft = entries;
		int matched = 0;
		do {
			if (msg[scan] == 0 && msg[scan + 1] == 0) {
				matched++;
			}
			scan += 3;
		} while (--countLeft != 0);
		if (matched == 0) {
			alertDesc[0] = 40;
			return -159;
		}

		// Size: 5-byte record header, 4-byte handshake header, 2 version, 32 random and 1 id
		// length (44 so far), then 2 + 2 * matched suite bytes and one compression method 0 with
		// its count.
		byte[] built;
		(built = new byte[44 + (matched << 1) + 2 + 1 + 1])[0] = 22;
		built[1] = msg[3];
		built[2] = msg[4];
		built[5] = 1;
		built[6] = 0;
		built[9] = msg[3];
		built[10] = msg[4];
		int certStart = 11 + (32 - extra2);
		System.arraycopy(msg, scan, built, certStart, extra2);
		int outPos = certStart + extra2;
		built[outPos++] = 0;
		built[outPos++] = (byte) ((matched << 1) >> 8);
		built[outPos++] = (byte) (matched << 1);

		int srcPos = 11;
		int srcLeft = entries;
		do {
			if (msg[srcPos] == 0 && msg[srcPos + 1] == 0) {
				built[outPos++] = msg[srcPos + 1];
				built[outPos++] = msg[srcPos + 2];
			}
			srcPos += 3;
		} while (--srcLeft != 0);

		built[outPos++] = 1;
		built[outPos++] = 0;
		int endPos = outPos;
		// outPos - 5 is the record length, and a further - 4 the handshake body length.
		built[3] = (byte) ((outPos -= 5) >> 8);
		built[4] = (byte) outPos;
		built[7] = (byte) ((outPos -= 4) >> 8);
		built[8] = (byte) outPos;
		// The original v2 bytes from msg[2], not the rebuilt hello, go into the handshake hashes.
		// processRecord therefore does its own hash update only for type 1.
		updateCipherContexts(cipher, msg, 2, offset - 2);
		// built starts with the record header, so parsing begins at offset 5, where the type byte
		// was written.
		return processClientHello(cipher, built, 5, endPos - 5, alertDesc, alertLevel);
	}

	/**
	 * Queues a handshake message of four zero bytes, a HelloRequest (type 0) with an empty body.
	 * It is not hashed, and when modeT is set the deadline is renewed.
	 */
	protected static int sendEmptyMessage(Cipher cipher) {
		ByteChain buf;
		if ((buf = newBuffer(4, (byte) 4)) == null) {
			return -105;
		}
		else {
			byte[] out;
			(out = buf.data)[0] = out[1] = out[2] = out[3] = 0;
			buf.length = 4;
			appendBuffer(cipher, buf);
			if (cipher.modeT != 0) {
				refreshExpiry(cipher, 1);
			}
			return 0;
		}
	}

	/**
	 * Queues the local Certificate message. The server (flagD 0) picks a chain by key exchange,
	 * loads the matching private key into engineR, tableV or paramT, and sets flagN bit 1;
	 * exchanges 4 and 5, or RSA export suites with keys over 1024 bits, also set bit 8 so a
	 * ServerKeyExchange follows. The client sends the chain chosen earlier in sizeP and sets bit
	 * 2. When sizeP is -1 it sends an empty list, or with SSL 3.0 a no_certificate (41) warning
	 * instead.
	 */
	private int sendCertificate(Cipher cipher) {
		byte[][] outBytes = new byte[1][];
		int[] outLen = new int[1];
		int[] outExtra = new int[1];
		ChainData[] chains = new ChainData[1];
		KeySlots[] keySlots = { null };
		HandlerSet[] kbCtx = { null };
		HandlerTable[] tableInfos = { null };
		chains[0] = null;
		byte keyD = cipher.flagD;
		byte keyK = cipher.flagK;
		ByteChain buf;
		if ((buf = newBuffer(0, (byte) 4)) == null) {
			return -105;
		}

		byte ad = cipher.flagAd;
		if (keyD == 0) {
			int mode;
			int mode2;
			switch (ad) {
				case 4:
					mode = 2;
					mode2 = 1;
					cipher.flagN |= 8;
					break;
				case 5:
					mode = 0;
					mode2 = 1;
					cipher.flagN |= 8;
					break;
				case 1:
					mode = 0;
					mode2 = 1;
					break;
				case 2:
				case 3:
					mode = 1;
					// For fixed-DH exchanges, 2 asks buildPathFromIndex for signature kind 2 and 3
					// for kind 0.
					mode2 = ad != 2 ? 0 : 2;
					break;
				default:
					return -280;
			}

			if (BufferPool.buildPathFromIndex(cipher.stateTable.owner, mode, mode2, outExtra, chains) != 0) {
				return -281;
			}
			cipher.sizeP = outExtra[0];
			Table table;
			int[] indices = (table = cipher.stateTable.owner).nodes;
			// The leaf entry is table.frames[nodes[sizeP + 3]]; sizeP keeps the chain position for
			// sendCertificateVerify.
			ConnectionState keyCtx = table.frames[indices[outExtra[0] + 3]];
			int readStatus;
			switch (mode) {
				case 2:
					readStatus = BufferPool.readLayoutU(keyCtx.privateKey, kbCtx);
					cipher.paramT = kbCtx[0];
					break;
				case 1:
					readStatus = BufferPool.readLayoutV(keyCtx.privateKey, tableInfos);
					cipher.tableV = tableInfos[0];
					break;
				default:
					readStatus = BufferPool.readLayoutN(keyCtx.privateKey, keySlots);
					cipher.engineR = keySlots[0];
					break;
			}

			// Only the chain is released on a key failure; no message has been queued yet.
			if (readStatus != 0) {
				BufferPool.releaseBlock(chains[0]);
				return -282;
			}

			// keys longer than 1024 bits set bit 3 of flagN
			if (ad == 1 && cipher.flagAm == 0) {
				if (RsaPadding.bitLength(keySlots[0]) > 1024) {
					cipher.flagN |= 8;
				}
			}
			if (BlockCodec.encodeToBytes(chains[0], outBytes, outLen) != 0) {
				BufferPool.releaseBlock(chains[0]);
				return -283;
			}

			byte[] hdr;
			(hdr = outBytes[0])[3] = (byte) (outLen[0] - 4);
			// The encoded chain reserves 4 bytes at its start. The 24-bit length goes into bytes
			// 1..3, and byte 0 is then overwritten with type 11.
			hdr[2] = (byte) ((outLen[0] - 4) >> 8);
			hdr[1] = (byte) ((outLen[0] - 4) >> 16);
			hdr[0] = (byte) ((outLen[0] - 4) >> 24);
			hdr[0] = 11;
			cipher.flagN |= 1;
		}
		else {
			int bad = 0;
			int sizeIdx = cipher.sizeP;
			Table table = cipher.stateTable.owner;
			if (sizeIdx < 0 || table == null) {
				bad = 1;
			}

			if (bad != 0) {
				if (keyK == 1) {
					sendAlert(cipher, 41, 1);
					return 0;
				}

				byte[] hdr;
				(hdr = new byte[7])[0] = 11;
				hdr[1] = hdr[2] = 0;
				// Empty Certificate: type 11, length 3 and a zero 3-byte list length, 7 bytes in
				// all.
				hdr[3] = 3;
				hdr[4] = hdr[5] = hdr[6] = 0;
				outBytes[0] = hdr;
				outLen[0] = 7;
			}
			else {
				cipher.flagN |= 2;
				int[] indices;
				int indexVal = (indices = table.nodes)[sizeIdx + 6];
				// With a fixed-DH exchange and a node field of 2 or 3 at nodes[sizeP + 6], the
				// client's DH key is loaded into tableV so switchCipherContexts can use it.
				if ((ad == 2 || ad == 3) && (indexVal == 2 || indexVal == 3)) {
					ConnectionState keyCtx = table.frames[indices[sizeIdx + 3]];
					int readStatus = BufferPool.readLayoutV(keyCtx.privateKey, tableInfos);
					if (readStatus != 0) {
						return -282;
					}
					cipher.tableV = tableInfos[0];
				}

				if (BufferPool.buildPathTo(table, sizeIdx, chains) != 0) {
					return -286;
				}
				if (BlockCodec.encodeToBytes(chains[0], outBytes, outLen) != 0) {
					BufferPool.releaseBlock(chains[0]);
					return -283;
				}

				byte[] hdr;
				(hdr = outBytes[0])[3] = (byte) (outLen[0] - 4);
				hdr[2] = (byte) ((outLen[0] - 4) >> 8);
				hdr[1] = (byte) ((outLen[0] - 4) >> 16);
				hdr[0] = (byte) ((outLen[0] - 4) >> 24);
				hdr[0] = 11;
			}
		}

		buf.data = outBytes[0];
		buf.length = outLen[0];
		// The message is hashed before it is queued, in sending order.
		updateCipherContexts(cipher, outBytes[0], 0, outLen[0]);
		appendBuffer(cipher, buf);
		BufferPool.releaseBlock(chains[0]);
		return 0;
	}

	/**
	 * Asks the application callback (session.method on session.target, found by the constructor)
	 * whether a chain whose checks failed may still be used. The chain is converted with
	 * BlockCodec.buildEntries, and the callback receives the remaining and original failure masks
	 * as low | high << 8, the entries, their count and a 20-byte buffer. Returns 1 only when the
	 * call succeeds and returns a positive value; a failed conversion or any reflection error
	 * gives 0.
	 */
	private static int checkUsagePolicy(Session session, ConnectionState[] ctxs, int count, int lowByte, int highByte) {
		int result = 0;
		byte[] data = new byte[20];
		SslBuffers[][] buffers = new SslBuffers[1][];
		if (BlockCodec.buildEntries(ctxs, count, buffers, data) != 0) {
			return 0;
		}

		int exc = 0;
		int code = lowByte & 0xff | (highByte & 0xff) << 8;
		Method method = session.method;
		try {
			result = ((Integer) method.invoke(session.target, new Integer(code), buffers[0], new Integer(count), data))
					.intValue();
		}
		catch (IllegalAccessException e) {
			exc = -4;
		}
		catch (IllegalArgumentException e) {
			exc = -5;
		}
		catch (InvocationTargetException e) {
			exc = -6;
		}
		BlockCodec.releaseEntries(buffers[0], count);
		// exc only records which exception occurred; any of them rejects the chain.
		return exc == 0 && result > 0 ? 1 : 0;
	}

	/**
	 * Matches a certificate against the session's scratch data with BufferPool.matchRecord, which
	 * reports through status[0]. Without scratch data status[0] is 1 and the call returns 0. It is
	 * static synchronized, so matches from different connections run one at a time.
	 */
	private static synchronized int deriveKeyMaterial(ConnectionState ctx, Cipher cipher, int[] status) {
		byte[] seed;
		if ((seed = cipher.stateTable.scratch) == null) {
			status[0] = 1;
			return 0;
		}
		else {
			return BufferPool.matchRecord(ctx, seed, status);
		}
	}

 private static String defaultLabel = "";
 private static String extraLabel = "";
 private static byte[] emptySeed = {};

 private int state = 0;
 private Cipher[] ciphers = null;
 private int cipherCount = 0;

 private static Class cachedOtherClass;

 /*
  Processes the peer's certificate message: checks the key type against the
  key exchange, builds the issuer chain, verifies it and stores the peer
  certificate. Returns 0 or a negative error code; pAlertDesc receives the
  alert description and pExpCode the alert level.
 */
 private static int processCertificate(Cipher pCipher, byte[] pRecord, int pLength,
                                   int[] pAlertDesc, int[] pExpCode)
 {
  int vNeedsParamCheck = 0;
  int[] vCount = new int[1];
  int[] vVerifyResult = new int[1];
  int[] vVerifyDetail = new int[1];
  int[] vCheckMask = new int[1];
  int[] vParseInfo = new int[1];
  int[] vPolicyFlags = new int[1];
  byte[][] vIdentity = new byte[1][];
  KeySlots[] vKeySlots = { null };
  HandlerSet[] vHandlerSets = { null };
  HandlerTable[] vHandlerTables = { null };
  ConnectionState[][] vRecords = new ConnectionState[1][];
  Table[] vTables = new Table[1];
  Session vSess = pCipher.stateTable;
  vPolicyFlags[0] = 0;
  // Defaults are illegal_parameter (47) at fatal level 2. Several failures below lower the level
  // to 1 (warning) on a server whose flagF lacks bit 4.
  pAlertDesc[0] = 47;
  pExpCode[0] = 2;
  // 3-byte length of the certificate list
  int vTotal = ((short) pRecord[3] & 0xff & 0xffff
    | ((short) pRecord[2] & 0xff) << 8 & 0xffff
    | ((short) pRecord[1] & 0xff) << 16
    | ((short) pRecord[0] & 0xff) << 8 << 16) & 0xffffff;
  // vTotal is the 24-bit length from the handshake header, with the type byte in pRecord[0] masked
  // off. It must equal the body size after the 4-byte header.
  pLength -= 4;
  if (vTotal != pLength)
  {
   return -210;
  }
  byte vEndpoint = pCipher.flagD;
  byte vVersion = pCipher.flagK;
  byte vAuthFlags = pCipher.flagF;
  byte vKeyExchange = pCipher.flagAd;
  // A body of 3 bytes or less holds only the zero list length. A server accepts it only for flagK
  // 2 when flagF bit 4 is clear, or bits 4 and 0x40 are both set; every other case fails with
  // no_certificate (41), -211 on a server and -212 on a client.
  if (vTotal <= 3)
  {
   // empty certificate list
   pAlertDesc[0] = 41;
   if (vEndpoint == 0)
   {
    if (vVersion == 2 && ((vAuthFlags & 4) == 0 || (vAuthFlags & 4) != 0 && (vAuthFlags & 0x40) != 0))
    {
     return 0;
    }
    return -211;
   }
   return -212;
  }
  int vRet;
  // (flags & 0x18) >> 3 selects the parsing option. Parse failures give bad_certificate (42).
  if ((vRet = BlockCodec.parseRecords(pRecord, pLength, vRecords, vCount, vParseInfo, (vSess.flags & 0x18) >> 3)) != 0)
  {
   pAlertDesc[0] = 42;
   if (vEndpoint == 0 && (vAuthFlags & 4) == 0)
   {
    pExpCode[0] = 1;
   }
   return -213;
  }
  ConnectionState[] vRecList = vRecords[0];
  ConnectionState vRecord = vRecList[0];
  int vRecCount = vCount[0];
  int vKeyType;
  // On the client the leaf's key type must fit the key exchange: 1 and 5 need type 0, 4 needs type
  // 2, and 2 and 3 need type 1 with algorithmId 2 for exchange 2 and 0 for exchange 3. A subtype
  // of 1 means any algorithmId is accepted.
  if (vEndpoint == 1)
  {
   int vKeySubtype;
   switch (vKeyExchange)
   {
   case 1:
    vKeyType = 0;
    vKeySubtype = 1;
    break;
   case 2:
   case 3:
    vKeyType = 1;
    vNeedsParamCheck = 1;
    if (vKeyExchange == 2)
    {
     vKeySubtype = 2;
     break;
    }
    vKeySubtype = 0;
    break;
   case 4:
    vKeyType = 2;
    vKeySubtype = 1;
    break;
   case 5:
    vKeyType = 0;
    vKeySubtype = 1;
    break;
   default:
    BufferPool.wipeFrames(vRecList, vRecCount);
    pAlertDesc[0] = 80;
    return -214;
   }
   if (vRecord.keyType != vKeyType || vKeySubtype != 1 && vRecord.algorithmId != vKeySubtype)
   {
    pAlertDesc[0] = 46;
    if (vEndpoint == 0 && (vAuthFlags & 4) == 0)
    {
     pExpCode[0] = 1;
    }
    BufferPool.wipeFrames(vRecList, vRecCount);
    return -215;
   }
  }
  else
  {
   // A server accepts any key type, except that RSA key exchange (1) refuses a type 1 certificate.
   vKeyType = vRecord.keyType;
   if (vKeyType == 1)
   {
    vNeedsParamCheck = 1;
   }
   if (vKeyExchange == 1 && vKeyType != 0 && vKeyType != 2)
   {
    pAlertDesc[0] = 46;
    if ((vAuthFlags & 4) == 0)
    {
     pExpCode[0] = 1;
    }
    BufferPool.wipeFrames(vRecList, vRecCount);
    return -215;
   }
  }
  // decode the public key according to its type
  switch (vKeyType)
  {
  case 0:
   // Each key type is decoded into its own field: 0 into engineQ, 1 into tableU, 2 into paramS.
   vRet = BufferPool.createPairFromBlock(vRecord.publicKey, vKeySlots);
   pCipher.engineQ = vKeySlots[0];
   break;
  case 1:
   vRet = BufferPool.createHandlerTableFromBlock(vRecord.publicKey, vHandlerTables);
   pCipher.tableU = vHandlerTables[0];
   break;
  case 2:
   vRet = BufferPool.createHandlerSetFromBlock(vRecord.publicKey, vHandlerSets);
   pCipher.paramS = vHandlerSets[0];
   break;
  default:
   break;
  }
  if (vRet != 0)
  {
   BufferPool.wipeFrames(vRecList, vRecCount);
   pAlertDesc[0] = 80;
   return -216;
  }
  // peerKeyType later tells processCertificateVerify whether to use engineQ or paramS.
  pCipher.peerKeyType = vKeyType;
  if (vNeedsParamCheck != 0 && vEndpoint == 0)
  {
   // the peer's parameters must match our own
   HandlerTable vPeerTable = vHandlerTables[0];
   HandlerTable vOwnTable = pCipher.tableV;
   // The nested test gives 1 unless both tables and both value pairs are present, nonzero and
   // equal, so any missing piece counts as a mismatch and fails with -217.
   int vMismatch = vPeerTable != null && vOwnTable != null
     ? (vPeerTable.readHandler != null && vOwnTable.readHandler != null
       ? (vPeerTable.readHandler.count != 0 && vOwnTable.readHandler.count != 0
         ? (vPeerTable.connectHandler != null && vOwnTable.connectHandler != null
           ? (vPeerTable.connectHandler.count != 0 && vOwnTable.connectHandler.count != 0
             ? (MultiPrecisionMath.compare(vPeerTable.readHandler, vOwnTable.readHandler) != 0
               ? 1
               : (MultiPrecisionMath.compare(vPeerTable.connectHandler, vOwnTable.connectHandler) != 0 ? 1 : 0))
             : 1)
           : 1)
         : 1)
       : 1)
     : 1;
   if (vMismatch != 0)
   {
    BufferPool.wipeFrames(vRecList, vRecCount);
    pAlertDesc[0] = 46;
    if ((vAuthFlags & 4) == 0)
    {
     pExpCode[0] = 1;
    }
    return -217;
   }
  }
  int vVerifyOptions;
  // Bit 0x20 of the session flags clears verify option 1. A policy setting of 1 or 2 in bits 10-11
  // adds option 2.
  if ((vSess.flags & 0x20) != 0)
  {
   vVerifyOptions = 0;
  }
  else
  {
   vVerifyOptions = 1;
  }
  int vPolicyBits;
  if ((vPolicyBits = vSess.policyBits >> 10 & 3) == 1 || vPolicyBits == 2)
  {
   vVerifyOptions |= 2;
  }
  vVerifyResult[0] = 0;
  vCheckMask[0] = 3;
  // With verifyMode bit 1, the chain is first checked against a table built from issuers found
  // through AudioBuffer.findIssuers. The session's trust table is tried afterwards unless
  // verifyMode bit 2 is set.
  if ((vSess.verifyMode & 1) != 0)
  {
   // build a table from the issuers found in the issuer store
   Table vStore = vSess.owner;
   int vChainCount = vCount[0];
   int vPrevPrimary = 0;
   int vPrevTotal = 0;
   int vDepth = 0;
   int[] vIssuerCount = new int[1];
   int[] vSize = new int[1];
   int[] vEntryLength = new int[1];
   ConnectionState[] vIssuerCert = new ConnectionState[1];
   byte[][] vIssuerData = { null };
   Table[] vBuiltTable = new Table[1];
   Table vTable = null;
   int[] vPath = null;
   byte[][] vEntryData = new byte[1][];
   byte[][] vEncoded = new byte[1][];
   ChainData vChain = null;
   ChainData vRawChain = null;
   ChainData[] vNewChain = new ChainData[1];
   ChainData[] vNewRawChain = new ChainData[1];
   byte[] vNoBytes = {};
   int vChainRet;
   if (vRecList == null)
   {
    vChainRet = -1;
   }
   else if (vChainCount > 0)
   {
    vTables[0] = null;
    int vIndex = vChainCount;
    int vStatus;
    // Certificates are taken from the end of the received list to its start. Each issuer found is
    // appended to a growing chain, and a new index table is built after each addition.
    do
    {
     vIndex--;
     ConnectionState vCert = vRecList[vIndex];
     vIssuerData[0] = null;
     vIssuerCount[0] = 0;
     vSize[0] = 0;
     DataBuffer vRange = vCert.encoded.items[0];
     // The first findIssuers call passes no buffer and only returns the issuer count and the size
     // needed. The second call fills a buffer 2 bytes larger than that size.
     vStatus = AudioBuffer.findIssuers(vStore, vRange.data, vRange.offset, vRange.length, null, vIssuerCount, vSize);
     int vFound = vIssuerCount[0];
     int vNeeded = vSize[0];
     if (vStatus < 0)
     {
      break;
     }
     if (vFound > 0)
     {
      vNeeded += 2;
      vIssuerData[0] = new byte[vNeeded];
      vIssuerCount[0] = 0;
      vSize[0] = vNeeded;
      DataBuffer vCertRange = vCert.encoded.items[0];
      vStatus = AudioBuffer.findIssuers(vStore, vCertRange.data, vCertRange.offset, vCertRange.length,
        vIssuerData, vIssuerCount, vSize);
      int vFoundCount = vIssuerCount[0];
      int vDataLength = vSize[0];
      if (vStatus >= 0)
      {
       if (vFoundCount > 0 && vDataLength > 0)
       {
        vStatus = 0;
        byte[] vData = vIssuerData[0];
        int vRemaining = vFoundCount;
        // walk the issuers from the last one found back to the first
        while (vRemaining > 0)
        {
         // Each issuer item is a 4-byte big-endian length followed by its bytes. The scan stops on
         // item number vRemaining, so items are used from the last to the first. A length running
         // past vDataLength gives -6117.
         int vPos = 0;
         int vItemLength = 0;
         int vOffset = 0;
         while (vPos < vRemaining)
         {
          if (vOffset + 4 > vDataLength)
          {
           vStatus = -6117;
           break;
          }
          vItemLength = (short) vData[vOffset + 3] & 0xff & 0xffff
            | ((short) vData[vOffset + 2] & 0xff) << 8 & 0xffff
            | ((short) vData[vOffset + 1] & 0xff) << 16
            | ((short) vData[vOffset] & 0xff) << 8 << 16;
          vOffset += 4;
          if (vOffset + vItemLength > vDataLength)
          {
           vStatus = -6117;
           break;
          }
          if (++vPos == vRemaining)
          {
           vStatus = 1;
           continue;
          }
          vOffset += vItemLength;
         }
         if (vStatus < 0)
         {
          break;
         }
         vRemaining--;
         if ((vStatus = BufferPool.parse(vData, vOffset, vItemLength, vIssuerCert)) != 0)
         {
          break;
         }
         int vSelfIssued;
         // Bit 1 of the parsed issuer's flags selects which growth rule applies below.
         if ((vIssuerCert[0].flags & 1) == 0)
         {
          vSelfIssued = 0;
         }
         else
         {
          vSelfIssued = 1;
         }
         if (vTable != null)
         {
          vPrevPrimary = vTable.countD;
          vPrevTotal = vTable.countD + vTable.countE + vTable.countG
            + vTable.countH + vTable.countI + vTable.countJ;
         }
         if ((vStatus = AudioBuffer.encode(vIssuerCert[0], vEncoded, vSize)) < 0)
         {
          break;
         }
         int vEncodedLength = vSize[0];
         if ((vStatus = AudioBuffer.wrap(vEncoded[0], vEncodedLength, -1, -1, vRemaining, vEncoded, vSize)) < 0)
         {
          break;
         }
         byte[] vWrapped = vEncoded[0];
         int vWrappedLength = vSize[0];
         vEntryData[0] = null;
         vEntryLength[0] = -1;
         DataBuffer vIssuerRange = vIssuerCert[0].encoded.items[0];
         // The entry goes to position vDepth of a chain one longer than before, after copying the
         // earlier entries. The wrapped bytes go into a parallel raw chain.
         if ((vStatus = BufferPool.compressPayload(vIssuerRange.data, vIssuerRange.offset, vIssuerRange.length,
           vDepth + 1, vWrapped, vWrappedLength, 5, vEntryData, vEntryLength)) != 0
           || (vStatus = BufferPool.allocBlock(vNewChain, vDepth + 1)) != 0
           || vChain != null && (vStatus = BufferPool.copyBlockRange(vChain, 0, vNewChain[0], 0, vDepth, 0)) != 0)
         {
          break;
         }
         DataBuffer vSlot = vNewChain[0].items[vDepth];
         vSlot.data = vEntryData[0];
         vSlot.offset = 0;
         vSlot.length = vEntryLength[0];
         if ((vStatus = BufferPool.allocBlock(vNewRawChain, vDepth + 1)) != 0
           || vRawChain != null && (vStatus = BufferPool.copyBlockRange(vRawChain, 0, vNewRawChain[0], 0, vDepth, 0)) != 0)
         {
          break;
         }
         DataBuffer vRawSlot = vNewRawChain[0].items[vDepth];
         vRawSlot.data = vWrapped;
         vRawSlot.offset = 0;
         vRawSlot.length = vWrappedLength;
         // vPath records the depth of each added entry, copied forward on every addition.
         int[] vNewPath = new int[vDepth + 1];
         int vIdx = 0;
         if (vPath != null)
         {
          for (; vIdx < vDepth; vIdx++)
          {
           vNewPath[vIdx] = vPath[vIdx];
          }
         }
         vNewPath[vIdx] = vDepth + 1;
         vStatus = BufferPool.buildDefaultIndex(vNewChain[0], vNoBytes, vBuiltTable);
         vTable = vBuiltTable[0];
         if (vStatus == 0)
         {
          // each added issuer must enlarge the table
          if (vSelfIssued != 0)
          {
           // With the flag bit set, countD must grow; without it, countD must stay the same. In
           // both cases the sum of the six counts must grow, otherwise -6118 stops the loop.
           if (vTable.countD <= vPrevPrimary)
           {
            vStatus = -6118;
            break;
           }
          }
          else if (vTable.countD != vPrevPrimary)
          {
           vStatus = -6118;
           break;
          }
          if (vTable.countD + vTable.countE + vTable.countG
            + vTable.countH + vTable.countI + vTable.countJ <= vPrevTotal)
          {
           vStatus = -6118;
           break;
          }
          // Only after the checks pass do the new chains replace the old ones, which are released.
          BufferPool.releaseBlock(vChain);
          BufferPool.releaseBlock(vRawChain);
          vChain = vNewChain[0];
          vNewChain[0] = null;
          vRawChain = vNewRawChain[0];
          vNewRawChain[0] = null;
          vPath = vNewPath;
          vDepth++;
          continue;
         }
         break;
        }
        if (vStatus >= 0)
        {
         continue;
        }
        break;
       }
       // findIssuers succeeded but returned no usable data, which gives -6116.
       vStatus = -6116;
      }
      break;
     }
    } while (vIndex > 0);
    vIssuerData[0] = null;
    if (vChain != null)
    {
     vChain.type |= 1;
     BufferPool.releaseBlock(vChain);
    }
    if (vRawChain != null)
    {
     vRawChain.type |= 1;
     BufferPool.releaseBlock(vRawChain);
    }
    // If no certificate had any issuer in the store, vTable stays null, the check below is skipped
    // and only the session's trust table is used.
    if (vStatus >= 0)
    {
     vTables[0] = vTable;
    }
    vChainRet = vStatus;
   }
   else
   {
    vChainRet = -6115;
   }
   // A failure while building the issuer table is reported as internal_error (80) with -218.
   if (vChainRet < 0)
   {
    BufferPool.wipeFrames(vRecList, vRecCount);
    pAlertDesc[0] = 80;
    return -218;
   }
   if (vTables[0] != null)
   {
    if (BufferPool.verifyChain(vRecList, vCount[0], vTables[0], vVerifyOptions, vCheckMask, vVerifyResult, vVerifyDetail) != 0)
    {
     BufferPool.wipeFrames(vRecList, vRecCount);
     BufferPool.release(vTables[0]);
     pAlertDesc[0] = 80;
     return -218;
    }
    // A successful verification also runs prepareRequest, which may replace vCheckMask[0] and
    // vPolicyFlags[0] with the flags from SslParser.
    if (vVerifyResult[0] == 0
      && prepareRequest(pCipher, vSess, vRecList, vCount[0], vTables[0], vCheckMask[0], vCheckMask, vPolicyFlags) != 0)
    {
     BufferPool.wipeFrames(vRecList, vRecCount);
     BufferPool.release(vTables[0]);
     pAlertDesc[0] = 80;
     return -228;
    }
    BufferPool.release(vTables[0]);
   }
  }
  // fall back to the session's trust table
  if ((vVerifyResult[0] != 0 || vCheckMask[0] != 0) && (vSess.verifyMode & 2) == 0)
  {
   // The fallback starts with the check mask at 2, the same way the first pass started with 3.
   vVerifyResult[0] = 0;
   vCheckMask[0] = 2;
   if (BufferPool.verifyChain(vRecList, vCount[0], pCipher.stateTable.owner, vVerifyOptions, vCheckMask, vVerifyResult, vVerifyDetail) != 0)
   {
    BufferPool.wipeFrames(vRecList, vRecCount);
    pAlertDesc[0] = 80;
    return -218;
   }
   if (vVerifyResult[0] == 0
     && prepareRequest(pCipher, vSess, vRecList, vCount[0], pCipher.stateTable.owner, vCheckMask[0], vCheckMask, vPolicyFlags) != 0)
   {
    BufferPool.wipeFrames(vRecList, vRecCount);
    pAlertDesc[0] = 80;
    return -228;
   }
  }
  if (vVerifyResult[0] != 0)
  {
   BufferPool.wipeFrames(vRecList, vRecCount);
   pAlertDesc[0] = 46;
   if (vEndpoint == 0 && (vAuthFlags & 4) == 0)
   {
    pExpCode[0] = 1;
   }
   // Verification errors -1 to -15 map to -341 to -355; any other value gives -219.
   if (vVerifyResult[0] < 0 && vVerifyResult[0] >= -15)
   {
    return -340 + vVerifyResult[0];
   }
   return -219;
  }
  int vFailMask;
  // A zero mask means every check passed. The subject identity and a copy of the leaf go into
  // bufferO and bufferP/countQ for read(), and flagN gets bit 2 on a server or bit 1 on a client.
  if ((vFailMask = vCheckMask[0]) == 0)
  {
   if (BufferPool.encodeIdentity(vRecord.subjectName, vIdentity) == 0)
   {
    pCipher.bufferO = vIdentity[0];
   }
   DataBuffer vRange = vRecord.encoded.items[0];
   byte[] vCopy = new byte[vRange.length];
   System.arraycopy(vRange.data, vRange.offset, vCopy, 0, vRange.length);
   pCipher.bufferP = vCopy;
   pCipher.countQ = vRange.length;
   // flagF bit 8, bit 4 with 0x10, or bit 4 with 0x20 require matching the leaf against the
   // session scratch data. Bits 8 and 0x10 reject on a nonzero match status, bit 0x20 on a zero
   // one, each with access_denied (49) and -221, -222 or -223.
   if ((vAuthFlags & 8) != 0 || (vAuthFlags & 0x14) == 20 || (vAuthFlags & 0x24) == 36)
   {
    int vKeyRet = deriveKeyMaterial(vRecList[0], pCipher, vCheckMask);
    if (vKeyRet != 0)
    {
     BufferPool.wipeFrames(vRecList, vRecCount);
     pAlertDesc[0] = 80;
     return -220;
    }
    if ((vAuthFlags & 8) != 0 && vCheckMask[0] != 0
      || (vAuthFlags & 4) != 0 && ((vAuthFlags & 0x10) != 0 && vCheckMask[0] != 0 || (vAuthFlags & 0x20) != 0 && vCheckMask[0] == 0))
    {
     BufferPool.wipeFrames(vRecList, vRecCount);
     pAlertDesc[0] = 49;
     if ((vAuthFlags & 8) != 0)
     {
      return -221;
     }
     if ((vAuthFlags & 0x10) != 0)
     {
      return -222;
     }
     return -223;
    }
   }
   if (vEndpoint == 0)
   {
    pCipher.flagN |= 2;
   }
   else
   {
    pCipher.flagN |= 1;
   }
   BufferPool.wipeFrames(vRecList, vRecCount);
   return 0;
  }
  // decide from the session policy whether the failed checks may be ignored
  int vMask = vFailMask;
  // Each failed bit has a 2-bit setting in policyBits: bit 2 in bits 10-11, 8 in 12-13, 4 in 0-1,
  // 0x10 in 8-9, 0x20 in 6-7, 0x80 in 2-3, 0x40 in 4-5. A setting other than 1 or 2 rejects at
  // once. Setting 2 clears the bit without a callback, and setting 1 keeps it and makes the
  // callback decide. Bit 2 needs the callback with either setting. Example: mask 0x0c with both
  // settings 2 is accepted directly.
  int vNeedsPolicy = 0;
  int vOriginalMask = vMask;
  int vAccepted;
  policy:
  {
   if (pCipher == null)
   {
    vAccepted = 0;
   }
   else
   {
    Session vSession = pCipher.stateTable;
    short vPolicy = vSession.policyBits;
    if ((vMask & 2) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy >> 10 & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
      break policy;
     }
     vNeedsPolicy = 1;
    }
    if ((vMask & 8) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy >> 12 & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
      break policy;
     }
     if (vSetting == 1)
     {
      vNeedsPolicy = 1;
     }
     else
     {
      vMask &= ~8;
     }
    }
    if ((vMask & 4) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
      break policy;
     }
     if (vSetting == 1)
     {
      vNeedsPolicy |= 1;
     }
     else
     {
      vMask &= ~4;
     }
    }
    if ((vMask & 0x10) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy >> 8 & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
      break policy;
     }
     if (vSetting == 1)
     {
      vNeedsPolicy |= 1;
     }
     else
     {
      vMask &= ~0x10;
     }
    }
    if ((vMask & 0x20) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy >> 6 & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
      break policy;
     }
     if (vSetting == 1)
     {
      vNeedsPolicy |= 1;
     }
     else
     {
      vMask &= ~0x20;
     }
    }
    if ((vMask & 0x80) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy >> 2 & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
      break policy;
     }
     if (vSetting == 1)
     {
      vNeedsPolicy |= 1;
     }
     else
     {
      vMask &= ~0x80;
     }
    }
    if ((vMask & 0x40) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy >> 4 & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
     }
     else
     {
      if (vSetting == 1)
      {
       vNeedsPolicy |= 1;
      }
      else
      {
       vMask &= ~0x40;
      }
      vAccepted = vNeedsPolicy == 0 ? 1
        : vSession.method == null ? 0 : checkUsagePolicy(vSession, vRecList, vRecCount, vMask, vOriginalMask);
     }
    }
    else
    {
     vAccepted = vNeedsPolicy == 0 ? 1
       : vSession.method == null ? 0 : checkUsagePolicy(vSession, vRecList, vRecCount, vMask, vOriginalMask);
    }
   }
  }
  // Accepted despite failures: the same bookkeeping as the clean path, without the flagF match
  // check.
  if (vAccepted != 0)
  {
   if (vEndpoint == 0)
   {
    pCipher.flagN |= 2;
   }
   else
   {
    pCipher.flagN |= 1;
   }
   ConnectionState vLeaf = vRecList[0];
   if (BufferPool.encodeIdentity(vLeaf.subjectName, vIdentity) == 0)
   {
    pCipher.bufferO = vIdentity[0];
   }
   DataBuffer vRange = vLeaf.encoded.items[0];
   byte[] vCopy = new byte[vRange.length];
   System.arraycopy(vRange.data, vRange.offset, vCopy, 0, vRange.length);
   pCipher.bufferP = vCopy;
   pCipher.countQ = vRange.length;
   BufferPool.wipeFrames(vRecList, vRecCount);
   return 0;
  }
  BufferPool.wipeFrames(vRecList, vRecCount);
  // On rejection the alert comes from the first failed bit in this order: 2 gives unknown_ca (48),
  // or bad_certificate (42) for flagK 1; 8 gives certificate_unknown (46); 4 gives
  // certificate_revoked (44); any of 0xf0 gives certificate_expired (45).
  if (vEndpoint == 0 && (vAuthFlags & 4) == 0)
  {
   pExpCode[0] = 1;
  }
  pAlertDesc[0] = 46;
  if ((vFailMask & 2) != 0)
  {
   if (vVersion != 1)
   {
    pAlertDesc[0] = 48;
   }
   else
   {
    pAlertDesc[0] = 42;
   }
   return -224;
  }
  if ((vFailMask & 8) != 0)
  {
   pAlertDesc[0] = 46;
   int vFlags;
   // The lowest set bit of vPolicyFlags picks -202 to -209, with bits 0x20 to 0x100 sharing -207;
   // no bit gives -229.
   if ((vFlags = vPolicyFlags[0]) == 0)
   {
    return -229;
   }
   if ((vFlags & 1) != 0)
   {
    return -202;
   }
   if ((vFlags & 2) != 0)
   {
    return -203;
   }
   if ((vFlags & 4) != 0)
   {
    return -204;
   }
   if ((vFlags & 8) != 0)
   {
    return -205;
   }
   if ((vFlags & 0x10) != 0)
   {
    return -206;
   }
   if ((vFlags & 0x1e0) != 0)
   {
    return -207;
   }
   if ((vFlags & 0x200) != 0)
   {
    return -208;
   }
   if ((vFlags & 0x400) != 0)
   {
    return -209;
   }
   return -229;
  }
  if ((vFailMask & 4) != 0)
  {
   pAlertDesc[0] = 44;
   return -225;
  }
  if ((vFailMask & 0xf0) != 0)
  {
   pAlertDesc[0] = 45;
   return -226;
  }
  return -227;
 }

 private static int sendCertificateRequest(Cipher pCipher)
 {
  // Queues a CertificateRequest: certificate type bytes chosen by key exchange, followed by the CA
  // names BlockCodec encodes from stateTable.bufferSource. Exchanges 1 and 5 send types 1, 2;
  // exchange 2 sends 4, 2, 1; exchange 3 sends 3, 1, 2; exchange 4 sends 2, 1. vPost counts the
  // count byte plus the types.
  byte[] vHead = new byte[4];
  byte[][] vBytes = new byte[1][];
  int[] vLenTo = new int[1];
  int vPost;
  // leading byte is the count of the type bytes that follow
  switch (pCipher.flagAd)
  {
  case 1:
  case 5:
   vHead[0] = 2;
   vHead[1] = 1;
   vHead[2] = 2;
   vPost = 3;
   break;
  case 2:
   vHead[0] = 3;
   vHead[1] = 4;
   vHead[2] = 2;
   vHead[3] = 1;
   vPost = 4;
   break;
  case 3:
   vHead[0] = 3;
   vHead[1] = 3;
   vHead[2] = 1;
   vHead[3] = 2;
   vPost = 4;
   break;
  case 4:
   vHead[0] = 2;
   vHead[1] = 2;
   vHead[2] = 1;
   vPost = 3;
   break;
  default:
   return -290;
  }
  ByteChain vRecord;
  if ((vRecord = newBuffer(0, (byte) 4)) == null)
  {
   return -105;
  }
  int vFlag = 0;
  if ((pCipher.flagF & 4) != 0)
  {
   vFlag = 1;
  }
  // encodeWithOffset leaves vPost + 4 bytes free at the front for the header and the type list.
  // vFlag passes flagF bit 4.
  if (BlockCodec.encodeWithOffset(pCipher.stateTable.bufferSource, vPost + 4, vBytes, vLenTo, vFlag) != 0)
  {
   return -291;
  }
  byte[] vMessage = vBytes[0];
  int vLength = vLenTo[0];
  vMessage[3] = (byte) (vLength - 4);
  vMessage[2] = (byte) (vLength - 4 >> 8);
  vMessage[1] = (byte) (vLength - 4 >> 16);
  vMessage[0] = (byte) (vLength - 4 >> 24);
  // the message type replaces the top length byte
  vMessage[0] = 13;
  // The type list is copied in after the length fields are set, so the header trick does not
  // overwrite it.
  System.arraycopy(vHead, 0, vMessage, 4, vPost);
  vRecord.data = vMessage;
  vRecord.length = vLength;
  updateCipherContexts(pCipher, vMessage, 0, vLength);
  appendBuffer(pCipher, vRecord);
  return 0;
 }

    /*--------------------------------------------------------------*/

    private static int sendServerKeyExchange(Cipher cipher) {
        // Builds and queues ServerKeyExchange. For flagAd 1 it generates a temporary RSA key with
        // public exponent 65537 and sends its modulus and exponent. For 4 and 5 it generates fresh
        // prime, subprime and generator values of stateTable.primeBits/subprimeBits, makes a key
        // pair with initTable, and sends prime, generator and public value. The parameters are
        // signed over client random, server random and parameters: RSA over MD5 and SHA-1 for 1
        // and 5, and over SHA-1 with paramT for 4.
        int[] len = new int[1];
        byte[] hash = new byte[36];
        int[] md5State = new int[24];
        int[] shaState = new int[24];
        HandlerTable[] destTable = {null};
        ByteChain basket;
        if ((basket = newBuffer(0, (byte) 4)) == null) {
            return -105;
        }
        byte exchangeMode;
        // 0 = sign with the RSA key, otherwise sign with the DSS key
        int signWith;
        int payloadLen;
        byte[] body;
        int endPos;
        switch (exchangeMode = cipher.flagAd) {
            case 1:
                {
                    signWith = 0;
                    KeySlots dest = null;
                    CertEntry phi = MultiPrecisionMath.allocate(17);
                    CertEntry pMinus1 = MultiPrecisionMath.allocate(17);
                    CertEntry qMinus1 = MultiPrecisionMath.allocate(17);
                    int rc;
                    if (phi != null && pMinus1 != null && qMinus1 != null) {
                        if ((dest = RsaPadding.newKey(17, 4, 17, 9, 9)) != null) {
                            // e is 65537 in a single word. nextPrime then draws primes until
                            // gcd(prime - 1, e) is 1, because the loop breaks on isOne or on an
                            // error.
                            dest.slotB.values[0] = 65537;
                            dest.slotB.count = 1;
                            // Find p with gcd(p - 1, e) == 1
                            while ((rc = MultiPrecisionMath.nextPrime(dest.slotD)) == 0) {
                                MultiPrecisionMath.copy(qMinus1, dest.slotD);
                                if ((rc = MultiPrecisionMath.decrement(qMinus1)) != 0
                                        || (rc = MultiPrecisionMath.gcd(pMinus1, qMinus1, dest.slotB)) != 0
                                        || MultiPrecisionMath.isOne(pMinus1) != 0) {
                                    break;
                                }
                            }
                            if (rc == 0) {
                                // Find q with gcd(q - 1, e) == 1 and q != p
                                while ((rc = MultiPrecisionMath.nextPrime(dest.slotE)) == 0) {
                                    MultiPrecisionMath.copy(qMinus1, dest.slotE);
                                    if ((rc = MultiPrecisionMath.decrement(qMinus1)) != 0
                                            || (rc = MultiPrecisionMath.gcd(pMinus1, qMinus1, dest.slotB)) != 0
                                            || MultiPrecisionMath.isOne(pMinus1) != 0
                                                    && MultiPrecisionMath.compare(dest.slotD, dest.slotE) != 0) {
                                        break;
                                    }
                                }
                                if (rc == 0) {
                                    // The larger prime goes to slotD. slotA = p * q, slotC = e^-1
                                    // mod (p - 1)(q - 1), slotF and slotG are the remainders of
                                    // slotC by p - 1 and q - 1, and slotH = slotE^-1 mod slotD.
                                    if (MultiPrecisionMath.compare(dest.slotD, dest.slotE) == -1) {
                                        CertEntry t = dest.slotD;
                                        dest.slotD = dest.slotE;
                                        dest.slotE = t;
                                    }
                                    if ((rc = MultiPrecisionMath.multiply(dest.slotA, dest.slotD, dest.slotE)) == 0) {
                                        MultiPrecisionMath.copy(pMinus1, dest.slotD);
                                        if ((rc = MultiPrecisionMath.decrement(pMinus1)) == 0) {
                                            MultiPrecisionMath.copy(qMinus1, dest.slotE);
                                            if ((rc = MultiPrecisionMath.decrement(qMinus1)) == 0
                                                    && (rc = MultiPrecisionMath.multiply(phi, pMinus1, qMinus1)) == 0
                                                    && (rc = MultiPrecisionMath.modInverse(dest.slotC,
                                                            dest.slotB, phi)) == 0
                                                    && (rc = MultiPrecisionMath.divide(null, dest.slotF,
                                                            dest.slotC, pMinus1, null)) == 0
                                                    && (rc = MultiPrecisionMath.divide(null, dest.slotG,
                                                            dest.slotC, qMinus1, null)) == 0) {
                                                rc = MultiPrecisionMath.modInverse(dest.slotH, dest.slotE,
                                                        dest.slotD);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            rc = -601;
                        }
                    } else {
                        rc = -601;
                    }
                    // On any failure the partly built key is wiped and the method returns -300.
                    if (rc != 0) {
                        RsaPadding.clearKey(dest);
                        dest = null;
                    }
                    if (dest == null) {
                        return -300;
                    }
                    cipher.engineW = dest;

                    /* modulus n, len, n, len, e, len, signature */
                    body = new byte[payloadLen = 10 + MultiPrecisionMath.byteLength(dest.slotA) + 1
                            + MultiPrecisionMath.byteLength(dest.slotB) + 1
                            + MultiPrecisionMath.byteLength(cipher.engineR.slotA) + 1];
                    // 10 covers the 4-byte header and three 2-byte lengths, and each byteLength +
                    // 1 leaves one spare byte. The signature is sized by the server's own modulus
                    // in engineR. len[0] passes the room left and returns the bytes written.
                    len[0] = payloadLen - 4 - 2;
                    if (MultiPrecisionMath.toBytes(body, 6, len, dest.slotA, 0) != 0) {
                        return -301;
                    }
                    int modulusLen = len[0];
                    body[5] = (byte) modulusLen;
                    body[4] = (byte) (modulusLen >> 8);
                    int base = modulusLen + 2;
                    len[0] = payloadLen - base - 4 - 2;
                    if (MultiPrecisionMath.toBytes(body, base + 6, len, dest.slotB, 1) != 0) {
                        return -301;
                    }
                    int exponentLen = len[0];
                    body[base + 4 + 1] = (byte) exponentLen;
                    body[base + 4] = (byte) (exponentLen >> 8);
                    // endPos is the length of the parameter block after the header: modulus and
                    // exponent, each with its 2-byte length.
                    endPos = base + (exponentLen + 2);
                    break;
                }
            case 4:
            case 5:
                {
                    if (exchangeMode == 5) {
                        signWith = 0;
                    } else {
                        signWith = 2;
                    }
                    // subprimeBits must be at least 160 and primeBits at least subprimeBits,
                    // otherwise -851 (reported as -303).
                    int primeBits = cipher.stateTable.primeBits;
                    int subprimeBits = cipher.stateTable.subprimeBits;
                    int[] counterOut = new int[1];
                    int genRc;
                    if (subprimeBits >= 160 && primeBits >= subprimeBits) {
                        destTable[0] = null;
                        // Word counts add one byte of headroom. A 1024-bit prime needs (128 + 1 +
                        // 3) / 4 = 33 words.
                        int primeWords = ((primeBits + 7) / 8 + 1 + 4 - 1) / 4;
                        HandlerTable params;
                        if ((params = AudioBuffer.createHandlerTable(primeWords,
                                ((subprimeBits + 7) / 8 + 1 + 4 - 1) / 4, primeWords, primeWords, primeWords)) == null) {
                            genRc = -852;
                        } else {
                            CertEntry prime = params.readHandler;
                            CertEntry subprime = params.writeHandler;
                            CertEntry generator = params.connectHandler;
                            CertEntry cofactor = params.closeHandler;
                            CertEntry seed = params.errorHandler;
                            byte[] digest1 = new byte[20];
                            byte[] digest2 = new byte[20];
                            int[] digestCtx = new int[24];
                            int counter = 0;
                            int found = 0;
                            int[] isComposite = new int[1];
                            int rc;
                            if (prime != null && subprime != null && generator != null) {
                                if (subprimeBits < 160) {
                                    rc = -800;
                                } else if (primeBits <= subprimeBits + 1) {
                                    rc = -800;
                                } else {
                                    // The prime is assembled from (primeBits - 1) / 160 full SHA-1
                                    // blocks plus primeRestBits leftover bits. For 1024 bits that
                                    // is 6 blocks and 63 bits (8 bytes), 128 bytes in all, with
                                    // primeMask 0x7f keeping the top 7 bits.
                                    int primeBlocks = (primeBits - 1) / 160;
                                    int primeRestBits;
                                    int primeRestBytes = ((primeRestBits = primeBits - 1 - primeBlocks * 160) + 7) / 8;
                                    int primeBytes = primeBlocks * 20 + primeRestBytes;
                                    int primeTopBits = primeRestBits & 7;
                                    byte primeMask = -1;
                                    if (primeTopBits != 0) {
                                        primeMask = (byte) ~(-1 << primeTopBits);
                                    }
                                    // The subprime is sized the same way. For 160 bits that is one
                                    // full block, no rest bytes and subMask 0xff.
                                    int subBlocks = subprimeBits / 160;
                                    int subRestBits;
                                    int subRestBytes = ((subRestBits = subprimeBits - subBlocks * 160) + 7) / 8;
                                    int subBytes = subBlocks * 20 + subRestBytes;
                                    int subTopBits = subRestBits & 7;
                                    byte subMask = -1;
                                    if (subTopBits != 0) {
                                        subMask = (byte) ~(-1 << subTopBits);
                                    }
                                    byte[] seedBytes = new byte[subBytes];
                                    byte[] seedA = new byte[subBytes];
                                    byte[] seedB = new byte[subBytes];
                                    byte[] candidate = new byte[primeBytes + 1];
                                    byte[] subprimeBytes = new byte[subBytes];
                                    short[] smallPrimes = new short[1000];
                                    CertEntry divisor = MultiPrecisionMath.allocate((subBytes + 4 - 1) / 4);
                                    CertEntry work = MultiPrecisionMath.allocate((primeBytes + 4 - 1) / 4);
                                    CertEntry scratch = MultiPrecisionMath.allocate((primeBytes + 4 - 1) / 4);
                                    if (work != null && divisor != null && scratch != null) {
                                        // Candidates are first divided by 1000 small primes before
                                        // the 20-round primality test.
                                        MultiPrecisionMath.fillSmallPrimes(smallPrimes, 1000);
                                        int genResult;
                                        searchSubprime: while (true) {
                                            // Derive a subprime candidate from a random seed
                                            if ((genResult = SecureSeeder.nextBytes(seedBytes, 0, subBytes)) == 0) {
                                                // The seed gets the subprime's bit length, with its
                                                // top bit forced on.
                                                seedBytes[0] &= subMask;
                                                if (subTopBits == 0) {
                                                    seedBytes[0] |= 0x80;
                                                } else {
                                                    seedBytes[0] |= 1 << subTopBits - 1;
                                                }
                                                System.arraycopy(seedBytes, 0, seedA, 0, subBytes);
                                                System.arraycopy(seedBytes, 0, seedB, 0, subBytes);
                                                // seedB = seed + subBlocks, so each subprime block
                                                // is SHA-1(seed + i) XOR SHA-1(seed + i +
                                                // subBlocks). With one block that is SHA-1(seed) XOR
                                                // SHA-1(seed + 1).
                                                AudioBuffer.addToCounter(seedB, subBytes, (byte) subBlocks, subMask);
                                                int base = subBytes;
                                                int block = 0;
                                                while (true) {
                                                    AwtUtils.initDigestState(digestCtx);
                                                    AwtUtils.updateDigest(digestCtx, seedA, 0, subBytes);
                                                    AwtUtils.finishDigest(digestCtx, digest1, 0);
                                                    AwtUtils.initDigestState(digestCtx);
                                                    AwtUtils.updateDigest(digestCtx, seedB, 0, subBytes);
                                                    AwtUtils.finishDigest(digestCtx, digest2, 0);
                                                    int k = 20;
                                                    do {
                                                        k--;
                                                        digest1[k] ^= digest2[k];
                                                    } while (k != 0);
                                                    if (block >= subBlocks) {
                                                        break;
                                                    }
                                                    base -= 20;
                                                    System.arraycopy(digest1, 0, subprimeBytes, base, 20);
                                                    AudioBuffer.addToCounter(seedA, subBytes, (byte) 1, subMask);
                                                    AudioBuffer.addToCounter(seedB, subBytes, (byte) 1, subMask);
                                                    block++;
                                                }
                                                int start = base - subRestBytes;
                                                if (subRestBytes != 0) {
                                                    System.arraycopy(digest1, 19 - subRestBytes, subprimeBytes, start,
                                                            subRestBytes);
                                                    subprimeBytes[start] &= subMask;
                                                }
                                                // The subprime is made odd and given its top bit.
                                                subprimeBytes[subBytes - 1] |= 1;
                                                if (subTopBits == 0) {
                                                    subprimeBytes[start] |= 0x80;
                                                } else {
                                                    subprimeBytes[start] |= 1 << subTopBits - 1;
                                                }
                                                if ((genResult = MultiPrecisionMath.fromBytes(subprime, subprimeBytes, 0,
                                                        subBytes)) == 0) {
                                                    int index = 0;
                                                    // All 1000 trial divisions must pass (index reaching
                                                    // 1000) and the primality test must report prime;
                                                    // otherwise a new seed is drawn.
                                                    while (MultiPrecisionMath.modSmall(subprime, smallPrimes[index]) != 0
                                                            && ++index < 1000) {}
                                                    if (index != 1000 || (genResult = MultiPrecisionMath.primeTest(subprime,
                                                            20, isComposite, null)) == 0 && isComposite[0] != 0) {
                                                        continue;
                                                    }
                                                }
                                            }
                                            if (genResult != 0) {
                                                break;
                                            }
                                            counter = 0;
                                            // Prime candidates start from seed + 2 and move on by
                                            // primeBlocks + 1 after each failed candidate.
                                            System.arraycopy(seedBytes, 0, seedA, 0, subBytes);
                                            AudioBuffer.addToCounter(seedA, subBytes, (byte) 2, subMask);
                                            MultiPrecisionMath.assign(divisor, subprime);
                                            searchPrime: while (true) {
                                                // Derive a prime candidate for this subprime
                                                System.arraycopy(seedA, 0, seedB, 0, subBytes);
                                                int base = primeBytes + 1;
                                                int block = 0;
                                                while (true) {
                                                    AwtUtils.initDigestState(digestCtx);
                                                    AwtUtils.updateDigest(digestCtx, seedB, 0, subBytes);
                                                    AwtUtils.finishDigest(digestCtx, digest1, 0);
                                                    if (block >= primeBlocks) {
                                                        break;
                                                    }
                                                    base -= 20;
                                                    System.arraycopy(digest1, 0, candidate, base, 20);
                                                    AudioBuffer.addToCounter(seedB, subBytes, (byte) 1, primeMask);
                                                    block++;
                                                }
                                                int start = base - primeRestBytes;
                                                if (primeRestBytes != 0) {
                                                    System.arraycopy(digest1, 20 - primeRestBytes, candidate, start,
                                                            primeRestBytes);
                                                    candidate[start] &= primeMask;
                                                }
                                                // Byte 0 is the spare top byte. Setting bit
                                                // primeTopBits of byte 1, or byte 0 itself when the
                                                // rest is whole bytes, gives each candidate exactly
                                                // primeBits bits.
                                                candidate[0] = 0;
                                                if (primeTopBits == 0) {
                                                    candidate[0] = 1;
                                                } else {
                                                    candidate[1] |= 1 << primeTopBits;
                                                }
                                                // prime = X + 1 - (X mod q), which makes prime - 1 a
                                                // multiple of the subprime.
                                                checkCandidate: {
                                                    if ((genResult = MultiPrecisionMath.fromBytes(work, candidate, 0,
                                                            primeBytes + 1)) == 0
                                                            && (genResult = MultiPrecisionMath.mod(scratch, work, divisor,
                                                                    null)) == 0
                                                            && (genResult = MultiPrecisionMath.increment(work)) == 0
                                                            && (genResult = MultiPrecisionMath.subtract(prime, work,
                                                                    scratch)) == 0) {
                                                        int words = prime.count;
                                                        // A candidate that came out shorter than primeBits
                                                        // skips the tests and counts as failed.
                                                        if ((words - 1 << 5) + MultiPrecisionMath.bitLength(
                                                                prime.values[words - 1]) >= primeBits) {
                                                            int index = 0;
                                                            while (MultiPrecisionMath.modSmall(prime, smallPrimes[index]) != 0
                                                                    && ++index < 1000) {}
                                                            if (index == 1000) {
                                                                if ((genResult = MultiPrecisionMath.primeTest(prime, 20,
                                                                        isComposite, null)) != 0) {
                                                                    break checkCandidate;
                                                                }
                                                                if (isComposite[0] == 0) {
                                                                    found = 1;
                                                                    break checkCandidate;
                                                                }
                                                            }
                                                        }
                                                        counter++;
                                                        AudioBuffer.addToCounter(seedA, subBytes, (byte) (primeBlocks + 1),
                                                                primeMask);
                                                        // After 4096 failed candidates the subprime is
                                                        // abandoned and a new seed drawn through continue
                                                        // searchSubprime.
                                                        if (counter < 4096) {
                                                            continue;
                                                        }
                                                    }
                                                }
                                                if (genResult == 0) {
                                                    if (found != 0) {
                                                        // Compute the generator from a random base
                                                        MultiPrecisionMath.copy(work, prime);
                                                        // generator = h^((p - 1) / q) mod p for a random h
                                                        // from 2 to primeBits - 1, repeated while the result
                                                        // is 1. scratch keeps (p - 1) / q, which is later
                                                        // stored as the cofactor.
                                                        if ((genResult = MultiPrecisionMath.decrement(work)) == 0
                                                                && (genResult = MultiPrecisionMath.divideExact(scratch, work,
                                                                        subprime)) == 0) {
                                                            int topMask = 32768;
                                                            int bitsLeft = 16;
                                                            while ((primeBits & topMask) == 0) {
                                                                topMask = topMask >> 1 | 0x8000;
                                                                if (--bitsLeft == 0) {
                                                                    break;
                                                                }
                                                            }
                                                            int valueMask = ~(topMask << 1);
                                                            do {
                                                                if ((genResult = SecureSeeder.nextBytes(seedA, 0, 2)) != 0) {
                                                                    break searchPrime;
                                                                }
                                                                int baseValue;
                                                                if ((baseValue = ((seedA[0] & 0xff) << 8 | seedA[1] & 0xff)
                                                                        & valueMask) <= 1) {
                                                                    baseValue = 2;
                                                                }
                                                                if (baseValue >= primeBits) {
                                                                    baseValue = primeBits - 1;
                                                                }
                                                                if ((genResult = MultiPrecisionMath.setInt(divisor, baseValue,
                                                                        1, 0)) != 0
                                                                        || (genResult = MultiPrecisionMath.modPow(work, divisor,
                                                                                scratch, prime, null, null)) != 0) {
                                                                    break searchPrime;
                                                                }
                                                            } while (MultiPrecisionMath.isOne(work) != 0);
                                                            genResult = MultiPrecisionMath.copy(generator, work);
                                                        }
                                                        break;
                                                    }
                                                    continue searchSubprime;
                                                }
                                                break;
                                            }
                                            break;
                                        }
                                        // The seed and the cofactor are stored only when the table
                                        // has slots for them.
                                        if (genResult == 0) {
                                            counterOut[0] = counter;
                                            if (seed != null) {
                                                genResult = MultiPrecisionMath.fromBytes(seed, seedBytes, 0, subBytes);
                                            }
                                            if (cofactor != null && genResult == 0) {
                                                genResult = MultiPrecisionMath.copy(cofactor, scratch);
                                            }
                                        }
                                        rc = genResult;
                                    } else {
                                        rc = -601;
                                    }
                                }
                            } else {
                                rc = -600;
                            }
                            if (rc != 0) {
                                AudioBuffer.releaseHandlerTable(params);
                            } else {
                                destTable[0] = params;
                            }
                            genRc = rc;
                        }
                    } else {
                        genRc = -851;
                    }
                    if (genRc != 0) {
                        return -303;
                    }
                    HandlerTable dest = destTable[0];
                    cipher.tableV = dest;
                    // initTable creates the server's key pair in the new table. Its public value
                    // (timeoutHandler) is sent below and kept in tableV for switchCipherContexts.
                    if (AudioBuffer.initTable(destTable[0]) != 0) {
                        return -304;
                    }

                    /* p, g and y, each with a length prefix, then the signature */
                    int fixedLen = 12 + MultiPrecisionMath.byteLength(dest.readHandler) + 1
                            + MultiPrecisionMath.byteLength(dest.connectHandler) + 1
                            + MultiPrecisionMath.byteLength(dest.timeoutHandler) + 1;
                    // Exchange 5 leaves room for an RSA signature as long as engineR's modulus;
                    // exchange 4 for the encoded length of paramT.
                    if (signWith == 0) {
                        payloadLen = fixedLen + (MultiPrecisionMath.byteLength(cipher.engineR.slotA) + 1);
                    } else {
                        payloadLen = fixedLen + (AudioBuffer.encodedLength(cipher.paramT) + 1);
                    }
                    body = new byte[payloadLen];
                    len[0] = payloadLen - 4 - 2;
                    if (MultiPrecisionMath.toBytes(body, 6, len, dest.readHandler, 0) != 0) {
                        return -305;
                    }
                    int primeLen = len[0];
                    body[5] = (byte) primeLen;
                    body[4] = (byte) (primeLen >> 8);
                    int base = primeLen + 2;
                    len[0] = payloadLen - base - 4 - 2;
                    if (MultiPrecisionMath.toBytes(body, base + 6, len, dest.connectHandler, 0) != 0) {
                        return -305;
                    }
                    int generatorLen = len[0];
                    body[base + 4 + 1] = (byte) generatorLen;
                    body[base + 4] = (byte) (generatorLen >> 8);
                    int valueBase = base + (generatorLen + 2);
                    len[0] = payloadLen - valueBase - 4 - 2;
                    // The public value is written padded to its own byte length.
                    if (MultiPrecisionMath.toBytesPadded(body, valueBase + 6, len, dest.timeoutHandler,
                            MultiPrecisionMath.byteLength(dest.timeoutHandler)) != 0) {
                        return -305;
                    }
                    int valueLen = len[0];
                    body[valueBase + 4 + 1] = (byte) valueLen;
                    body[valueBase + 4] = (byte) (valueLen >> 8);
                    // endPos covers prime, generator and public value, each with its 2-byte
                    // length.
                    endPos = valueBase + (valueLen + 2);
                    break;
                }
            default:
                return -306;
        }

        if (signWith == 0) {
            // MD5 and SHA-1 over ClientRandom, ServerRandom and the parameters, signed with the RSA key
            AudioBuffer.md5Init(md5State);
            AudioBuffer.md5Update(md5State, cipher.keyZ, 0, 32);
            AudioBuffer.md5Update(md5State, cipher.keyY, 0, 32);
            // body from offset 4 for endPos bytes is exactly the parameter block after the
            // handshake header, which both digests cover.
            AudioBuffer.md5Update(md5State, body, 4, endPos);
            AudioBuffer.md5Final(md5State, hash, 0);
            AwtUtils.initDigestState(shaState);
            AwtUtils.updateDigest(shaState, cipher.keyZ, 0, 32);
            AwtUtils.updateDigest(shaState, cipher.keyY, 0, 32);
            AwtUtils.updateDigest(shaState, body, 4, endPos);
            AwtUtils.finishDigest(shaState, hash, 16);
            len[0] = payloadLen - 4 - 2 - endPos;
            if (RsaPadding.signType1(hash, body, endPos + 6, len, cipher.engineR) != 0) {
                return -307;
            }
        } else {
            // SHA-1 only, signed with the DSS key
            len[0] = payloadLen - 4 - 2 - endPos;
            // Only the 20-byte SHA-1 digest is computed here.
            AwtUtils.initDigestState(shaState);
            AwtUtils.updateDigest(shaState, cipher.keyZ, 0, 32);
            AwtUtils.updateDigest(shaState, cipher.keyY, 0, 32);
            AwtUtils.updateDigest(shaState, body, 4, endPos);
            AwtUtils.finishDigest(shaState, hash, 0);
            // sealRecord signs the digest with paramT and writes the signature after the
            // parameters and their length field.
            if (AudioBuffer.sealRecord(hash, 0, body, endPos + 6, len, cipher.paramT) != 0) {
                return -308;
            }
        }
        int signatureLen = len[0];
        body[endPos + 4 + 1] = (byte) signatureLen;
        body[endPos + 4] = (byte) (signatureLen >> 8);
        // total is the handshake body: parameters, the 2-byte signature length and the signature.
        int total = endPos + (signatureLen + 2);

        /* Handshake length, then handshake type ServerKeyExchange = 12 */
        body[3] = (byte) total;
        body[2] = (byte) (total >> 8);
        body[1] = (byte) (total >> 16);
        body[0] = (byte) (total >> 24);
        body[0] = 12;
        total += 4;

        basket.data = body;
        basket.length = total;

        // Add to accumulation hash context
        updateCipherContexts(cipher, body, 0, total);

        // The message is hashed before queueing, like the other send helpers.
        appendBuffer(cipher, basket);
        return 0;
    }

    /*--------------------------------------------------------------*/

    private static int sendCertificateVerify(Cipher cipher) {
        // Client side. Signs the hashes from computeFinishedVerify with the key of the chosen
        // certificate (sizeP): key type 0 over all 36 bytes, key type 2 over the 20 SHA-1 bytes.
        // With bit 1 of the session flags the private key is not loaded; only the public key is
        // decoded, and AudioBuffer.wrapRecord signs with the session's keyProvider and the
        // certificate's container bytes.
        int[] len = new int[1];
        byte[] hash = new byte[36];
        KeySlots[] sp = {null};
        HandlerSet[] su = {null};
        ByteChain basket;
        if ((basket = newBuffer(0, (byte) 4)) == null) {
            return -105;
        }
        computeFinishedVerify(cipher, hash);
        Session se;
        Table table = (se = cipher.stateTable).owner;
        int index = cipher.sizeP;
        int[] order = table.nodes;
        ConnectionState dis;
        int keyType;
        int rc;
        // Only key types 0 and 2 can sign here; any other returns -321.
        switch (keyType = (dis = table.frames[order[index + 3]]).keyType) {
            case 0:
                if ((se.flags & 1) != 0) {
                    rc = BufferPool.createPairFromBlock(dis.publicKey, sp);
                } else {
                    rc = BufferPool.readLayoutN(dis.privateKey, sp);
                }
                cipher.engineR = sp[0];
                break;
            case 2:
                if ((se.flags & 1) != 0) {
                    rc = BufferPool.createHandlerSetFromBlock(dis.publicKey, su);
                } else {
                    rc = BufferPool.readLayoutU(dis.privateKey, su);
                }
                cipher.paramT = su[0];
                break;
            default:
                rc = -320;
                break;
        }
        if (rc != 0) {
            return -321;
        }

        byte[] body;
        switch (keyType) {
            case 0:
                {
                    // Room for a signature as long as the modulus plus one, after 6 header bytes
                    // (4 handshake and 2 length).
                    int size = RsaPadding.keyBytes(cipher.engineR) + 1;
                    size += 6;
                    body = new byte[size];
                    len[0] = size;
                    int signRc;
                    if ((se.flags & 1) != 0) {
                        DataBuffer der = dis.container.items[0];
                        signRc = AudioBuffer.wrapRecord(se.keyProvider, hash, 0, 36, body, len, der.data, der.offset,
                                der.length, 0, 4, 0);
                    } else {
                        signRc = RsaPadding.signType1(hash, body, 6, len, cipher.engineR);
                    }
                    if (signRc != 0) {
                        return -323;
                    }
                    break;
                }
            case 2:
                {
                    int size = AudioBuffer.encodedLength(cipher.paramT);
                    size += 6;
                    body = new byte[size];
                    len[0] = size;
                    int signRc;
                    if ((se.flags & 1) != 0) {
                        DataBuffer der = dis.container.items[0];
                        signRc = AudioBuffer.wrapRecord(se.keyProvider, hash, 16, 20, body, len, der.data, der.offset,
                                der.length, 2, 259, 1);
                    } else {
                        signRc = AudioBuffer.sealRecord(hash, 16, body, 6, len, cipher.paramT);
                    }
                    if (signRc != 0) {
                        return -324;
                    }
                    break;
                }
            default:
                return -325;
        }

        /* Signature length, handshake length, then handshake type 15 */
        int pad = len[0] & 0xffff;
        body[5] = (byte) pad;
        body[4] = (byte) (pad >> 8);

        // The handshake body is the signature plus its 2-byte length prefix.
        pad += 2;

        body[3] = (byte) pad;
        body[2] = (byte) (pad >> 8);
        body[1] = (byte) (pad >> 16);
        body[0] = (byte) (pad >> 24);
        body[0] = 15;
        pad += 4;

        basket.data = body;
        basket.length = pad;

        // Add to accumulation hash context
        updateCipherContexts(cipher, body, 0, pad);

        appendBuffer(cipher, basket);
        return 0;
    }

    /*--------------------------------------------------------------*/

    private static int processCertificateVerify(Cipher cipher, byte[] data, int dataLen, int[] type, int[] len) {
        // Server side. Checks the client's CertificateVerify against the hashes of the handshake
        // so far, using the key from processCertificate (engineQ for type 0, paramS for type 2).
        // The type 0 path decrypts the signature and requires exactly the 36 computed bytes; the
        // type 2 path verifies the 20-byte SHA-1 part. On success the peer key is dropped and the
        // message is hashed, after the comparison.
        int i = 0;
        int[] lena = new int[1];
        byte[] expect = new byte[36];

        type[0] = 47;
        len[0] = 2;

        int cs = ((data[3] & 0xff) | (data[2] & 0xff) << 8 |
                (data[1] & 0xff) << 16 | (data[0] & 0xff) << 8 << 16)
                & 0xffffff;
        dataLen -= 4;

        /* Handshake length must match packet length */
        if (cs == dataLen && cs > 2) {
            // The body holds only a 2-byte signature length and the signature, which must fill it
            // exactly.
            int alen = (data[4] & 0xff) << 8 | data[5] & 0xff;
            dataLen -= 2;
            if (dataLen != alen) {
                return -250;
            }

            // The expected hashes are taken before this message enters the running hashes, since
            // it cannot cover itself.
            computeFinishedVerify(cipher, expect);

            switch (cipher.peerKeyType) {
                case 0:
                    {
                        int size;
                        byte[] message = new byte[size = RsaPadding.keyBytes(cipher.engineQ) + 1];
                        type[0] = 40;
                        lena[0] = size;
                        int mode;
                        // flagK 3 selects mode 1 of verifyType1, the same choice processRecord
                        // makes for ServerKeyExchange.
                        if (cipher.flagK == 3) {
                            mode = 1;
                        } else {
                            mode = 0;
                        }
                        if (RsaPadding.verifyType1(alen, data, 6, message, lena, cipher.engineQ, mode) != 0) {
                            return -252;
                        }
                        int remaining;
                        if ((remaining = lena[0]) != 36) {
                            return -253;
                        }
                        do {
                            if (message[i] != expect[i]) {
                                return -253;
                            }
                            i++;
                        } while (--remaining != 0);
                        break;
                    }
                case 2:
                    type[0] = 40;
                    if (AudioBuffer.verifySignature(expect, 16, 0, data, 6, alen, cipher.paramS, 1) != 0) {
                        return -253;
                    }
                    break;
                default:
                    // A peer key type other than 0 or 2 cannot sign and is reported as
                    // internal_error (80).
                    type[0] = 80;
                    return -254;
            }

            /* Free stuff no longer needed */
            RsaPadding.clearKey(cipher.engineQ);
            AudioBuffer.releaseHandlerSet(cipher.paramS);
            cipher.engineQ = null;
            cipher.paramS = null;

            // Update accumulation hash context
            updateCipherContexts(cipher, data, 0, cs + 4);
            return 0;
        }
        return -250;
    }

  private static String firstAlert_SessionID = "";
  private static String firstAlert_PeerID = "";
  private static byte[] clientWriteKey_label_seed = new byte[0];
  private static byte[] firstAlert_KeyBlock = new byte[0];

  private static String ivBlock_label = "IV block";
  private Cipher[] alert = null;
  private static Class classRef;

  private static int processClientKeyExchange(
      Cipher ct, byte[] buffer, int max, int[] firstAlert, int[] firstAlert_HashEntry) {
    // Server side. Extracts the premaster secret from ClientKeyExchange, derives the master secret
    // and key block, and sets both pending-key flags (flagAV, flagBc). For flagAd 1 the secret is
    // decrypted with engineW when flagN bit 8 is set, else with engineR. For 2 to 5 the client's
    // public value is read into tableU unless a certificate already supplied it, and
    // switchCipherContexts computes the secret. Key objects no longer needed are released at the
    // end.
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
    // The header's 24-bit length must equal the rest of the message.
    offset += 4;
    max -= 4;

    if (recordLength != max) {
      return -260;
    }

    // skip an optional 2-byte length prefix in front of the key exchange data
    if (ct.flagK != 1 && max >= 4) {
      // A TLS RSA encoding has a 2-byte length before the encrypted secret. For the other
      // exchanges the prefix is dropped only when a second nested 2-byte length also fits exactly.
      // SSL 3.0 (flagK 1) never has the prefix.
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
        // flagN bit 8 means a temporary key was sent in ServerKeyExchange, so that key decrypts.
        KeySlots PMS = (ct.flagN & 8) != 0 ? ct.engineW : ct.engineR;
        int[] outlen = new int[1];
        ct.sizeAa = 0;
        byte[] M_TEMP = new byte[48 + 1];
        outlen[0] = M_TEMP.length;

        // on a bad decryption or version a random premaster secret is used instead
        int res = RsaPadding.decryptType2(buffer, offset, max, M_TEMP, outlen, PMS);
        // The decrypted block must start with major version 3 and the client's minor version
        // (flagJ). Otherwise 48 random bytes are used as the secret, and the handshake fails at
        // Finished instead of here.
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
        HandlerTable tu;
        if ((tu = ct.tableU) != null) {
          beAwareIDCached = true;
        }
        // Without a public value from the certificate, the body must be a 2-byte length followed
        // by exactly that many bytes.
        if (tu == null
            || tu.timeoutHandler == null
            || tu.timeoutHandler.count == 0) {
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

            // The new table holds only the value slot, sized in 4-byte words from the byte length;
            // a 128-byte value needs 32 words.
            int numMP = (recordLength + 4 - 1)
                / 4;
            if ((tu = AudioBuffer.createHandlerTable(0, 0, 0, numMP, 0)) == null) {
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

    // Order matters: deriveMasterSecret uses and wipes bufferAb, and expandKeyBlock needs the
    // master secret it leaves in bufferAc.
    deriveMasterSecret(ct);
    expandKeyBlock(ct);

    ct.flagAV = 1;
    ct.flagBc = 1;

    // The peer key is kept only when client certificates were requested (flagF bit 4) and tableU
    // was not already set from a certificate, since processCertificateVerify still needs it.
    if ((ct.flagF & 4) == 0 || beAwareIDCached) {
      RsaPadding.clearKey(ct.engineQ);
      AudioBuffer.release(ct.paramS);
      ct.engineQ = null;
      ct.paramS = null;
    }
    RsaPadding.clearKey(ct.engineR);
    RsaPadding.clearKey(ct.engineW);
    AudioBuffer.release(ct.paramT);
    AudioBuffer.release(ct.tableU);
    AudioBuffer.release(ct.tableV);
    AudioBuffer.release(ct.tableX);
    ct.engineR = null;
    ct.engineW = null;
    ct.paramT = null;
    ct.tableU = null;
    ct.tableV = null;
    ct.tableX = null;

    return 0;
  }

  /**
   * Queues Finished: 36 bytes of verify data for SSL 3.0, 12 otherwise, after a 4-byte header
   * whose length fits in its low byte. The message is hashed after it is built, so a Finished
   * checked afterwards covers it.
   */
  private static int sendFinished(Cipher ourAlert) {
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
    // flagD is passed as the side: a server (0) produces the server's value, a client the
    // client's.
    computeFinishedMessage(ourAlert, verify_data, 4, ourAlert.flagD);
    updateCipherContexts(ourAlert, verify_data, 0, totalLen);

    bc.length = totalLen;
    appendBuffer(ourAlert, bc);
    return 0;
  }

  /**
   * Checks the peer's Finished by recomputing the value for the other side (1 on a server, 0 on a
   * client) and comparing byte by byte. Only a client adds the received message to the hashes
   * here.
   */
  private static int processFinished(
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
    // The body must be exactly the verify data length: 36 for SSL 3.0, 12 otherwise.
    if (x != n || x != VERIFY_DATA_LENGTH) {
      return -270;
    }

    boolean isClient = hash.flagD == 0;
    computeFinishedMessage(hash, hashResult, 0, hash.flagD == 0 ? 1 : 0);

    // From here on a mismatch is reported as handshake_failure (40) with -271.
    firstAlert[0] = 40;

    while (true) {
      if (finishedMsg[offset++] != hashResult[y++]) {
        return -271;
      }
      if (--n == 0) {
        if (hash.flagK == 1) {
          if (isClient) {
            updateCipherContexts(hash, finishedMsg, 0, VERIFY_DATA_LENGTH + 4);
          }
        } else if (isClient) {
          updateCipherContexts(hash, finishedMsg, 0, VERIFY_DATA_LENGTH + 4);
        }
        return 0;
      }
    }
  }

    private static Class classCache;

    /**
     * Processes one received handshake message of the given type. Returns 0 on success or a
     * negative error code; on error the matching alert is sent and alertLevelAndDesc[0] is set to -4.
     */
    protected int processRecord(Cipher itemB, byte typeB, byte[] dataB, int sizeB, int[] alertLevelAndDesc) {
        int result = 0;
        byte nextFlag = typeB;
        int[] codeOut = new int[1];
        int[] retryOut = new int[1];
        if (itemB == null || dataB == null || alertLevelAndDesc == null) {
            return -1;
        }
        alertLevelAndDesc[0] = 0;
        byte role = itemB.flagD;
        // lastMessage holds the order number of the last accepted message, and each new one must
        // rank higher. CertificateVerify (15) ranks as 18, after ClientKeyExchange (16), and the
        // v2 hello (17) as 1, like ClientHello.
        int prevFlag = itemB.lastMessage & 0xFF;
        if (typeB == 15) {
            nextFlag = 18;
        } else if (typeB == 17) {
            nextFlag = 1;
        }
        switch (typeB) {
            case 0:
            case 2:
            case 12:
            case 13:
            case 14:
                // Types only a client receives. HelloRequest (0) is allowed at any time, the rest
                // only in increasing order. A message for the wrong role gives unexpected_message
                // (10) with -115; one out of order gives -116.
                if (role != 1 || nextFlag <= prevFlag && nextFlag != 0) {
                    sendAlert(itemB, 10, 2);
                    alertLevelAndDesc[0] = -4;
                    if (role == 1) {
                        return -116;
                    }
                    return -115;
                }
                break;
            case 1:
            case 15:
            case 16:
            case 17:
                // Types only a server receives. ClientHello must rank above the last message too,
                // which works because a completed handshake resets lastMessage to 0.
                if (role != 0 || nextFlag <= prevFlag) {
                    sendAlert(itemB, 10, 2);
                    alertLevelAndDesc[0] = -4;
                    if (role == 0) {
                        return -116;
                    }
                    return -115;
                }
                break;
            case 11:
            case 20:
                // Certificate and Finished can arrive on either side, but only in order.
                if (nextFlag <= prevFlag) {
                    sendAlert(itemB, 10, 2);
                    alertLevelAndDesc[0] = -4;
                    return -116;
                }
                break;
            default:
                sendAlert(itemB, 10, 2);
                alertLevelAndDesc[0] = -4;
                return -117;
        }
        // codeOut and retryOut carry the alert description and level. A level left at 0 makes the
        // end of the method send internal_error (80) as fatal instead.
        codeOut[0] = 255;
        retryOut[0] = 0;
        if (role == 1) {
            switch (typeB) {
                case 0: {
                    codeOut[0] = 47;
                    retryOut[0] = 2;
                    int status;
                    // A HelloRequest must have an empty body. On an established connection without
                    // a renegotiation in progress it starts one (modeT 1, resumption off, deadline
                    // cleared). A ClientHello is then sent whenever modeT is set; otherwise the
                    // request is ignored.
                    if (dataB[1] == 0 && dataB[2] == 0 && dataB[3] == 0 && sizeB == 4) {
                        if (itemB.modeW == 2 && itemB.modeT == 0) {
                            itemB.modeT = 1;
                            itemB.modeS = 0;
                            itemB.nonceI = 0L;
                            status = 0;
                        } else {
                            status = 0;
                        }
                    } else {
                        status = -170;
                    }
                    result = status;
                    if (status == 0 && itemB.modeT != 0) {
                        result = sendClientHello(itemB);
                    }
                    break;
                }
                case 2: {
                    codeOut[0] = 47;
                    retryOut[0] = 2;
                    int remaining = sizeB;
                    int status;
                    parse: {
                        // ServerHello: the body length fits in one byte and lies between 38 (no
                        // session id) and 70 (32-byte id). The server random goes to keyY.
                        if (dataB[1] == 0 && dataB[2] == 0) {
                            int messageLength = dataB[3] & 0xff;
                            remaining -= 4;
                            if (messageLength == remaining && messageLength <= 70 && messageLength >= 38) {
                                if (dataB[4] != 3) {
                                    status = -181;
                                } else {
                                    byte minorVersion;
                                    if ((minorVersion = dataB[5]) != 2 && minorVersion != 1 && minorVersion != 0) {
                                        status = -181;
                                    } else {
                                        System.arraycopy(dataB, 6, itemB.keyY, 0, 32);
                                        remaining -= 34;
                                        int sessionIdLength;
                                        // The id length may be at most 32 and must leave room for
                                        // suite and compression.
                                        if ((sessionIdLength = dataB[38] & 0xff) <= 32
                                                && sessionIdLength <= remaining - 2 - 1) {
                                            int pos = 38 + (sessionIdLength + 1);
                                            int left = remaining - (sessionIdLength + 1);
                                            int suite = (dataB[pos] & 0xff) << 8 | dataB[pos + 1] & 0xff;
                                            pos += 2;
                                            left -= 2;
                                            int compression = dataB[pos] & 0xff;
                                            // The single compression byte must be the last byte of
                                            // the body.
                                            if (--left != 0) {
                                                status = -180;
                                            } else {
                                                int sessionMatch = 0;
                                                // sessionMatch means the server echoed the id
                                                // offered in workC. A client that tried to resume
                                                // (modeS) and got an empty or different id clears
                                                // its version, suite, compression and flagN.
                                                if (sessionIdLength == (itemB.workC[0] & 0xff)
                                                        && (sessionIdLength == 0
                                                                || SslUtil.compare(dataB, itemB.workC) == 0)) {
                                                    sessionMatch = 1;
                                                }
                                                if (itemB.modeS != 0 && (sessionIdLength == 0 || sessionMatch == 0)) {
                                                    itemB.flagK = 0;
                                                    itemB.tagM = -1;
                                                    itemB.flagL = -1;
                                                    itemB.flagN = 0;
                                                }
                                                byte currentVersion = itemB.flagK;
                                                // During renegotiation the server must keep the
                                                // version already in use. Otherwise the server's
                                                // version must be enabled in flagE, or equal the one
                                                // already fixed in flagK.
                                                if (itemB.modeT != 0) {
                                                    if ((minorVersion != 2 || currentVersion != 3)
                                                            && (minorVersion != 1 || currentVersion != 2)
                                                            && (minorVersion != 0 || currentVersion != 1)) {
                                                        status = -190;
                                                        break parse;
                                                    }
                                                } else if (minorVersion == 2) {
                                                    if (currentVersion != 0 && currentVersion != 3
                                                            || currentVersion == 0 && (itemB.flagE & 4) == 0) {
                                                        status = -181;
                                                        break parse;
                                                    }
                                                    itemB.flagK = 3;
                                                } else if (minorVersion == 1) {
                                                    if (currentVersion != 0 && currentVersion != 2
                                                            || currentVersion == 0 && (itemB.flagE & 2) == 0) {
                                                        status = -181;
                                                        break parse;
                                                    }
                                                    itemB.flagK = 2;
                                                } else {
                                                    if (currentVersion != 0 && currentVersion != 1
                                                            || currentVersion == 0 && (itemB.flagE & 1) == 0) {
                                                        status = -181;
                                                        break parse;
                                                    }
                                                    itemB.flagK = 1;
                                                }
                                                // The id is stored length-prefixed in workC, copied
                                                // from dataB[38], the length byte.
                                                if (itemB.modeT == 0) {
                                                    if (sessionIdLength == 0) {
                                                        itemB.workC[0] = 0;
                                                    } else {
                                                        System.arraycopy(dataB, 38, itemB.workC, 0, sessionIdLength + 1);
                                                    }
                                                }
                                                // Suite checks: a resumed session must keep its
                                                // suite, a client that offered a single suite must
                                                // get it, and otherwise the suite must be in the
                                                // configured list.
                                                if (itemB.modeS != 0) {
                                                    if (suite != itemB.tagM) {
                                                        status = -186;
                                                        break parse;
                                                    }
                                                    loadCipherSuite(itemB, suite);
                                                } else if (itemB.tagM != -1) {
                                                    if (suite != itemB.tagM) {
                                                        status = -186;
                                                        break parse;
                                                    }
                                                } else {
                                                    if (SslUtil.contains(itemB.stateTable.macBuffer, 1, suite) == 0) {
                                                        status = -186;
                                                        break parse;
                                                    }
                                                    itemB.tagM = (short) suite;
                                                    loadCipherSuite(itemB, suite);
                                                }
                                                // Compression follows the same rules. The null
                                                // method 0 is always accepted when no single method
                                                // was offered.
                                                if (itemB.modeS != 0) {
                                                    if (compression != (itemB.flagL & 0xff)) {
                                                        status = -188;
                                                        break parse;
                                                    }
                                                    if (setCompressionMethod(itemB, compression) != 0) {
                                                        codeOut[0] = 80;
                                                        status = -189;
                                                        break parse;
                                                    }
                                                } else if (compression != 0) {
                                                    if (itemB.flagL != -1) {
                                                        if (compression != itemB.flagL) {
                                                            status = -188;
                                                            break parse;
                                                        }
                                                    } else {
                                                        if (SslUtil.contains(itemB.stateTable.keyBuffer, 0, compression) == 0) {
                                                            status = -188;
                                                            break parse;
                                                        }
                                                        itemB.flagL = (byte) compression;
                                                        if (setCompressionMethod(itemB, compression) != 0) {
                                                            codeOut[0] = 80;
                                                            status = -189;
                                                            break parse;
                                                        }
                                                    }
                                                } else {
                                                    itemB.flagL = (byte) compression;
                                                    if (setCompressionMethod(itemB, compression) != 0) {
                                                        codeOut[0] = 80;
                                                        status = -189;
                                                        break parse;
                                                    }
                                                }
                                                itemB.flagAW = itemB.flagL;
                                                itemB.flagBd = itemB.flagL;
                                                itemB.flagAX = itemB.flagAf;
                                                itemB.flagBe = itemB.flagAf;
                                                itemB.flagAY = itemB.flagAk;
                                                itemB.flagBf = itemB.flagAk;
                                                // A resumed session derives its keys now from the
                                                // stored master secret, because no key exchange
                                                // follows.
                                                if (itemB.modeS != 0) {
                                                    expandKeyBlock(itemB);
                                                    itemB.flagAV = 1;
                                                    itemB.flagBc = 1;
                                                }
                                                status = 0;
                                            }
                                        } else {
                                            status = -184;
                                        }
                                    }
                                }
                            } else {
                                status = -180;
                            }
                        } else {
                            status = -180;
                        }
                    }
                    result = status;
                    break;
                }
                case 11:
                    result = processCertificate(itemB, dataB, sizeB, codeOut, retryOut);
                    break;
                // Client side of ServerKeyExchange. Parses the RSA modulus and exponent, or for 4
                // and 5 prime, generator and public value, each behind a 2-byte length checked
                // against the bytes left. Then the signature is checked with the server
                // certificate's key. flagN bit 8 records that temporary values arrived, which
                // changes the key used for ClientKeyExchange.
                case 12: {
                    int remaining = sizeB;
                    int compareIndex = 0;
                    int[] decryptedLength = new int[1];
                    byte[] hashes = new byte[36];
                    int[] md5State = new int[24];
                    int[] sha1State = new int[24];
                    KeySlots tempRsaKey = null;
                    HandlerTable dhKey = null;
                    codeOut[0] = 47;
                    retryOut[0] = 2;
                    int messageLength = ((short) dataB[3] & 0xff & 0xffff | ((short) dataB[2] & 0xff) << 8 & 0xffff
                            | ((short) dataB[1] & 0xff) << 16 | ((short) dataB[0] & 0xff) << 8 << 16) & 0xffffff;
                    remaining -= 4;
                    int status;
                    parse: {
                        if (messageLength == remaining && messageLength >= 6) {
                            itemB.flagN |= 8;
                            byte keyExchange;
                            int signatureType;
                            int left;
                            int paramsLength;
                            switch (keyExchange = itemB.flagAd) {
                                case 1: {
                                    signatureType = 0;
                                    int modulusLength = (dataB[4] & 0xff) << 8 | dataB[5] & 0xff;
                                    remaining -= 2;
                                    if (modulusLength > remaining) {
                                        status = -240;
                                        break parse;
                                    }
                                    int rest = remaining - modulusLength;
                                    int offset = modulusLength + 2;
                                    if (rest < 2) {
                                        status = -240;
                                        break parse;
                                    }
                                    int exponentLength = (dataB[offset + 4] & 0xff) << 8 | dataB[offset + 4 + 1] & 0xff;
                                    rest -= 2;
                                    if (exponentLength > rest) {
                                        status = -240;
                                        break parse;
                                    }
                                    left = rest - exponentLength;
                                    paramsLength = offset + (exponentLength + 2);
                                    // Key objects are sized in 4-byte words from the byte lengths;
                                    // a 128-byte modulus needs 32 words.
                                    if ((tempRsaKey = RsaPadding.newKey((modulusLength + 4 - 1) / 4,
                                            (exponentLength + 4 - 1) / 4, 0, 0, 0)) == null) {
                                        codeOut[0] = 80;
                                        status = -241;
                                        break parse;
                                    }
                                    int loadStatus = MultiPrecisionMath.fromBytes(tempRsaKey.slotA, dataB, 6, modulusLength);
                                    if (loadStatus != 0) {
                                        RsaPadding.clearKey(tempRsaKey);
                                        codeOut[0] = 80;
                                        status = -242;
                                        break parse;
                                    }
                                    // The exponent starts after the header (4), the modulus length
                                    // (2), the modulus and the exponent length (2), which is
                                    // offset modulusLength + 8.
                                    if (MultiPrecisionMath.fromBytes(tempRsaKey.slotB, dataB, modulusLength + 8, exponentLength) != 0) {
                                        RsaPadding.clearKey(tempRsaKey);
                                        codeOut[0] = 80;
                                        status = -242;
                                        break parse;
                                    }
                                    break;
                                }
                                case 4:
                                case 5: {
                                    if (keyExchange == 5) {
                                        signatureType = 0;
                                    } else {
                                        signatureType = 2;
                                    }
                                    int primeLength = (dataB[4] & 0xff) << 8 | dataB[5] & 0xff;
                                    remaining -= 2;
                                    if (primeLength > remaining) {
                                        status = -240;
                                        break parse;
                                    }
                                    int rest = remaining - primeLength;
                                    int offset = primeLength + 2;
                                    if (rest < 2) {
                                        status = -240;
                                        break parse;
                                    }
                                    int generatorLength = (dataB[offset + 4] & 0xff) << 8 | dataB[offset + 4 + 1] & 0xff;
                                    rest -= 2;
                                    if (generatorLength > rest) {
                                        status = -240;
                                        break parse;
                                    }
                                    int rest2 = rest - generatorLength;
                                    int offset2 = offset + (generatorLength + 2);
                                    if (rest2 < 2) {
                                        status = -240;
                                        break parse;
                                    }
                                    int publicLength = (dataB[offset2 + 4] & 0xff) << 8 | dataB[offset2 + 4 + 1] & 0xff;
                                    rest2 -= 2;
                                    if (publicLength > rest2) {
                                        status = -240;
                                        break parse;
                                    }
                                    left = rest2 - publicLength;
                                    paramsLength = offset2 + (publicLength + 2);
                                    if ((dhKey = AudioBuffer.createHandlerTable((primeLength + 4 - 1) / 4, 0,
                                            (generatorLength + 4 - 1) / 4, (publicLength + 4 - 1) / 4, 0)) == null) {
                                        codeOut[0] = 80;
                                        status = -243;
                                        break parse;
                                    }
                                    int loadStatus = MultiPrecisionMath.fromBytes(dhKey.readHandler, dataB, 6, primeLength);
                                    if (loadStatus != 0) {
                                        AudioBuffer.releaseHandlerTable(dhKey);
                                        codeOut[0] = 80;
                                        status = -244;
                                        break parse;
                                    }
                                    if (MultiPrecisionMath.fromBytes(dhKey.connectHandler, dataB, primeLength + 8, generatorLength) != 0) {
                                        AudioBuffer.releaseHandlerTable(dhKey);
                                        codeOut[0] = 80;
                                        status = -244;
                                        break parse;
                                    }
                                    // The public value starts at 4 + 2 + prime + 2 + generator + 2
                                    // = primeLength + 10 + generatorLength.
                                    if (MultiPrecisionMath.fromBytes(dhKey.timeoutHandler, dataB, primeLength + 10 + generatorLength,
                                            publicLength) != 0) {
                                        AudioBuffer.releaseHandlerTable(dhKey);
                                        codeOut[0] = 80;
                                        status = -244;
                                        break parse;
                                    }
                                    break;
                                }
                                default:
                                    codeOut[0] = 80;
                                    status = -245;
                                    break parse;
                            }
                            // At least the 2-byte signature length must remain, and the signature
                            // must fill the rest exactly.
                            if (left < 2) {
                                RsaPadding.clearKey(tempRsaKey);
                                AudioBuffer.releaseHandlerTable(dhKey);
                                status = -240;
                            } else {
                                int signatureLength = (dataB[paramsLength + 4] & 0xff) << 8
                                        | dataB[paramsLength + 4 + 1] & 0xff;
                                left -= 2;
                                if (signatureLength != left) {
                                    RsaPadding.clearKey(tempRsaKey);
                                    AudioBuffer.releaseHandlerTable(dhKey);
                                    status = -240;
                                } else {
                                    if (signatureType == 0) {
                                        // RSA signature over MD5 and SHA-1 of randoms and parameters
                                        AudioBuffer.md5Init(md5State);
                                        AudioBuffer.md5Update(md5State, itemB.keyZ, 0, 32);
                                        AudioBuffer.md5Update(md5State, itemB.keyY, 0, 32);
                                        AudioBuffer.md5Update(md5State, dataB, 4, paramsLength);
                                        AudioBuffer.md5Final(md5State, hashes, 0);
                                        AwtUtils.initDigestState(sha1State);
                                        AwtUtils.updateDigest(sha1State, itemB.keyZ, 0, 32);
                                        AwtUtils.updateDigest(sha1State, itemB.keyY, 0, 32);
                                        AwtUtils.updateDigest(sha1State, dataB, 4, paramsLength);
                                        AwtUtils.finishDigest(sha1State, hashes, 16);
                                        int keyLength;
                                        // The decrypted signature must be exactly the 36 bytes of
                                        // MD5 and SHA-1 output.
                                        byte[] decrypted = new byte[keyLength = MultiPrecisionMath.byteLength(itemB.engineQ.slotA) + 1];
                                        int signatureOffset = 4 + (paramsLength + 2);
                                        codeOut[0] = 40;
                                        decryptedLength[0] = keyLength;
                                        int strictPadding;
                                        if (itemB.flagK == 3) {
                                            strictPadding = 1;
                                        } else {
                                            strictPadding = 0;
                                        }
                                        if (RsaPadding.verifyType1(signatureLength, dataB, signatureOffset, decrypted,
                                                decryptedLength, itemB.engineQ, strictPadding) != 0) {
                                            RsaPadding.clearKey(tempRsaKey);
                                            AudioBuffer.releaseHandlerTable(dhKey);
                                            status = -247;
                                            break parse;
                                        }
                                        int remainingBytes;
                                        if ((remainingBytes = decryptedLength[0]) != 36) {
                                            RsaPadding.clearKey(tempRsaKey);
                                            AudioBuffer.releaseHandlerTable(dhKey);
                                            status = -248;
                                            break parse;
                                        }
                                        do {
                                            if (hashes[compareIndex] != decrypted[compareIndex]) {
                                                RsaPadding.clearKey(tempRsaKey);
                                                AudioBuffer.releaseHandlerTable(dhKey);
                                                status = -248;
                                                break parse;
                                            }
                                            compareIndex++;
                                        } while (--remainingBytes != 0);
                                    } else {
                                        codeOut[0] = 40;
                                        // verifySignature is first tried over the raw parameter
                                        // bytes in mode 0. Only if that fails is the SHA-1 of both
                                        // randoms and the parameters checked in mode 1.
                                        if (AudioBuffer.verifySignature(dataB, 4, paramsLength, dataB, paramsLength + 4 + 2,
                                                signatureLength, itemB.paramS, 0) != 0) {
                                            AwtUtils.initDigestState(sha1State);
                                            AwtUtils.updateDigest(sha1State, itemB.keyZ, 0, 32);
                                            AwtUtils.updateDigest(sha1State, itemB.keyY, 0, 32);
                                            AwtUtils.updateDigest(sha1State, dataB, 4, paramsLength);
                                            AwtUtils.finishDigest(sha1State, hashes, 0);
                                            if (AudioBuffer.verifySignature(hashes, 0, 20, dataB, paramsLength + 4 + 2,
                                                    signatureLength, itemB.paramS, 1) != 0) {
                                                RsaPadding.clearKey(null);
                                                AudioBuffer.releaseHandlerTable(dhKey);
                                                status = -248;
                                                break parse;
                                            }
                                        }
                                    }
                                    // The server's temporary values are kept for
                                    // ClientKeyExchange: engineW for exchange 1, tableU for the
                                    // others.
                                    if (keyExchange == 1) {
                                        itemB.engineW = tempRsaKey;
                                    } else {
                                        itemB.tableU = dhKey;
                                    }
                                    status = 0;
                                }
                            }
                        } else {
                            status = -240;
                        }
                    }
                    result = status;
                    break;
                }
                // Client side of CertificateRequest, allowed only after the server sent a
                // certificate (flagN bit 1). It sets bit 4 so a Certificate is sent later.
                // Requested types become (key type, signature type) pairs, one per type, in
                // request order. A local certificate is then searched for each pair in turn, and
                // the first hit is stored in sizeP (-1 when none).
                case 13: {
                    int remaining = sizeB;
                    int pos = 0;
                    int typeMask = 0;
                    int typeSlots = 0;
                    ChainData dhParams = null;
                    int[] certTypes = new int[8];
                    int[] nameCount = new int[1];
                    int[] namesSize = new int[1];
                    int[] selected = new int[1];
                    ChainData[] paramsOut = new ChainData[1];
                    Bucket[][] namesOut = new Bucket[1][];
                    Session settings = itemB.stateTable;
                    codeOut[0] = 47;
                    retryOut[0] = 2;
                    int rawLength = (short) dataB[3] & 0xff & 0xffff | ((short) dataB[2] & 0xff) << 8 & 0xffff
                            | ((short) dataB[1] & 0xff) << 16 | ((short) dataB[0] & 0xff) << 8 << 16;
                    pos += 4;
                    int messageLength = rawLength & 0xffffff;
                    remaining -= 4;
                    int status;
                    parse: {
                        if (messageLength == remaining && messageLength >= 7) {
                            if ((itemB.flagN & 1) == 0) {
                                codeOut[0] = 40;
                                status = -231;
                            } else {
                                itemB.flagN |= 4;
                                pos++;
                                int typesLength = dataB[4] & 0xff;
                                remaining--;
                                if (typesLength > 0 && typesLength <= remaining) {
                                    byte keyExchange = itemB.flagAd;
                                    int namesLength = remaining - typesLength;
                                    // collect (key type, signature type) pairs for the requested certificate types
                                    do {
                                        // Types 3 and 4 add no pair for exchanges 4 and 5. Unknown
                                        // types below 64 fail with -233; higher ones are skipped.
                                        int certType;
                                        switch (certType = dataB[pos++] & 0xff) {
                                            case 1:
                                                if ((typeMask & 1) == 0) {
                                                    certTypes[typeSlots++] = 0;
                                                    certTypes[typeSlots++] = 1;
                                                    typeMask |= 1;
                                                }
                                                break;
                                            case 2:
                                                if ((typeMask & 2) == 0) {
                                                    certTypes[typeSlots++] = 2;
                                                    certTypes[typeSlots++] = 1;
                                                    typeMask |= 2;
                                                }
                                                break;
                                            case 3:
                                                if ((typeMask & 4) == 0) {
                                                    if (keyExchange != 5 && keyExchange != 4) {
                                                        certTypes[typeSlots++] = 1;
                                                        certTypes[typeSlots++] = 0;
                                                    }
                                                    typeMask |= 4;
                                                }
                                                break;
                                            case 4:
                                                if ((typeMask & 8) == 0) {
                                                    if (keyExchange != 5 && keyExchange != 4) {
                                                        certTypes[typeSlots++] = 1;
                                                        certTypes[typeSlots++] = 2;
                                                    }
                                                    typeMask |= 8;
                                                }
                                                break;
                                            default:
                                                if (certType < 64) {
                                                    status = -233;
                                                    break parse;
                                                }
                                                break;
                                        }
                                    } while (--typesLength != 0);
                                    int pairCount = typeSlots / 2;
                                    int pairIndex = 0;
                                    // RSA key exchange cannot use the type 3 or 4 requests and
                                    // fails with -233.
                                    if (keyExchange == 1 && (typeMask & 0xc) != 0) {
                                        status = -233;
                                    } else {
                                        int parseStatus = BlockCodec.parseStrings(dataB, pos, namesLength, namesOut, nameCount,
                                                namesSize, settings.options & 8);
                                        if (parseStatus != 0) {
                                            status = -234;
                                        } else {
                                            // For exchanges 2 and 3 the server's values are
                                            // extracted, and a candidate certificate must carry
                                            // the same ones.
                                            if (keyExchange == 3 || keyExchange == 2) {
                                                if (BufferPool.blockFromHandlerTable(itemB.tableU, paramsOut) != 0) {
                                                    BufferPool.wipeSlots(namesOut[0], nameCount[0]);
                                                    codeOut[0] = 80;
                                                    status = -235;
                                                    break parse;
                                                }
                                                dhParams = paramsOut[0];
                                            }
                                            found: {
                                                if (settings.owner != null && pairCount > 0) {
                                                    do {
                                                        int selectStatus;
                                                        // With status bit 1 the choice is made in this
                                                        // method and may ask the key provider. Otherwise
                                                        // BufferPool.findCandidate chooses, with mode 30 or
                                                        // 31.
                                                        if ((settings.status & 1) != 0) {
                                                            int options = 0;
                                                            if ((settings.options & 0x4000) != 0) {
                                                                options = 3;
                                                            }
                                                            SlotRef provider = settings.provider;
                                                            Table store = settings.owner;
                                                            int keyType = certTypes[pairIndex];
                                                            int signType = certTypes[pairIndex + 1];
                                                            Bucket[] names = namesOut[0];
                                                            int namesCount = nameCount[0];
                                                            int rc = 0;
                                                            int[] compareResult = new int[1];
                                                            byte[][] encoded = {null};
                                                            int[] replyOffset = new int[1];
                                                            int[] replyLength = new int[1];
                                                            int[] matchFlags = {0};
                                                            int[] matchCount = {0};
                                                            byte[] keyTypeByte = new byte[1];
                                                            selected[0] = -1;
                                                            int total;
                                                            int searchStatus;
                                                            // pick a local certificate matching the requested type and CA names
                                                            if ((total = store.countD + store.countE + store.countG
                                                                    + store.countH + store.countI
                                                                    + store.countJ) > 0) {
                                                                // candidates[k] holds a matching entry's link or a
                                                                // negative reason: -1 for wrong type or flag bit 2
                                                                // clear, -2 for no key parameters, -4 for different
                                                                // parameters, -3 for an issuer not requested. Links
                                                                // advance by 8 ints through store.nodes.
                                                                int[] candidates = new int[total];
                                                                int candidate = 0;
                                                                int link = 0;
                                                                search: while (true) {
                                                                    if (candidate >= total) {
                                                                        int lastIndex = -1;
                                                                        int matches = 0;
                                                                        for (int k = 0; k < total; k++) {
                                                                            if (candidates[k] >= 0) {
                                                                                lastIndex = candidates[k];
                                                                                matches++;
                                                                            }
                                                                        }
                                                                        // A single match is taken directly unless option 1
                                                                        // forces a provider query. Several matches go to the
                                                                        // provider, whose reply starts with a 4-byte length
                                                                        // and the chosen certificate's encoding, compared
                                                                        // byte by byte with each candidate.
                                                                        if (matches == 1 && (options & 1) == 0) {
                                                                            selected[0] = lastIndex;
                                                                        } else if (matches > 0) {
                                                                            replyLength[0] = 0;
                                                                            if ((rc = AudioBuffer.encodeNames(names, namesCount, encoded,
                                                                                    replyLength)) == 0) {
                                                                                byte[] encodedNames = encoded[0];
                                                                                encoded[0] = null;
                                                                                replyLength[0] = 0;
                                                                                int candidateCount = 0;
                                                                                for (int k = 0; k < total; k++) {
                                                                                    if (candidates[k] >= 0) {
                                                                                        candidateCount++;
                                                                                    }
                                                                                }
                                                                                Bucket[] candidateNames =
                                                                                        new Bucket[candidateCount];
                                                                                int candidateNameCount = 0;
                                                                                for (int k = 0; k < total; k++) {
                                                                                    if (candidates[k] >= 0) {
                                                                                        int entryIndex = store.nodes[candidates[k] + 3];
                                                                                        ConnectionState entry = store.frames[entryIndex];
                                                                                        if (candidateNameCount < candidateCount) {
                                                                                            candidateNames[candidateNameCount] =
                                                                                                    entry.subjectName;
                                                                                            candidateNameCount++;
                                                                                        }
                                                                                    }
                                                                                }
                                                                                if ((rc = AudioBuffer.encodeNames(candidateNames,
                                                                                        candidateNameCount, encoded, replyLength)) == 0) {
                                                                                    byte[] encodedCandidates = encoded[0];
                                                                                    int mode = 1;
                                                                                    if ((options & 1) != 0) {
                                                                                        mode = 3;
                                                                                    }
                                                                                    if ((options & 2) != 0) {
                                                                                        mode |= 0x10;
                                                                                    }
                                                                                    if ((options & 4) != 0) {
                                                                                        mode |= 0x20;
                                                                                    }
                                                                                    keyTypeByte[0] = (byte) keyType;
                                                                                    int size;
                                                                                    if ((size = provider.length) <= 0) {
                                                                                        size = 2048;
                                                                                    }
                                                                                    // Reply buffer: provider.length (2048 if unset) plus
                                                                                    // 32, rounded down to a multiple of 4.
                                                                                    int bufferSize = size + 32 & ~3;
                                                                                    encoded[0] = new byte[bufferSize];
                                                                                    if (encoded[0] == null) {
                                                                                        rc = -3;
                                                                                    } else {
                                                                                        replyLength[0] = bufferSize;
                                                                                        replyOffset[0] = 0;
                                                                                        if ((options & 0x400) == 0) {
                                                                                            rc = AudioBuffer.queryProvider(provider,
                                                                                                    encodedNames, namesCount, keyTypeByte, 1,
                                                                                                    encodedCandidates, candidateNameCount, mode,
                                                                                                    null, null, encoded, replyOffset,
                                                                                                    replyLength);
                                                                                        } else {
                                                                                            rc = AudioBuffer.queryProvider(provider,
                                                                                                    encodedNames, namesCount, keyTypeByte, 1,
                                                                                                    encodedCandidates, candidateNameCount, 0,
                                                                                                    matchFlags, matchCount, encoded,
                                                                                                    replyOffset, replyLength);
                                                                                        }
                                                                                        if (rc >= 0) {
                                                                                            if (replyOffset[0] >= 0 && replyLength[0] >= 0
                                                                                                    && (replyOffset[0] <= 0
                                                                                                            || replyLength[0] > 0)) {
                                                                                                int chosenLength = 0;
                                                                                                byte[] reply = encoded[0];
                                                                                                if (replyLength[0] > 4) {
                                                                                                    chosenLength = (short) reply[3] & 0xff & 0xffff
                                                                                                            | ((short) reply[2] & 0xff) << 8 & 0xffff
                                                                                                            | ((short) reply[1] & 0xff) << 16
                                                                                                            | ((short) reply[0] & 0xff) << 8 << 16;
                                                                                                }
                                                                                                for (int k = 0; k < total; k++) {
                                                                                                    if (candidates[k] >= 0) {
                                                                                                        int entryIndex =
                                                                                                                store.nodes[candidates[k] + 3];
                                                                                                        DataBuffer slice;
                                                                                                        if ((slice = store.frames[entryIndex]
                                                                                                                .encoded.items[0]).length
                                                                                                                == chosenLength
                                                                                                                && chosenLength + 4 < replyLength[0]) {
                                                                                                            int src = slice.offset;
                                                                                                            byte[] bytes = slice.data;
                                                                                                            int dst = 4;
                                                                                                            int mismatch = 0;
                                                                                                            for (int n = 0; n < chosenLength; n++) {
                                                                                                                if (bytes[src++] != reply[dst++]) {
                                                                                                                    mismatch = -1;
                                                                                                                    break;
                                                                                                                }
                                                                                                            }
                                                                                                            if (mismatch == 0) {
                                                                                                                selected[0] = candidates[k];
                                                                                                                break;
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            } else {
                                                                                                rc = -6121;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        encoded[0] = null;
                                                                        searchStatus = rc;
                                                                        break;
                                                                    }
                                                                    candidates[candidate] = -1;
                                                                    int entryIndex = store.nodes[link + 3];
                                                                    check: {
                                                                        ConnectionState entry;
                                                                        // Only entries with flag bit 2 are considered.
                                                                        if (((entry = store.frames[entryIndex]).flags & 2) != 0) {
                                                                            typeCheck: {
                                                                                typeMatch: switch (keyType) {
                                                                                    case 0:
                                                                                        if (entry.keyType == 0) {
                                                                                            break;
                                                                                        }
                                                                                        break typeCheck;
                                                                                    case 1:
                                                                                        if (entry.keyType == 1) {
                                                                                            switch (signType) {
                                                                                                case 0:
                                                                                                    if (entry.signatureType == 0) {
                                                                                                        break typeMatch;
                                                                                                    }
                                                                                                    break;
                                                                                                case 1:
                                                                                                    if (entry.signatureType != 0
                                                                                                            && entry.signatureType != 2) {
                                                                                                        break;
                                                                                                    }
                                                                                                    break typeMatch;
                                                                                                case 2:
                                                                                                    if (entry.signatureType == 2) {
                                                                                                        break typeMatch;
                                                                                                    }
                                                                                                    break;
                                                                                                default:
                                                                                                    break;
                                                                                            }
                                                                                        }
                                                                                        break typeCheck;
                                                                                    case 2:
                                                                                        if (entry.keyType == 2) {
                                                                                            break;
                                                                                        }
                                                                                        break typeCheck;
                                                                                    default:
                                                                                        break typeCheck;
                                                                                }
                                                                                candidates[candidate] = link;
                                                                            }
                                                                            if (keyType == 1 && dhParams != null) {
                                                                                ChainData entryParams;
                                                                                if ((entryParams = entry.keyParameters) == null) {
                                                                                    candidates[candidate] = -2;
                                                                                    link += 8;
                                                                                    break check;
                                                                                }
                                                                                int saved = candidates[candidate];
                                                                                candidates[candidate] = -4;
                                                                                if (BufferPool.equalsAt(entryParams, 0, dhParams, 0) == 0
                                                                                        && BufferPool.equalsAt(entryParams, 1, dhParams, 1) == 0
                                                                                        && BufferPool.equalsAt(entryParams, 6, dhParams, 6) == 0) {
                                                                                    candidates[candidate] = saved;
                                                                                }
                                                                            }
                                                                            if (names != null && namesCount > 0) {
                                                                                int saved = candidates[candidate];
                                                                                candidates[candidate] = -3;
                                                                                // the issuer of the last certificate in the chain must be a requested CA
                                                                                int last;
                                                                                for (last = link; store.nodes[last] != -1; last = store.nodes[last]) {}
                                                                                int issuerIndex = store.nodes[last + 3];
                                                                                Bucket issuer = store.frames[issuerIndex].issuerName;
                                                                                compareResult[0] = -1;
                                                                                int requestIndex = 0;
                                                                                int namesLeft = namesCount;
                                                                                do {
                                                                                    rc = BufferPool.compareNames(issuer, names[requestIndex],
                                                                                            compareResult);
                                                                                    requestIndex++;
                                                                                    // A compareNames error ends the whole search with
                                                                                    // its code.
                                                                                    if (rc != 0) {
                                                                                        searchStatus = rc;
                                                                                        break search;
                                                                                    }
                                                                                } while (compareResult[0] != 0 && --namesLeft != 0);
                                                                                if (compareResult[0] == 0) {
                                                                                    candidates[candidate] = saved;
                                                                                }
                                                                            }
                                                                        }
                                                                        link += 8;
                                                                    }
                                                                    candidate++;
                                                                }
                                                            } else {
                                                                searchStatus = -6120;
                                                            }
                                                            selectStatus = searchStatus;
                                                            // A positive status whose low 16 bits are 6322 is
                                                            // made negative so it counts as a failure.
                                                            if (searchStatus > 0 && (selectStatus & 0xffff) == 6322) {
                                                                selectStatus = -selectStatus;
                                                            }
                                                            if (selectStatus == 0 && selected[0] >= 0) {
                                                                settings.status |= 4;
                                                            }
                                                        } else {
                                                            int mode;
                                                            if ((settings.options & 0x20) != 0) {
                                                                mode = 30;
                                                            } else {
                                                                mode = 31;
                                                            }
                                                            selectStatus = BufferPool.findCandidate(settings.owner, mode,
                                                                    certTypes[pairIndex], certTypes[pairIndex + 1], namesOut[0],
                                                                    nameCount[0], dhParams, selected);
                                                        }
                                                        if (selectStatus != 0) {
                                                            BufferPool.wipeSlots(namesOut[0], nameCount[0]);
                                                            BufferPool.releaseBlock(dhParams);
                                                            codeOut[0] = 80;
                                                            status = -236;
                                                            break parse;
                                                        }
                                                        if (selected[0] >= 0) {
                                                            // A certificate of key type 0 or 2 can sign, so
                                                            // flagN bit 0x10 schedules a CertificateVerify after
                                                            // ClientKeyExchange.
                                                            if (certTypes[pairIndex] == 0 || certTypes[pairIndex] == 2) {
                                                                itemB.flagN |= 0x10;
                                                            }
                                                            itemB.sizeP = selected[0];
                                                            BufferPool.wipeSlots(namesOut[0], nameCount[0]);
                                                            BufferPool.releaseBlock(dhParams);
                                                            break found;
                                                        }
                                                        pairIndex += 2;
                                                    } while (--pairCount != 0);
                                                }
                                                // No pair matched. sizeP -1 makes sendCertificate
                                                // send an empty list or the SSL 3.0 alert.
                                                itemB.sizeP = -1;
                                                BufferPool.wipeSlots(namesOut[0], nameCount[0]);
                                                BufferPool.releaseBlock(dhParams);
                                                if ((settings.status & 1) != 0) {
                                                    settings.status |= 4;
                                                }
                                            }
                                            status = 0;
                                        }
                                    }
                                } else {
                                    status = -232;
                                }
                            }
                        } else {
                            status = -230;
                        }
                    }
                    result = status;
                    break;
                }
                // ServerHelloDone must be empty. With RSA key exchange on an export suite and no
                // ServerKeyExchange, a server key over 1024 bits is refused with alert 60.
                case 14: {
                    int remaining = sizeB;
                    codeOut[0] = 47;
                    retryOut[0] = 2;
                    int rawLength = (short) dataB[3] & 0xff & 0xffff | ((short) dataB[2] & 0xff) << 8 & 0xffff
                            | ((short) dataB[1] & 0xff) << 16 | ((short) dataB[0] & 0xff) << 8 << 16;
                    int messageLength = rawLength & 0xffffff;
                    remaining -= 4;
                    int status;
                    if (messageLength == 0 && remaining == 0) {
                        if (itemB.flagAd == 1 && (itemB.flagN & 8) == 0 && itemB.flagAm == 0
                                && RsaPadding.bitLength(itemB.engineQ) > 1024) {
                            codeOut[0] = 60;
                            status = -201;
                        } else {
                            status = 0;
                        }
                    } else {
                        status = -200;
                    }
                    result = status;
                    // A valid ServerHelloDone starts the client's flight: Certificate if
                    // requested, ClientKeyExchange, CertificateVerify when the chosen certificate
                    // can sign, ChangeCipherSpec and Finished. Level 0 makes any failure an
                    // internal_error alert.
                    if (status == 0) {
                        retryOut[0] = 0;
                        // A result of -284 from sendCertificate does not stop the flight.
                        if ((itemB.flagN & 4) != 0 && (result = sendCertificate(itemB)) != 0 && result != -284) {
                            break;
                        }
                        int bufferSize = 4;
                        int dataOffset = 4;
                        int[] written = new int[1];
                        int sendStatus;
                        send: {
                            ByteChain buffer;
                            if ((buffer = newBuffer(0, (byte) 4)) == null) {
                                sendStatus = -105;
                            } else {
                                // TLS RSA key exchange puts a 2-byte length before the encrypted
                                // secret, so 2 more bytes are reserved.
                                if (itemB.flagK != 1 && itemB.flagAd == 1) {
                                    bufferSize += 2;
                                    dataOffset += 2;
                                }
                                byte keyExchange;
                                byte[] message;
                                int bodyLength;
                                switch (keyExchange = itemB.flagAd) {
                                    case 1: {
                                        KeySlots key;
                                        if ((itemB.flagN & 8) == 0) {
                                            key = itemB.engineQ;
                                        } else {
                                            key = itemB.engineW;
                                        }
                                        byte[] premaster;
                                        int premasterStatus;
                                        // The premaster secret is 48 bytes: version 3 and the
                                        // highest minor version enabled in flagE, then 46 random
                                        // bytes.
                                        if (SecureSeeder.nextBytes(premaster = new byte[48], 2, 46) != 0) {
                                            premasterStatus = -14;
                                        } else {
                                            premaster[0] = 3;
                                            if ((itemB.flagE & 4) != 0) {
                                                premaster[1] = 2;
                                            } else if ((itemB.flagE & 2) != 0) {
                                                premaster[1] = 1;
                                            } else {
                                                premaster[1] = 0;
                                            }
                                            itemB.bufferAb = premaster;
                                            itemB.sizeAa = 48;
                                            premasterStatus = 0;
                                        }
                                        if (premasterStatus != 0) {
                                            sendStatus = -330;
                                            break send;
                                        }
                                        int size;
                                        message = new byte[size = bufferSize + (RsaPadding.keyBytes(key) + 1)];
                                        written[0] = size - dataOffset;
                                        if ((RsaPadding.padType2(itemB.bufferAb, 0, 48, message, dataOffset, written,
                                                key) != 0 ? -11 : 0) != 0) {
                                            sendStatus = -332;
                                            break send;
                                        }
                                        bodyLength = written[0];
                                        break;
                                    }
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5: {
                                        // For 2 to 5 the shared secret is computed first. The
                                        // client's public value is sent only when a client table
                                        // (tableX) was generated; otherwise the body is empty,
                                        // because the certificate carried the value.
                                        if (switchCipherContexts(itemB) != 0) {
                                            sendStatus = -333;
                                            break send;
                                        }
                                        HandlerTable clientKey;
                                        if ((clientKey = itemB.tableX) != null) {
                                            bufferSize += 2 + (clientKey != null && clientKey.readHandler != null
                                                    ? MultiPrecisionMath.byteLength(clientKey.readHandler) : 0) + 1;
                                        }
                                        message = new byte[bufferSize];
                                        bodyLength = 0;
                                        written[0] = bufferSize - dataOffset - 2;
                                        if (clientKey != null) {
                                            if (MultiPrecisionMath.toBytes(message, dataOffset + 2, written, clientKey.timeoutHandler, 0) != 0) {
                                                sendStatus = -334;
                                                break send;
                                            }
                                            int valueLength = written[0];
                                            message[dataOffset + 1] = (byte) valueLength;
                                            message[dataOffset] = (byte) (valueLength >> 8);
                                            bodyLength = valueLength + 2;
                                        }
                                        break;
                                    }
                                    default:
                                        sendStatus = -335;
                                        break send;
                                }
                                // Keys are derived as soon as the premaster secret exists, before
                                // the message is queued; the ChangeCipherSpec and Finished that
                                // follow depend on them.
                                deriveMasterSecret(itemB);
                                expandKeyBlock(itemB);
                                itemB.flagAV = 1;
                                itemB.flagBc = 1;
                                // For TLS RSA the 2-byte length goes in front of the encrypted
                                // secret, and bodyLength grows to include it.
                                if (itemB.flagK != 1 && keyExchange == 1) {
                                    message[5] = (byte) bodyLength;
                                    message[4] = (byte) (bodyLength >> 8);
                                    bodyLength += 2;
                                }
                                message[3] = (byte) bodyLength;
                                message[2] = (byte) (bodyLength >> 8);
                                message[1] = (byte) (bodyLength >> 16);
                                message[0] = (byte) (bodyLength >> 24);
                                message[0] = 16;
                                buffer.data = message;
                                buffer.length = bodyLength + 4;
                                updateCipherContexts(itemB, message, 0, bodyLength + 4);
                                appendBuffer(itemB, buffer);
                                // All public and temporary key objects are released once the
                                // exchange has been built.
                                RsaPadding.clearKey(itemB.engineQ);
                                RsaPadding.clearKey(itemB.engineR);
                                RsaPadding.clearKey(itemB.engineW);
                                AudioBuffer.releaseHandlerSet(itemB.paramS);
                                AudioBuffer.releaseHandlerSet(itemB.paramT);
                                AudioBuffer.releaseHandlerTable(itemB.tableU);
                                AudioBuffer.releaseHandlerTable(itemB.tableV);
                                AudioBuffer.releaseHandlerTable(itemB.tableX);
                                itemB.engineQ = null;
                                itemB.engineR = null;
                                itemB.engineW = null;
                                itemB.paramS = null;
                                itemB.paramT = null;
                                itemB.tableU = null;
                                itemB.tableV = null;
                                itemB.tableX = null;
                                sendStatus = 0;
                            }
                        }
                        result = sendStatus;
                        // The flight stops at the first failing step, and that step's code becomes
                        // the result.
                        if (sendStatus == 0
                                && ((itemB.flagN & 0x10) == 0 || (result = sendCertificateVerify(itemB)) == 0)
                                && (result = sendChangeCipherSpec(itemB)) == 0) {
                            result = sendFinished(itemB);
                        }
                    }
                    break;
                }
                // On a resumed session the server's Finished comes first, so the client answers
                // with ChangeCipherSpec and Finished. The handshake then ends: modeW 2,
                // resumption, renegotiation and deadline cleared, and the order counter reset.
                case 20:
                    if ((result = processFinished(itemB, dataB, sizeB, codeOut, retryOut)) == 0) {
                        if (itemB.modeS != 0) {
                            retryOut[0] = 0;
                            if ((result = sendChangeCipherSpec(itemB)) != 0 || (result = sendFinished(itemB)) != 0) {
                                break;
                            }
                        }
                        itemB.modeS = 0;
                        itemB.modeT = 0;
                        itemB.nonceI = 0L;
                        refreshExpiry(itemB, 0);
                        itemB.modeW = 2;
                        nextFlag = 0;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (typeB) {
                // Server: after a valid ClientHello (v3 or rebuilt v2) the ServerHello is queued,
                // followed either by the full flight (Certificate, ServerKeyExchange if flagN bit
                // 8, CertificateRequest if flagF bit 4, ServerHelloDone) or, for a resumed
                // session, by ChangeCipherSpec and Finished.
                case 1:
                case 17: {
                    if (typeB == 17) {
                        result = processV2ClientHello(itemB, dataB, sizeB, codeOut, retryOut);
                    } else {
                        result = processClientHello(itemB, dataB, 0, sizeB, codeOut, retryOut);
                        updateCipherContexts(itemB, dataB, 0, sizeB);
                    }
                    if (result != 0) {
                        // -156 is answered with a no_renegotiation warning (100, level 1), resets
                        // the order counter and is not treated as an error.
                        if (result == -156) {
                            sendAlert(itemB, 100, 1);
                            nextFlag = 0;
                            result = 0;
                        }
                        break;
                    }
                    retryOut[0] = 0;
                    int pos = 0;
                    int sessionIdLength;
                    int messageSize;
                    // ServerHello size: 4 header + 2 version + 32 random + 1 + id + 2 suite + 1
                    // compression = id + 42, for example 74 with a 32-byte id.
                    int bodyLength = (messageSize = (sessionIdLength = itemB.workC[0] & 0xff) + 39 + 2 + 1) - 4;
                    ByteChain buffer;
                    int status;
                    if ((buffer = newBuffer(messageSize, (byte) 4)) == null) {
                        status = -105;
                    } else {
                        byte[] out = buffer.data;
                        pos++;
                        out[0] = 2;
                        pos++;
                        out[1] = 0;
                        pos++;
                        out[2] = 0;
                        pos++;
                        out[3] = (byte) bodyLength;
                        pos++;
                        out[4] = 3;
                        if (itemB.flagK == 3) {
                            pos++;
                            out[5] = 2;
                        } else if (itemB.flagK == 2) {
                            pos++;
                            out[5] = 1;
                        } else {
                            pos++;
                            out[5] = 0;
                        }
                        int time = SecureSeeder.currentTimeSeconds();
                        out[9] = (byte) time;
                        out[8] = (byte) (time >> 8);
                        out[7] = (byte) (time >> 16);
                        out[6] = (byte) (time >> 24);
                        int randomStatus;
                        if ((randomStatus = SecureSeeder.nextBytes(out, 10, 28)) != 0) {
                            status = randomStatus;
                        } else {
                            System.arraycopy(out, 6, itemB.keyY, 0, 32);
                            pos += 32;
                            pos++;
                            out[38] = (byte) sessionIdLength;
                            // Without an id, pos has already reached 39 through the increments
                            // above; with one it jumps past the id.
                            if (sessionIdLength != 0) {
                                System.arraycopy(itemB.workC, 1, out, 39, sessionIdLength);
                                pos = sessionIdLength + 39;
                            }
                            short suite = itemB.tagM;
                            out[pos + 1] = (byte) suite;
                            out[pos] = (byte) (suite >> 8);
                            pos += 2;
                            out[pos] = itemB.flagL;
                            updateCipherContexts(itemB, out, 0, messageSize);
                            buffer.length = messageSize;
                            appendBuffer(itemB, buffer);
                            // modeS 1 means the session is resumed, so the keys come from the
                            // stored master secret now.
                            if (itemB.modeS == 1) {
                                expandKeyBlock(itemB);
                                itemB.flagAV = 1;
                                itemB.flagBc = 1;
                            }
                            status = 0;
                        }
                    }
                    result = status;
                    if (status == 0) {
                        nextFlag = 1;
                        if (itemB.modeS == 0) {
                            if ((result = sendCertificate(itemB)) == 0
                                    && ((itemB.flagN & 8) == 0 || (result = sendServerKeyExchange(itemB)) == 0)
                                    && ((itemB.flagF & 4) == 0 || (result = sendCertificateRequest(itemB)) == 0)) {
                                ByteChain doneBuffer;
                                int doneStatus;
                                // ServerHelloDone: type 14 with an empty body, hashed and queued
                                // last.
                                if ((doneBuffer = newBuffer(4, (byte) 4)) == null) {
                                    doneStatus = -105;
                                } else {
                                    byte[] done = doneBuffer.data;
                                    done[0] = 14;
                                    done[1] = 0;
                                    done[2] = 0;
                                    done[3] = 0;
                                    updateCipherContexts(itemB, done, 0, 4);
                                    doneBuffer.length = 4;
                                    appendBuffer(itemB, doneBuffer);
                                    doneStatus = 0;
                                }
                                result = doneStatus;
                            }
                            break;
                        }
                        if ((result = sendChangeCipherSpec(itemB)) == 0) {
                            result = sendFinished(itemB);
                        }
                    }
                    break;
                }
                case 11:
                    result = processCertificate(itemB, dataB, sizeB, codeOut, retryOut);
                    break;
                case 15:
                    result = processCertificateVerify(itemB, dataB, sizeB, codeOut, retryOut);
                    break;
                case 16:
                    result = processClientKeyExchange(itemB, dataB, sizeB, codeOut, retryOut);
                    break;
                case 20:
                    // Server: after the client's Finished, a full handshake answers with
                    // ChangeCipherSpec and Finished; a resumed one (modeS set) already sent them.
                    // The connection is then established.
                    if ((result = processFinished(itemB, dataB, sizeB, codeOut, retryOut)) == 0) {
                        nextFlag = 0;
                        if (itemB.modeS == 0
                                && ((result = sendChangeCipherSpec(itemB)) != 0 || (result = sendFinished(itemB)) != 0)) {
                            break;
                        }
                        itemB.modeW = 2;
                        itemB.modeS = 0;
                        itemB.modeT = 0;
                        itemB.nonceI = 0L;
                        refreshExpiry(itemB, 0);
                    }
                    break;
                default:
                    break;
            }
        }
        // lastMessage is stored whether or not the message succeeded.
        itemB.lastMessage = (byte) nextFlag;
        if (result == 0) {
            return result;
        }
        // retryOut[0] is the alert level. Level 1 sends a warning and the call still returns 0;
        // level 2 sends a fatal alert. Level 0 sends internal_error (80) as fatal. Fatal errors
        // set alertLevelAndDesc[0] to -4.
        if (retryOut[0] != 0) {
            sendAlert(itemB, codeOut[0], retryOut[0]);
            if (retryOut[0] == 1) {
                return 0;
            }
        } else {
            sendAlert(itemB, 80, 2);
        }
        alertLevelAndDesc[0] = -4;
        return result;
    }

  private int freeIndex = 0;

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

    // control op 5 reads little-endian 4-byte values for indexes 0 and 2 and then sets indexes 1
    // and 3 to 1000. The saved values are written back to 1 and 3 once the handshake ends.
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
    // Any failure in this setup detaches and wipes the connection.
    if (ret != 0) {
      returnSlot(cipher);
      releaseSession(cipher, 0);
      return ret;
    }

    // Loop: flush queued output; when no handshake output is left, read records and answer them,
    // until modeW reaches 2.
    while (true) {
      int sent;
      if ((sent = encodeOutgoing(cipher, recordType, alertCode)) != 0) {
        // -2 from the record layer is retried up to session.level times before the call gives up
        // with -94.
        if (sent == -2) {
          if (--level != 0) {
            continue;
          }
          sent = -94;
        }
        // On a client with bit 4 of session.version set, the bit is cleared and session.handler
        // released on these exits.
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
            // modeW 2 is set by processRecord when the final Finished has been handled.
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
          // A peer close (type 1) during the handshake gives -96. An alert (-4) drains the rest
          // with readRecordWithRetry and gives -97.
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
  public final int loadCert(int connection, byte[] params, int paramType, byte[] params2) {
    int ret;

    setup: {
      if (params == null || params2 == null) {
        ret = -1;
        break setup;
      }

      // connection is 1-based and may not exceed session.blockCount.
      if (connection <= 0 || connection > session.blockCount) {
        ret = -400;
        break setup;
      }

      // A fresh Cipher starts with -1 in its negotiable fields (version, compression, suite,
      // chosen certificate), so later code can tell 'not yet chosen' from a real value.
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

      // A value longer than 16 bytes keeps only its first 16, and workA[0] records 16.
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

      // session.offset must be 1, otherwise the connection is refused with -403.
      if (1 != session.offset) {
        clearSessionState(cipher);
        ret = -403;
        break setup;
      }

      cipher.stateTable = session;
      cipher.flagD = 1;

      // flagE gets the two low bits of session.state, plus bit 4 when session.flag has bit 0x10.
      byte value = (byte) (session.state & 3);

      if ((session.flag & 0x10) != 0) {
        value |= 4;
      }

      // When bit 4 is requested the configured suite list is checked. An invalid list fails with
      // -428. If no suite has the 'not export' field set, bit 4 is dropped, which also fails with
      // -428 when no other version bit is set.
      if ((value & 4) != 0) {
        int supported;
        if ((supported = containsSupportedSuite(session.macBuffer)) < 0
            || (value & 3) == 0 && supported > 0) {
          clearSessionState(cipher);
          ret = -428;
          break setup;
        }
        if (supported > 0) {
          value &= ~4;
        }
      }

      cipher.flagE = value;
      // flagF keeps the other state bits, which processCertificate, sendCertificateRequest and
      // processClientKeyExchange read.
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
        RecordState context;
        if ((context = new RecordState()) == null) {
          contextRet = -3;
        } else {
          // The RecordState takes the session's context id. Its sequence bit 2 follows pad bit
          // 0x80, and bit 0x10 is set when pad bit 8 is clear.
          context.length = owner.contextId;
          int mode = owner.contextMode;
          context.sequence &= ~0x12;
          if ((owner.pad & 0x80) != 0) {
            context.sequence |= 2;
          }
          if ((owner.pad & 8) == 0) {
            context.sequence |= 0x10;
          }
          cipher.keyTable = context;
          contextRet = 0;
        }
      }

      if (contextRet != 0) {
        clearSessionState(cipher);
        ret = contextRet;
        break setup;
      }

      if (cipher.flagD == 0 && (cipher.tagH & 2) != 0) {
        cipher.countBm = 1;
      }

      // The reset comes before the ClientHello, so the hello is the first message in the new
      // handshake hashes.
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
        clearSessionState(cipher);
        ret = -404;
        break setup;
      }

      // modeW 1 marks a handshake in progress for read, write and available.
      cipher.modeW = 1;

      if ((ret = attachSession(connection, cipher)) != 0) {
        clearSessionState(cipher);
      }
    }

    if (ret != 0) {
      // Positive codes are folded to -1, so callers only ever see negative errors.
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
  public final int setTimeout(int connection, int limit) {
    // indexU is the wanted value and indexV the one applied through control op 5 index 3. The
    // change is applied now only on an established connection (modeW 2); otherwise read applies it
    // later.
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
  public final int getTimeout(int connection, int[] ret) {
    if (connection > 0 && connection <= session.blockCount && ret != null) {
      Cipher cipher;
      if ((cipher = borrowSlot(connection)) == null) {
        return -2;
      }

      // Returns the wanted value, which may not have been applied yet.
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

      // modeW 0 and 4 report -1, 1 and 2 read when needed, 3 (peer closed) reports 1, and other
      // values report 0.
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
              // control op 3 is asked first. A 0 result returns 0 without reading a record.
              if (control(3, cipher.countR, null, 0, 0, cipher) == 0) {
                returnSlot(cipher);
                return 0;
              }
              int ret = readRecord(cipher, recordType);
              int type = recordType[0];
              if (ret != 0) {
                // error
                alertCode[0] = 0;
                // On a read error the connection is detached. An alert also moves it to state 3
                // and drains what the peer still sends.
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

              // A close from the peer switches to state 3 and reports 1.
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
            // The sum counts the bytes still unread in each chunk, since retrieveData shrinks a
            // partly read chunk.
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
    // Copies up to len bytes from the received chunks. Whole chunks are consumed and removed with
    // pollPendingEntry, and a larger chunk is copied in part, with its offset and length moved on.
    // Example: chunks of 5 and 10 bytes with len 8 copy 5, remove the first, then copy 3 and leave
    // 7 bytes in the second. pairBP must not be null.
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
      // pollPendingEntry returns the next chunk, or null when the queue is now empty.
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
    // The rest of the chunk stays queued for the next call.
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

        // In state 2 a change made by setTimeout is applied before reading.
        case 2:
          if (cipher.indexV != cipher.indexU) {
            if (control(5, cipher.countR, null, 3, cipher.indexU, cipher) != 0) {
              returnSlot(cipher);
              return -3;
            }
            cipher.indexV = cipher.indexU;
          }
          break;

        // After the peer closed, queued data is still delivered until the queue is empty.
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

      // The result of control op 3 is not used here. The loop below reads records until data
      // arrives or the peer closes.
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

        // A record kind of -3 returns -13000 and leaves the connection attached.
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
      // State 4, set just above, makes later reads return 0 and available report -1.
      returnSlot(cipher);
      return 0;
    }
    return -1;
  }

 /**
  * Encrypts and sends data to the peer.
  *
  */
  public final int write(int connection, byte[] buf, int offset, int len) {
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
      // Only states 1 (handshaking) and 2 (established) accept data. The bytes are copied into a
      // new buffer, so buf may be reused once the call returns.
      switch (state = cipher.modeW) {
        case 1:
        case 2:
          {
            ByteChain sendBP;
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
                // Queued handshake output is flushed first. Records are then read until the
                // handshake completes (modeW 2), more output is queued, or the peer closes, which
                // fails the write.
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
                } while (current != 2 && cipher.engineBt == null);
              } while (current != 2);
            }

            // Everything queued, handshake and data, is flushed before the call returns.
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
              // Same carry rule as in read: ctxG is the high word of the sent-byte count held in
              // ctxH.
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
  public final int release(int connection) {
    int[] recordType = new int[1];
    int[] alertCode = new int[1];

    if (connection > 0 && connection <= session.blockCount) {
      Cipher cipher;
      if ((cipher = borrowSlot(connection)) == null) {
        return -2;
      }

      // An established connection with a session id sends a close_notify warning (description 0,
      // level 1). Otherwise sendAlert(255, 2) queues the empty kind-5 buffer.
      if ((cipher.workC[0] & 0xff) != 0 && cipher.modeW == 2) {
        sendAlert(cipher, 0, 1);
      } else {
        sendAlert(cipher, 255, 2);
      }

      // The queued alert goes out and what the peer still sends is drained; alertCode then goes to
      // the detach call.
      readRecordWithRetry(cipher, recordType, alertCode);

      returnSlot(cipher);
      releaseSession(cipher, alertCode[0]);
      return 0;
    }
    return -1;
  }

  /**
   * Counts the listed table slots for which BufferPool.checkPathAt with check 31 reports no flag.
   * A check error returns its code, leaving the partial count in cnt[0].
   */
  private static int countEntries(Table table, int[] slots, int count, int[] cnt) {
    int[] switchFlag = new int[1];
    cnt[0] = 0;

    for (int index = 0; index < count; index++) {
      int ret;
      if ((ret = BufferPool.checkPathAt(table, slots[index], 31, switchFlag)) != 0) {
        return ret;
      }

      // count only entries that are not flagged
      if (switchFlag[0] == 0) {
        cnt[0]++;
      }
    }
    return 0;
  }

  /**
   * Fails with -219 as soon as check 48 flags any listed slot. An empty list passes.
   */
  private static int checkUnused(Table table, int[] slots, int count) {
    int[] switchFlag = new int[1];

    if (count == 0) {
      return 0;
    }

    for (int index = 0; index < count; index++) {
      int ret;
      if ((ret = BufferPool.checkPathAt(table, slots[index], 48, switchFlag)) != 0) {
        return ret;
      }

      if (switchFlag[0] != 0) {
        return -219;
      }
    }
    return 0;
  }

  /**
   * Runs checkUnused over all six slot lists of the table and stops at the first error.
   */
  private static int checkAll(Table table) {
    int ret;
    if ((ret = checkUnused(table, table.indexG, table.countG)) != 0) {
      return ret;
    }
    if ((ret = checkUnused(table, table.indexD, table.countD)) != 0) {
      return ret;
    }
    if ((ret = checkUnused(table, table.indexH, table.countH)) != 0) {
      return ret;
    }
    if ((ret = checkUnused(table, table.indexE, table.countE)) != 0) {
      return ret;
    }
    if ((ret = checkUnused(table, table.indexI, table.countI)) != 0) {
      return ret;
    }
    if ((ret = checkUnused(table, table.indexJ, table.countJ)) != 0) {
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
    // The four type_ counters cache, per key-exchange group, how many usable entries exist; -1
    // means not counted yet, so each group is counted at most once. Exchanges 1 and 5 use lists G
    // and D, 2 uses J, 3 uses I, and 4 uses H and E.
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
    // selframe has room for the length and every listed suite: (n + 1) * 2 bytes for n suites.
    byte[] selframe = new byte[(left = suite_len / 2) + 1 << 1];

    do {
      int symbol = (suites[offset] & 0xff) << 8 | suites[offset + 1] & 0xff;
      offset += 2;

      int index;
      // A listed suite missing from the table makes the whole list invalid (-420).
      if ((index = indexOfSymbol((byte) symbol)) == -1) {
        return -420;
      }

      int ret;
      switch ((byte) emptyText.charAt(index + 10) & 0xff) {
        case 1:
        case 5:
          if (type_rsa < 0) {
            type_rsa = 0;
            if (table.countG != 0 || table.countD != 0) {
              if (table.countG != 0) {
                if ((ret = countEntries(table, table.indexG,
                            table.countG, cnt)) != 0) {
                  return ret;
                }
                type_rsa += cnt[0];
              }
              if (table.countD != 0) {
                if ((ret = countEntries(table, table.indexD,
                            table.countD, cnt)) != 0) {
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
            if (table.countJ != 0) {
              if ((ret = countEntries(table, table.indexJ,
                            table.countJ, cnt)) != 0) {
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
            if (table.countI != 0) {
              if ((ret = countEntries(table, table.indexI,
                            table.countI, cnt)) != 0) {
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
            if (table.countH != 0 || table.countE != 0) {
              if (table.countH != 0) {
                if ((ret = countEntries(table, table.indexH,
                            table.countH, cnt)) != 0) {
                  return ret;
                }
                type_num += cnt[0];
              }
              if (table.countE != 0) {
                if ((ret = countEntries(table, table.indexE,
                            table.countE, cnt)) != 0) {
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

    // An empty result is -421. Otherwise the filtered list and its new length overwrite the front
    // of macBuffer in place; for example 4 suites of which 3 are usable give length 6 and 8 bytes
    // written.
    if (rc == 0) {
      return -421;
    }

    int selected = rc << 1;
    selframe[1] = (byte) selected;
    selframe[0] = (byte) (selected >> 8);
    System.arraycopy(selframe, 0, suites, 0, selected + 2);
    return 0;
  }

    /**
     * Builds the Session from a NativeBridge. It reads and prints the library version, seeds the
     * random generator, decodes the certificate and nonce data, and parses the header into a
     * Session. It then loads optional records, may open the crypto API provider, builds the issuer
     * table and full path, and filters the suite list. Bit 1 of bridge.maxLen selects between two
     * sets of decoding modes and decides whether a table with entries and the suite filtering are
     * required. Each failure wipes the decoded buffers, releases what was built and returns a
     * negative code.
     */
    private int initialize(NativeBridge bridge) {
        int modeD;
        int modeC;
        int modeB;
        int modeA;
        boolean useNonce = true;
        boolean useAudio = false;
        int pathLen = 0;
        int audioLen = 0;
        byte[] certBuf = null;
        byte[] nonceBuf = null;
        byte[][] recordBuf = new byte[1][];
        byte[][] certRef = new byte[1][];
        byte[][] nonceRef = new byte[1][];
        byte[][] audioRef = new byte[1][];
        byte[][] audioRefIn = {null};
        byte[][] headerRef = new byte[1][];
        int[] recordLen = new int[1];
        int[] certLen = new int[1];
        int[] nonceLenOut = new int[1];
        int[] lenOut = new int[1];
        int[] audioLenOut = new int[1];
        int[] audioLenIn = new int[1];
        int[] versionLen = new int[1];
        ChainData chainA = null;
        ChainData chainB = null;
        ChainData[] chainOut = new ChainData[1];
        ChainData[] pathOut = new ChainData[1];
        Table[] tableOut = new Table[1];
        Session[] sessionOut = new Session[1];

        int rc;
        // getVersion is called twice: first to learn the length, then to fill a buffer of that
        // size.
        if ((rc = SecureLinkCodec.getVersion(versionLen, null, lenOut)) != 0) {
            return rc;
        }
        byte[] versionBytes = new byte[lenOut[0]];
        int rc2;
        if ((rc2 = SecureLinkCodec.getVersion(versionLen, versionBytes, lenOut)) != 0) {
            return rc2;
        }
        String versionStr;
        try {
            versionStr = new String(versionBytes, 0, lenOut[0], "ASCII");
        } catch (UnsupportedEncodingException e) {
            versionStr = new String(versionBytes, 0, lenOut[0]);
        }
        System.out.println(new StringBuffer("\n").append(versionStr).append("\n").toString());
        int seedState;
        // A nonpositive result only prints a warning; initialization continues either way.
        if ((seedState = SecureSeeder.initialize()) <= 0) {
            System.out.print("SECDRBG: WARNING - PRNG not preseeded");
            if (seedState < 0) {
                System.out.println(new StringBuffer(", data fetch failed, Retcode: ").append(seedState).toString());
            } else {
                System.out.println(", no data available!");
            }
        } else {
            System.out.println("");
        }
        if ((bridge.maxLen & 1) == 0) {
            modeA = 1;
            modeB = 7;
            modeC = 3;
            modeD = 9;
        } else {
            modeA = 2;
            modeB = 8;
            modeC = 4;
            modeD = 10;
        }
        certRef[0] = bridge.outBuffer;
        certLen[0] = bridge.outPos;
        nonceRef[0] = bridge.nonce;
        nonceLenOut[0] = bridge.nonceLen;
        // extractCertificate is given the buffer length minus 80 and decodes in place; certBuf
        // remembers the result so it can be wiped on every exit.
        if (bridge.flags != 0) {
            if (SecureLinkCodec.extractCertificate(bridge.outBuffer, bridge.outBuffer, bridge.outPos - 80, modeB, certRef, certLen) != 0) {
                return -410;
            }
            certBuf = certRef[0];
        }
        // A negative counter reuses the certificate data as the nonce data instead of decoding its
        // own.
        if (bridge.counter != 0) {
            if (bridge.counter > 0) {
                if (SecureLinkCodec.extractCertificate(bridge.nonce, bridge.nonce, bridge.nonceLen - 80, modeD, nonceRef, nonceLenOut) != 0) {
                    return -412;
                }
                nonceBuf = nonceRef[0];
            } else {
                nonceRef[0] = certRef[0];
                nonceLenOut[0] = certLen[0];
            }
        }
        int rcA;
        if ((rcA = SecureLinkCodec.parseHeader(bridge.inBuffer, bridge.inPos, certRef[0], certLen[0], modeA, sessionOut, headerRef, versionLen)) != 0) {
            wipeBytes(certBuf, certLen[0]);
            wipeBytes(nonceBuf, nonceLenOut[0]);
            if (rcA == -7) {
                return -411;
            }
            return -414;
        }
        Session sess = sessionOut[0];
        // The low bit of maxLen is stripped before it becomes the options.
        sess.options = bridge.maxLen & 0xFFFFFFFE;
        if ((bridge.maxLen & 1) == 0 && (sess.featureFlags & 4) == 0 && (sess.options & 2) != 0) {
            sess.featureFlags |= 64;
        }
        // featureFlags bit 64 implies bit 4, and this test runs after the one above, so either
        // path ends with both bits set.
        if ((sess.featureFlags & 64) != 0) {
            sess.featureFlags |= 4;
        }
        if ((bridge.maxLen & 1) == 1 && (sess.options & 4) != 0) {
            sess.protocolVersion[0] = 1;
            sess.protocolVersion[1] = 0;
        }
        sess.method = bridge.method;
        sess.target = bridge.target;
        sess.input = headerRef[0];
        sess.inputOffset = versionLen[0];
        // findRecord with 80 supplies 16 bytes copied into digestBuffer. findRecord with 48
        // becomes session.output, with its length in extensionLength.
        if (sess.inputOffset != 0) {
            int rc5;
            if ((rc5 = SecureLinkCodec.findRecord(80, headerRef[0], 0, versionLen[0], recordBuf, recordLen)) != 0) {
                wipeBytes(certBuf, certLen[0]);
                wipeBytes(nonceBuf, nonceLenOut[0]);
                clearParams(sess);
                return rc5;
            }
            if (recordLen[0] >= 0) {
                System.arraycopy(recordBuf[0], 0, sess.digestBuffer, 0, 16);
                recordBuf[0] = null;
                recordBuf[0] = null;
                recordLen[0] = 0;
            }
        }
        if (versionLen[0] > 0) {
            int rc5;
            if ((rc5 = SecureLinkCodec.findRecord(48, headerRef[0], 0, versionLen[0], recordBuf, recordLen)) != 0) {
                wipeBytes(certBuf, certLen[0]);
                wipeBytes(nonceBuf, nonceLenOut[0]);
                clearParams(sess);
                return rc5;
            }
            if (recordLen[0] > 0) {
                sess.output = recordBuf[0];
                sess.extensionLength = recordLen[0];
            }
        }
        // configFlags bit 64 makes the second record mandatory (-470).
        if ((sess.configFlags & 64) != 0 && sess.extensionLength <= 0) {
            wipeBytes(certBuf, certLen[0]);
            wipeBytes(nonceBuf, nonceLenOut[0]);
            clearParams(sess);
            return -470;
        }
        // One Cipher slot per block; connection numbers run from 1 to blockCount.
        this.connections = new Cipher[sess.blockCount];
        if (this.connections == null) {
            wipeBytes(certBuf, certLen[0]);
            wipeBytes(nonceBuf, nonceLenOut[0]);
            clearParams(sess);
            return -422;
        }
        // With bit 1 of maxLen and configFlags bit 256 the crypto API provider is opened. Unless
        // configFlags bit 512 is set, a missing tag also turns off the nonce decoding.
        if ((bridge.maxLen & 1) != 0 && (sess.configFlags & 256) != 0) {
            useAudio = true;
            sess.cryptoApiFlags |= 1;
            if ((sess.configFlags & 512) == 0 && (bridge.tag == null || bridge.tagLen <= 0)) {
                useNonce = false;
                sess.cryptoApiFlags |= 2;
            }
        }
        if (useAudio) {
            Session audioSess = sess;
            int[] audioStatus = new int[1];
            int[] audioLenLocal = new int[1];
            byte[][] audioBufLocal = new byte[1][];
            int status;
            if (audioSess == null) {
                status = -1;
            } else {
                SlotRef slot;
                int rc6;
                if ((rc6 = AudioBuffer.open(slot = new SlotRef(), audioBufLocal, audioLenLocal)) != 0) {
                    status = rc6;
                } else {
                    audioStatus[0] = 0;
                    byte[] bufOut = audioBufLocal[0];
                    int inLen = audioLenLocal[0];
                    byte[] inBuf = audioSess.input;
                    int capacity = audioSess.inputOffset;
                    int[] statusOut = audioStatus;
                    int capIn = capacity;
                    byte[] inData = inBuf;
                    int inLenIn = inLen;
                    byte[] outData = bufOut;
                    SlotRef slotRef = slot;
                    int initRc;
                    if (slot.status == 0) {
                        initRc = -6101;
                    } else {
                        int initCode;
                        if ((initCode = ((HOBsecJNI) slotRef.value).InitCryptoApiDll(0, outData, 0, inLenIn, inData, 0, capIn, statusOut)) < 0) {
                            // Negative codes keep only their low 16 bits and stay negative; for
                            // example -0x10005 becomes -5.
                            initCode = -(-initCode & '\uffff');
                        }
                        initRc = initCode;
                    }
                    int initCode = 0;
                    // The provider must return 0 and report status 1 before it is stored in
                    // session.handler.
                    if (initRc != 0) {
                        status = -6107;
                    } else if (audioStatus[0] != 1) {
                        status = -6108;
                    } else {
                        audioSess.handler = slot;
                        status = 0;
                    }
                }
            }
            int resultCode = status;
            if (status != 0) {
                this.connections = null;
                wipeBytes(certBuf, certLen[0]);
                wipeBytes(nonceBuf, nonceLenOut[0]);
                clearParams(sess);
                return resultCode;
            }
        }
        if (useAudio) {
            sess.configFlags |= 8;
            int rc5;
            // The provider's data is decoded into chainB. -6113 means none is available and leaves
            // audioLen at 0; other errors abort.
            if ((rc5 = AudioBuffer.query(sess.handler, audioRefIn, audioLenIn, audioRef, audioLenOut)) >= 0) {
                rc5 = SecureLinkCodec.decodeSegments(audioRefIn[0], audioRefIn[0], audioLenIn[0] - 80, audioRef[0], audioLenOut[0], 4, chainOut, lenOut);
                wipeBytes(audioRef[0], audioLenOut[0]);
                chainB = chainOut[0];
                audioLen = lenOut[0];
            }
            if (rc5 < 0) {
                if (rc5 != -6113) {
                    audioRefIn[0] = null;
                    this.connections = null;
                    wipeBytes(certBuf, certLen[0]);
                    wipeBytes(nonceBuf, nonceLenOut[0]);
                    clearParams(sess);
                    return rc5;
                } else {
                    audioLen = 0;
                }
            }
        }
        if (useNonce) {
            int rc5;
            if ((rc5 = SecureLinkCodec.decodeSegments(bridge.tag, bridge.tag, bridge.tagLen - 80, nonceRef[0], nonceLenOut[0], modeC, chainOut, lenOut)) != 0) {
                audioRefIn[0] = null;
                this.connections = null;
                wipeBytes(certBuf, certLen[0]);
                wipeBytes(nonceBuf, nonceLenOut[0]);
                clearParams(sess);
                if (rc5 == -7) {
                    return -413;
                }
                return -415;
            }
            chainA = chainOut[0];
            pathLen = lenOut[0];
        }
        int status = 0;
        // With bit 1 of maxLen clear at least one source is required (-417). With it set, no
        // source is an error only when the provider is not used (-409). When both exist they are
        // concatenated, provider entries first.
        if (audioLen == 0 && pathLen == 0) {
            if ((bridge.maxLen & 1) == 0) {
                status = -417;
            } else if (!useAudio) {
                status = -409;
            }
        } else if (audioLen != 0 && pathLen != 0) {
            if ((status = BufferPool.allocBlock(chainOut, audioLen + pathLen)) == 0) {
                if ((status = BufferPool.copyBlockRange(chainB, 0, chainOut[0], 0, audioLen, 0)) != 0) {
                    BufferPool.releaseBlock(chainOut[0]);
                } else if ((status = BufferPool.copyBlockRange(chainA, 0, chainOut[0], audioLen, pathLen, 0)) != 0) {
                    BufferPool.releaseBlock(chainOut[0]);
                } else {
                    BufferPool.releaseBlock(chainA);
                    BufferPool.releaseBlock(chainB);
                    chainA = chainOut[0];
                    pathLen += audioLen;
                }
            }
        } else if (audioLen != 0) {
            chainA = chainB;
            pathLen = audioLen;
        }
        if (status != 0) {
            audioRefIn[0] = null;
            this.connections = null;
            BufferPool.releaseBlock(chainA);
            wipeBytes(certBuf, certLen[0]);
            wipeBytes(nonceBuf, nonceLenOut[0]);
            clearParams(sess);
            return -424;
        }
        Table table;
        if (pathLen != 0) {
            // (configFlags & 24) >> 3 picks the indexing option, like the flags shift in
            // processCertificate.
            int keyShift = (sess.configFlags & 24) >> 3;
            int k1 = bridge.maxLen;
            int rc5 = BufferPool.buildIndex(chainA, keyShift, nonceRef[0], nonceLenOut[0], tableOut);
            wipeBytes(certBuf, certLen[0]);
            wipeBytes(nonceBuf, nonceLenOut[0]);
            audioRefIn[0] = null;
            if (rc5 != 0) {
                this.connections = null;
                BufferPool.releaseBlock(chainA);
                clearParams(sess);
                return -416;
            }
            table = tableOut[0];
            sess.owner = tableOut[0];
        } else {
            table = null;
            sess.owner = null;
        }
        int rc5;
        // checkAll rejects a table with any flagged entry.
        if (table != null && (rc5 = checkAll(table)) != 0) {
            this.connections = null;
            BufferPool.releaseBlock(chainA);
            clearParams(sess);
            return rc5;
        }
        if ((bridge.maxLen & 1) == 0 && (table == null || (table.countD == 0 && table.countE == 0 && table.countG == 0 && table.countH == 0 && table.countI == 0 && table.countJ == 0))) {
            this.connections = null;
            BufferPool.releaseBlock(chainA);
            clearParams(sess);
            return -417;
        }
        if (pathLen != 0) {
            if (BufferPool.buildFullPath(table, pathOut) != 0) {
                this.connections = null;
                BufferPool.releaseBlock(chainA);
                clearParams(sess);
                return -418;
            }
            sess.listener = pathOut[0];
        } else {
            sess.listener = null;
        }
        int rc1;
        if ((bridge.maxLen & 1) == 0 && (rc1 = buildSelection(sess)) != 0) {
            this.connections = null;
            BufferPool.releaseBlock(chainA);
            clearParams(sess);
            return rc1;
        }
        // chainA is released once the table and path have been built from it; the session keeps
        // only what was built.
        BufferPool.releaseBlock(chainA);
        this.session = sess;
        return 0;
    }

    /**
     * Resolves the optional callback. target and methodName must be given together, and the method
     * must take (int, Object, int, byte[]) on the target class, or on the target itself when it is
     * a Class. Results go to pIniStruc.state: -1 for half a callback, -408 when the method does
     * not exist, otherwise initialize's code.
     */
    public SslSession(NativeBridge pIniStruc) {
        Object target;
        String methodName;
        if (pIniStruc == null) {
            throw new NullPointerException("hssldpro.hssldpro: pIniStruc NULL!");
        }
        target = pIniStruc.target;
        methodName = pIniStruc.methodName;
        if (target != null || methodName != null) {
            if (target == null || methodName == null) {
                pIniStruc.state = -1;
                return;
            }
            try {
                Method method;
                if (target instanceof Class) {
                    method = ((Class) target).getMethod(methodName, new Class[]{Integer.TYPE, cClass == null ? (cClass = SslHandler.loadClass("java.lang.Object")) : cClass, Integer.TYPE, cachedClass == null ? (cachedClass = SslHandler.loadClass("[B")) : cachedClass});
                } else {
                    method = target.getClass().getMethod(methodName, new Class[]{Integer.TYPE, cClass == null ? (cClass = SslHandler.loadClass("java.lang.Object")) : cClass, Integer.TYPE, cachedClass == null ? (cachedClass = SslHandler.loadClass("[B")) : cachedClass});
                }
                pIniStruc.method = method;
            } catch (NoSuchMethodException e) {
                pIniStruc.state = -408;
                return;
            }
        }
        pIniStruc.state = initialize(pIniStruc);
    }

    /**
     * Exports connection details. With out null it only reports the size needed in outLen[0]. The
     * fixed part is 192 bytes: twelve 4-byte big-endian counters at 0..47, version, compression,
     * suite and suite fields at 48..58, tagZ at 96..97, then workA (17), workB (17) and workC (33)
     * at 98, 115 and 132. The peer identity (bufferO) and the length-prefixed leaf certificate
     * (bufferP) follow at 192 as far as room allows.
     */
    public final int read(int index, byte[] out, int[] outLen) {
        int extLen = 0;
        if (outLen == null) {
            return -1;
        }
        if (index > 0 && index <= this.session.blockCount) {
            Cipher slot;
            if ((slot = borrowSlot(index)) == null) {
                return -432;
            }
            byte[] ext;
            if ((ext = slot.bufferO) != null) {
                // The identity's size is (count + 1) * 2 bytes, from its 2-byte leading count; a
                // count of 3 gives 8 bytes.
                extLen = (((ext[0] & 255) << 8 | ext[1] & 255) + 1) << 1;
            }
            byte[] blob = slot.bufferP;
            int blobLen = slot.countQ;
            if (blob != null && blobLen > 0) {
                blobLen += 2;
            } else {
                blobLen = 0;
            }
            // 194 is the fixed block plus two bytes that stand for an empty identity.
            int total = extLen + 194 + blobLen;
            if (out == null) {
                outLen[0] = total;
                returnSlot(slot);
                return 0;
            }
            int outCap = outLen[0];
            // outLen[0] gives the capacity and must not exceed out.length; below 192 the call
            // fails with -433.
            if (out != null && out.length < outLen[0]) {
                returnSlot(slot);
                return -433;
            }
            if (outCap >= 0 && outCap >= 192) {
                int pad = outCap - 192;
                int valueG = slot.ctxG;
                out[3] = (byte) valueG;
                out[2] = (byte) (valueG >> 8);
                out[1] = (byte) (valueG >> 16);
                out[0] = (byte) (valueG >> 24);
                int valueH = slot.ctxH;
                out[7] = (byte) valueH;
                out[6] = (byte) (valueH >> 8);
                out[5] = (byte) (valueH >> 16);
                out[4] = (byte) (valueH >> 24);
                int valueA = slot.ctxA;
                out[11] = (byte) valueA;
                out[10] = (byte) (valueA >> 8);
                out[9] = (byte) (valueA >> 16);
                out[8] = (byte) (valueA >> 24);
                int valueB = slot.ctxB;
                out[15] = (byte) valueB;
                out[14] = (byte) (valueB >> 8);
                out[13] = (byte) (valueB >> 16);
                out[12] = (byte) (valueB >> 24);
                int valueI = slot.ctxI;
                out[19] = (byte) valueI;
                out[18] = (byte) (valueI >> 8);
                out[17] = (byte) (valueI >> 16);
                out[16] = (byte) (valueI >> 24);
                int valueJ = slot.ctxJ;
                out[23] = (byte) valueJ;
                out[22] = (byte) (valueJ >> 8);
                out[21] = (byte) (valueJ >> 16);
                out[20] = (byte) (valueJ >> 24);
                int valueC = slot.ctxC;
                out[27] = (byte) valueC;
                out[26] = (byte) (valueC >> 8);
                out[25] = (byte) (valueC >> 16);
                out[24] = (byte) (valueC >> 24);
                int valueD = slot.ctxD;
                out[31] = (byte) valueD;
                out[30] = (byte) (valueD >> 8);
                out[29] = (byte) (valueD >> 16);
                out[28] = (byte) (valueD >> 24);
                int valueK = slot.ctxK;
                out[35] = (byte) valueK;
                out[34] = (byte) (valueK >> 8);
                out[33] = (byte) (valueK >> 16);
                out[32] = (byte) (valueK >> 24);
                int valueL = slot.ctxL;
                out[39] = (byte) valueL;
                out[38] = (byte) (valueL >> 8);
                out[37] = (byte) (valueL >> 16);
                out[36] = (byte) (valueL >> 24);
                int valueE = slot.ctxE;
                out[43] = (byte) valueE;
                out[42] = (byte) (valueE >> 8);
                out[41] = (byte) (valueE >> 16);
                out[40] = (byte) (valueE >> 24);
                int valueF = slot.ctxF;
                out[47] = (byte) valueF;
                out[46] = (byte) (valueF >> 8);
                out[45] = (byte) (valueF >> 16);
                out[44] = (byte) (valueF >> 24);
                out[48] = slot.flagK;
                out[49] = slot.flagL;
                out[51] = (byte) slot.tagM;
                out[50] = (byte) (slot.tagM >> 8);
                out[52] = slot.flagAd;
                out[53] = slot.flagAf;
                out[54] = slot.flagAg;
                out[55] = slot.flagAk;
                out[56] = slot.flagAm;
                out[57] = slot.flagN;
                out[58] = 0;
                out[97] = (byte) slot.tagZ;
                out[96] = (byte) (slot.tagZ >> 8);
                System.arraycopy(slot.workA, 0, out, 98, 17);
                System.arraycopy(slot.workB, 0, out, 115, 17);
                System.arraycopy(slot.workC, 0, out, 132, 33);
                int pos = 192;
                // Everything after 192 is zeroed first, so unused room reads as zero, including an
                // empty identity's two length bytes.
                if (pad != 0) {
                    int count = pad;
                    do {
                        out[pos++] = 0;
                    } while (--count != 0);
                    pos = 192;
                    if (extLen != 0) {
                        if (extLen > pad) {
                            extLen = pad;
                        }
                        System.arraycopy(ext, 0, out, 192, extLen);
                        pos = extLen + 192;
                        pad -= extLen;
                    } else {
                        pos += 2;
                        pad -= 2;
                    }
                }
                // The certificate goes in only when more than 2 bytes remain, truncated to the
                // room left after its 2-byte length.
                if (pad > 2 && blobLen > 2) {
                    if (blobLen > pad) {
                        blobLen = pad;
                    }
                    blobLen -= 2;
                    out[pos + 1] = (byte) blobLen;
                    out[pos] = (byte) (blobLen >> 8);
                    pos += 2;
                    System.arraycopy(blob, 0, out, pos, blobLen);
                }
                returnSlot(slot);
                return 0;
            }
            returnSlot(slot);
            return -433;
        }
        return -431;
    }

    // Returns the 1-based handle of the stored connection, or 0 when no slot is free.
    private synchronized int addConnection(Socket socket, InputStream input, OutputStream output) {
        // A full table is reported as 0, which never names a connection.
        if (this.activeCount >= this.count) {
            return 0;
        }
        SocketHandle handle;
        (handle = new SocketHandle()).socket = socket;
        handle.input = input;
        handle.output = output;
        handle.handle = -1;
        handle.mode = 0;
        // With no holes (activeCount equal to pendingCount) the handle is appended after the last
        // used slot. Otherwise the first null slot below pendingCount is reused; one exists
        // because activeCount is then smaller than pendingCount.
        if (this.activeCount == this.pendingCount) {
            this.sessions[this.pendingCount] = handle;
            this.activeCount++;
            this.pendingCount++;
            return this.pendingCount;
        }
        int pending = this.pendingCount;
        int idx = 0;
        while (this.sessions[idx] != null) {
            idx++;
            if (--pending == 0) {
                break;
            }
        }
        if (pending == 0) {
            return 0;
        }
        this.sessions[idx] = handle;
        this.activeCount++;
        return idx + 1;
    }

    /**
     * Frees a 1-based slot, then lowers pendingCount past trailing empty slots so it stays one
     * past the highest occupied slot, and 0 when the table is empty.
     */
    private synchronized void removeConnection(int index) {
        index--;
        SocketHandle handle;
        (handle = this.sessions[index]).socket = null;
        handle.input = null;
        handle.output = null;
        this.sessions[index] = null;
        this.activeCount--;
        do {
            if (this.sessions[this.pendingCount - 1] != null) {
                return;
            }
            this.pendingCount--;
        } while (this.pendingCount != 0);
    }

    /**
     * index must be the 1-based handle of an occupied slot; only its lower bound is tested.
     */
    public final synchronized Socket getSocket(int index) {
        if (index > 0 && this.sessions != null) {
            index--;
            return this.sessions[index].socket;
        }
        return null;
    }

    public final int connect(String host, int port) throws UnknownHostException, IOException {
        if (this.sessions == null) {
            this.count = this.session.blockCount;
            if (this.count == 0) {
                return 0;
            }
            this.sessions = new SocketHandle[this.count];
            if (this.sessions == null) {
                this.count = 0;
                return 0;
            }
        }
        Socket socket;
        if (host != null) {
            socket = new Socket(host, port);
        } else {
            socket = new Socket((InetAddress) null, port);
        }
        InputStream inputStream = socket.getInputStream();
        OutputStream outputStream = socket.getOutputStream();
        int result;
        if ((result = addConnection(socket, inputStream, outputStream)) == 0) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            try {
                outputStream.close();
            } catch (IOException e) {
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    public final int attachSocket(Socket socket) throws UnknownHostException, IOException {
        return connect(socket, socket.getInputStream(), socket.getOutputStream());
    }

    public int connect(Socket socket, InputStream input, OutputStream output) throws UnknownHostException, IOException {
        if (this.sessions == null) {
            this.count = this.session.blockCount;
            if (this.count == 0) {
                return 0;
            }
            this.sessions = new SocketHandle[this.count];
            if (this.sessions == null) {
                this.count = 0;
                return 0;
            }
        }
        int result;
        if ((result = addConnection(socket, input, output)) == 0) {
            try {
                input.close();
            } catch (IOException e) {
            }
            try {
                output.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    protected int closeConnection(int index) {
        if (index > 0 && index <= this.pendingCount) {
            index--;
            if (this.sessions == null) {
                return 0;
            }
            SocketHandle handle;
            if ((handle = this.sessions[index]) == null) {
                return 0;
            }
            try {
                handle.input.close();
            } catch (IOException e) {
            }
            try {
                handle.output.close();
            } catch (IOException e) {
            }
            try {
                handle.socket.close();
            } catch (IOException e) {
            }
            removeConnection(index + 1);
            return 1;
        }
        return 0;
    }

    public final int configure(int index, byte[][] peerAddr, int[] peerAddrLen, byte[][] localAddr, int[] localAddrLen, int[] peerPort, int[] localPort) {
        if (peerAddr != null && peerAddrLen != null && localAddr != null && localAddrLen != null && peerPort != null && localPort != null) {
            if (index > 0 && index <= this.pendingCount) {
                index--;
                if (this.sessions == null) {
                    return -1;
                }
                Socket socket;
                if ((socket = this.sessions[index].socket) == null) {
                    return -1;
                }
                InetAddress peerAddress = socket.getInetAddress();
                InetAddress localHost;
                try {
                    localHost = InetAddress.getLocalHost();
                } catch (UnknownHostException e) {
                    localHost = socket.getLocalAddress();
                }
                peerPort[0] = socket.getPort();
                localPort[0] = socket.getLocalPort();
                peerAddr[0] = peerAddress.getAddress();
                peerAddrLen[0] = peerAddr[0].length;
                localAddr[0] = localHost.getAddress();
                localAddrLen[0] = localAddr[0].length;
                return 0;
            }
            return -1;
        }
        return -1;
    }
}
