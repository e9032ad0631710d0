package app.net.sec;

import app.audio.AudioBuffer;
import app.fileio.ExposedByteArrayOutputStream;
import app.fileio.FileIoPlatform;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import crypto.ssl.CbcDecryptor;

import java.util.zip.CRC32;

public final class NtlmSecurityContext implements SecurityContext {
    private String username;
    private String password;
    private String domain;
    private String workstation;
    private int state;
    private int ntlmVersion;
    private int negotiatedFlags;
    private byte[] clientSigningKey;
    private byte[] serverSigningKey;
    private byte[] clientSealKey;
    private byte[] serverSealKey;
    private int sendSequence;
    private int receiveSequence;
    private byte[] negotiateMessage;
    private byte[] challengeMessage;
    // milliseconds between 1601-01-01 and 1970-01-01
    private static long epochOffset = 11644473600000L;

    public NtlmSecurityContext(String username, String password, String domain, String workstation) {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.workstation = workstation.toUpperCase();
    }

    public final int handshake(ReadBuffer input, int inputLength, ProtoBuffer output) throws Exception {
        ProtoBuffer protoBuffer;
        switch (this.state) {
            case 0:
                this.ntlmVersion = 2;
                this.negotiatedFlags = -536182089;
                
                protoBuffer = output; reserve(protoBuffer, 48, 40);

                protoBuffer.writeAsciiString("NTLMSSP\u0000");
                protoBuffer.writeIntLEAt(1);
                protoBuffer.writeIntLEAt(this.negotiatedFlags);
                protoBuffer.writeShortLEAt(0);
                protoBuffer.writeShortLEAt(0);
                protoBuffer.writeIntLEAt(32);
                protoBuffer.writeShortLEAt(0);
                protoBuffer.writeShortLEAt(32);
                protoBuffer.writeIntLEAt(32);

                // no version field: NTLMSSP_NEGOTIATE_VERSION is not requested
                output.markLimit();
                this.negotiateMessage = StringUtil.copyRange(output.buf, output.start, output.length());

                this.state = 1;
                return 0;
            case 1:
                String signature;

                // keep a copy of the raw challenge message
                int index = input.position();
                ExposedByteArrayOutputStream outputStream = new ExposedByteArrayOutputStream(inputLength);
                input.writeTo(inputLength, outputStream);
                this.challengeMessage = StringUtil.copyOf(outputStream.getBuffer(), inputLength);

                // start parsing
                if (!(signature = input.readLatin1(8)).equals("NTLMSSP\u0000")) {
                    throw new Error("unsupported MechType " + signature);
                }
                int msgType;
                if ((msgType = input.readIntLE()) != 2) {
                    throw new Error("invalid message type 0x" + Integer.toHexString(msgType));
                }
                int targetNameLen = input.readUShortLE();
                input.skip(2);
                int targetNameOffset = input.readIntLE();
                int flags = input.readIntLE();
                this.negotiatedFlags &= flags;

                // challenge
                byte[] challenge = new byte[8];
                input.readFully(challenge, 0, 8);
                input.skip(8);

                // av pairs
                int infoLen = input.readUShortLE();
                input.skip(2);
                int infoOffset = input.readIntLE();
                // the version, present only when the server negotiates it
                if ((flags & 0x02000000) != 0) {
                    input.skip(8);
                }

                // copy the payload that follows the fixed header
                int headerLength = input.position() - index;
                int remaining = inputLength - headerLength;
                if (remaining < 0) {
                    throw new Error("invalid challenge message length " + inputLength);
                }
                byte[] bufrem = new byte[remaining];
                input.readFully(bufrem, 0, remaining);
                input = new ReadBuffer(bufrem, 0, remaining);

                if (targetNameLen > 0) {
                    // parse target name
                    int targetNameStart = targetNameOffset - headerLength;
                    if (targetNameStart < 0 || targetNameStart > remaining - targetNameLen) {
                        throw new Error("invalid target name offset " + targetNameOffset);
                    }
                    input.resetTo(targetNameStart);
                    if ((flags & 1) != 0) input.readUtf16(targetNameLen >> 1);
                    else input.readLatin1(targetNameLen);
                }

                long timestamp = -1;
                int flagsAvOffset = -1;
                int averrOffset = -1;
                if (infoLen > 0) {
                    // parse av pairs
                    infoOffset -= headerLength;
                    if (infoOffset < 0 || infoOffset > remaining - infoLen) {
                        throw new Error("invalid target info offset " + (infoOffset + headerLength));
                    }
                    input.resetTo(infoOffset);

                    int endpos = (input.position() + infoLen);
                    avLoop:
                    while (input.position() < endpos) {
                        if (input.position() + 4 > endpos) {
                            throw new Error("truncated av pair");
                        }
                        int id = input.readUShortLE();
                        int len = input.readUShortLE();
                        int len2 = input.position() + len;
                        if (len2 > endpos) {
                            throw new Error("invalid av pair length " + len);
                        }
                        switch(id) {
                            case 7: {
                                if (len < 8) {
                                    throw new Error("invalid av pair length " + len);
                                }
                                timestamp = input.readLongLE();
                                break;
                            }
                            case 6: {
                                if (len < 4) {
                                    throw new Error("invalid av pair length " + len);
                                }
                                flagsAvOffset = input.position() - infoOffset;
                                input.readIntLE();
                                break;
                            }
                            case 0: {
                                // end of list: offset of its header
                                averrOffset = input.position() - infoOffset - 4;
                                break avLoop;
                            }
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5: {
                                input.readUtf16(len >> 1);
                                break;
                            }
                        }
                        input.setPosition(len2);
                    }
                    if (averrOffset < 0) {
                        throw new Error("missing av pair list terminator");
                    }
                }

                // ntlm authenticate
                String host = this.workstation;
                String user = this.username;
                String pw = this.password;
                String dom = this.domain;

                byte[] ntResponse;
                byte[] lmResponse;
                byte[] exportedKey;
                byte[] encryptedSessionKey = null;
                boolean hasSecurityContext;
                int negotiatedFlags = this.negotiatedFlags;
                int ntlmVersion = this.ntlmVersion;

                int paddingLength = 0;
                switch (ntlmVersion) {
                    case 2:
                        byte[] hashed = StringUtil.toBytes(pw);
                        Hasher md = FileIoPlatform.createDigest(3);
                        md.reset();
                        md.update(hashed, 0, hashed.length);
                        byte[] responseKey = hmacMd5(md.digest(), StringUtil.concat(
                                    StringUtil.toBytes(user.toUpperCase()),
                                    StringUtil.toBytes(dom)
                               ));
                        int insertedAvLength = 0;
                        hasSecurityContext = timestamp != -1;
                        if (hasSecurityContext) {
                            paddingLength = 16;
                            if (flagsAvOffset < 0) insertedAvLength = 8;
                        }
                        byte[] blob = new byte[infoLen + 28 + insertedAvLength + 4];
                        ProtoBuffer.writeIntLE(blob, 0, 257);

                        // reserved
                        ProtoBuffer.writeIntLE(blob, 4, 0);

                        if (!hasSecurityContext) {
                            timestamp = (System.currentTimeMillis()
                                                  + epochOffset)
                                  * 10000;
                        }
                        ProtoBuffer.writeLongLE(blob, 8, timestamp);

                        // client challenge
                        FileIoPlatform.nextRandomBytes(blob, 16, 8);

                        // reserved
                        ProtoBuffer.writeIntLE(blob, 24, 0);

                        if (infoLen > 0) System.arraycopy(bufrem, infoOffset, blob, 28, infoLen);
                        int avPos = averrOffset + 28;
                        if (hasSecurityContext) {
                            if (flagsAvOffset < 0) {
                                // move the end of the list to make room for a flags av pair
                                System.arraycopy(blob, avPos, blob, avPos + insertedAvLength, infoLen - averrOffset);
                                // write flags av pair
                                ProtoBuffer.writeShortLE(blob, avPos, 6);
                                avPos += 2;
                                ProtoBuffer.writeShortLE(blob, avPos, 4);
                                avPos += 2;
                                ProtoBuffer.writeIntLE(blob, avPos, 2);
                            } else {
                                // modify existing flags av pair
                                ProtoBuffer.writeIntLE(blob, flagsAvOffset + 28, ReadBuffer.getIntLE(blob, flagsAvOffset + 28, infoLen + 28) | 2);
                            }
                        }
                        // trailing zero
                        ProtoBuffer.writeIntLE(blob, infoLen + 28 + insertedAvLength, 0);

                        byte[] ntProofStr = hmacMd5Keyed(responseKey, StringUtil.concat(challenge, blob));
                        ntResponse = StringUtil.concat(ntProofStr, blob);
                        byte[] challenges = new byte[challenge.length + 8];
                        System.arraycopy(challenge, 0, challenges, 0, challenge.length);
                        FileIoPlatform.nextRandomBytes(challenges, challenge.length, 8);

                        byte[] lmProof = hmacMd5Keyed(responseKey, challenges);
                        lmResponse = new byte[lmProof.length + 8];
                        System.arraycopy(lmProof, 0, lmResponse, 0, lmProof.length);
                        System.arraycopy(challenges, challenge.length, lmResponse, lmProof.length, 8);

                        byte[] sessionBaseKey = hmacMd5Keyed(responseKey, ntProofStr);
                        byte[] keyExchangeKey = sessionBaseKey;
                        if ((negotiatedFlags & 0x80000) == 0) {
                            if ((negotiatedFlags & 0x80) != 0) {
                                // DES over the lm response
                                byte[] keyTail = new byte[] {
                                    0, -67, -67, -67, -67, -67, -67
                                };
                                keyTail[0] = sessionBaseKey[7];
                                keyExchangeKey = StringUtil.concat(desEncrypt(sessionBaseKey, lmResponse), desEncrypt(keyTail, lmResponse));
                            } else if ((negotiatedFlags & 0x400000) != 0) {
                                // first half of the response key
                                keyExchangeKey = new byte[16];
                                System.arraycopy(responseKey, 0, keyExchangeKey, 0, 8);
                            }
                        }
                        if ((negotiatedFlags & 0x40000000) != 0) {
                            // random session key, sent encrypted with the key exchange key
                            exportedKey = new byte[16];
                            FileIoPlatform.nextRandomBytes(exportedKey, 0, 16);
                            byte[] rc4State = rc4Init(keyExchangeKey);
                            byte[] tmp = new byte[exportedKey.length];
                            AudioBuffer.crypt(exportedKey, 0, exportedKey.length, tmp, 0, rc4State);
                            encryptedSessionKey = tmp;
                        } else {
                            exportedKey = keyExchangeKey;
                        }
                        this.clientSigningKey = signingKey(negotiatedFlags, exportedKey, "session key to client-to-server signing key magic constant");
                        this.serverSigningKey = signingKey(negotiatedFlags, exportedKey, "session key to server-to-client signing key magic constant");
                        byte[] clientSealingKey = sealingKey(negotiatedFlags, exportedKey, "session key to client-to-server sealing key magic constant");
                        byte[] serverSealingKey = sealingKey(negotiatedFlags, exportedKey, "session key to server-to-client sealing key magic constant");
                        this.clientSealKey = rc4Init(clientSealingKey);
                        this.serverSealKey = rc4Init(serverSealingKey);
                        break;
                    default:
                        throw new Error("not implemented");
                }

                boolean unicode = (negotiatedFlags & 1) != 0;
                int charSize = unicode ? 2 : 1;
                int lmLen = lmResponse.length;
                int ntLen = ntResponse.length;
                int domainLen = charSize * dom.length();
                int userLen = charSize * user.length();
                int workstationLen = charSize * host.length();
                int encHaLength = encryptedSessionKey != null ? encryptedSessionKey.length : 0;

                int clientChDataLen = paddingLength + lmLen + ntLen + domainLen + userLen + workstationLen + encHaLength;
                reserve(output, 48, 32 + 16 + 24 + clientChDataLen);
                output.writeAsciiString("NTLMSSP\u0000");
                output.writeIntLEAt(3);

                // no version field: NTLMSSP_NEGOTIATE_VERSION is never negotiated (see below)
                int payloadOffset = 64 + paddingLength;

                // lmPayloadLen
                output.writeShortLEAt(lmLen);

                // lmMaxChaLen
                output.writeShortLEAt(lmLen);
                output.writeIntLEAt(payloadOffset);

                // ntPayloadLen
                output.writeShortLEAt(ntLen);

                // ntMaxChaLen
                output.writeShortLEAt(ntLen);

                payloadOffset += lmLen;

                output.writeIntLEAt(payloadOffset);

                // domainPayloadLen
                output.writeShortLEAt(domainLen);

                // domainMaxPayloadLen
                output.writeShortLEAt(domainLen);
                output.writeIntLEAt(payloadOffset + ntLen);

                // userPayloadLen
                output.writeShortLEAt(userLen);

                // userMaxPayloadLen
                output.writeShortLEAt(userLen);
                output.writeIntLEAt(payloadOffset + ntLen + domainLen);

                // workstationPayloadLen
                output.writeShortLEAt(workstationLen);

                // workstationMaxPayloadLen
                output.writeShortLEAt(workstationLen);
                output.writeIntLEAt(payloadOffset + ntLen + domainLen + userLen);

                output.writeShortLEAt(encHaLength);
                output.writeShortLEAt(encHaLength);
                output.writeIntLEAt(payloadOffset + ntLen + domainLen + userLen + workstationLen);

                output.writeIntLEAt(negotiatedFlags);
                if ((negotiatedFlags & 33554432) != 0) throw new Error("NTLMSSP_NEGOTIATE_VERSION not implemented");

                index = output.pos;

                if (hasSecurityContext) {
                    output.writeZeroBytes(paddingLength);
                }

                // lmAccountPayload
                output.writeBytes(lmResponse);
                // ntAccountPayload
                output.writeBytes(ntResponse);
                if ((negotiatedFlags & 1) != 0) {
                    output.writeChars(dom);
                    output.writeChars(user);
                    output.writeChars(host);
                } else {
                    output.writeBytes(dom.getBytes("Cp437"));
                    output.writeBytes(user.getBytes("Cp437"));
                    output.writeBytes(host.getBytes("Cp437"));
                }
                if (encryptedSessionKey != null) {
                    output.writeBytes(encryptedSessionKey);
                }
                if (hasSecurityContext) {
                    // message integrity code over all three messages
                    byte[] block = new byte[128];
                    Hasher mac = FileIoPlatform.createDigest(1);
                    initHmacPads(block, mac, exportedKey, 0, exportedKey.length);
                    updateHash(mac, this.negotiateMessage);
                    updateHash(mac, this.challengeMessage);
                    updateHash(mac, output.buf, output.start, output.pos - output.start);
                    finishHmac(block, mac, output.buf, index);
                }
                output.markLimit();
                this.state = 2;
                return 3;
            default:
                throw new Error("context already initialized");
        }
    }

