/*
 * Builds a binary key request, sends it hex-encoded as a URL query parameter, and turns the
 * server's encrypted reply into a plain input stream. open validates the mod, exp, cs and rand
 * parameters and picks a cipher suite and the compression names both sides support. It draws
 * random key seeds and derives the working keys from them and rand through mixBuffers. The hash
 * slot and seeds are encrypted with the supplied RSA modulus and exponent. The reply is checked
 * field by field, decrypted in place, hash-verified, decompressed and length-checked before it is
 * returned.
 */
package app.net.sec;

import app.audio.AudioBuffer;
import app.fileio.FileIoPlatform;
import app.fileio.ParamTable;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import crypto.ssl.AesCipher;
import crypto.ssl.CertEntry;
import crypto.ssl.KeySlots;
import crypto.ssl.MultiPrecisionMath;
import crypto.ssl.RsaPadding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Sends an RSA-encrypted key request to a URL and returns the decrypted,
 * decompressed reply as an input stream.
 */
public class SecureReplyOpener {

    /**
     * Placeholder salt; each hash in key mixing takes three of these bytes,
     * starting at a different offset.
     */
    private static final byte[] magic = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /** Supported compression methods in preference order. */
    private static final String[] compressionNames = { "gzip", "zlib", "raw" };

    /** Supported cipher suites. */
    private static final String[] cipherNames = { "RC4-128", "AES-128", "RC4-256", "AES-256" };

    /**
     * Derives {@code output} from a random seed and the server's random by
     * XORing four salted hashes of both, the seed and an incremented copy of
     * the server's random into it.
     */
    private static void mixBuffers(byte[] arg, byte[] salt, byte[] output) {
        // Output is XORed into rather than overwritten, so its starting contents count; every
        // caller in open passes a freshly allocated array, which Java fills with zeros.
        int argLen = arg.length;
        int saltLen = salt.length;
        int outputLen = output.length;

        // saltCopy later feeds the fourth hash and is then incremented, which leaves the caller's
        // salt array unchanged.
        byte[] argCopy = new byte[argLen];
        StringUtil.copyRange(arg, 0, argCopy, 0, argLen);
        byte[] saltCopy = new byte[saltLen];
        StringUtil.copyRange(salt, 0, saltCopy, 0, saltLen);

        // Digest kinds 1 and 2 alternate: the first and third hashes use kind 1, the second and
        // fourth kind 2, and each pass feeds a different three-byte window of magic, then arg and
        // salt in varying order.
        Hasher firstDigest = FileIoPlatform.createDigest(1);
        firstDigest.reset();
        firstDigest.update(magic, 0, 3);
        firstDigest.update(argCopy, 0, argLen);
        firstDigest.update(salt, 0, saltLen);
        byte[] hashA = firstDigest.digest();
        int hashALen = hashA.length;

        Hasher secondDigest = FileIoPlatform.createDigest(2);
        secondDigest.reset();
        secondDigest.update(magic, 1, 3);
        secondDigest.update(salt, 0, saltLen);
        secondDigest.update(arg, 0, argLen);
        byte[] hashB = secondDigest.digest();
        int hashBLen = hashB.length;

        // reset discards the state left from computing hashA before firstDigest is reused for the
        // third hash.
        firstDigest.reset();
        firstDigest.update(magic, 2, 3);
        firstDigest.update(salt, 0, saltLen);
        firstDigest.update(arg, 0, argLen);
        byte[] hashC = firstDigest.digest();
        int hashCLen = hashC.length;

        secondDigest.reset();
        secondDigest.update(magic, 3, 3);
        secondDigest.update(arg, 0, argLen);
        secondDigest.update(saltCopy, 0, saltLen);
        byte[] hashD = secondDigest.digest();
        int hashDLen = hashD.length;

        // Each hash contributes at most outputLen bytes, so a digest longer than output is
        // truncated and a shorter one covers only part of it.
        int minA = Math.min(outputLen, hashALen);
        int minB = Math.min(outputLen, hashBLen);
        int minC = Math.min(outputLen, hashCLen);
        int minD = Math.min(outputLen, hashDLen);

        // The first two hashes align to the start of output and the last two to its end. With a
        // 32-byte output and 20-byte digests, hashA and hashB cover bytes 0 to 19, hashC and hashD
        // cover bytes 12 to 31, and bytes 12 to 19 receive all four.
        StringUtil.xorInto(output, 0, hashA, 0, minA, output, 0);
        StringUtil.xorInto(output, 0, hashB, 0, minB, output, 0);
        // End alignment: with a 16-byte output and a 20-byte hashC, minC is 16, so hashC bytes 4
        // to 19 land on output bytes 0 to 15.
        StringUtil.xorInto(output, outputLen - minC, hashC, hashCLen - minC, minC, output, outputLen - minC);
        StringUtil.xorInto(output, outputLen - minD, hashD, hashDLen - minD, minD, output, outputLen - minD);

        // The seed itself is also folded in from the front, so output depends directly on arg as
        // well as on its hashes.
        StringUtil.xorInto(output, 0, arg, 0, Math.min(outputLen, argLen), output, 0);

        int minE = Math.min(outputLen, saltLen);
        // The increment runs only after hashD has consumed saltCopy, so the fourth hash sees the
        // original server random and only this final end-aligned XOR sees the incremented value.
        StringUtil.incrementCounter(saltCopy, saltLen);
        StringUtil.xorInto(output, outputLen - minE, saltCopy, saltLen - minE, minE, output, outputLen - minE);
    }

