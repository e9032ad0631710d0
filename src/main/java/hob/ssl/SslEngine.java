/*
 * Builds, protects and sends outgoing SSL records, and reads, unprotects and dispatches incoming
 * ones, for a Cipher connection object. All progress is kept in that object, so a call can stop on
 * a short read or write and carry on later. encodeOutgoing takes data from the engineBt or
 * engineBv chains and adds a 5-byte header. It then applies the optional flagAF transform, IV
 * bytes from SecureSeeder, a MAC and the bulk cipher, and hands the record to control(1, ...).
 * readRecord goes the other way: it reads through control(2, ...), checks the header byte by byte,
 * decrypts, strips padding, verifies the MAC, applies the optional flagAp transform and routes the
 * result to handleChangeCipherSpec, handleAlert, handshake reassembly feeding processRecord, or
 * queueInput. Both directions report through int[] out-parameters besides the return code, and
 * under modeW 2 keep unsigned 64-bit byte counters as pairs of ints; attachSession fills a slot of
 * the shared connections array under a lock.
 */
package hob.ssl;

import crypto.ssl.*;

import app.audio.AudioBuffer;

public class SslEngine extends SslHandler {
    private static String emptyText2 = "";
    private static String emptyLabel = "";
    private static byte[] emptyBytes = {};
    private static String keyExpansionLabel = "key expansion";

    /**
     * Only forwards the bridge to the SslHandler constructor.
     */
    public SslEngine(NativeBridge bridge) {
        super(bridge);
    }