    public final void seal(byte[] plaintext, int offset, int length, ProtoBuffer outBuf) {
        reserve(outBuf, 0, 16 + length);
        AudioBuffer.crypt(plaintext, offset, length, outBuf.buf, 16, this.clientSealKey);
        byte[] signature;
        if ((this.negotiatedFlags & 0x80000) != 0) {
            signature = computeSignature(this.ntlmVersion, this.clientSealKey, this.clientSigningKey, this.sendSequence++, plaintext, offset, length);
        } else {
            // CRC32 signature with a random pad
            int sequenceNumber = this.sendSequence++;
            signature = new byte[16];
            ProtoBuffer.writeIntLE(signature, 0, 1);
            FileIoPlatform.nextRandomBytes(signature, 4, 4);
            ProtoBuffer.writeIntLE(signature, 12, sequenceNumber);
            CRC32 crc = new CRC32();
            crc.update(signature, 12, 4);
            crc.update(plaintext, offset, length);
            ProtoBuffer.writeIntLE(signature, 8, (int) crc.getValue());
            AudioBuffer.crypt(signature, 4, 12, signature, 4, this.clientSealKey);
        }
        System.arraycopy(signature, 0, outBuf.buf, 0, 16);
        outBuf.setLimit(16 + length);
    }

    public final boolean verify(byte[] signedMessage, int signedMessageLength, ProtoBuffer csink) {
        int length = signedMessageLength - 16;
        reserve(csink, 0, length);
        AudioBuffer.crypt(signedMessage, 16, length, csink.buf, 0, this.serverSealKey);
        csink.setLimit(length);
        if ((this.negotiatedFlags & 0x80000) == 0) {
            // CRC32 signature with a random pad
            int sequenceNumber = this.receiveSequence++;
            byte[] received = new byte[12];
            AudioBuffer.crypt(signedMessage, 4, 12, received, 0, this.serverSealKey);
            byte[] seq = new byte[4];
            ProtoBuffer.writeIntLE(seq, 0, sequenceNumber);
            CRC32 crc = new CRC32();
            crc.update(seq, 0, 4);
            crc.update(csink.buf, 0, length);
            return ReadBuffer.getIntLE(signedMessage, 0, 16) == 1
                    && ReadBuffer.getIntLE(received, 4, 12) == (int) crc.getValue()
                    && ReadBuffer.getIntLE(received, 8, 12) == sequenceNumber;
        }
        byte[] signature = computeSignature(this.ntlmVersion, this.serverSealKey, this.serverSigningKey, this.receiveSequence++, csink.buf, 0, length);
        return StringUtil.mismatch(signature, 0, signedMessage, 0, 16) == -1;
    }

