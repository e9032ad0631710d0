package crypto.ssl;

import app.audio.AudioBuffer;
import app.awt.AwtUtils;

public class SslSession {

    private static String emptyLabel = "";

    private static byte[] emptyBytes = {};

    private static byte[] emptyBytes2 = {};

    private static String masterSecretLabel = "master secret";

    private static String clientWriteKeyLabel = "client write key";

    private static String ivBlockLabel = "IV block";

    private static String clientFinishedLabel = "client finished";

    private Session session = null;

    private int pendingCount = 0;

    private int activeCount = 0;

    private int count = 0;

    private Cipher[] connections = null;

    private int activeCount2 = 0;

    private static Class classCache;

    /**
     * Processes one received handshake message of the given type. Returns 0 on success or a
     * negative error code; on error the matching alert is sent and alertLevelAndDesc[0] is set to -4.
     */
    private int processRecord(Cipher itemB, byte typeB, byte[] dataB, int sizeB, int[] alertLevelAndDesc) {
        int result = 0;
        byte nextFlag = typeB;
        int[] codeOut = new int[1];
        int[] retryOut = new int[1];
        if (itemB == null || dataB == null || alertLevelAndDesc == null) {
            return -1;
        }
        alertLevelAndDesc[0] = 0;
        byte role = itemB.role;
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
        codeOut[0] = 255;
        retryOut[0] = 0;
        if (role == 1) {
            switch (typeB) {
                case 0: {
                    codeOut[0] = 47;
                    retryOut[0] = 2;
                    int status;
                    if (dataB[1] == 0 && dataB[2] == 0 && dataB[3] == 0 && sizeB == 4) {
                        if (itemB.state == 2 && itemB.renegotiating == 0) {
                            itemB.renegotiating = 1;
                            itemB.resuming = 0;
                            itemB.sessionTime = 0L;
                            status = 0;
                        } else {
                            status = 0;
                        }
                    } else {
                        status = -170;
                    }
                    result = status;
                    if (status == 0 && itemB.renegotiating != 0) {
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
                                        System.arraycopy(dataB, 6, itemB.serverRandom, 0, 32);
                                        remaining -= 34;
                                        int sessionIdLength;
                                        if ((sessionIdLength = dataB[38] & 0xff) <= 32
                                                && sessionIdLength <= remaining - 2 - 1) {
                                            int pos = 38 + (sessionIdLength + 1);
                                            int left = remaining - (sessionIdLength + 1);
                                            int suite = (dataB[pos] & 0xff) << 8 | dataB[pos + 1] & 0xff;
                                            pos += 2;
                                            left -= 2;
                                            int compression = dataB[pos] & 0xff;
                                            if (--left != 0) {
                                                status = -180;
                                            } else {
                                                int sessionMatch = 0;
                                                if (sessionIdLength == (itemB.sessionId[0] & 0xff)
                                                        && (sessionIdLength == 0
                                                                || SslUtil.compare(dataB, itemB.sessionId) == 0)) {
                                                    sessionMatch = 1;
                                                }
                                                if (itemB.resuming != 0 && (sessionIdLength == 0 || sessionMatch == 0)) {
                                                    itemB.version = 0;
                                                    itemB.cipherSuite = -1;
                                                    itemB.compressionMethod = -1;
                                                    itemB.handshakeFlags = 0;
                                                }
                                                byte currentVersion = itemB.version;
                                                if (itemB.renegotiating != 0) {
                                                    if ((minorVersion != 2 || currentVersion != 3)
                                                            && (minorVersion != 1 || currentVersion != 2)
                                                            && (minorVersion != 0 || currentVersion != 1)) {
                                                        status = -190;
                                                        break parse;
                                                    }
                                                } else if (minorVersion == 2) {
                                                    if (currentVersion != 0 && currentVersion != 3
                                                            || currentVersion == 0 && (itemB.enabledVersions & 4) == 0) {
                                                        status = -181;
                                                        break parse;
                                                    }
                                                    itemB.version = 3;
                                                } else if (minorVersion == 1) {
                                                    if (currentVersion != 0 && currentVersion != 2
                                                            || currentVersion == 0 && (itemB.enabledVersions & 2) == 0) {
                                                        status = -181;
                                                        break parse;
                                                    }
                                                    itemB.version = 2;
                                                } else {
                                                    if (currentVersion != 0 && currentVersion != 1
                                                            || currentVersion == 0 && (itemB.enabledVersions & 1) == 0) {
                                                        status = -181;
                                                        break parse;
                                                    }
                                                    itemB.version = 1;
                                                }
                                                if (itemB.renegotiating == 0) {
                                                    if (sessionIdLength == 0) {
                                                        itemB.sessionId[0] = 0;
                                                    } else {
                                                        System.arraycopy(dataB, 38, itemB.sessionId, 0, sessionIdLength + 1);
                                                    }
                                                }
                                                if (itemB.resuming != 0) {
                                                    if (suite != itemB.cipherSuite) {
                                                        status = -186;
                                                        break parse;
                                                    }
                                                    loadCipherSuite(itemB, suite);
                                                } else if (itemB.cipherSuite != -1) {
                                                    if (suite != itemB.cipherSuite) {
                                                        status = -186;
                                                        break parse;
                                                    }
                                                } else {
                                                    if (SslUtil.contains(itemB.session.cipherSuites, 1, suite) == 0) {
                                                        status = -186;
                                                        break parse;
                                                    }
                                                    itemB.cipherSuite = (short) suite;
                                                    loadCipherSuite(itemB, suite);
                                                }
                                                if (itemB.resuming != 0) {
                                                    if (compression != (itemB.compressionMethod & 0xff)) {
                                                        status = -188;
                                                        break parse;
                                                    }
                                                    if (setCompressionMethod(itemB, compression) != 0) {
                                                        codeOut[0] = 80;
                                                        status = -189;
                                                        break parse;
                                                    }
                                                } else if (compression != 0) {
                                                    if (itemB.compressionMethod != -1) {
                                                        if (compression != itemB.compressionMethod) {
                                                            status = -188;
                                                            break parse;
                                                        }
                                                    } else {
                                                        if (SslUtil.contains(itemB.session.compressionMethods, 0, compression) == 0) {
                                                            status = -188;
                                                            break parse;
                                                        }
                                                        itemB.compressionMethod = (byte) compression;
                                                        if (setCompressionMethod(itemB, compression) != 0) {
                                                            codeOut[0] = 80;
                                                            status = -189;
                                                            break parse;
                                                        }
                                                    }
                                                } else {
                                                    itemB.compressionMethod = (byte) compression;
                                                    if (setCompressionMethod(itemB, compression) != 0) {
                                                        codeOut[0] = 80;
                                                        status = -189;
                                                        break parse;
                                                    }
                                                }
                                                itemB.readCompression = itemB.compressionMethod;
                                                itemB.writeCompression = itemB.compressionMethod;
                                                itemB.readCompressionOption = itemB.compressionOption;
                                                itemB.writeCompressionOption = itemB.compressionOption;
                                                itemB.readCompressionState = itemB.compressionState;
                                                itemB.writeCompressionState = itemB.compressionState;
                                                if (itemB.resuming != 0) {
                                                    expandKeyBlock(itemB);
                                                    itemB.pendingReadCipher = 1;
                                                    itemB.pendingWriteCipher = 1;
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
                case 12: {
                    int remaining = sizeB;
                    int compareIndex = 0;
                    int[] decryptedLength = new int[1];
                    byte[] hashes = new byte[36];
                    int[] md5State = new int[24];
                    int[] sha1State = new int[24];
                    RsaKey tempRsaKey = null;
                    DhKey dhKey = null;
                    codeOut[0] = 47;
                    retryOut[0] = 2;
                    int messageLength = ((short) dataB[3] & 0xff & 0xffff | ((short) dataB[2] & 0xff) << 8 & 0xffff
                            | ((short) dataB[1] & 0xff) << 16 | ((short) dataB[0] & 0xff) << 8 << 16) & 0xffffff;
                    remaining -= 4;
                    int status;
                    parse: {
                        if (messageLength == remaining && messageLength >= 6) {
                            itemB.handshakeFlags |= 8;
                            byte keyExchange;
                            int signatureType;
                            int left;
                            int paramsLength;
                            switch (keyExchange = itemB.keyExchange) {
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
                                    if ((tempRsaKey = Rsa.allocateKey((modulusLength + 4 - 1) / 4,
                                            (exponentLength + 4 - 1) / 4, 0, 0, 0)) == null) {
                                        codeOut[0] = 80;
                                        status = -241;
                                        break parse;
                                    }
                                    int loadStatus = BigNum.fromBytes(tempRsaKey.modulus, dataB, 6, modulusLength);
                                    if (loadStatus != 0) {
                                        Rsa.freeKey(tempRsaKey);
                                        codeOut[0] = 80;
                                        status = -242;
                                        break parse;
                                    }
                                    if (BigNum.fromBytes(tempRsaKey.exponent, dataB, modulusLength + 8, exponentLength) != 0) {
                                        Rsa.freeKey(tempRsaKey);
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
                                    if ((dhKey = AudioBuffer.allocateDhKey((primeLength + 4 - 1) / 4, 0,
                                            (generatorLength + 4 - 1) / 4, (publicLength + 4 - 1) / 4, 0)) == null) {
                                        codeOut[0] = 80;
                                        status = -243;
                                        break parse;
                                    }
                                    int loadStatus = BigNum.fromBytes(dhKey.prime, dataB, 6, primeLength);
                                    if (loadStatus != 0) {
                                        AudioBuffer.freeKey(dhKey);
                                        codeOut[0] = 80;
                                        status = -244;
                                        break parse;
                                    }
                                    if (BigNum.fromBytes(dhKey.generator, dataB, primeLength + 8, generatorLength) != 0) {
                                        AudioBuffer.freeKey(dhKey);
                                        codeOut[0] = 80;
                                        status = -244;
                                        break parse;
                                    }
                                    if (BigNum.fromBytes(dhKey.publicValue, dataB, primeLength + 10 + generatorLength,
                                            publicLength) != 0) {
                                        AudioBuffer.freeKey(dhKey);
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
                            if (left < 2) {
                                Rsa.freeKey(tempRsaKey);
                                AudioBuffer.freeKey(dhKey);
                                status = -240;
                            } else {
                                int signatureLength = (dataB[paramsLength + 4] & 0xff) << 8
                                        | dataB[paramsLength + 4 + 1] & 0xff;
                                left -= 2;
                                if (signatureLength != left) {
                                    Rsa.freeKey(tempRsaKey);
                                    AudioBuffer.freeKey(dhKey);
                                    status = -240;
                                } else {
                                    if (signatureType == 0) {
                                        // RSA signature over MD5 and SHA-1 of randoms and parameters
                                        AudioBuffer.md5Init(md5State);
                                        AudioBuffer.md5Update(md5State, itemB.clientRandom, 0, 32);
                                        AudioBuffer.md5Update(md5State, itemB.serverRandom, 0, 32);
                                        AudioBuffer.md5Update(md5State, dataB, 4, paramsLength);
                                        AudioBuffer.md5Final(md5State, hashes, 0);
                                        AwtUtils.sha1Init(sha1State);
                                        AwtUtils.sha1Update(sha1State, itemB.clientRandom, 0, 32);
                                        AwtUtils.sha1Update(sha1State, itemB.serverRandom, 0, 32);
                                        AwtUtils.sha1Update(sha1State, dataB, 4, paramsLength);
                                        AwtUtils.sha1Final(sha1State, hashes, 16);
                                        int keyLength;
                                        byte[] decrypted = new byte[keyLength = BigNum.byteLength(itemB.serverRsaKey.modulus) + 1];
                                        int signatureOffset = 4 + (paramsLength + 2);
                                        codeOut[0] = 40;
                                        decryptedLength[0] = keyLength;
                                        int strictPadding;
                                        if (itemB.version == 3) {
                                            strictPadding = 1;
                                        } else {
                                            strictPadding = 0;
                                        }
                                        if (Rsa.publicDecrypt(signatureLength, dataB, signatureOffset, decrypted,
                                                decryptedLength, itemB.serverRsaKey, strictPadding) != 0) {
                                            Rsa.freeKey(tempRsaKey);
                                            AudioBuffer.freeKey(dhKey);
                                            status = -247;
                                            break parse;
                                        }
                                        int remainingBytes;
                                        if ((remainingBytes = decryptedLength[0]) != 36) {
                                            Rsa.freeKey(tempRsaKey);
                                            AudioBuffer.freeKey(dhKey);
                                            status = -248;
                                            break parse;
                                        }
                                        do {
                                            if (hashes[compareIndex] != decrypted[compareIndex]) {
                                                Rsa.freeKey(tempRsaKey);
                                                AudioBuffer.freeKey(dhKey);
                                                status = -248;
                                                break parse;
                                            }
                                            compareIndex++;
                                        } while (--remainingBytes != 0);
                                    } else {
                                        codeOut[0] = 40;
                                        if (AudioBuffer.verifySignature(dataB, 4, paramsLength, dataB, paramsLength + 4 + 2,
                                                signatureLength, itemB.serverDsaKey, 0) != 0) {
                                            AwtUtils.sha1Init(sha1State);
                                            AwtUtils.sha1Update(sha1State, itemB.clientRandom, 0, 32);
                                            AwtUtils.sha1Update(sha1State, itemB.serverRandom, 0, 32);
                                            AwtUtils.sha1Update(sha1State, dataB, 4, paramsLength);
                                            AwtUtils.sha1Final(sha1State, hashes, 0);
                                            if (AudioBuffer.verifySignature(hashes, 0, 20, dataB, paramsLength + 4 + 2,
                                                    signatureLength, itemB.serverDsaKey, 1) != 0) {
                                                Rsa.freeKey(null);
                                                AudioBuffer.freeKey(dhKey);
                                                status = -248;
                                                break parse;
                                            }
                                        }
                                    }
                                    if (keyExchange == 1) {
                                        itemB.tempRsaKey = tempRsaKey;
                                    } else {
                                        itemB.serverDhKey = dhKey;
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
                case 13: {
                    int remaining = sizeB;
                    int pos = 0;
                    int typeMask = 0;
                    int typeSlots = 0;
                    KeyParameters dhParams = null;
                    int[] certTypes = new int[8];
                    int[] nameCount = new int[1];
                    int[] namesSize = new int[1];
                    int[] selected = new int[1];
                    KeyParameters[] paramsOut = new KeyParameters[1];
                    DistinguishedName[][] namesOut = new DistinguishedName[1][];
                    Session settings = itemB.session;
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
                            if ((itemB.handshakeFlags & 1) == 0) {
                                codeOut[0] = 40;
                                status = -231;
                            } else {
                                itemB.handshakeFlags |= 4;
                                pos++;
                                int typesLength = dataB[4] & 0xff;
                                remaining--;
                                if (typesLength > 0 && typesLength <= remaining) {
                                    byte keyExchange = itemB.keyExchange;
                                    int namesLength = remaining - typesLength;
                                    // collect (key type, signature type) pairs for the requested certificate types
                                    do {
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
                                    if (keyExchange == 1 && (typeMask & 0xc) != 0) {
                                        status = -233;
                                    } else {
                                        int parseStatus = CertUtil.parseNames(dataB, pos, namesLength, namesOut, nameCount,
                                                namesSize, settings.options & 8);
                                        if (parseStatus != 0) {
                                            status = -234;
                                        } else {
                                            if (keyExchange == 3 || keyExchange == 2) {
                                                if (CertUtil.extractParameters(itemB.serverDhKey, paramsOut) != 0) {
                                                    CertUtil.freeNames(namesOut[0], nameCount[0]);
                                                    codeOut[0] = 80;
                                                    status = -235;
                                                    break parse;
                                                }
                                                dhParams = paramsOut[0];
                                            }
                                            found: {
                                                if (settings.certStore != null && pairCount > 0) {
                                                    do {
                                                        int selectStatus;
                                                        if ((settings.status & 1) != 0) {
                                                            int options = 0;
                                                            if ((settings.options & 0x4000) != 0) {
                                                                options = 3;
                                                            }
                                                            CryptoProvider provider = settings.provider;
                                                            CertStore store = settings.certStore;
                                                            int keyType = certTypes[pairIndex];
                                                            int signType = certTypes[pairIndex + 1];
                                                            DistinguishedName[] names = namesOut[0];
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
                                                            if ((total = store.userCount + store.serverCount + store.caCount
                                                                    + store.intermediateCount + store.trustedCount
                                                                    + store.otherCount) > 0) {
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
                                                                                DistinguishedName[] candidateNames =
                                                                                        new DistinguishedName[candidateCount];
                                                                                int candidateNameCount = 0;
                                                                                for (int k = 0; k < total; k++) {
                                                                                    if (candidates[k] >= 0) {
                                                                                        int entryIndex = store.links[candidates[k] + 3];
                                                                                        CertEntry entry = store.entries[entryIndex];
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
                                                                                    if ((size = provider.bufferSize) <= 0) {
                                                                                        size = 2048;
                                                                                    }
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
                                                                                                                store.links[candidates[k] + 3];
                                                                                                        ByteSlice slice;
                                                                                                        if ((slice = store.entries[entryIndex]
                                                                                                                .certificate.segments[0]).length
                                                                                                                == chosenLength
                                                                                                                && chosenLength + 4 < replyLength[0]) {
                                                                                                            int src = slice.offset;
                                                                                                            byte[] bytes = slice.bytes;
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
                                                                    int entryIndex = store.links[link + 3];
                                                                    check: {
                                                                        CertEntry entry;
                                                                        if (((entry = store.entries[entryIndex]).flags & 2) != 0) {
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
                                                                                KeyParameters entryParams;
                                                                                if ((entryParams = entry.keyParameters) == null) {
                                                                                    candidates[candidate] = -2;
                                                                                    link += 8;
                                                                                    break check;
                                                                                }
                                                                                int saved = candidates[candidate];
                                                                                candidates[candidate] = -4;
                                                                                if (CertUtil.compareParameter(entryParams, 0, dhParams, 0) == 0
                                                                                        && CertUtil.compareParameter(entryParams, 1, dhParams, 1) == 0
                                                                                        && CertUtil.compareParameter(entryParams, 6, dhParams, 6) == 0) {
                                                                                    candidates[candidate] = saved;
                                                                                }
                                                                            }
                                                                            if (names != null && namesCount > 0) {
                                                                                int saved = candidates[candidate];
                                                                                candidates[candidate] = -3;
                                                                                // the issuer of the last certificate in the chain must be a requested CA
                                                                                int last;
                                                                                for (last = link; store.links[last] != -1; last = store.links[last]) {}
                                                                                int issuerIndex = store.links[last + 3];
                                                                                DistinguishedName issuer = store.entries[issuerIndex].issuerName;
                                                                                compareResult[0] = -1;
                                                                                int requestIndex = 0;
                                                                                int namesLeft = namesCount;
                                                                                do {
                                                                                    rc = CertUtil.compareName(issuer, names[requestIndex],
                                                                                            compareResult);
                                                                                    requestIndex++;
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
                                                            selectStatus = CertUtil.selectCertificate(settings.certStore, mode,
                                                                    certTypes[pairIndex], certTypes[pairIndex + 1], namesOut[0],
                                                                    nameCount[0], dhParams, selected);
                                                        }
                                                        if (selectStatus != 0) {
                                                            CertUtil.freeNames(namesOut[0], nameCount[0]);
                                                            CertUtil.freeParameters(dhParams);
                                                            codeOut[0] = 80;
                                                            status = -236;
                                                            break parse;
                                                        }
                                                        if (selected[0] >= 0) {
                                                            if (certTypes[pairIndex] == 0 || certTypes[pairIndex] == 2) {
                                                                itemB.handshakeFlags |= 0x10;
                                                            }
                                                            itemB.selectedCertificate = selected[0];
                                                            CertUtil.freeNames(namesOut[0], nameCount[0]);
                                                            CertUtil.freeParameters(dhParams);
                                                            break found;
                                                        }
                                                        pairIndex += 2;
                                                    } while (--pairCount != 0);
                                                }
                                                itemB.selectedCertificate = -1;
                                                CertUtil.freeNames(namesOut[0], nameCount[0]);
                                                CertUtil.freeParameters(dhParams);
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
                        if (itemB.keyExchange == 1 && (itemB.handshakeFlags & 8) == 0 && itemB.longKeysAllowed == 0
                                && Rsa.bitLength(itemB.serverRsaKey) > 1024) {
                            codeOut[0] = 60;
                            status = -201;
                        } else {
                            status = 0;
                        }
                    } else {
                        status = -200;
                    }
                    result = status;
                    if (status == 0) {
                        retryOut[0] = 0;
                        if ((itemB.handshakeFlags & 4) != 0 && (result = sendCertificate(itemB)) != 0 && result != -284) {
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
                                if (itemB.version != 1 && itemB.keyExchange == 1) {
                                    bufferSize += 2;
                                    dataOffset += 2;
                                }
                                byte keyExchange;
                                byte[] message;
                                int bodyLength;
                                switch (keyExchange = itemB.keyExchange) {
                                    case 1: {
                                        RsaKey key;
                                        if ((itemB.handshakeFlags & 8) == 0) {
                                            key = itemB.serverRsaKey;
                                        } else {
                                            key = itemB.tempRsaKey;
                                        }
                                        byte[] premaster;
                                        int premasterStatus;
                                        if (RandomSource.nextBytes(premaster = new byte[48], 2, 46) != 0) {
                                            premasterStatus = -14;
                                        } else {
                                            premaster[0] = 3;
                                            if ((itemB.enabledVersions & 4) != 0) {
                                                premaster[1] = 2;
                                            } else if ((itemB.enabledVersions & 2) != 0) {
                                                premaster[1] = 1;
                                            } else {
                                                premaster[1] = 0;
                                            }
                                            itemB.premasterSecret = premaster;
                                            itemB.premasterLength = 48;
                                            premasterStatus = 0;
                                        }
                                        if (premasterStatus != 0) {
                                            sendStatus = -330;
                                            break send;
                                        }
                                        int size;
                                        message = new byte[size = bufferSize + (Rsa.byteLength(key) + 1)];
                                        written[0] = size - dataOffset;
                                        if ((Rsa.publicEncrypt(itemB.premasterSecret, 0, 48, message, dataOffset, written,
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
                                        if (generateDhKeyPair(itemB) != 0) {
                                            sendStatus = -333;
                                            break send;
                                        }
                                        DhKey clientKey;
                                        if ((clientKey = itemB.clientDhKey) != null) {
                                            bufferSize += 2 + (clientKey != null && clientKey.prime != null
                                                    ? BigNum.byteLength(clientKey.prime) : 0) + 1;
                                        }
                                        message = new byte[bufferSize];
                                        bodyLength = 0;
                                        written[0] = bufferSize - dataOffset - 2;
                                        if (clientKey != null) {
                                            if (BigNum.toBytes(message, dataOffset + 2, written, clientKey.publicValue, 0) != 0) {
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
                                deriveMasterSecret(itemB);
                                expandKeyBlock(itemB);
                                itemB.pendingReadCipher = 1;
                                itemB.pendingWriteCipher = 1;
                                if (itemB.version != 1 && keyExchange == 1) {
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
                                Rsa.freeKey(itemB.serverRsaKey);
                                Rsa.freeKey(itemB.localRsaKey);
                                Rsa.freeKey(itemB.tempRsaKey);
                                AudioBuffer.freeKey(itemB.serverDsaKey);
                                AudioBuffer.freeKey(itemB.localDsaKey);
                                AudioBuffer.freeKey(itemB.serverDhKey);
                                AudioBuffer.freeKey(itemB.localDhKey);
                                AudioBuffer.freeKey(itemB.clientDhKey);
                                itemB.serverRsaKey = null;
                                itemB.localRsaKey = null;
                                itemB.tempRsaKey = null;
                                itemB.serverDsaKey = null;
                                itemB.localDsaKey = null;
                                itemB.serverDhKey = null;
                                itemB.localDhKey = null;
                                itemB.clientDhKey = null;
                                sendStatus = 0;
                            }
                        }
                        result = sendStatus;
                        if (sendStatus == 0
                                && ((itemB.handshakeFlags & 0x10) == 0 || (result = sendCertificateVerify(itemB)) == 0)
                                && (result = sendChangeCipherSpec(itemB)) == 0) {
                            result = sendFinished(itemB);
                        }
                    }
                    break;
                }
                case 20:
                    if ((result = processFinished(itemB, dataB, sizeB, codeOut, retryOut)) == 0) {
                        if (itemB.resuming != 0) {
                            retryOut[0] = 0;
                            if ((result = sendChangeCipherSpec(itemB)) != 0 || (result = sendFinished(itemB)) != 0) {
                                break;
                            }
                        }
                        itemB.resuming = 0;
                        itemB.renegotiating = 0;
                        itemB.sessionTime = 0L;
                        refreshExpiry(itemB, 0);
                        itemB.state = 2;
                        nextFlag = 0;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (typeB) {
                case 1:
                case 17: {
                    if (typeB == 17) {
                        result = processV2ClientHello(itemB, dataB, sizeB, codeOut, retryOut);
                    } else {
                        result = processClientHello(itemB, dataB, 0, sizeB, codeOut, retryOut);
                        updateCipherContexts(itemB, dataB, 0, sizeB);
                    }
                    if (result != 0) {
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
                    int bodyLength = (messageSize = (sessionIdLength = itemB.sessionId[0] & 0xff) + 39 + 2 + 1) - 4;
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
                        if (itemB.version == 3) {
                            pos++;
                            out[5] = 2;
                        } else if (itemB.version == 2) {
                            pos++;
                            out[5] = 1;
                        } else {
                            pos++;
                            out[5] = 0;
                        }
                        int time = RandomSource.currentTime();
                        out[9] = (byte) time;
                        out[8] = (byte) (time >> 8);
                        out[7] = (byte) (time >> 16);
                        out[6] = (byte) (time >> 24);
                        int randomStatus;
                        if ((randomStatus = RandomSource.nextBytes(out, 10, 28)) != 0) {
                            status = randomStatus;
                        } else {
                            System.arraycopy(out, 6, itemB.serverRandom, 0, 32);
                            pos += 32;
                            pos++;
                            out[38] = (byte) sessionIdLength;
                            if (sessionIdLength != 0) {
                                System.arraycopy(itemB.sessionId, 1, out, 39, sessionIdLength);
                                pos = sessionIdLength + 39;
                            }
                            short suite = itemB.cipherSuite;
                            out[pos + 1] = (byte) suite;
                            out[pos] = (byte) (suite >> 8);
                            pos += 2;
                            out[pos] = itemB.compressionMethod;
                            updateCipherContexts(itemB, out, 0, messageSize);
                            buffer.length = messageSize;
                            appendBuffer(itemB, buffer);
                            if (itemB.resuming == 1) {
                                expandKeyBlock(itemB);
                                itemB.pendingReadCipher = 1;
                                itemB.pendingWriteCipher = 1;
                            }
                            status = 0;
                        }
                    }
                    result = status;
                    if (status == 0) {
                        nextFlag = 1;
                        if (itemB.resuming == 0) {
                            if ((result = sendCertificate(itemB)) == 0
                                    && ((itemB.handshakeFlags & 8) == 0 || (result = sendServerKeyExchange(itemB)) == 0)
                                    && ((itemB.serverOptions & 4) == 0 || (result = sendCertificateRequest(itemB)) == 0)) {
                                ByteChain doneBuffer;
                                int doneStatus;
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
                    if ((result = processFinished(itemB, dataB, sizeB, codeOut, retryOut)) == 0) {
                        nextFlag = 0;
                        if (itemB.resuming == 0
                                && ((result = sendChangeCipherSpec(itemB)) != 0 || (result = sendFinished(itemB)) != 0)) {
                            break;
                        }
                        itemB.state = 2;
                        itemB.resuming = 0;
                        itemB.renegotiating = 0;
                        itemB.sessionTime = 0L;
                        refreshExpiry(itemB, 0);
                    }
                    break;
                default:
                    break;
            }
        }
        itemB.lastMessage = (byte) nextFlag;
        if (result == 0) {
            return result;
        }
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
}