    /**
     * Resumable state machine keyed on connection.writeState: state 0 picks and sizes a record, 1
     * fills its payload, 2 frames and protects it, 3 sends it, and the cases fall through so one
     * call normally runs from 0 to the send. After each full send it loops to the next queued
     * record, and it returns 0 when nothing is left or a send is only partly done. Encoding
     * failures release buffers, set status[0] to -6 with a code in errorDetail[0], and return the
     * failing step's negative result.
     */
    protected int encodeOutgoing(Cipher connection, int[] status, int[] errorDetail) {
        // Missing arguments give -1 before the out-parameters are touched, so on this path they
        // keep whatever the caller left in them.
        if (connection == null || status == null || errorDetail == null) {
            return -1;
        }
        // Cleared up front so the caller sees 0 in both unless a failure path below writes a code.
        status[0] = 0;
        errorDetail[0] = 0;

        byte contentType = 0;
        byte version = 0;
        int recordSize = 0;
        int ivLength = 0;
        int payloadLength = 0;
        byte[] buffer = null;
        // Carries a running length between the transform, MAC and cipher steps; each step reads
        // the previous step's output length from it and leaves its own there.
        int[] lengthRef = new int[1];

        // Exits only through a return; a fully sent record resets writeState to 0 and the loop
        // picks up the next queued one.
        while (true) {
            switch (connection.writeState) {
                case 0:  // pick the next queued record and size its buffers
                    {
                        // With both chains empty there is no record to build, so the call ends
                        // with 0.
                        if (connection.engineBt == null && connection.engineBv == null) {
                            return 0;
                        }
                        // engineBt takes priority; engineBv is drained only when engineBt is empty
                        // and modeW is 2, otherwise the call returns 0 and leaves the engineBv
                        // data queued.
                        if (connection.engineBv != null && connection.engineBt == null) {
                            if (connection.modeW != 2) {
                                return 0;
                            }
                            ByteChain queue = connection.engineBv;
                            contentType = queue.flags;
                            version = queue.type;
                            // An engineBv record's payload length is the total over its chain from
                            // sumChainLength, not just the head node.
                            payloadLength = sumChainLength(queue, contentType);
                        } else {
                            ByteChain fragmentData = connection.engineBt;
                            contentType = fragmentData.flags;
                            version = fragmentData.type;
                            // Content type 5 on engineBt is refused: buffers are released and -106
                            // is returned with status -6, while errorDetail stays 0.
                            if (contentType == 5) {
                                releaseRecordBuffers(connection);
                                status[0] = -6;
                                return -106;
                            }
                            // Type 4 payloads are summed across the chain; any other type is
                            // limited to the head node's length, so the copy step below takes
                            // exactly that node.
                            if (contentType == 4) {
                                payloadLength = sumChainLength(fragmentData, contentType);
                            } else {
                                payloadLength = fragmentData.length;
                            }
                        }
                        // overhead reserves trailer room: flagAl MAC bytes when flagAH is set,
                        // plus flagAi bytes of padding when flagAG is set and flagAg is 1, and for
                        // version 3 another flagAi bytes along with an explicit IV of that size.
                        // Example: flagAl 20, flagAi 16 and flagK 3 give overhead 52 and ivLength
                        // 16.
                        int overhead = 0;
                        ivLength = 0;
                        if (connection.flagAH != 0) {
                            overhead = connection.flagAl;
                        }
                        if (connection.flagAG != 0 && connection.flagAg == 1) {
                            overhead += connection.flagAi;
                            // protocol version 3 carries an explicit IV in front of the data
                            if (connection.flagK == 3) {
                                overhead += connection.flagAi;
                                ivLength = connection.flagAi;
                            }
                        }
                        // Header (5) plus IV plus payload: payload 100 with ivLength 16 gives 121,
                        // and 173 once the 52 bytes of overhead are added when flagAF is zero.
                        int totalRecordLength = payloadLength + ivLength + 5;
                        int compressedSize = 0;
                        // With flagAF zero the record buffer must hold MAC and padding itself;
                        // otherwise it holds only header, IV and payload, and a larger
                        // second-buffer size is computed for the transformed record. Example with
                        // ivLength 16 and overhead 52: payload 100 gives base 205 and size 259,
                        // payload 1000 gives base 1021 + 1024 = 2045 and size 2099.
                        if (connection.flagAF == 0) {
                            totalRecordLength += overhead;
                        } else {
                            int base;
                            if (payloadLength > 512) {
                                base = totalRecordLength + 1024;
                            } else {
                                base = (payloadLength << 1) + 5;
                            }
                            compressedSize = base + (overhead + 2);
                        }
                        // Saved on the connection so a call resuming at state 1 or 2 can reload
                        // them; writeOffset holds the second-buffer size here and is reused later
                        // as the send offset, which is why it is zeroed after the transform and is
                        // already 0 when flagAF is zero.
                        connection.writeLength = payloadLength;
                        connection.writeRecordType = contentType;
                        connection.writeVersion = version;
                        connection.writeBufferSize = totalRecordLength;
                        connection.writeOffset = compressedSize;
                        connection.writeIvLength = ivLength;
                    }
                case 1:  // copy the queued payload into the record buffer
                    {
                        // A fresh buffer is allocated for every record; recordSize keeps its
                        // capacity for the MAC and padding bounds in state 2.
                        buffer = new byte[recordSize = connection.writeBufferSize];
                        if (connection.writeState == 1) {
                            // Entering at state 1 reloads the locals saved in state 0; on
                            // fall-through they already hold the same values.
                            payloadLength = connection.writeLength;
                            contentType = connection.writeRecordType;
                            version = connection.writeVersion;
                            ivLength = connection.writeIvLength;
                        }
                        connection.bufferBx = buffer;

                        // result stays -1 if the chain ends before writeLength bytes have been
                        // copied, which leads to detail -20001 below.
                        int result = -1;
                        if (connection != null && connection.bufferBx != null) {
                            byte type = connection.writeRecordType;
                            byte[] target = connection.bufferBx;
                            // Only the low 16 bits of the saved length are copied, and the payload
                            // is placed after the 5-byte header and the gap kept for the explicit
                            // IV.
                            int remaining = connection.writeLength & 0xFFFF;
                            int pos = 5 + connection.writeIvLength;
                            // Type 0 records are filled from engineBv and every other type from
                            // engineBt.
                            ByteChain fragmentData = type == 0 ? connection.engineBv : connection.engineBt;
                            while (fragmentData != null) {
                                int chunkLength = fragmentData.length;
                                byte[] chunkData = fragmentData.data;
                                int chunkOffset = fragmentData.offset;
                                // A chunk longer than what is still needed is split: its first
                                // remaining bytes are copied and the node keeps the rest for the
                                // next record. Example: a 300-byte chunk with 100 still needed
                                // leaves the node with length 200, starting 100 bytes further on.
                                if (chunkLength > remaining) {
                                    System.arraycopy(chunkData, chunkOffset, target, pos, remaining);
                                    fragmentData.length = chunkLength - remaining;
                                    fragmentData.offset += remaining;
                                    result = 0;
                                    break;
                                }
                                System.arraycopy(chunkData, chunkOffset, target, pos, chunkLength);
                                remaining -= chunkLength;
                                pos += chunkLength;
                                // A fully used chunk drops its data reference and pollBuffer
                                // advances the queue for this type before the count is tested, so
                                // an exact fit also moves past the node.
                                fragmentData.data = null;
                                fragmentData = pollBuffer(connection, type);
                                if (remaining == 0) {
                                    result = 0;
                                    break;
                                }
                            }
                        }

                        // A failed copy clears the record buffer and reports -20001.
                        if (result != 0) {
                            connection.bufferBx = null;
                            releaseRecordBuffers(connection);
                            status[0] = -6;
                            errorDetail[0] = -20001;
                            return result;
                        }
                    }
                case 2:  // header, compression, explicit IV, MAC and encryption
                    {
                        byte[] tempBuffer = null;
                        int compressedSize;
                        // A nonzero saved second-buffer size means the flagAF transform runs: the
                        // header is written into the new temp buffer, which becomes the record
                        // that is sent, and capacity switches to its size.
                        if ((compressedSize = connection.writeOffset) != 0) {
                            tempBuffer = new byte[compressedSize];
                            // The locals are reloaded from the saved fields only when entering at
                            // state 2 with a transform pending.
                            if (connection.writeState == 2) {
                                payloadLength = connection.writeLength;
                                contentType = connection.writeRecordType;
                                version = connection.writeVersion;
                                recordSize = connection.writeBufferSize;
                                buffer = connection.bufferBx;
                                ivLength = connection.writeIvLength;
                            }
                        }
                        byte[] record = buffer;
                        int capacity = recordSize;
                        if (compressedSize != 0) {
                            record = tempBuffer;
                            capacity = compressedSize;
                        }
                        // Internal content types map to the header's record-type byte, the same
                        // values as the SSL_RECORD_TYPE_* constants used by readRecord: 0
                        // application data, 1 change cipher spec, 2 and 3 alert, 4 handshake; any
                        // other type writes 0.
                        switch (contentType) {
                            case 0:
                                record[0] = 23;
                                break;
                            case 1:
                                record[0] = 20;
                                break;
                            case 2:
                            case 3:
                                record[0] = 21;
                                break;
                            case 4:
                                record[0] = 22;
                                break;
                            default:
                                record[0] = 0;
                                break;
                        }
                        // The major version byte is always 3; the minor byte is 2 for version 3, 1
                        // for version 2 and 0 for anything else.
                        record[1] = 3;
                        if (version == 3) {
                            record[2] = 2;
                        } else if (version == 2) {
                            record[2] = 1;
                        } else {
                            record[2] = 0;
                        }

                        if (compressedSize != 0) {
                            lengthRef[0] = compressedSize;
                            // Input and output both start past header and IV, so the transformed
                            // bytes sit where the payload sits in an untransformed record.
                            int start = ivLength + 5;
                            int compressResult;
                            if (buffer != null && tempBuffer != null) {
                                // lengthRef holds the temp buffer size at this point; an output
                                // area smaller than the input payload is refused with -40.
                                if (lengthRef[0] < payloadLength) {
                                    compressResult = -40;
                                } else {
                                    // Only transform id 244 is handled; any other flagAF value
                                    // gives -43.
                                    switch (connection.flagAF & 0xff) {
                                        case 244:
                                            {
                                                Stream stream;
                                                if ((stream = connection.dataAU) == null) {
                                                    compressResult = -41;
                                                    break;
                                                }
                                                // The stream is pointed at the input range in buffer
                                                // and the output range in tempBuffer, and both array
                                                // references are cleared after the call; a nonzero
                                                // offsetB afterwards counts as failure -42.
                                                stream.dataC = buffer;
                                                stream.countD = start;
                                                stream.countE = start + payloadLength;
                                                stream.dataF = tempBuffer;
                                                stream.countG = start;
                                                stream.countH = start + lengthRef[0];
                                                AudioBuffer.processOutbound(stream);
                                                stream.dataC = null;
                                                stream.dataF = null;
                                                if (stream.offsetB != 0) {
                                                    compressResult = -42;
                                                    break;
                                                }
                                                // The output length is how far countG moved on from
                                                // start.
                                                lengthRef[0] = stream.countG - start;
                                                // Under modeW 2 the transformed byte count is added
                                                // to the ctxK:ctxL pair, and a carry is seen when
                                                // the unsigned low word gets smaller. Example: ctxL
                                                // 0xFFFFFFF0 plus 0x20 wraps to 0x10, so ctxK is
                                                // incremented.
                                                if (connection.modeW == 2) {
                                                    // 64-bit counter kept as two ints
                                                    if ((connection.ctxL & 0xFFFFFFFFL) > ((long) connection.ctxL + lengthRef[0] & 0xFFFFFFFFL)) {
                                                        connection.ctxK++;
                                                    }
                                                    connection.ctxL += lengthRef[0];
                                                }
                                                compressResult = 0;
                                                break;
                                            }
                                        default:
                                            compressResult = -43;
                                            break;
                                    }
                                }
                            } else {
                                compressResult = -1;
                            }
                            // Any transform failure drops the record, reports -20002 and returns
                            // the step's code.
                            if (compressResult != 0) {
                                connection.bufferBx = null;
                                releaseRecordBuffers(connection);
                                status[0] = -6;
                                errorDetail[0] = -20002;
                                return compressResult;
                            }
                            // From here on the temp buffer is the record: bufferBx points at it
                            // for the send step, the payload length becomes the transformed
                            // length, and writeOffset returns to 0 as the send offset.
                            connection.bufferBx = record;
                            payloadLength = lengthRef[0];
                            connection.writeOffset = 0;
                            buffer = null;
                        }

                        int ivResult;
                        // With an explicit IV, SecureSeeder.nextBytes fills the ivLength bytes
                        // after the header; a nonzero result is returned with detail -20009.
                        if (ivLength != 0 && (ivResult = SecureSeeder.nextBytes(record, 5, ivLength)) != 0) {
                            connection.bufferBx = null;
                            releaseRecordBuffers(connection);
                            status[0] = -6;
                            errorDetail[0] = -20009;
                            return ivResult;
                        }
                        // Big-endian length in bytes 3 and 4, for now payload plus IV, so the MAC
                        // routine finds that length in the header; it is rewritten once MAC and
                        // padding are in place.
                        record[4] = (byte) (payloadLength + ivLength);
                        record[3] = (byte) (payloadLength + ivLength >> 8);
                        lengthRef[0] = payloadLength + ivLength;

                        int dataLength = lengthRef[0];
                        byte mac;
                        int macResult;
                        // flagAH selects the MAC routine, 0 meaning no MAC; explicitIv is passed
                        // only for version 3 with block encryption.
                        if ((mac = connection.flagAH) == 0) {
                            macResult = 0;
                        } else {
                            byte protocolVersion = connection.flagK;
                            byte explicitIv = 0;
                            if (protocolVersion == 3 && connection.flagAG != 0 && connection.flagAg == 1) {
                                explicitIv = connection.flagAi;
                            }
                            byte[] sequence = connection.keyAL;
                            int[] innerState = connection.wordsAM;
                            int[] outerState = connection.wordsAN;
                            int macEnd;
                            // The MAC is written straight after the data, at offset dataLength +
                            // 5, so its end must fit the capacity or -65 results. Example: 116
                            // data bytes and a 20-byte MAC end at 141.
                            if ((macEnd = dataLength + connection.flagAl + 5) > capacity) {
                                macResult = -65;
                            } else {
                                switch (mac) {
                                    case 1:
                                        computeRecordMac(record, dataLength, record, dataLength + 5, sequence, innerState, outerState, protocolVersion, explicitIv);
                                        // After either MAC the sequence is incremented, and
                                        // lengthRef becomes data plus MAC length, the input to
                                        // encryption.
                                        incrementSequence(sequence);
                                        lengthRef[0] = macEnd - 5;
                                        macResult = 0;
                                        break;
                                    case 2:
                                        computeRecordMacAlt(record, dataLength, record, dataLength + 5, sequence, innerState, outerState, protocolVersion, explicitIv);
                                        incrementSequence(sequence);
                                        lengthRef[0] = macEnd - 5;
                                        macResult = 0;
                                        break;
                                    default:
                                        macResult = -60;
                                        break;
                                }
                            }
                        }
                        // An unknown flagAH or a MAC that does not fit reports -20003.
                        if (macResult != 0) {
                            connection.bufferBx = null;
                            releaseRecordBuffers(connection);
                            status[0] = -6;
                            errorDetail[0] = -20003;
                            return macResult;
                        }

                        int plainLength = lengthRef[0];
                        byte cipher;
                        int encryptResult;
                        // flagAG 0 leaves the record unencrypted, 1 runs AudioBuffer.crypt in
                        // place from offset 5 with bufferAO, and higher values pad to the block
                        // size and call one of the block routines.
                        if ((cipher = connection.flagAG) == 0) {
                            encryptResult = 0;
                        } else if (cipher == 1) {
                            // stream cipher
                            if (plainLength < 0) {
                                encryptResult = -80;
                            } else if (plainLength == 0) {
                                encryptResult = 0;
                            } else {
                                AudioBuffer.crypt(record, 5, plainLength, record, 5, connection.bufferAO);
                                encryptResult = 0;
                            }
                        } else {
                            byte blockSize = connection.flagAi;
                            int withPadByte;
                            // Padding fills up to whole blocks, counting one final pad-length
                            // byte, and every pad byte holds the pad count. Example: 141 bytes
                            // with 16-byte blocks is 142 with the length byte, 9 blocks, 144 bytes
                            // and padding 2, so offsets 146 to 148 all get 2.
                            if ((withPadByte = plainLength + 1) > 1 && blockSize != 0) {
                                int blocks = (withPadByte + blockSize - 1) / blockSize;
                                int paddedLength = blocks * blockSize;
                                int padding = paddedLength - withPadByte;
                                int pos = plainLength + 5;
                                // The padded body must fit the capacity or -81 results; empty
                                // input or a zero block size gives -80.
                                if (capacity < paddedLength) {
                                    encryptResult = -81;
                                } else {
                                    if (padding != 0) {
                                        int count = padding;
                                        do {
                                            record[pos++] = (byte) padding;
                                        } while (--count != 0);
                                    }
                                    record[pos] = (byte) padding;
                                    // keyAK is handed to every block routine as the IV, together
                                    // with either the padded length or the block count, depending
                                    // on the routine.
                                    byte[] iv = connection.keyAK;
                                    switch (cipher) {
                                        case 2:
                                            BlockCipher.cbcCrypt(record, 5, record, 5, paddedLength, connection.tableAP, iv, 1);
                                            lengthRef[0] = paddedLength;
                                            encryptResult = 0;
                                            break;
                                        case 3:
                                            CbcDecryptor.decrypt(record, 5, record, 5, connection.indexAQ, blocks, iv, 0, 0);
                                            lengthRef[0] = paddedLength;
                                            encryptResult = 0;
                                            break;
                                        case 4:
                                            CbcDecryptor.processTriple(record, 5, record, 5, connection.indexAQ, connection.indexAR, connection.indexAS, blocks, iv, 0);
                                            lengthRef[0] = paddedLength;
                                            encryptResult = 0;
                                            break;
                                        case 7:
                                            // The round-count argument is flagAh / 4 + 6, so 16
                                            // gives 10 and 32 gives 14.
                                            AesCipher.aes_cipher_block(record, 5, record, 5, connection.indexAT, blocks, iv, connection.flagAh / 4 + 6, 0);
                                            lengthRef[0] = paddedLength;
                                            encryptResult = 0;
                                            break;
                                        default:
                                            encryptResult = -82;
                                            break;
                                    }
                                }
                            } else {
                                encryptResult = -80;
                            }
                        }
                        // An encryption failure drops the record and reports -20004.
                        if (encryptResult != 0) {
                            connection.bufferBx = null;
                            releaseRecordBuffers(connection);
                            status[0] = -6;
                            errorDetail[0] = -20004;
                            return encryptResult;
                        }
                        // The final length includes MAC and padding; writeLength becomes the whole
                        // record with its header, and state 3 lets an interrupted send resume
                        // without encrypting again.
                        int finalLength = lengthRef[0];
                        record[4] = (byte) finalLength;
                        record[3] = (byte) (finalLength >> 8);
                        connection.writeLength = finalLength + 5;
                        connection.writeState = 3;
                        break;
                    }
                case 3:  // send the prepared record
                    // Resuming at state 3 needs only the content type for the switch after the
                    // send; the send itself reads bufferBx, writeOffset and writeLength.
                    contentType = connection.writeRecordType;
                    break;
                default:
                    continue;
            }

            int length = connection.writeLength;
            byte[] recordData = connection.bufferBx;
            int written;
            // control(1, ...) writes from writeOffset. -2 outside modeW 2 is returned as-is with
            // writeState and buffers kept, so a later call retries the send; any other failure, or
            // -2 under modeW 2, drops the record, sets status -1 and returns -101.
            if ((written = control(1, connection.countR, recordData, connection.writeOffset, length, connection)) < 0) {
                if (written == -2 && connection.modeW != 2) {
                    return written;
                }
                connection.bufferBx = null;
                releaseRecordBuffers(connection);
                status[0] = -1;
                return -101;
            }
            // Under modeW 2 the bytes written are added to the ctxI:ctxJ pair with the same carry
            // test as the transform counter.
            if (connection.modeW == 2) {
                if ((connection.ctxJ & 0xFFFFFFFFL) > ((long) connection.ctxJ + written & 0xFFFFFFFFL)) {
                    connection.ctxI++;
                }
                connection.ctxJ += written;
            }
            int remaining;
            // A short write moves writeOffset and writeLength on and returns 0 with state 3 kept.
            // Example: 149 bytes with 100 written from offset 0 leaves offset 100 and length 49.
            if ((remaining = length - written) != 0) {
                connection.writeOffset += written;
                connection.writeLength = remaining;
                return 0;
            }
            connection.bufferBx = null;
            connection.writeState = 0;
            // Once a type 1 record is fully sent, activateCipherState(connection, 1) and then
            // setWriteReady(connection, 1) run, the second even if the first fails; an error from
            // the first reports -20005, otherwise the loop moves to the next record.
            switch (contentType) {
                case 1:
                    {
                        int rc = activateCipherState(connection, 1);
                        setWriteReady(connection, 1);
                        if (rc != 0) {
                            releaseRecordBuffers(connection);
                            status[0] = -6;
                            errorDetail[0] = -20005;
                            return rc;
                        }
                        continue;
                    }
                // After a type 3 record is sent the call stops: buffers are released and status -6
                // with detail -30000 is set, yet 0 is returned.
                case 3:
                    releaseRecordBuffers(connection);
                    status[0] = -6;
                    errorDetail[0] = -30000;
                    return 0;
                default:
                    continue;
            }
        }
    }