    private static void reserve(ProtoBuffer buf, int offset, int length) {
        buf.ensureCapacity(offset + length);
        buf.setStart(offset);
    }

    private static void initHmacPads(byte[] block, Hasher md, byte[] keyData, int kps, int kl) {
        int length = Math.min(kl, 64);
        for (int i = 0; i < length; i++) {
            block[i] = (byte) (keyData[kps] ^ 54);
            block[i + 64] = (byte) (keyData[kps++] ^ 92);
        }
        for (int i = length; i < 64; i++) {
            block[i] = 54;
            block[i + 64] = 92;
        }
        md.reset();
        md.update(block, 0, 64);
    }

    private static void updateHash(Hasher md, byte[] data, int start, int length) {
        md.update(data, start, length);
    }

    private static void updateHash(Hasher md, byte[] data) {
        md.update(data, 0, data.length);
    }

    private static void finishHmac(byte[] block, Hasher md, byte[] out, int osp) {
        md.updateOffset(out, osp);
        md.reset();
        md.update(block, 64, 64);
        md.update(out, osp, 16);
        md.updateOffset(out, osp);
    }

    private static byte[] hmacMd5(byte[] keyData, byte[] data) {
        byte[] block = new byte[128];
        Hasher md = FileIoPlatform.createDigest(1);
        initHmacPads(block, md, keyData, 0, keyData.length);
        updateHash(md, data, 0, data.length);
        byte[] out = new byte[16];
        finishHmac(block, md, out, 0);
        return out;
    }

