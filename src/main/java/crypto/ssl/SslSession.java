package crypto.ssl;

import app.audio.AudioBuffer;
import app.awt.AwtUtils;

public class SslSession {

    private static String emptyText = "";
    private static String emptyText2 = "";
    private static String emptyLabel = "";
    private static byte[] emptyBytes = {};
    private static byte[] emptyBytes2 = {};

    private static String masterSecretLabel = "master secret";
    private static String keyExpansionLabel = "key expansion";
    private static String clientWriteKeyLabel = "client write key";
    private static String serverWriteKeyLabel = "server write key";
    private static String ivBlockLabel = "IV block";
    private static String serverFinishedLabel = "server finished";
    private static String clientFinishedLabel = "client finished";

    private Session session = null;

    private SocketHandle[] sessions = null;
    private int pendingCount = 0;
    private int activeCount = 0;
    private int count = 0;

    private Cipher[] connections = null;
    private int sessionCount = 0;
    private int activeCount2 = 0;


    private static void zeroBytes(byte[] arr, int len) {
        if (arr == null || len == 0) {
            return;
        }
        do {
            arr[--len] = 0;
        } while (len != 0);
    }

    private static void zeroShorts(short[] arr) {
        if (arr == null) {
            return;
        }
        int i = 64;
        do {
            arr[--i] = 0;
        } while (i != 0);
    }

    private static void zeroInts(int[] arr, int len) {
        if (arr == null || len == 0) {
            return;
        }
        do {
            arr[--len] = 0;
        } while (len != 0);
    }

    private static void wipeBytes(byte[] arr, int len) {
        if (arr == null) {
            return;
        }
        if (len > 0) {
            zeroBytes(arr, len);
        }
    }