    /**
     * Accepts the record only if it is the single byte 1 and lastMessage shows the expected point
     * in the handshake: with flagD 1 it must be 14 when modeT is 0 and 2 otherwise; with any other
     * flagD, at least 16 when modeT is 0 and 1 otherwise. A wrong body or moment sends an alert,
     * sets -4 in alertDescription[0] and returns -120.
     */
    private int handleChangeCipherSpec(Cipher connection, byte[] data, int dataIndex, int dataLength, int[] alertDescription) {
        if (connection == null || data == null || alertDescription == null) {
            return -1;
        }
        alertDescription[0] = 0;

        boolean isInvalid = true;
        if (dataLength == 1 && data[dataIndex] == 1) {
            if (connection.flagD == 1) {
                if (connection.modeT == 0) {
                    if (connection.lastMessage == 14) {
                        isInvalid = false;
                    }
                } else if (connection.lastMessage == 2) {
                    isInvalid = false;
                }
            } else if (connection.modeT == 0) {
                if (connection.lastMessage >= 16) {
                    isInvalid = false;
                }
            } else if (connection.lastMessage == 1) {
                isInvalid = false;
            }
        }

        if (isInvalid) {
            sendAlert(connection, 10, 2);
            alertDescription[0] = -4;
            return -120;
        }

        // The read side is switched with activateCipherState(connection, 0), and
        // setWriteReady(connection, 0) runs regardless; a failure sends an alert and sets -4 but
        // still clears stateTable bit 4 for flagD 1 and returns the activation code.
        int resetResult = activateCipherState(connection, 0);
        setWriteReady(connection, 0);
        if (resetResult != 0) {
            sendAlert(connection, 10, 2);
            alertDescription[0] = -4;
        }

        if (connection.flagD == 1) {
            connection.stateTable.flags &= ~4;
        }
        return resetResult;
    }