    private static byte[] hmacMd5Keyed(byte[] keyData, byte[] data) {
        return hmacMd5(keyData, data);
    }

    private static byte[] desEncrypt(byte[] key, byte[] data) {
        byte[] keySchedule = new byte[8];
        keySchedule[0] = (byte) (key[0] >>> 1 << 1);
        keySchedule[1] = (byte) (((key[0] & 1) << 6 | (key[1] & 255) >>> 2) << 1);
        keySchedule[2] = (byte) (((key[1] & 3) << 5 | (key[2] & 255) >>> 3) << 1);
        keySchedule[3] = (byte) (((key[2] & 7) << 4 | (key[3] & 255) >>> 4) << 1);
        keySchedule[4] = (byte) (((key[3] & 15) << 3 | (key[4] & 255) >>> 5) << 1);
        keySchedule[5] = (byte) (((key[4] & 31) << 2 | (key[5] & 255) >>> 6) << 1);
        keySchedule[6] = (byte) (((key[5] & 63) << 1 | (key[6] & 255) >>> 7) << 1);
        keySchedule[7] = (byte) ((key[6] & 127) << 1);
        int[] c = new int[32];
        CbcDecryptor.setKey(keySchedule, 0, c);
        byte[] result = new byte[8];
        int[] in = new int[2];
        int blocks = 1;
        while (blocks > 0) {
            in[0] = (data[3] & 255) << 24 | (data[2] & 255) << 16 | (data[1] & 255) << 8 | data[0] & 255;
            in[1] = (data[7] & 255) << 24 | (data[6] & 255) << 16 | (data[5] & 255) << 8 | data[4] & 255;
            CbcDecryptor.crypt(in, c, 0);
            result[0] = (byte) in[0];
            result[1] = (byte) (in[0] >> 8);
            result[2] = (byte) (in[0] >> 16);
            result[3] = (byte) (in[0] >> 24);
            result[4] = (byte) in[1];
            result[5] = (byte) (in[1] >> 8);
            result[6] = (byte) (in[1] >> 16);
            result[7] = (byte) (in[1] >> 24);
            blocks--;
        }
        in[1] = 0;
        in[0] = 0;
        return result;
    }

