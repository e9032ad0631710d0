package crypto.ssl;

import app.audio.AudioBuffer;
import app.awt.AwtUtils;

public class SslSession {

    private static String emptyText = "";
    private static String emptyLabel = "";
    private static byte[] emptyBytes = {};

    private static String masterSecretLabel = "master secret";

    private Session session = null;
    private int count = 0;
    private Cipher[] connections = null;
    private int activeCount = 0;
    private static Class cachedClass;
    private static Class cachedOtherClass;

    /*--------------------------------------------------------------*/

    private static int buildKeyExchange(Cipher cipher) {
        int[] len = new int[1];
        byte[] hash = new byte[36];
        int[] md5State = new int[24];
        int[] shaState = new int[24];
        TableInfo[] destTable = {null};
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
        switch (exchangeMode = cipher.exchangeMode) {
            case 1:
                {
                    signWith = 0;
                    KeySlots dest = null;
                    BigNum phi = MultiPrecisionMath.allocate(17);
                    BigNum pMinus1 = MultiPrecisionMath.allocate(17);
                    BigNum qMinus1 = MultiPrecisionMath.allocate(17);
                    int rc;
                    if (phi != null && pMinus1 != null && qMinus1 != null) {
                        if ((dest = RsaPadding.newKey(17, 4, 17, 9, 9)) != null) {
                            dest.publicExponent.values[0] = 65537;
                            dest.publicExponent.length = 1;
                            // Find p with gcd(p - 1, e) == 1
                            while ((rc = MultiPrecisionMath.nextPrime(dest.primeP)) == 0) {
                                MultiPrecisionMath.copy(qMinus1, dest.primeP);
                                if ((rc = MultiPrecisionMath.decrement(qMinus1)) != 0
                                        || (rc = MultiPrecisionMath.gcd(pMinus1, qMinus1, dest.publicExponent)) != 0
                                        || MultiPrecisionMath.isOne(pMinus1) != 0) {
                                    break;
                                }
                            }
                            if (rc == 0) {
                                // Find q with gcd(q - 1, e) == 1 and q != p
                                while ((rc = MultiPrecisionMath.nextPrime(dest.primeQ)) == 0) {
                                    MultiPrecisionMath.copy(qMinus1, dest.primeQ);
                                    if ((rc = MultiPrecisionMath.decrement(qMinus1)) != 0
                                            || (rc = MultiPrecisionMath.gcd(pMinus1, qMinus1, dest.publicExponent)) != 0
                                            || MultiPrecisionMath.isOne(pMinus1) != 0
                                                    && MultiPrecisionMath.compare(dest.primeP, dest.primeQ) != 0) {
                                        break;
                                    }
                                }
                                if (rc == 0) {
                                    if (MultiPrecisionMath.compare(dest.primeP, dest.primeQ) == -1) {
                                        BigNum t = dest.primeP;
                                        dest.primeP = dest.primeQ;
                                        dest.primeQ = t;
                                    }
                                    if ((rc = MultiPrecisionMath.multiply(dest.modulus, dest.primeP, dest.primeQ)) == 0) {
                                        MultiPrecisionMath.copy(pMinus1, dest.primeP);
                                        if ((rc = MultiPrecisionMath.decrement(pMinus1)) == 0) {
                                            MultiPrecisionMath.copy(qMinus1, dest.primeQ);
                                            if ((rc = MultiPrecisionMath.decrement(qMinus1)) == 0
                                                    && (rc = MultiPrecisionMath.multiply(phi, pMinus1, qMinus1)) == 0
                                                    && (rc = MultiPrecisionMath.modInverse(dest.privateExponent,
                                                            dest.publicExponent, phi)) == 0
                                                    && (rc = MultiPrecisionMath.divide(null, dest.exponentP,
                                                            dest.privateExponent, pMinus1, null)) == 0
                                                    && (rc = MultiPrecisionMath.divide(null, dest.exponentQ,
                                                            dest.privateExponent, qMinus1, null)) == 0) {
                                                rc = MultiPrecisionMath.modInverse(dest.coefficient, dest.primeQ,
                                                        dest.primeP);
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
                    if (rc != 0) {
                        RsaPadding.clearKey(dest);
                        dest = null;
                    }
                    if (dest == null) {
                        return -300;
                    }
                    cipher.tempRsaKey = dest;

                    /* modulus n, len, n, len, e, len, signature */
                    body = new byte[payloadLen = 10 + MultiPrecisionMath.byteLength(dest.modulus) + 1
                            + MultiPrecisionMath.byteLength(dest.publicExponent) + 1
                            + MultiPrecisionMath.byteLength(cipher.rsaKey.modulus) + 1];
                    len[0] = payloadLen - 4 - 2;
                    if (MultiPrecisionMath.toBytes(body, 6, len, dest.modulus, 0) != 0) {
                        return -301;
                    }
                    int modulusLen = len[0];
                    body[5] = (byte) modulusLen;
                    body[4] = (byte) (modulusLen >> 8);
                    int base = modulusLen + 2;
                    len[0] = payloadLen - base - 4 - 2;
                    if (MultiPrecisionMath.toBytes(body, base + 6, len, dest.publicExponent, 1) != 0) {
                        return -301;
                    }
                    int exponentLen = len[0];
                    body[base + 4 + 1] = (byte) exponentLen;
                    body[base + 4] = (byte) (exponentLen >> 8);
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
                    int primeBits = cipher.session.primeBits;
                    int subprimeBits = cipher.session.subprimeBits;
                    int[] counterOut = new int[1];
                    int genRc;
                    if (subprimeBits >= 160 && primeBits >= subprimeBits) {
                        destTable[0] = null;
                        int primeWords = ((primeBits + 7) / 8 + 1 + 4 - 1) / 4;
                        TableInfo params;
                        if ((params = AudioBuffer.allocateTable(primeWords,
                                ((subprimeBits + 7) / 8 + 1 + 4 - 1) / 4, primeWords, primeWords, primeWords)) == null) {
                            genRc = -852;
                        } else {
                            BigNum prime = params.prime;
                            BigNum subprime = params.subprime;
                            BigNum generator = params.generator;
                            BigNum cofactor = params.cofactor;
                            BigNum seed = params.seed;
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
                                    int primeBlocks = (primeBits - 1) / 160;
                                    int primeRestBits;
                                    int primeRestBytes = ((primeRestBits = primeBits - 1 - primeBlocks * 160) + 7) / 8;
                                    int primeBytes = primeBlocks * 20 + primeRestBytes;
                                    int primeTopBits = primeRestBits & 7;
                                    byte primeMask = -1;
                                    if (primeTopBits != 0) {
                                        primeMask = (byte) ~(-1 << primeTopBits);
                                    }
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
                                    BigNum divisor = MultiPrecisionMath.allocate((subBytes + 4 - 1) / 4);
                                    BigNum work = MultiPrecisionMath.allocate((primeBytes + 4 - 1) / 4);
                                    BigNum scratch = MultiPrecisionMath.allocate((primeBytes + 4 - 1) / 4);
                                    if (work != null && divisor != null && scratch != null) {
                                        MultiPrecisionMath.fillSmallPrimes(smallPrimes, 1000);
                                        int genResult;
                                        searchSubprime: while (true) {
                                            // Derive a subprime candidate from a random seed
                                            if ((genResult = RandomSource.nextBytes(seedBytes, 0, subBytes)) == 0) {
                                                seedBytes[0] &= subMask;
                                                if (subTopBits == 0) {
                                                    seedBytes[0] |= 0x80;
                                                } else {
                                                    seedBytes[0] |= 1 << subTopBits - 1;
                                                }
                                                System.arraycopy(seedBytes, 0, seedA, 0, subBytes);
                                                System.arraycopy(seedBytes, 0, seedB, 0, subBytes);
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
                                                subprimeBytes[subBytes - 1] |= 1;
                                                if (subTopBits == 0) {
                                                    subprimeBytes[start] |= 0x80;
                                                } else {
                                                    subprimeBytes[start] |= 1 << subTopBits - 1;
                                                }
                                                if ((genResult = MultiPrecisionMath.fromBytes(subprime, subprimeBytes, 0,
                                                        subBytes)) == 0) {
                                                    int index = 0;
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
                                                candidate[0] = 0;
                                                if (primeTopBits == 0) {
                                                    candidate[0] = 1;
                                                } else {
                                                    candidate[1] |= 1 << primeTopBits;
                                                }
                                                checkCandidate: {
                                                    if ((genResult = MultiPrecisionMath.fromBytes(work, candidate, 0,
                                                            primeBytes + 1)) == 0
                                                            && (genResult = MultiPrecisionMath.mod(scratch, work, divisor,
                                                                    null)) == 0
                                                            && (genResult = MultiPrecisionMath.increment(work)) == 0
                                                            && (genResult = MultiPrecisionMath.subtract(prime, work,
                                                                    scratch)) == 0) {
                                                        int words = prime.length;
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
                                                        if (counter < 4096) {
                                                            continue;
                                                        }
                                                    }
                                                }
                                                if (genResult == 0) {
                                                    if (found != 0) {
                                                        // Compute the generator from a random base
                                                        MultiPrecisionMath.copy(work, prime);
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
                                                                if ((genResult = RandomSource.nextBytes(seedA, 0, 2)) != 0) {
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
                                AudioBuffer.releaseTable(params);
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
                    TableInfo dest = destTable[0];
                    cipher.dhParams = dest;
                    if (AudioBuffer.checkTable(destTable[0]) != 0) {
                        return -304;
                    }

                    /* p, g and y, each with a length prefix, then the signature */
                    int fixedLen = 12 + MultiPrecisionMath.byteLength(dest.prime) + 1
                            + MultiPrecisionMath.byteLength(dest.generator) + 1
                            + MultiPrecisionMath.byteLength(dest.publicValue) + 1;
                    if (signWith == 0) {
                        payloadLen = fixedLen + (MultiPrecisionMath.byteLength(cipher.rsaKey.modulus) + 1);
                    } else {
                        payloadLen = fixedLen + (AudioBuffer.encodedLength(cipher.dsaKey) + 1);
                    }
                    body = new byte[payloadLen];
                    len[0] = payloadLen - 4 - 2;
                    if (MultiPrecisionMath.toBytes(body, 6, len, dest.prime, 0) != 0) {
                        return -305;
                    }
                    int primeLen = len[0];
                    body[5] = (byte) primeLen;
                    body[4] = (byte) (primeLen >> 8);
                    int base = primeLen + 2;
                    len[0] = payloadLen - base - 4 - 2;
                    if (MultiPrecisionMath.toBytes(body, base + 6, len, dest.generator, 0) != 0) {
                        return -305;
                    }
                    int generatorLen = len[0];
                    body[base + 4 + 1] = (byte) generatorLen;
                    body[base + 4] = (byte) (generatorLen >> 8);
                    int valueBase = base + (generatorLen + 2);
                    len[0] = payloadLen - valueBase - 4 - 2;
                    if (MultiPrecisionMath.toBytesPadded(body, valueBase + 6, len, dest.publicValue,
                            MultiPrecisionMath.byteLength(dest.publicValue)) != 0) {
                        return -305;
                    }
                    int valueLen = len[0];
                    body[valueBase + 4 + 1] = (byte) valueLen;
                    body[valueBase + 4] = (byte) (valueLen >> 8);
                    endPos = valueBase + (valueLen + 2);
                    break;
                }
            default:
                return -306;
        }

        if (signWith == 0) {
            // MD5 and SHA-1 over ClientRandom, ServerRandom and the parameters, signed with the RSA key
            AudioBuffer.startHash(md5State);
            AudioBuffer.updateHash(md5State, cipher.clientRandom, 0, 32);
            AudioBuffer.updateHash(md5State, cipher.serverRandom, 0, 32);
            AudioBuffer.updateHash(md5State, body, 4, endPos);
            AudioBuffer.finishHash(md5State, hash, 0);
            AwtUtils.initDigestState(shaState);
            AwtUtils.updateDigest(shaState, cipher.clientRandom, 0, 32);
            AwtUtils.updateDigest(shaState, cipher.serverRandom, 0, 32);
            AwtUtils.updateDigest(shaState, body, 4, endPos);
            AwtUtils.finishDigest(shaState, hash, 16);
            len[0] = payloadLen - 4 - 2 - endPos;
            if (RsaPadding.signType1(hash, body, endPos + 6, len, cipher.rsaKey) != 0) {
                return -307;
            }
        } else {
            // SHA-1 only, signed with the DSS key
            len[0] = payloadLen - 4 - 2 - endPos;
            AwtUtils.initDigestState(shaState);
            AwtUtils.updateDigest(shaState, cipher.clientRandom, 0, 32);
            AwtUtils.updateDigest(shaState, cipher.serverRandom, 0, 32);
            AwtUtils.updateDigest(shaState, body, 4, endPos);
            AwtUtils.finishDigest(shaState, hash, 0);
            if (AudioBuffer.sealRecord(hash, 0, body, endPos + 6, len, cipher.dsaKey) != 0) {
                return -308;
            }
        }
        int signatureLen = len[0];
        body[endPos + 4 + 1] = (byte) signatureLen;
        body[endPos + 4] = (byte) (signatureLen >> 8);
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

        appendBuffer(cipher, basket);
        return 0;
    }

    /*--------------------------------------------------------------*/

    private static int buildCertificate(Cipher cipher) {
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
        CertTable table = (se = cipher.session).certTable;
        int index = cipher.certIndex;
        int[] order = table.order;
        CertEntry dis;
        int keyType;
        int rc;
        switch (keyType = (dis = table.entries[order[index + 3]]).keyType) {
            case 0:
                if ((se.flags & 1) != 0) {
                    rc = BufferPool.createPairFromBlock(dis.keyReference, sp);
                } else {
                    rc = BufferPool.readKeySlots(dis.keyData, sp);
                }
                cipher.rsaKey = sp[0];
                break;
            case 2:
                if ((se.flags & 1) != 0) {
                    rc = BufferPool.createHandlerSetFromBlock(dis.keyReference, su);
                } else {
                    rc = BufferPool.readHandlerSet(dis.keyData, su);
                }
                cipher.dsaKey = su[0];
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
                    int size = RsaPadding.keyBytes(cipher.rsaKey) + 1;
                    size += 6;
                    body = new byte[size];
                    len[0] = size;
                    int signRc;
                    if ((se.flags & 1) != 0) {
                        DataBuffer der = dis.container.keys[0];
                        signRc = AudioBuffer.wrapRecord(se.keyProvider, hash, 0, 36, body, len, der.token, der.slot,
                                der.keyId, 0, 4, 0);
                    } else {
                        signRc = RsaPadding.signType1(hash, body, 6, len, cipher.rsaKey);
                    }
                    if (signRc != 0) {
                        return -323;
                    }
                    break;
                }
            case 2:
                {
                    int size = AudioBuffer.encodedLength(cipher.dsaKey);
                    size += 6;
                    body = new byte[size];
                    len[0] = size;
                    int signRc;
                    if ((se.flags & 1) != 0) {
                        DataBuffer der = dis.container.keys[0];
                        signRc = AudioBuffer.wrapRecord(se.keyProvider, hash, 16, 20, body, len, der.token, der.slot,
                                der.keyId, 2, 259, 1);
                    } else {
                        signRc = AudioBuffer.sealRecord(hash, 16, body, 6, len, cipher.dsaKey);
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

    private static int verifyFinished(Cipher cipher, byte[] data, int dataLen, int[] type, int[] len) {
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
            int alen = (data[4] & 0xff) << 8 | data[5] & 0xff;
            dataLen -= 2;
            if (dataLen != alen) {
                return -250;
            }

            computeFinishedVerify(cipher, expect);

            switch (cipher.peerKeyType) {
                case 0:
                    {
                        int size;
                        byte[] message = new byte[size = RsaPadding.keyBytes(cipher.peerRsaKey) + 1];
                        type[0] = 40;
                        lena[0] = size;
                        int mode;
                        if (cipher.protocolVersion == 3) {
                            mode = 1;
                        } else {
                            mode = 0;
                        }
                        if (RsaPadding.verifyType1(alen, data, 6, message, lena, cipher.peerRsaKey, mode) != 0) {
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
                    if (AudioBuffer.openRecord(expect, 16, 0, data, 6, alen, cipher.peerDsaKey, 1) != 0) {
                        return -253;
                    }
                    break;
                default:
                    type[0] = 80;
                    return -254;
            }

            /* Free stuff no longer needed */
            RsaPadding.clearKey(cipher.peerRsaKey);
            AudioBuffer.releaseBuffer(cipher.peerDsaKey);
            cipher.peerRsaKey = null;
            cipher.peerDsaKey = null;

            // Update accumulation hash context
            updateCipherContexts(cipher, data, 0, cs + 4);
            return 0;
        }
        return -250;
    }
}