    /**
     * The two alert bytes may arrive in separate records, so alertState records whether the level
     * byte is already held: state 0 accepts 1 or 2 bytes, state 1 exactly 1. Any other length
     * sends an alert and sets -4 but returns 0.
     */
    private int handleAlert(Cipher connection, byte[] data, int dataIndex, int dataLength, int[] alertDescription) {
        if (connection == null || data == null || alertDescription == null) {
            return -1;
        }
        alertDescription[0] = 0;

        boolean shouldSendAlert = false;
        byte state = connection.alertState;
        if (dataLength <= 0) {
            shouldSendAlert = true;
        } else if (state == 0 && dataLength > 2) {
            shouldSendAlert = true;
        } else if (state == 1 && dataLength != 1) {
            shouldSendAlert = true;
        }

        if (shouldSendAlert) {
            sendAlert(connection, 10, 2);
            alertDescription[0] = -4;
            return 0;
        }

        // Read the AlertLevel byte
        if (state == 0) {
            connection.alertLevel = data[dataIndex++];
            // With only the level byte present it is stored, alertState moves to 1 and the method
            // waits for the next record.
            if (--dataLength == 0) {
                connection.alertState = 1;
                return 0;
            }
        }

        // Read the AlertDescription byte
        connection.alertDescription = data[dataIndex];
        // alertState returns to 0 so the next alert starts with its level byte.
        connection.alertState = 0;

        byte level = connection.alertLevel;
        byte descr = connection.alertDescription;
        int errorCode;

        // Level 1 alerts mostly return 0; only 41 to 46 under flagD 0 with flagF bit 0x04, and 100
        // with flagG bit 0x80, become fatal.
        if (level == 1) {
            switch (descr) {
                // Descriptions 0 and 90 are answered with sendAlert(connection, 0, 1) and
                // otherwise ignored.
                case 0:
                case 90:
                    sendAlert(connection, 0, 1);
                    return 0;

                case 41:
                    // For 41, flagF bit 0x40 lets the alert pass even when bit 0x04 would
                    // otherwise make it fatal.
                    if (connection.flagD == 0 && (connection.flagF & 0x04) != 0) {
                        if ((connection.flagF & 0x40) != 0) {
                            return 0;
                        }
                        sendAlert(connection, 255, 2);
                        alertDescription[0] = -4;
                        return -140;
                    }
                    return 0;

                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                    if (connection.flagD != 0 || (connection.flagF & 0x04) == 0) {
                        return 0;
                    }
                    sendAlert(connection, 255, 2);
                    alertDescription[0] = -4;
                    return -140;

                // Description 100 cancels any pending renegotiation: its state, the nonceI
                // deadline and flagG bit 0x40 are cleared, and -141 results only when flagG bit
                // 0x80 is set.
                case 100:
                    connection.renegotiationState = 0;
                    connection.nonceI = 0L;
                    connection.flagG &= ~0x40;

                    if ((connection.flagG & 0x80) != 0) {
                        sendAlert(connection, 255, 2);
                        alertDescription[0] = -4;

                        return -141;
                    }
                    return 0;

                default:
                    return 0;
            }
        }

        // Any level other than 1 is fatal: an alert is sent, -4 is set and the description is
        // mapped to its own negative code, unlisted descriptions giving -142.
        sendAlert(connection, 255, 2);
        alertDescription[0] = -4;

        switch (descr) {
            case 10:
                errorCode = -131;
                break;
            case 20:
                errorCode = -132;
                break;
            case 21:
                errorCode = -133;
                break;
            case 22:
                errorCode = -134;
                break;
            case 30:
                errorCode = -135;
                break;
            case 40:
                errorCode = -136;
                break;
            case 41:
                // 41 maps to -142, or to -140 when flagD is 1, the code the level-1 path also uses
                // for it.
                errorCode = -142;

                if (connection.flagD == 1) {
                    errorCode = -140;
                }
                break;
            case 42:
                errorCode = -143;
                break;
            case 43:
                errorCode = -144;
                break;
            case 44:
                errorCode = -145;
                break;
            case 45:
                errorCode = -146;
                break;
            case 46:
                errorCode = -147;
                break;
            case 47:
                errorCode = -128;
                break;
            case 48:
                errorCode = -139;
                break;
            case 49:
                errorCode = -125;
                break;
            case 50:
                errorCode = -126;
                break;
            case 51:
                errorCode = -127;
                break;
            case 60:
                errorCode = -137;
                break;
            case 70:
                errorCode = -138;
                break;
            case 71:
                errorCode = -148;
                break;
            case 80:
                errorCode = -149;
                break;
            default:
                errorCode = -142;
                break;
        }
        return errorCode;
    }

    /**
     * Before queueing, the renegotiation timer runs: nonceI holds a System.currentTimeMillis
     * deadline, 0 meaning none, and is cleared once passed.
     */
    private int queueInput(Cipher connection, byte[] data, int offset, int length, int[] status) {
        status[0] = 0;

        if (connection.nonceI != 0L) {
            long now = System.currentTimeMillis();
            if (now > connection.nonceI) {
                connection.nonceI = 0L;
                // When the deadline passes with renegotiationState 0, renegotiation starts with
                // state 1 and modeT 1, sending via sendEmptyMessage for flagD 0 and
                // sendClientHello otherwise; a send error sets status -6 and is returned.
                if (connection.renegotiationState == 0) {
                    connection.renegotiationState = 1;
                    connection.modeT = 1;
                    int rc;
                    if (connection.flagD == 0) {
                        rc = sendEmptyMessage(connection);
                    } else {
                        rc = sendClientHello(connection);
                    }
                    if (rc != 0) {
                        status[0] = -6;
                        return rc;
                    }
                } else {
                    // If the deadline passes while renegotiation is already under way, it is
                    // abandoned as for alert 100, and -98 with status -4 results when flagG bit
                    // 0x80 is set.
                    connection.renegotiationState = 0;
                    connection.nonceI = 0L;
                    connection.flagG &= ~0x40;
                    if ((connection.flagG & 0x80) != 0) {
                        sendAlert(connection, 255, 2);
                        status[0] = -4;
                        return -98;
                    }
                }
            }
        }

        // A zero or negative length queues nothing, though the timer check above has already run.
        if (length <= 0) {
            return 0;
        }

        // The node stores the caller's array reference with the given offset and length, and
        // appendPendingEntry adds it to the connection's pending input.
        ChunkNode node = new ChunkNode();
        node.next = null;
        node.data = data;
        node.length = length;
        node.offset = offset;
        appendPendingEntry(connection, node);
        return 0;
    }

/*
 * This part of the class reads and dispatches incoming records and attaches sessions to
 * connection slots.
 */