    private static byte[] rc4Init(byte[] key) {
        byte[] state = new byte[258];
        AudioBuffer.initKey(state, key, key.length);
        return state;
    }

    private static byte[] signingKey(int negotiatedFlags, byte[] exportedKey, String magicConstant) {
        if ((negotiatedFlags & 0x80000) != 0) {
            Hasher md = FileIoPlatform.createDigest(1);
            md.reset();
            md.update(exportedKey, 0, exportedKey.length);
            byte[] digest = new byte[magicConstant.length() + 1];
            ProtoBuffer.writeAscii(digest, 0, magicConstant);
            md.update(digest, 0, digest.length);
            return md.digest();
        }
        return null;
    }

    private static byte[] sealingKey(int negotiatedFlags, byte[] exportedKey, String magicConstant) {
        if ((negotiatedFlags & 0x80000) != 0) {
            int keyDataSize;
            if ((negotiatedFlags & 0x20000000) != 0) {
                keyDataSize = 16;
            } else if ((negotiatedFlags & 0x80000000) != 0) {
                keyDataSize = 7;
            } else {
                keyDataSize = 5;
            }
            Hasher md = FileIoPlatform.createDigest(1);
            md.reset();
            md.update(exportedKey, 0, keyDataSize);
            byte[] digest = new byte[magicConstant.length() + 1];
            ProtoBuffer.writeAscii(digest, 0, magicConstant);
            md.update(digest, 0, digest.length);
            return md.digest();
        } else {
            byte[] keyData = new byte[8];
            if ((negotiatedFlags & 0x80000000) != 0) {
                System.arraycopy(exportedKey, 0, keyData, 0, 7);
                keyData[7] = -96;
            } else {
                System.arraycopy(exportedKey, 0, keyData, 0, 5);
                keyData[5] = -27;
                keyData[6] = 56;
                keyData[7] = -80;
            }
            return keyData;
        }
    }