    private static int prepareRequest(Cipher ctx, Session session, CipherState[] fragments, int fragmentCount, Table recordType, int flags, int[] outFlags, int[] outLen) {
        RecordState rec;
        if (ctx == null || session == null || fragments == null || recordType == null || outFlags == null || outLen == null) {
            return -1;
        }
        outFlags[0] = flags;
        outLen[0] = 0;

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
        rec.sequence &= ~0x20;
        if ((session.pad & 0x8000) != 0) {
            rec.sequence |= 0x20;
        }

        int rc;
        if ((rc = SslParser.loadContext(rec)) != 0) {
            return rc;
        }

        int result = rec.epoch;
        outLen[0] = result;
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

    private static void acquireSession(Cipher ctx) {
        synchronized (ctx.context) {
            // Wait until no one else holds the connection, then take it
            while (true) {
                if (ctx.modeX == 0) {
                    ctx.modeX++;
                    return;
                }
                while (true) {
                    try {
                        ctx.context.wait(100L);
                        break;
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    private static void releaseSession(Cipher ctx) {
        synchronized (ctx.context) {
            ctx.modeX--;
            if (ctx.modeX == 0) {
                ctx.context.notifyAll();
            }
            return;
        }
    }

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

    private static synchronized void releaseRecordBuffers(Cipher ctx) {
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

    private static void clearSessionState(Cipher ctx) {

        zeroBytes(ctx.keyY, 32);
        zeroBytes(ctx.keyZ, 32);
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
        zeroBytes(ctx.roundKeysAn, 24);
        zeroBytes(ctx.roundKeysAo, 24);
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
        zeroBytes(ctx.bufferAy, 258);
        zeroBytes(ctx.bufferAO, 258);
        zeroShorts(ctx.tableAz);
        zeroShorts(ctx.tableAP);
        zeroInts(ctx.indexAA, 32);
        zeroInts(ctx.indexAB, 32);
        zeroInts(ctx.indexAC, 32);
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
        releaseRecordBuffers(ctx);
        releaseQueueBuffers(ctx);
    }

    private static void clearParams(Session session) {
        if (session == null) {
            return;
        }
        BufferPool.release(session.owner);
        BufferPool.releaseListener(session.listener);
        session.scratch = null;
        SlotRef handler = session.handler;
        session.input = null;
        session.output = null;
    }

    private static int initAlgorithm(Cipher ctx, int side, int id) {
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
                CbcDecryptor.loadBlock(secret, 0, ks1);
                CbcDecryptor.loadBlock(secret, 8, ks2);
                CbcDecryptor.loadBlock(secret, 16, ks3);
                break;
            }
            case 7: {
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
                if (side == 0) {
                    AesCipher.prepareDecryptKey(secret, words, ks);
                    break;
                } else {
                    AesCipher.expandKey(secret, words, ks);
                    break;
                }
            }
            default:
                return -74;
        }
        return 0;
    }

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
            AwtUtils.sha1Init(ks1);
            AwtUtils.sha1Update(ks1, secret, 0, len);
            AwtUtils.sha1Update(ks1, ipad, 0, 40);
            AwtUtils.sha1Init(ks2);
            AwtUtils.sha1Update(ks2, secret, 0, len);
            AwtUtils.sha1Update(ks2, opad, 0, 40);
            return;
        }
        int i = 0;
        int j = 0;
        if (len <= 64) {
            while (i < len) {
                block[i] = (byte) (0x36 ^ secret[j++]);
                i++;
            }
        } else {
            AwtUtils.sha1Init(ks1);
            AwtUtils.sha1Update(ks1, secret, 0, len);
            AwtUtils.sha1Final(ks1, block, 0);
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
        AwtUtils.sha1Init(ks1);
        AwtUtils.sha1Update(ks1, block, 0, 64);

        // 0x36 ^ 0x6a == 0x5c: turn the inner pad into the outer pad
        int i2 = 64;
        do {
            block[--i2] = (byte) (block[i2] ^ 0x6a);
        } while (i2 != 0);
        AwtUtils.sha1Init(ks2);
        AwtUtils.sha1Update(ks2, block, 0, 64);
    }

    // TLS 1.0 PRF: P_MD5 over the first half of the secret, XORed with P_SHA1 over the second half
    private static void tlsPrf(byte[] secret, int secretOffset, int secretLength, String label, int labelLength, byte[] seed, int seedLength, byte[] output, int outputOffset, int outputLength) {
        int[] md5Pad1 = new int[24];
        int[] md5Pad2 = new int[24];
        int[] ipadCopy = new int[24];
        byte[] ipad = new byte[64];
        byte[] accumA = new byte[20];
        byte[] accumB = new byte[20];
        if (outputLength == 0) {
            return;
        }

        byte[] labelBytes = new byte[labelLength];
        int pos = labelLength;
        do {
            labelBytes[--pos] = (byte) label.charAt(pos);
        } while (pos != 0);

        int i = 0;
        int halfLen = (secretLength + 1) / 2;
        int secIdx = secretOffset;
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

        System.arraycopy(md5Pad2, 0, ipadCopy, 0, 24);
        AudioBuffer.md5Update(ipadCopy, accumA, 0, 16);
        AudioBuffer.md5Final(ipadCopy, accumA, 0);

        int outIdx = outputOffset;
        int remaining = outputLength;
        while (true) {
            System.arraycopy(md5Pad1, 0, ipadCopy, 0, 24);
            AudioBuffer.md5Update(ipadCopy, accumA, 0, 16);
            AudioBuffer.md5Update(ipadCopy, labelBytes, 0, labelLength);
            AudioBuffer.md5Update(ipadCopy, seed, 0, seedLength);
            AudioBuffer.md5Final(ipadCopy, accumB, 0);

            System.arraycopy(md5Pad2, 0, ipadCopy, 0, 24);
            AudioBuffer.md5Update(ipadCopy, accumB, 0, 16);
            AudioBuffer.md5Final(ipadCopy, accumB, 0);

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

        int len = secretOffset + secretLength - halfLen;
        int secIdx2 = len;
        if (halfLen > 64) {
            AwtUtils.sha1Init(ipadCopy);
            AwtUtils.sha1Update(ipadCopy, secret, len, halfLen);
            AwtUtils.sha1Final(ipadCopy, ipad, 0);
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
        AwtUtils.sha1Init(md5Pad1);
        AwtUtils.sha1Update(md5Pad1, ipad, 0, 64);

        int i3 = 64;
        do {
            ipad[--i3] = (byte) (ipad[i3] ^ 0x6a);
        } while (i3 != 0);
        AwtUtils.sha1Init(md5Pad2);
        AwtUtils.sha1Update(md5Pad2, ipad, 0, 64);

        System.arraycopy(md5Pad1, 0, ipadCopy, 0, 24);
        AwtUtils.sha1Update(ipadCopy, labelBytes, 0, labelLength);
        AwtUtils.sha1Update(ipadCopy, seed, 0, seedLength);
        AwtUtils.sha1Final(ipadCopy, accumA, 0);

        System.arraycopy(md5Pad2, 0, ipadCopy, 0, 24);
        AwtUtils.sha1Update(ipadCopy, accumA, 0, 20);
        AwtUtils.sha1Final(ipadCopy, accumA, 0);

        outIdx = outputOffset;
        remaining = outputLength;
        while (true) {
            System.arraycopy(md5Pad1, 0, ipadCopy, 0, 24);
            AwtUtils.sha1Update(ipadCopy, accumA, 0, 20);
            AwtUtils.sha1Update(ipadCopy, labelBytes, 0, labelLength);
            AwtUtils.sha1Update(ipadCopy, seed, 0, seedLength);
            AwtUtils.sha1Final(ipadCopy, accumB, 0);

            System.arraycopy(md5Pad2, 0, ipadCopy, 0, 24);
            AwtUtils.sha1Update(ipadCopy, accumB, 0, 20);
            AwtUtils.sha1Final(ipadCopy, accumB, 0);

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
            AwtUtils.sha1Update(ipadCopy, accumA, 0, 20);
            AwtUtils.sha1Final(ipadCopy, accumA, 0);
            System.arraycopy(md5Pad2, 0, ipadCopy, 0, 24);
            AwtUtils.sha1Update(ipadCopy, accumA, 0, 20);
            AwtUtils.sha1Final(ipadCopy, accumA, 0);
        }
    }

}