  private static final int CIPHER_OBJECT_ERROR=-1;
  /**
   * Record-type byte values checked in the header and used to route a finished record.
   */
  private static final int SSL_RECORD_TYPE_CHANGE_CIPHER_SPEC=20;
  private static final int SSL_RECORD_TYPE_ALERT=21;
  private static final int SSL_RECORD_TYPE_HANDSHAKE=22;
  private static final int SSL_RECORD_TYPE_APPLICATION_DATA=23;
  /**
   * Not a byte read from the wire: readRecord stores -1 in header[0] to mark an SSL 2.0 hello, and
   * that reads back as 0xff.
   */
  private static final int SSL_RECORD_TYPE_PROBE=0xff;
  /**
   * Values written into isApplication[0]: INCOMPLETE_RECORD after a read that returned no bytes,
   * BAD_RECORD after an alert was sent for a rejected record.
   */
  private static final int INCOMPLETE_RECORD=1;
  private static final int BAD_RECORD=-4;
  private static final int READ_ERROR=-110;
  private static final int ENCRYPTION_FAILURE=-111;
  private static final int UNRECOGNIZED_MESSAGE=-113;
  private static final int SESSIONS_LIMITED=-401;
  /**
   * Largest accepted record body length; the header check also rejects early when the high length
   * byte alone, shifted by 8, exceeds it, as 0x49 does with 18688.
   */
  private static final int MAX_BUFFER_SIZE=18432;
  /**
   * Bit in stateTable.flags that makes attachSession call acquireSession.
   */
  private static final int LOG_DATA=8;
  /**
   * Passed to control(5, ...) by readRecordWithRetry before it starts retrying.
   */
  private static final int ACQUIRE_SESSION_TIME_OUT=1000;

  private static byte[] emptyBytes2={ };
  private static String masterSecretLabel="master secret";

  private static String clientWriteKeyLabel="client write key";

  /***
   * Reads one ssl record, or the part of it that is available, and processes
   * it once it is complete.
   * @param cipher
   * @param isApplication
   * @return an error code
   *
   * We also accept V2 hello's. A newer version (v3 for SSL) has the same
   * SSL_HANDSHAKE_CLIENT_HELLO record as v2.0. The difference is simple,
   * the v3 will have a record type 0x03 at the second byte of the message,
   * and V2.0 would have random bytes there since it is actually the LSB of
   * a record length which is modded by 128.
   *
   */