    private static byte[] computeSignature(int ntlmVersion, byte[] handle, byte[] exportedKey, int sequenceNumber, byte[] data, int start, int length) {
        switch (ntlmVersion) {
            case 2:
                byte[] result = new byte[16];
                ProtoBuffer.writeIntLE(result, 0, 1);
                byte[] digest = new byte[128];
                Hasher mac = FileIoPlatform.createDigest(1);
                initHmacPads(digest, mac, exportedKey, 0, exportedKey.length);
                ProtoBuffer.writeIntLE(result, 12, sequenceNumber);
                updateHash(mac, result, 12, 4);
                updateHash(mac, data, start, length);
                byte[] hmac = new byte[16];
                finishHmac(digest, mac, hmac, 0);
                AudioBuffer.crypt(hmac, 0, 8, result, 4, handle);
                return result;
            default:
                byte[] result2 = new byte[16];
                ProtoBuffer.writeIntLE(result2, 0, 1);
                ProtoBuffer.writeIntLE(result2, 4, 0);
                ProtoBuffer.writeIntLE(result2, 12, sequenceNumber);
                CRC32 crc = new CRC32();
                crc.update(exportedKey);
                crc.update(result2, 12, 4);
                crc.update(result2, 4, 4);
                crc.update(data, start, length);
                ProtoBuffer.writeIntLE(result2, 8, (int)crc.getValue());
                ProtoBuffer.writeIntLE(result2, 12, 0);
                AudioBuffer.crypt(result2, 4, 12, result2, 4, handle);
                ProtoBuffer.writeIntLE(result2, 12, ReadBuffer.getIntLE(result2, 12, 16) ^ sequenceNumber);
                return result2;
        }
    }
}
