package crypto.ssl;

import app.audio.AudioBuffer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SslSession {
    private static String emptyText2 = "";
    private static String emptyLabel = "";
    private static byte[] emptyBytes = {};
    private static byte[] emptyBytes2 = {};
    private static String masterSecretLabel = "master secret";
    private static String clientWriteKeyLabel = "client write key";
    private static String ivBlockLabel = "IV block";
    private static String clientFinishedLabel = "client finished";
    private Session session = null;
    private SocketHandle[] sessions = null;
    private int pendingCount = 0;
    private int activeCount = 0;
    private int count = 0;
    private Cipher[] connections = null;
    private int activeCount2 = 0;
    private static Class cClass;
    private static Class cachedClass;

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
        if (bridge.flags != 0) {
            if (SecureLinkCodec.extractCertificate(bridge.outBuffer, bridge.outBuffer, bridge.outPos - 80, modeB, certRef, certLen) != 0) {
                return -410;
            }
            certBuf = certRef[0];
        }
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
        sess.options = bridge.maxLen & 0xFFFFFFFE;
        if ((bridge.maxLen & 1) == 0 && (sess.featureFlags & 4) == 0 && (sess.options & 2) != 0) {
            sess.featureFlags |= 64;
        }
        if ((sess.featureFlags & 64) != 0) {
            sess.featureFlags |= 4;
        }
        if ((bridge.maxLen & 1) == 1 && (sess.options & 4) != 0) {
            sess.protocolVersion[0] = 1;
            sess.protocolVersion[1] = 0;
        }
        sess.callbackMethod = bridge.method;
        sess.callbackTarget = bridge.target;
        sess.configData = headerRef[0];
        sess.configLength = versionLen[0];
        if (sess.configLength != 0) {
            int rc5;
            if ((rc5 = SecureLinkCodec.findRecord(80, headerRef[0], 0, versionLen[0], recordBuf, recordLen)) != 0) {
                wipeBytes(certBuf, certLen[0]);
                wipeBytes(nonceBuf, nonceLenOut[0]);
                clearParams(sess);
                return rc5;
            }
            if (recordLen[0] >= 0) {
                System.arraycopy(recordBuf[0], 0, sess.keyMaterial, 0, 16);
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
                sess.extensionData = recordBuf[0];
                sess.extensionLength = recordLen[0];
            }
        }
        if ((sess.configFlags & 64) != 0 && sess.extensionLength <= 0) {
            wipeBytes(certBuf, certLen[0]);
            wipeBytes(nonceBuf, nonceLenOut[0]);
            clearParams(sess);
            return -470;
        }
        this.connections = new Cipher[sess.blockCount];
        if (this.connections == null) {
            wipeBytes(certBuf, certLen[0]);
            wipeBytes(nonceBuf, nonceLenOut[0]);
            clearParams(sess);
            return -422;
        }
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
                    byte[] inBuf = audioSess.configData;
                    int capacity = audioSess.configLength;
                    int[] statusOut = audioStatus;
                    int capIn = capacity;
                    byte[] inData = inBuf;
                    int inLenIn = inLen;
                    byte[] outData = bufOut;
                    SlotRef slotRef = slot;
                    int initRc;
                    if (slot.initialized == 0) {
                        initRc = -6101;
                    } else {
                        int initCode;
                        if ((initCode = ((HOBsecJNI) slotRef.nativeApi).InitCryptoApiDll(0, outData, 0, inLenIn, inData, 0, capIn, statusOut)) < 0) {
                            initCode = -(-initCode & '\uffff');
                        }
                        initRc = initCode;
                    }
                    int initCode = 0;
                    if (initRc != 0) {
                        status = -6107;
                    } else if (audioStatus[0] != 1) {
                        status = -6108;
                    } else {
                        audioSess.cryptoApi = slot;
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
            if ((rc5 = AudioBuffer.query(sess.cryptoApi, audioRefIn, audioLenIn, audioRef, audioLenOut)) >= 0) {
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
            sess.table = tableOut[0];
        } else {
            table = null;
            sess.table = null;
        }
        int rc5;
        if (table != null && (rc5 = checkAll(table)) != 0) {
            this.connections = null;
            BufferPool.releaseBlock(chainA);
            clearParams(sess);
            return rc5;
        }
        if ((bridge.maxLen & 1) == 0 && (table == null || (table.countQ == 0 && table.nameCount == 0 && table.extCount == 0 && table.sigCount == 0 && table.keyCount == 0 && table.flagCount == 0))) {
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
            sess.fullPath = pathOut[0];
        } else {
            sess.fullPath = null;
        }
        int rc1;
        if ((bridge.maxLen & 1) == 0 && (rc1 = buildSelection(sess)) != 0) {
            this.connections = null;
            BufferPool.releaseBlock(chainA);
            clearParams(sess);
            return rc1;
        }
        BufferPool.releaseBlock(chainA);
        this.session = sess;
        return 0;
    }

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
                    method = ((Class) target).getMethod(methodName, new Class[]{Integer.TYPE, cClass == null ? (cClass = load("java.lang.Object")) : cClass, Integer.TYPE, cachedClass == null ? (cachedClass = load("")) : cachedClass});
                } else {
                    method = target.getClass().getMethod(methodName, new Class[]{Integer.TYPE, cClass == null ? (cClass = load("java.lang.Object")) : cClass, Integer.TYPE, cachedClass == null ? (cachedClass = load("")) : cachedClass});
                }
                pIniStruc.method = method;
            } catch (NoSuchMethodException e) {
                pIniStruc.state = -408;
                return;
            }
        }
        pIniStruc.state = initialize(pIniStruc);
    }

    public final int exportState(int index, byte[] out, int[] outLen) {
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
                extLen = (((ext[0] & 255) << 8 | ext[1] & 255) + 1) << 1;
            }
            byte[] blob = slot.bufferP;
            int blobLen = slot.countQ;
            if (blob != null && blobLen > 0) {
                blobLen += 2;
            } else {
                blobLen = 0;
            }
            int total = extLen + 194 + blobLen;
            if (out == null) {
                outLen[0] = total;
                returnSlot(slot);
                return 0;
            }
            int outCap = outLen[0];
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
        if (this.activeCount >= this.count) {
            return 0;
        }
        SocketHandle handle;
        (handle = new SocketHandle()).socket = socket;
        handle.input = input;
        handle.output = output;
        handle.handle = -1;
        handle.mode = 0;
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
        return attachStreams(socket, socket.getInputStream(), socket.getOutputStream());
    }

    public int attachStreams(Socket socket, InputStream input, OutputStream output) throws UnknownHostException, IOException {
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

    private int closeConnection(int index) {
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

    public final int getPeerAddress(int index, byte[][] peerAddr, int[] peerAddrLen, byte[][] localAddr, int[] localAddrLen, int[] peerPort, int[] localPort) {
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