  protected int readRecord(Cipher cipher,int[] isApplication) {
    // One-element holders for the record's buffer, length and offset as decryption, MAC checking
    // and the flagAp transform pass them along.
    byte[][] adata=new byte[1][];
    int[] alen=new int[1], aoffset=new int[1];

    if (cipher == null || isApplication == null) return CIPHER_OBJECT_ERROR;

    isApplication[0] = 0;
    // readState keeps progress across calls: 0 starts a record, 1 gathers the header, 2 allocates
    // the body, 3 gathers it, and 4 skips straight to the transform and dispatch. isApplication[0]
    // reports 1 for no data yet, -2 for a read error, -3 for a modeW 2 timeout and -4 for a
    // rejected record.
    switch (cipher.readState) {
      case 0:
        /* We start reading in the new SSL record here. */
        cipher.headerRead=0;
        //keep reading until we have a 5 byte buffer
        cipher.readState=1;
      case 1:
        {
          // Only the bytes still missing are read into cipher.header at headerRead. -2 is returned
          // raw outside modeW 2 and becomes isApplication -3 under it; other errors give
          // READ_ERROR, and zero bytes sets INCOMPLETE_RECORD.
          int countToRead = 5 - cipher.headerRead;
          int bytesRead;
          if ((bytesRead = control(2, cipher.countR, cipher.header, cipher.headerRead, countToRead, cipher)) <= 0) {
            if (bytesRead < 0) {
              if (bytesRead == -2) {
                if (cipher.modeW != 2)
                  return bytesRead;
                isApplication[0] = -3;
                return 0;
              }
              isApplication[0] = -2;
              return READ_ERROR;
            }
            isApplication[0] = INCOMPLETE_RECORD;
            return 0;
          }
          // available starts as the number of header bytes now held; the checks begin at index
          // headerRead and fall through one byte per case, stopping with check 0 when available
          // runs out.
          int missing = countToRead - bytesRead;
          int available = 5 - missing;
          int check;
          // validate the header bytes read so far
          checkHeader: {
            if (available <= 0) {
              check = 0;
            } else {
              int position = cipher.headerRead;
              invalid: {
                byte negotiated;
                // Once a version is negotiated (flagK nonzero), the record type range is enforced
                // only for flagK 1, the major version must be 3, the minor must match flagK (3 to
                // 2, 2 to 1, 1 to 0), and the length may not exceed MAX_BUFFER_SIZE.
                if ((negotiated = cipher.flagK) != 0) {
                  switch (position) {
                    case 0:
                      //is record type valid?
                      if (negotiated == 1
                        && (cipher.header[0] < SSL_RECORD_TYPE_CHANGE_CIPHER_SPEC
                        || cipher.header[0] > SSL_RECORD_TYPE_APPLICATION_DATA)) {
                        check = UNRECOGNIZED_MESSAGE;
                        break checkHeader;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                    case 1:
                      // record major version
                      if (cipher.header[1] != 3) {
                        break invalid;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                    case 2:
                      //record minor version
                      if (negotiated == 3 && cipher.header[2] != 2
                        || negotiated == 2 && cipher.header[2] != 1
                        || negotiated == 1 && cipher.header[2] != 0) {
                        check = UNRECOGNIZED_MESSAGE;
                        break checkHeader;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                    case 3:
                      // record length
                      if ((cipher.header[3] & 0xff) << 8 > MAX_BUFFER_SIZE) {
                        break invalid;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                      break;
                    case 4:
                      break;
                    default:
                      check = UNRECOGNIZED_MESSAGE;
                      break checkHeader;
                  }
                  // With all five bytes present the full 16-bit length is tested: header[3] 0x48
                  // and header[4] 0 give exactly 18432, which passes.
                  if (((cipher.header[3] & 0xff) << 8 | cipher.header[4] & 0xff) <= MAX_BUFFER_SIZE) {
                    check = 0;
                    break checkHeader;
                  }
                } else {
                  // Before negotiation, a nonzero countBm means an SSL 2.0 hello is still
                  // possible, so bytes 0 and 1 are first tried as its two-byte length.
                  byte enabled = cipher.flagE;
                  hello: {
                    if (cipher.countBm != 0) {
                      switch (position) {
                        case 0:
                          if (--available <= 0) {
                            check = 0;
                            break checkHeader;
                          }
                        case 1:
                          {
                            if (cipher.header[1] == 3) {
                              // not an SSL 2.0 hello, check it as a normal record header
                              position = 0;
                              available++;
                              cipher.countBm = 0;
                              break hello;
                            }
                            // Such a header needs the top bit of byte 0 set, and then a 15-bit
                            // length from 28 to 256. Example: 0x80 0x2E gives 46.
                            if ((cipher.header[0] & ~0x7f) == 0) {
                              break invalid;
                            }
                            int helloLength;
                            if ((helloLength = (cipher.header[0] & 0x7f) << 8 | cipher.header[1] & 0xff) < 28
                              || helloLength > 256) {
                              check = UNRECOGNIZED_MESSAGE;
                              break checkHeader;
                            }
                            if (--available <= 0) {
                              check = 0;
                              break checkHeader;
                            }
                          }
                        case 2:
                          // The remaining hello bytes must be 1, then 3, then a minor version of
                          // 0, 1 or 2, where 0 is allowed only with flagE bit 1 set.
                          if (cipher.header[2] != 1) {
                            break invalid;
                          }
                          if (--available <= 0) {
                            check = 0;
                            break checkHeader;
                          }
                        case 3:
                          if (cipher.header[3] != 3) {
                            check = ENCRYPTION_FAILURE;
                            break checkHeader;
                          }
                          if (--available <= 0) {
                            check = 0;
                            break checkHeader;
                          }
                          break;
                        case 4:
                          break;
                        default:
                          check = UNRECOGNIZED_MESSAGE;
                          break checkHeader;
                      }
                      if (cipher.header[4] != 2 && cipher.header[4] != 1 && cipher.header[4] != 0) {
                        check = ENCRYPTION_FAILURE;
                        break checkHeader;
                      }
                      if (cipher.header[4] == 0 && (enabled & 1) == 0) {
                        check = ENCRYPTION_FAILURE;
                        break checkHeader;
                      }
                      // countBm is cleared once a full hello header passes, so later records take
                      // the normal checks.
                      cipher.countBm = 0;
                      check = 0;
                      break checkHeader;
                    }
                  }
                  // Normal checks before negotiation: the type range is enforced only when flagE
                  // has neither bit 2 nor bit 4 set, the major must be 3, the minor 0 to 2, and
                  // the length within MAX_BUFFER_SIZE.
                  switch (position) {
                    case 0:
                      if ((enabled & 6) == 0
                        && (cipher.header[0] < SSL_RECORD_TYPE_CHANGE_CIPHER_SPEC
                        || cipher.header[0] > SSL_RECORD_TYPE_APPLICATION_DATA)) {
                        check = UNRECOGNIZED_MESSAGE;
                        break checkHeader;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                    case 1:
                      if (cipher.header[1] != 3) {
                        break invalid;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                    case 2:
                      if (cipher.header[2] != 2 && cipher.header[2] != 1 && cipher.header[2] != 0) {
                        break invalid;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                    case 3:
                      if ((cipher.header[3] & 0xff) << 8 > MAX_BUFFER_SIZE) {
                        break invalid;
                      }
                      if (--available <= 0) {
                        check = 0;
                        break checkHeader;
                      }
                      break;
                    case 4:
                      break;
                    default:
                      break invalid;
                  }
                  if (((cipher.header[3] & 0xff) << 8 | cipher.header[4] & 0xff) <= MAX_BUFFER_SIZE) {
                    check = 0;
                    break checkHeader;
                  }
                }
              }
              // Every check that breaks out of the invalid block ends here as
              // UNRECOGNIZED_MESSAGE.
              check = UNRECOGNIZED_MESSAGE;
            }
          }

          // Any failed header check sends an alert and marks the record bad; 0 is returned, so the
          // caller reads the verdict from isApplication.
          if (check != 0) {
            sendAlert(cipher, 10, 2);
            isApplication[0] = BAD_RECORD;
            return 0;
          }

          // A partial header is kept and the call returns to wait for the rest.
          if (missing != 0) {
            cipher.headerRead += bytesRead;
            return 0;
          }
          cipher.bodyOffset = 0;
          int recordLength;
          // A set top bit in byte 0 means an SSL 2.0 hello; it is accepted only with modeT 0,
          // flagD 1, lastMessage 0 and tagH bit 2 set, and with the version bytes re-checked.
          if ((cipher.header[0] & 0xff & 0x80) != 0) {
            // an SSL 2.0 formatted hello is only accepted under all of these conditions
            if (cipher.modeT != 0 || cipher.flagD != 1 || cipher.lastMessage != 0
              || (cipher.tagH & 2) == 0 || cipher.header[2] != 1
              || cipher.header[3] != 3
              || cipher.header[4] != 2 && cipher.header[4] != 1 && cipher.header[4] != 0) {
              sendAlert(cipher, 10, 2);
              isApplication[0] = BAD_RECORD;
              return 0;
            }
            // The 5-byte header already holds the two length bytes and the first three body bytes,
            // so 3 is subtracted from the 15-bit length. Example: 0x80 0x2E gives 46 - 3 = 43
            // bytes still to read; fewer than 11 is rejected.
            if ((recordLength = (((cipher.header[0] & 0xff) << 8 | cipher.header[1] & 0xff) & 0x7fff) - 3) < 11
              || recordLength > 32767) {
              sendAlert(cipher, 22, 2);
              isApplication[0] = BAD_RECORD;
              return 0;
            }
            // mark the record as an SSL 2.0 hello
            cipher.header[0] = -1;
          } else if ((recordLength = (cipher.header[3] & 0xff) << 8 | cipher.header[4] & 0xff) < 0
            || recordLength > MAX_BUFFER_SIZE) {
            sendAlert(cipher, 22, 2);
            isApplication[0] = BAD_RECORD;
            return 0;
          }
          // The body follows a copy of the header, hence offset 5; an empty body skips the read
          // and goes straight to the checks below, where it is dropped.
          cipher.recordOffset = 5;
          cipher.recordLength = recordLength;
          cipher.bodyRemaining = recordLength;
          if (recordLength == 0) {
            cipher.readState = 0;
            break;
          }
          //Keep reading until you have a buffer of size recordLength
          cipher.readState = 2;
        }
      // The buffer gets 5 extra bytes for a header copy, because the MAC step rewrites the length
      // bytes of that copy in place before calling the MAC routine on this buffer.
      case 2:
        //implement the recordLength buffer
        cipher.bufferBn = new byte[cipher.recordLength + 5];
        //the first 5 bytes hold the header
        cipher.bodyOffset = 5;
        cipher.readState = 3;
      case 3:
        {
          // The body read resumes at bodyOffset for bodyRemaining bytes, with the same error
          // mapping as the header read; a short read moves both on and returns 0.
          int countToRead = cipher.bodyRemaining;
          int bytesRead;
          if ((bytesRead = control(2, cipher.countR, cipher.bufferBn, cipher.bodyOffset, countToRead, cipher)) <= 0) {
            if (bytesRead < 0) {
              if (bytesRead == -2) {
                if (cipher.modeW != 2)
                  return bytesRead;
                isApplication[0] = -3; //Timeout
                return 0;
              }
              isApplication[0] = -2;
              return READ_ERROR;
            }
            isApplication[0] = INCOMPLETE_RECORD;
            return 0;
          }
          if (countToRead - bytesRead != 0) {
            cipher.bodyOffset += bytesRead;
            cipher.bodyRemaining -= bytesRead;
            return 0;
          }
          cipher.readState = 0;
          break;
        }
      default:
        break;
    }

    byte[] dataBuffer=cipher.bufferBn;
    int recordType = cipher.header[0] & 0xff;
    int majorVersion = cipher.header[1] & 0xff;
    int minorVersion = cipher.header[2] & 0xff;
    if (recordType == SSL_RECORD_TYPE_PROBE) {
      // an SSL 2.0 hello carries its version in bytes 3 and 4
      majorVersion = cipher.header[3] & 0xff;
      minorVersion = cipher.header[4] & 0xff;
    }

    int recordOffset = cipher.recordOffset;
    int recordLength = cipher.recordLength;
    byte version = cipher.flagK;
    // readState 4 skips the version, type, cipher and MAC steps, leaving only the flagAp transform
    // and dispatch to run.
    if (cipher.readState != 4) {
      if (dataBuffer != null)
        System.arraycopy(cipher.header, 0, dataBuffer, 0, 5);
      // Every record must carry major version 3 and minor 0 to 2, otherwise it is dropped with an
      // alert.
      if (majorVersion != 3
        || minorVersion != 2
        && minorVersion != 1
        && minorVersion != 0) {
        cipher.bufferBn = null;
        sendAlert(cipher, 47, 2);
        isApplication[0] = BAD_RECORD;
        return 0;
      }
      // Before negotiation and with modeT 0, minor 1 needs flagE bit 1 or 2 and minor 0 needs bit
      // 1; once negotiated the minor must match flagK.
      if (version == 0) {
        if (cipher.modeT == 0) {
          byte enabled = cipher.flagE;
          if (minorVersion == 1 && (enabled & 3) == 0
            || minorVersion == 0 && (enabled & 1) == 0) {
            cipher.bufferBn = null;
            sendAlert(cipher, 47, 2);
            isApplication[0] = BAD_RECORD;
            return ENCRYPTION_FAILURE;
          }
        }
      } else if (version == 1 && minorVersion != 0
        || version == 2 && minorVersion != 1
        || version == 3 && minorVersion != 2) {
        cipher.bufferBn = null;
        sendAlert(cipher, 47, 2);
        isApplication[0] = BAD_RECORD;
        return ENCRYPTION_FAILURE;
      }
      //update record receive count, an unsigned 64 bit value held in two ints
      if (cipher.modeW == 2) {
        if ((cipher.ctxD & 0xffffffffL) > ((long) cipher.ctxD + (recordLength + 5) & 0xffffffffL)) {
          cipher.ctxC++;
        }
        cipher.ctxD += recordLength + 5;
      }
      // A record of unknown type is dropped without an alert when its minor version is nonzero,
      // and with an alert when it is 0.
      if ((recordType < SSL_RECORD_TYPE_CHANGE_CIPHER_SPEC
        || recordType > SSL_RECORD_TYPE_APPLICATION_DATA)
        && recordType != SSL_RECORD_TYPE_PROBE) {
        cipher.bufferBn = null;
        if (minorVersion != 0) {
          return 0;
        }
        sendAlert(cipher, 47, 2);
        isApplication[0] = BAD_RECORD;
        return 0;
      }
      // Empty records are discarded before any decryption.
      if (recordLength == 0) {
        cipher.bufferBn = null;
        return 0;
      }
      // An SSL 2.0 hello goes whole to processRecord, header included, as message type 17, and
      // skips decryption and the MAC check.
      if (recordType == SSL_RECORD_TYPE_PROBE) {
        int rslt = processRecord(cipher, (byte) 17, dataBuffer, recordLength + 5, isApplication);
        cipher.bufferBn = null;
        return rslt;
      }

      alen[0] = recordLength;
      aoffset[0] = recordOffset;
      // decrypt the record body and strip the block padding
      int cipherLength = alen[0];
      decrypt: {
        byte bulkCipher;
        // flagAq selects the read cipher: 1 decrypts in place with bufferAy; higher values need a
        // length that is a nonzero multiple of flagAi and decrypt in place with digestAu as IV.
        // Unknown values leave the lengths untouched.
        if ((bulkCipher = cipher.flagAq) != 0) {
          int start = aoffset[0];
          if (bulkCipher == 1) {
            if (cipherLength >= 0 && cipherLength != 0) {
              AudioBuffer.crypt(dataBuffer, start, cipherLength, dataBuffer, start, cipher.bufferAy);
            }
          } else {
            byte blockSize = cipher.flagAi;
            int blocks;
            if (cipherLength >= blockSize && blockSize != 0 && (blocks = cipherLength / blockSize) * blockSize == cipherLength) {
              byte[] iv = cipher.digestAu;
              switch (bulkCipher) {
                case 2:
                  BlockCipher.cbcCrypt(dataBuffer, start, dataBuffer, start, cipherLength, cipher.tableAz, iv, 0);
                  break;
                case 3:
                  CbcDecryptor.decrypt(dataBuffer, start, dataBuffer, start, cipher.indexAA, blocks, iv, 0, 1);
                  break;
                case 4:
                  CbcDecryptor.processTriple(dataBuffer, start, dataBuffer, start, cipher.indexAA, cipher.indexAB, cipher.indexAC, blocks, iv, 1);
                  break;
                case 7:
                  AesCipher.aes_cipher_block(dataBuffer, start, dataBuffer, start, cipher.indexAD, blocks, iv, cipher.flagAh / 4 + 6, 1);
                  break;
                default:
                  break decrypt;
              }
              // The last byte is the pad count: for flagK 1 it must be below the block size and
              // the pad bytes are not compared, for other versions every pad byte must equal it.
              // Example: 48 bytes ending in 3 leave 44 after the 3 bytes before the last are
              // checked. A failed test leaves alen at the full length.
              int last = start + cipherLength - 1;
              int pos = last - 1;
              int padding;
              int remaining;
              if (((padding = dataBuffer[last] & 0xff) < blockSize || cipher.flagK != 1)
                && (remaining = cipherLength - padding - 1) >= 0) {
                if (padding != 0 && cipher.flagK != 1) {
                  int count = padding;
                  do {
                    if (dataBuffer[pos--] != (byte) padding) {
                      break decrypt;
                    }
                  } while (--count != 0);
                }
                // For version 3 the plaintext starts one block later, past the explicit IV, but
                // alen still counts that block; the recordLength computation after the MAC check
                // subtracts it.
                if (cipher.flagK == 3) {
                  aoffset[0] = start + blockSize;
                }
                alen[0] = remaining;
              }
            }
          }
        }
      }

      int plainOffset = aoffset[0];
      // verify the record MAC
      int macInput = alen[0];
      // The MAC is the last flagAl bytes: the header length is rewritten to the content length
      // before them, a MAC is computed into this 20-byte scratch array and compared backwards
      // against that trailer.
      byte[] mac = new byte[20];
      int macResult;
      verify: {
        byte macAlgorithm;
        if ((macAlgorithm = cipher.flagAr) == 0) {
          macResult = 0;
        } else {
          byte macVersion = cipher.flagK;
          byte ivLength = 0;
          if (macVersion == 3 && cipher.flagAq != 0 && cipher.flagAg == 1) {
            ivLength = cipher.flagAi;
          }
          byte[] sequence = cipher.digestAv;
          int[] macInner = cipher.wordsAw;
          int[] macOuter = cipher.wordsAx;
          byte macLength = cipher.flagAl;
          int contentLength;
          if ((contentLength = macInput - macLength) >= 0) {
            dataBuffer[4] = (byte) contentLength;
            dataBuffer[3] = (byte) (contentLength >> 8);
            switch (macAlgorithm) {
              case 1:
                computeRecordMac(dataBuffer, contentLength, mac, 0, sequence, macInner, macOuter, macVersion, ivLength);
                break;
              case 2:
                computeRecordMacAlt(dataBuffer, contentLength, mac, 0, sequence, macInner, macOuter, macVersion, ivLength);
                break;
              default:
                macResult = -60;
                break verify;
            }
            int pos = macInput - 1 + 5;
            for (int i = macLength - 1; i >= 0; i--) {
              if (dataBuffer[pos--] != mac[i]) {
                macResult = -67;
                break verify;
              }
            }
            // The sequence advances only after a match, and alen then drops the MAC bytes.
            incrementSequence(sequence);
            alen[0] = contentLength;
            macResult = 0;
          } else {
            macResult = -66;
          }
        }
      }
      // Failures give -60 for an unknown flagAr, -66 when the record is shorter than the MAC and
      // -67 on a mismatch; each sends an alert and marks the record bad.
      if (macResult != 0) {
        cipher.bufferBn = null;
        sendAlert(cipher, 20, 2);
        isApplication[0] = BAD_RECORD;
        return macResult;
      }

      // Example: version 3 with 16-byte blocks and 116 content bytes from offset 5 gives
      // plainOffset 21 and recordLength 100.
      cipher.recordLength = alen[0] - (plainOffset - 5);
      cipher.recordOffset = plainOffset;
    }

    int dataLength = cipher.recordLength;
    int dataOffset = cipher.recordOffset;

    // flagAp selects the inbound transform; only id 244 is handled (-53 otherwise), empty input
    // gives -50 and a missing stream -51.
    if (cipher.flagAp != 0) {
      alen[0] = dataLength;
      int decompressResult;
      if (cipher != null && dataBuffer != null) {
        adata[0] = null;
        int compressedLength = alen[0];
        switch (cipher.flagAp & 0xff) {
          case 244:
            {
              if (compressedLength <= 0) {
                decompressResult = -50;
                break;
              }
              Stream stream;
              if ((stream = cipher.dataAE) == null) {
                decompressResult = -51;
                break;
              }
              // Output goes into a fresh 16384-byte array from offset 0, and a nonzero offsetB
              // afterwards is failure -52; under modeW 2 the input byte count is added to the
              // ctxE:ctxF pair with the usual carry test.
              byte[] output = new byte[16384];
              stream.dataC = dataBuffer;
              stream.countD = dataOffset;
              stream.countE = dataOffset + compressedLength;
              stream.dataF = output;
              stream.countG = 0;
              stream.countH = 16384;
              AudioBuffer.processInbound(stream);
              if (stream.offsetB != 0) {
                decompressResult = -52;
                break;
              }
              int produced = stream.countG;
              if (cipher.modeW == 2) {
                if ((cipher.ctxF & 0xffffffffL) > ((long) cipher.ctxF + compressedLength & 0xffffffffL)) {
                  cipher.ctxE++;
                }
                cipher.ctxF += compressedLength;
              }
              adata[0] = output;
              alen[0] = produced;
              decompressResult = 0;
              break;
            }
          default:
            decompressResult = -53;
            break;
        }
      } else {
        decompressResult = -1;
      }
      // A transform failure drops the record, sends an alert, marks it bad and returns the code.
      if (decompressResult != 0) {
        cipher.bufferBn = null;
        sendAlert(cipher, 30, 2);
        isApplication[0] = BAD_RECORD;
        return decompressResult;
      }
      if (adata[0] == null) {
        cipher.readState = 4;
        return 0;
      }
      // The output replaces the record buffer, and bufferBn points at it so the final cleanup
      // releases it.
      cipher.readState = 0;
      dataLength = alen[0];
      dataBuffer = adata[0];
      cipher.bufferBn = dataBuffer;
      dataOffset = 0;
    }

    int result = 0;
    // Routes on the wire record type; the handlers report through isApplication[0] as well as
    // through the return value.
    switch (recordType) {
      case SSL_RECORD_TYPE_CHANGE_CIPHER_SPEC:
        result = handleChangeCipherSpec(cipher, dataBuffer, dataOffset, dataLength, isApplication);
        break;
      case SSL_RECORD_TYPE_ALERT:
        result = handleAlert(cipher, dataBuffer, dataOffset, dataLength, isApplication);
        break;
      case SSL_RECORD_TYPE_HANDSHAKE:
        {
          // reassemble handshake messages that may span several records
          int remaining = dataLength;
          int pos = dataOffset;
          byte[] message = null;
          int handshakeResult;
          reassemble: {
            if (cipher != null && dataBuffer != null && isApplication != null) {
              isApplication[0] = 0;
              do {
                // handshakeState keeps the position across records: 0 starts a message, 1 gathers
                // the 4-byte header into handshakeHeader, 2 gathers the body into bufferBL.
                switch (cipher.handshakeState) {
                  case 0:
                    cipher.handshakeHeaderRead = 0;
                    cipher.handshakeState = 1;
                  case 1:
                    {
                      byte[] messageHeader = cipher.handshakeHeader;
                      int headerRead = cipher.handshakeHeaderRead;
                      int needed = 4 - headerRead;
                      // A header split over records is copied as far as it goes, and the method
                      // waits for the next record.
                      if (remaining < needed) {
                        System.arraycopy(dataBuffer, pos, messageHeader, headerRead, remaining);
                        cipher.handshakeHeaderRead = headerRead + remaining;
                        handshakeResult = 0;
                        break reassemble;
                      }
                      System.arraycopy(dataBuffer, pos, messageHeader, headerRead, needed);
                      pos += needed;
                      remaining -= needed;
                      cipher.handshakeState = 2;
                      // The length is the low 24 bits, header bytes 1 to 3 big-endian, with byte 0
                      // the message type. Example: 0x01 0x00 0x01 0x2C gives 300, so a 304-byte
                      // buffer is made with the header copied in front.
                      int messageLength = ((short) messageHeader[3] & 0xff & 0xffff
                        | ((short) messageHeader[2] & 0xff) << 8 & 0xffff
                        | ((short) messageHeader[1] & 0xff) << 16
                        | ((short) messageHeader[0] & 0xff) << 8 << 16) & 0xffffff;
                      cipher.handshakeLength = messageLength;
                      cipher.handshakeRemaining = messageLength;
                      byte[] buffer = new byte[messageLength + 4];
                      cipher.bufferBL = buffer;
                      System.arraycopy(messageHeader, 0, buffer, 0, 4);
                      cipher.handshakeOffset = 4;
                      // A zero-length message is complete at once and goes straight to processing.
                      if (messageLength == 0) {
                        cipher.handshakeState = 0;
                        message = buffer;
                        break;
                      }
                      if (remaining == 0) {
                        handshakeResult = 0;
                        break reassemble;
                      }
                    }
                  case 2:
                    {
                      message = cipher.bufferBL;
                      int messageOffset = cipher.handshakeOffset;
                      int messageRemaining;
                      // If the record holds less than the message still needs, all of it is
                      // appended and the method waits; remaining is masked to 16 bits in this
                      // comparison.
                      if ((messageRemaining = cipher.handshakeRemaining) > (remaining & 0xffff)) {
                        System.arraycopy(dataBuffer, pos, message, messageOffset, remaining);
                        cipher.handshakeRemaining = messageRemaining - (remaining & 0xffff);
                        cipher.handshakeOffset = messageOffset + (remaining & 0xffff);
                        handshakeResult = 0;
                        break reassemble;
                      }
                      // Otherwise only the missing bytes are copied; anything left in the record
                      // belongs to further messages, handled by the next pass of the loop.
                      System.arraycopy(dataBuffer, pos, message, messageOffset, messageRemaining);
                      remaining -= messageRemaining;
                      pos += messageRemaining;
                      cipher.handshakeState = 0;
                      break;
                    }
                  default:
                    break;
                }
                // Messages of type 0, 1, 20 and 15 are not passed to updateCipherContexts; all
                // others are, header included.
                if (message[0] != 0 && message[0] != 1 && message[0] != 20 && message[0] != 15) {
                  updateCipherContexts(cipher, message, 0, cipher.handshakeLength + 4);
                }
                int processResult;
                // processRecord gets the complete message with its header; a nonzero result or a
                // nonzero isApplication status stops the rest of the record from being processed.
                if ((processResult = processRecord(cipher, cipher.handshakeHeader[0], message, 4 + cipher.handshakeLength, isApplication)) != 0
                  || isApplication[0] != 0) {
                  cipher.bufferBL = null;
                  handshakeResult = processResult;
                  break reassemble;
                }
                message = null;
                cipher.bufferBL = null;
              } while (remaining != 0);
              handshakeResult = 0;
            } else {
              handshakeResult = -1;
            }
          }
          result = handshakeResult;
          break;
        }
      // Application data goes to queueInput with isApplication as its status array.
      case SSL_RECORD_TYPE_APPLICATION_DATA:
        result = queueInput(cipher, dataBuffer, dataOffset, dataLength, isApplication);
        break;
      default:
        break;
    }
    // The record buffer is released after every routed record, whatever the handler returned.
    cipher.bufferBn=null;

    return result;
  }

  /**
   * session is a 1-based slot number, so 0 or a value beyond the array makes the access throw. An
   * occupied slot gives SESSIONS_LIMITED; otherwise the cipher is stored, sessionCount grows and
   * activeCount2 keeps the highest index used.
   */
  protected int attachSession(int session,Cipher cipher)
  {
    synchronized(this)
    {
      session--;
      if(connections[session]!=null)
        return(SESSIONS_LIMITED);
      connections[session]=cipher;
      sessionCount++;
      if(session>activeCount2)
        activeCount2=session;
    }
    // Runs outside the lock: with LOG_DATA set in stateTable.flags acquireSession is called,
    // otherwise modeX is incremented.
    if((cipher.stateTable.flags&LOG_DATA)!=0)
      acquireSession(cipher);
    else
      cipher.modeX++;
    return(0);
  }

  /**
   * control(5, ...) with ACQUIRE_SESSION_TIME_OUT must return 0, or -100 results. encodeOutgoing
   * then gets session and t as its status and detail arrays. The loop continues only while it
   * returns -2, so at most ten calls are made before -100 is returned, and any other result is
   * returned at once.
   */
  protected int readRecordWithRetry(Cipher cipher,int[] session,int[] t)
  {
    int retry=10;
    int r=control(5,cipher.countR,null,1,ACQUIRE_SESSION_TIME_OUT,cipher);
    if(r!=0)
      return(-100);
    int error;
    // retry up to ten times while the read times out
    while(((error=encodeOutgoing(cipher,session,t))!=0||cipher.engineBt==null&&cipher.engineBv==null)&&error==-2)
    {
      if(--retry==0)
      {
        error=-100;
        break;
      }
    }
    return(error);
  }
}