    /**
     * Sends a key request built from {@code params} to {@code url} and
     * returns the decrypted and decompressed reply.
     *
     * @param url    address to query; the request is appended as {@code hobdata}
     * @param params parameters {@code mod}, {@code exp}, {@code cs},
     *               {@code rand} and optionally {@code cm}
     * @return input stream of the reply data
     * @throws IOException on transport failure or an invalid reply
     */
    public static InputStream open(URL url, ParamTable params) throws IOException {
        // This runs before any parameter is read, so the seeding happens even when validation then
        // throws.
        FileIoPlatform.seedRandom("", SecureReplyOpener.class.hashCode());

        // Manual throw validation for RSA modulus
        String modHex = params.get("mod");
        if (modHex == null) {
            throw new IllegalArgumentException("no RSA modulus specified");
        }
        byte[] modBytes = StringUtil.fromHex(modHex);

        // Manual throw validation for RSA exponent
        String expHex = params.get("exp");
        if (expHex == null) {
            throw new IllegalArgumentException("no RSA exponent specified");
        }
        byte[] expBytes = StringUtil.fromHex(expHex);

        // Manual throw validation for cipher suites
        String cipherSuiteCsv = params.get("cs");
        if (cipherSuiteCsv == null) {
            throw new IllegalArgumentException("no cipher suites specified");
        }

        // Manual throw validation for random bytes
        String randomHex = params.get("rand");
        if (randomHex == null) {
            throw new IllegalArgumentException("no random specified");
        }
        byte[] randomBytes = StringUtil.fromHex(randomHex);

        String[] cipherSuites = StringUtil.split(cipherSuiteCsv, ':');
        StringUtil.requireNonEmpty(cipherSuites);
        // countSupported also receives cipherSuites as its output array, and only element 0 is
        // used afterwards; if that element is not one of the four cipherNames, the key branch
        // below throws IllegalStateException.
        int cipherSuitesMatched = StringUtil.countSupported(cipherSuites, cipherNames, cipherSuites, 1);
        if (cipherSuitesMatched == 0) {
            throw new IllegalArgumentException("no cipher suite supported");
        }
        String cipherSuite = cipherSuites[0];

        // Without cm, the defaults gzip, zlib and raw are offered. fillMatches returns how many
        // names it wrote into compressionMatches, and that count bounds the loop that serializes
        // them.
        String requestedCompression = params.getOrDefault("cm", "gzip:zlib:raw");
        String[] compressionList = StringUtil.split(requestedCompression, ':');
        StringUtil.requireNonEmpty(compressionList);
        String[] compressionMatches = new String[compressionNames.length];
        int compressionMatchCount = StringUtil.fillMatches(compressionNames, compressionList, compressionMatches);

        CertEntry rsaMod = new CertEntry();
        int errno;
        // A nonzero return from fromBytes aborts with the library's error number in the message.
        if ((errno = MultiPrecisionMath.fromBytes(rsaMod, modBytes, 0, modBytes.length)) != 0) {
            throw new IllegalArgumentException("failed to deserialize L2W - errno " + errno);
        }
        CertEntry rsaExp = new CertEntry();
        if ((errno = MultiPrecisionMath.fromBytes(rsaExp, expBytes, 0, expBytes.length)) != 0) {
            throw new IllegalArgumentException("failed to deserialize L2W - errno " + errno);
        }

        // The request starts with a ten-character tag, version 256 as a little-endian short, a
        // varint count of compression names, each name, the cipher suite and the hash name,
        // followed by the secret part.
        ProtoBuffer request = new ProtoBuffer(544);
        request.setStart(0);
        request.writeAsciiString("hobsecreqQ");
        request.writeShortLEAt(256);

        request.appendVarint32(compressionMatchCount);
        for (int i = 0; i < compressionMatchCount; i++) {
            request.writeLengthPrefixedUtf8(compressionMatches[i]);
        }

        request.writeLengthPrefixedUtf8(cipherSuite);
        request.writeLengthPrefixedUtf8("SHA-1");

        // The secret part begins here: a 20-byte slot for the request hash, then the key seeds
        // written below. All of it is later replaced by its RSA cipher text.
        int rsaPayloadStart = request.pos;
        request.skip(20);  // Reserve 20 bytes for the request hash
        int rsaPayloadAfterHashStart = request.pos;

        // The seeds are sent to the server, but the keys actually used are derived by mixing each
        // seed with rand.
        SecureRandom keyRandom = new SecureRandom();
        byte[] aesKey = null;
        byte[] aesIv = null;
        // For AES, aesVars holds the int-array size passed to prepareDecryptKey, the key length in
        // 32-bit words and the round count; 4/10 and 8/14 match AES-128 and AES-256.
        int[] aesVars = new int[3];
        // RC4 suites send only a 16- or 32-byte key seed. AES suites send a key seed of the same
        // sizes plus a 16-byte IV seed and derive both key and IV. aesKey holds the derived key
        // for every suite.
        if (cipherSuite.equals("RC4-128")) {

            byte[] rc4Key = new byte[16];
            keyRandom.nextBytes(rc4Key);
            request.writeBytes(rc4Key);
            byte[] remixedKey = new byte[16];
            mixBuffers(rc4Key, randomBytes, remixedKey);
            aesKey = remixedKey;

        } else if (cipherSuite.equals("RC4-256")) {

            byte[] rc4Key = new byte[32];
            keyRandom.nextBytes(rc4Key);
            request.writeBytes(rc4Key);
            byte[] remixedKey = new byte[32];
            mixBuffers(rc4Key, randomBytes, remixedKey);
            aesKey = remixedKey;

        } else if (cipherSuite.equals("AES-128")) {

            if ((errno = AesCipher.initTables()) != 0) {
                throw new Error("AES init failed - errno " + errno);
            }
            byte[] aesKeySeed = new byte[16];
            keyRandom.nextBytes(aesKeySeed);
            byte[] aesIvSeed = new byte[16];
            keyRandom.nextBytes(aesIvSeed);
            request.writeBytes(aesKeySeed);
            request.writeBytes(aesIvSeed);
            aesVars[0] = 176;
            aesVars[1] = 4;
            aesVars[2] = 10;
            byte[] remixedKey = new byte[16];
            mixBuffers(aesKeySeed, randomBytes, remixedKey);
            aesKey = remixedKey;
            aesIv = new byte[16];
            StringUtil.copyRange(randomBytes, 0, randomBytes, 0, randomBytes.length);
            // The IV is derived like the key, from its own seed and rand, into a fresh 16-byte
            // array.
            mixBuffers(aesIvSeed, randomBytes, aesIv);

        } else if (cipherSuite.equals("AES-256")) {

            if ((errno = AesCipher.initTables()) != 0) {
                throw new Error("AES init failed - errno " + errno);
            }
            byte[] aesKeySeed = new byte[32];
            keyRandom.nextBytes(aesKeySeed);
            byte[] aesIvSeed = new byte[16];
            keyRandom.nextBytes(aesIvSeed);
            request.writeBytes(aesKeySeed);
            request.writeBytes(aesIvSeed);
            aesVars[0] = 240;
            aesVars[1] = 8;
            aesVars[2] = 14;
            byte[] remixedKey = new byte[32];
            mixBuffers(aesKeySeed, randomBytes, remixedKey);
            aesKey = remixedKey;
            aesIv = new byte[16];
            StringUtil.copyRange(randomBytes, 0, randomBytes, 0, randomBytes.length);
            mixBuffers(aesIvSeed, randomBytes, aesIv);

        } else {
            throw new IllegalStateException("bad cipher state");
        }

        // Packaging

        request.markLimit();

        // Hash the request outside the reserved 20 bytes, then RSA-encrypt
        // everything from the reserved slot onwards
        Hasher envelopeSha = FileIoPlatform.createDigest(2);
        // The request hash covers the plain header before the reserved slot and the seeds after
        // it, but not the slot itself; updateOffset then receives the buffer and the slot's
        // offset.
        envelopeSha.reset();
        envelopeSha.update(request.buf, request.start, rsaPayloadStart - request.start);
        envelopeSha.update(request.buf, rsaPayloadAfterHashStart, request.limit - rsaPayloadAfterHashStart);
        envelopeSha.updateOffset(request.buf, rsaPayloadStart);
        // Capacity is eight times the plaintext length, and ctLen carries that capacity in and the
        // actual cipher-text length out. For RC4-128 the plaintext is 20 + 16 = 36 bytes, giving
        // 288; for AES-256 it is 20 + 32 + 16 = 68, giving 544.
        byte[] payloadCipherText = new byte[(request.limit - rsaPayloadStart) << 3];
        KeySlots rsaPadParams = new KeySlots();
        rsaPadParams.slotA = rsaMod;
        rsaPadParams.slotB = rsaExp;
        int[] ctLen = new int[] { payloadCipherText.length };
        int rsaErrno;
        if ((rsaErrno = RsaPadding.padType2(request.buf, rsaPayloadStart, request.limit - rsaPayloadStart, payloadCipherText, 0, ctLen, rsaPadParams)) != 0) {
            throw new Error("RSA encrypt failed - errno " + rsaErrno);
        }
        // Rewinding to rsaPayloadStart makes the sent bytes end with a varint length and the
        // cipher text instead of the plain slot and seeds; markLimit then fixes the new end.
        request.pos = rsaPayloadStart;
        request.appendVarint32(ctLen[0]);
        request.writeBytesRange(payloadCipherText, 0, ctLen[0]);
        request.markLimit();

        // The whole request follows 0x in the hobdata parameter, joined with ? when url has no
        // query and with & otherwise.
        String hobdataUrl = url.toString() + (FileIoPlatform.getInstance().urlQuery(url) == null ? "?" : "&") + "hobdata=0x" + StringUtil.toHex(request.buf, request.start, request.length());
        URLConnection urlConn = new URL(hobdataUrl).openConnection();
        urlConn.setUseCaches(false);
        // For HTTP connections, any status other than 200 disconnects and fails before the content
        // type is examined.
        String contentType = urlConn.getHeaderField("content-type");
        if (urlConn instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) urlConn).getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                ((HttpURLConnection) urlConn).disconnect();
                throw new IOException("request failed (HTTP-" + code + ")");
            }
        }
        // A missing header gives null and fails the same exact match as a wrong type.
        if (!"application/x-hob-secrequest".equals(contentType)) {
            if (urlConn instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConn).disconnect();
            }
            throw new IOException("wrong content type '" + contentType + "'");
        }
        byte[] reply = FileIoPlatform.readAndClose(urlConn.getInputStream());

        // The reply mirrors the request: a ten-character tag, version 256, then length-prefixed
        // compression, cipher and hash names, which must echo the chosen suite and SHA-1.
        ReadBuffer responseBuf = new ReadBuffer(reply, 0, reply.length);
        String magic = responseBuf.readLatin1(10);
        if (!magic.equals("hobsecreqR")) {
            throw new IOException("invalid reply");
        }
        int version = responseBuf.readUShortLE();
        if (version != 256) {
            throw new IOException("unsupported version");
        }
        String respComp = responseBuf.readUtf8Prefixed();
        String respCipher = responseBuf.readUtf8Prefixed();
        if (!respCipher.equals(cipherSuite)) {
            throw new IOException("wrong cipher");
        }
        String respHash = responseBuf.readUtf8Prefixed();
        if (!respHash.equals("SHA-1")) {
            throw new IOException("wrong hash algorithm");
        }
        // plainLength is the size after decompression and payloadLength the size before it.
        // canonStart ends the header covered by the reply hash, just before the encrypted block's
        // length varint.
        int plainLength = responseBuf.readVarint();
        int payloadLength = responseBuf.readVarint();
        int canonStart = responseBuf.position();
        int encryptedLength = responseBuf.readVarint();
        int encryptedStart = responseBuf.position();
        // This bound keeps the encrypted block inside reply, so in-place decryption and the
        // padding-byte read stay in range.
        if (encryptedLength < 0 || encryptedLength > reply.length - encryptedStart) {
            throw new IOException("invalid reply");
        }
        int encryptedEnd = (encryptedStart + encryptedLength);
        responseBuf.setPosition(encryptedEnd);

        // Decryption overwrites reply in place, yielding the 20-byte reply hash, then the payload
        // and, for AES, padding.
        if (respCipher.equals("RC4-128") || respCipher.equals("RC4-256")) {

            byte[] rc4State = new byte[258];
            AudioBuffer.initKey(rc4State, aesKey, aesKey.length);
            AudioBuffer.crypt(reply, encryptedStart, encryptedLength, reply, encryptedStart, rc4State);

        } else if (respCipher.equals("AES-128") || respCipher.equals("AES-256")) {

            // AES data must be a nonzero multiple of the 16-byte block.
            if (encryptedLength < 16 || encryptedLength % 16 != 0) {
                throw new IOException("invalid data");
            }
            int[] aesRoundKeySize = new int[aesVars[0]];
            int initErr;
            if ((initErr = AesCipher.prepareDecryptKey(aesKey, aesVars[1], aesRoundKeySize)) != 0) {
                throw new Error("AES key gen failed - errno " + initErr);
            }
            AesCipher.aes_cipher_block(reply, encryptedStart, reply, encryptedStart, aesRoundKeySize, encryptedLength / 16, aesIv, aesVars[2], 1);
            // The last decrypted byte gives the padding length to drop. For example, 64 decrypted
            // bytes ending in 12 leave 52, of which 20 are the hash and 32 must equal
            // payloadLength.
            int padLength = reply[encryptedEnd - 1] & 0xFF;
            if (padLength > encryptedLength) {
                throw new IOException("invalid data");
            }
            encryptedLength -= padLength;

        } else {
            throw new IllegalStateException("bad cipher state");
        }

        // Envelope verification

        envelopeSha.reset();
        // The reply hash covers the header up to canonStart and the payload, but neither the
        // length varint nor the hash bytes themselves.
        envelopeSha.update(reply, 0, canonStart);
        int dataStart = encryptedStart + 20;
        int dataLength = encryptedLength - 20;
        if (dataLength < 0 || dataLength != payloadLength) {
            throw new IOException("invalid data");
        }
        envelopeSha.update(reply, dataStart, payloadLength);
        byte[] envHashActual = envelopeSha.digest();
        // mismatch returns -1 only when all 20 bytes agree with the decrypted hash at
        // encryptedStart.
        int envHashExpectCmpResult = StringUtil.mismatch(envHashActual, 0, reply, encryptedStart, 20);
        if (envHashExpectCmpResult != -1) {
            throw new IOException("invalid hash");
        }
        if (dataLength != payloadLength) {
            throw new IOException("invalid data");
        }

        String respCompScope = respComp;
        // The compression name comes from the reply, not the offered list. gzip and zlib inflate
        // into a new array, so dataStart resets to 0.
        if (!respCompScope.equals("raw")) {
            if (respCompScope.equals("gzip")) {
                reply = FileIoPlatform.readAndClose(new GZIPInputStream(new ByteArrayInputStream(reply, dataStart, dataLength)));
                dataStart = 0;
                dataLength = reply.length;
            } else if (respCompScope.equals("zlib")) {
                reply = FileIoPlatform.readAndClose(new InflaterInputStream(new ByteArrayInputStream(reply, dataStart, dataLength), new Inflater()));
                dataStart = 0;
                dataLength = reply.length;
            } else {
                throw new IllegalStateException("unsupported compression");
            }
        }
        // After decompression, or unchanged for raw, the data must be exactly plainLength bytes.
        if (dataLength != plainLength) {
            throw new IOException("invalid data");
        }

        // The stream reads only the payload window of reply, so with raw compression the header
        // and hash bytes before dataStart are not exposed.
        return new ByteArrayInputStream(reply, dataStart, dataLength);
    }
}
