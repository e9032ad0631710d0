package hob.ssl;

import app.audio.AudioBuffer;

public class SslEngine {
    private static String emptyText2 = "";
    private static String emptyLabel = "";
    private static byte[] emptyBytes = {};
    private static String keyExpansionLabel = "key expansion";
    private Session session = null;
    private ConnectionParams[] sessions = null;
    private int activeCount = 0;
    private Cipher[] connections = null;

    private int encodeOutgoing(Cipher connection, int[] status, int[] errorDetail) {
        if (connection == null || status == null || errorDetail == null) {
            return -1;
        }
        status[0] = 0;
        errorDetail[0] = 0;

        byte contentType = 0;
        byte version = 0;
        int recordSize = 0;
        int ivLength = 0;
        int payloadLength = 0;
        byte[] buffer = null;
        int[] lengthRef = new int[1];

        while (true) {
            switch (connection.writeState) {
                case 0:  // pick the next queued record and size its buffers
                    {
                        if (connection.controlQueue == null && connection.appDataQueue == null) {
                            return 0;
                        }
                        if (connection.appDataQueue != null && connection.controlQueue == null) {
                            if (connection.phase != 2) {
                                return 0;
                            }
                            ChunkNode queue = connection.appDataQueue;
                            contentType = queue.recordType;
                            version = queue.version;
                            payloadLength = sumChainLength(queue, contentType);
                        } else {
                            ChunkNode fragmentData = connection.controlQueue;
                            contentType = fragmentData.recordType;
                            version = fragmentData.version;
                            if (contentType == 5) {
                                releaseRecordBuffers(connection);
                                status[0] = -6;
                                return -106;
                            }
                            if (contentType == 4) {
                                payloadLength = sumChainLength(fragmentData, contentType);
                            } else {
                                payloadLength = fragmentData.length;
                            }
                        }
                        int overhead = 0;
                        ivLength = 0;
                        if (connection.macAlgorithm != 0) {
                            overhead = connection.macLength;
                        }
                        if (connection.cipherAlgorithm != 0 && connection.cipherType == 1) {
                            overhead += connection.blockSize;
                            // protocol version 3 carries an explicit IV in front of the data
                            if (connection.protocolVersion == 3) {
                                overhead += connection.blockSize;
                                ivLength = connection.blockSize;
                            }
                        }
                        int totalRecordLength = payloadLength + ivLength + 5;
                        int compressedSize = 0;
                        if (connection.compressionMethod == 0) {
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
                        connection.writeLength = payloadLength;
                        connection.writeRecordType = contentType;
                        connection.writeVersion = version;
                        connection.writeBufferSize = totalRecordLength;
                        connection.writeOffset = compressedSize;
                        connection.writeIvLength = ivLength;
                    }
                case 1:  // copy the queued payload into the record buffer
                    {
                        buffer = new byte[recordSize = connection.writeBufferSize];
                        if (connection.writeState == 1) {
                            payloadLength = connection.writeLength;
                            contentType = connection.writeRecordType;
                            version = connection.writeVersion;
                            ivLength = connection.writeIvLength;
                        }
                        connection.writeBuffer = buffer;

                        int result = -1;
                        if (connection != null && connection.writeBuffer != null) {
                            byte type = connection.writeRecordType;
                            byte[] target = connection.writeBuffer;
                            int remaining = connection.writeLength & 0xFFFF;
                            int pos = 5 + connection.writeIvLength;
                            ChunkNode fragmentData = type == 0 ? connection.appDataQueue : connection.controlQueue;
                            while (fragmentData != null) {
                                int chunkLength = fragmentData.length;
                                byte[] chunkData = fragmentData.data;
                                int chunkOffset = fragmentData.offset;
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
                                fragmentData.data = null;
                                fragmentData = pollBuffer(connection, type);
                                if (remaining == 0) {
                                    result = 0;
                                    break;
                                }
                            }
                        }

                        if (result != 0) {
                            connection.writeBuffer = null;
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
                        if ((compressedSize = connection.writeOffset) != 0) {
                            tempBuffer = new byte[compressedSize];
                            if (connection.writeState == 2) {
                                payloadLength = connection.writeLength;
                                contentType = connection.writeRecordType;
                                version = connection.writeVersion;
                                recordSize = connection.writeBufferSize;
                                buffer = connection.writeBuffer;
                                ivLength = connection.writeIvLength;
                            }
                        }
                        byte[] record = buffer;
                        int capacity = recordSize;
                        if (compressedSize != 0) {
                            record = tempBuffer;
                            capacity = compressedSize;
                        }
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
                            int start = ivLength + 5;
                            int compressResult;
                            if (buffer != null && tempBuffer != null) {
                                if (lengthRef[0] < payloadLength) {
                                    compressResult = -40;
                                } else {
                                    switch (connection.compressionMethod & 0xff) {
                                        case 244:
                                            {
                                                CompressionStream stream;
                                                if ((stream = connection.compressor) == null) {
                                                    compressResult = -41;
                                                    break;
                                                }
                                                stream.input = buffer;
                                                stream.inputStart = start;
                                                stream.inputEnd = start + payloadLength;
                                                stream.output = tempBuffer;
                                                stream.outputPos = start;
                                                stream.outputEnd = start + lengthRef[0];
                                                AudioBuffer.compress(stream);
                                                stream.input = null;
                                                stream.output = null;
                                                if (stream.error != 0) {
                                                    compressResult = -42;
                                                    break;
                                                }
                                                lengthRef[0] = stream.outputPos - start;
                                                if (connection.phase == 2) {
                                                    // 64-bit counter kept as two ints
                                                    if ((connection.compressedLow & 0xFFFFFFFFL) > ((long) connection.compressedLow + lengthRef[0] & 0xFFFFFFFFL)) {
                                                        connection.compressedHigh++;
                                                    }
                                                    connection.compressedLow += lengthRef[0];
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
                            if (compressResult != 0) {
                                connection.writeBuffer = null;
                                releaseRecordBuffers(connection);
                                status[0] = -6;
                                errorDetail[0] = -20002;
                                return compressResult;
                            }
                            connection.writeBuffer = record;
                            payloadLength = lengthRef[0];
                            connection.writeOffset = 0;
                            buffer = null;
                        }

                        int ivResult;
                        if (ivLength != 0 && (ivResult = SecureSeeder.nextBytes(record, 5, ivLength)) != 0) {
                            connection.writeBuffer = null;
                            releaseRecordBuffers(connection);
                            status[0] = -6;
                            errorDetail[0] = -20009;
                            return ivResult;
                        }
                        record[4] = (byte) (payloadLength + ivLength);
                        record[3] = (byte) (payloadLength + ivLength >> 8);
                        lengthRef[0] = payloadLength + ivLength;

                        int dataLength = lengthRef[0];
                        byte mac;
                        int macResult;
                        if ((mac = connection.macAlgorithm) == 0) {
                            macResult = 0;
                        } else {
                            byte protocolVersion = connection.protocolVersion;
                            byte explicitIv = 0;
                            if (protocolVersion == 3 && connection.cipherAlgorithm != 0 && connection.cipherType == 1) {
                                explicitIv = connection.blockSize;
                            }
                            byte[] sequence = connection.writeSequence;
                            int[] innerState = connection.macInnerState;
                            int[] outerState = connection.macOuterState;
                            int macEnd;
                            if ((macEnd = dataLength + connection.macLength + 5) > capacity) {
                                macResult = -65;
                            } else {
                                switch (mac) {
                                    case 1:
                                        computeRecordMac(record, dataLength, record, dataLength + 5, sequence, innerState, outerState, protocolVersion, explicitIv);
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
                        if (macResult != 0) {
                            connection.writeBuffer = null;
                            releaseRecordBuffers(connection);
                            status[0] = -6;
                            errorDetail[0] = -20003;
                            return macResult;
                        }

                        int plainLength = lengthRef[0];
                        byte cipher;
                        int encryptResult;
                        if ((cipher = connection.cipherAlgorithm) == 0) {
                            encryptResult = 0;
                        } else if (cipher == 1) {
                            // stream cipher
                            if (plainLength < 0) {
                                encryptResult = -80;
                            } else if (plainLength == 0) {
                                encryptResult = 0;
                            } else {
                                AudioBuffer.process(record, 5, plainLength, record, 5, connection.rc4State);
                                encryptResult = 0;
                            }
                        } else {
                            byte blockSize = connection.blockSize;
                            int withPadByte;
                            if ((withPadByte = plainLength + 1) > 1 && blockSize != 0) {
                                int blocks = (withPadByte + blockSize - 1) / blockSize;
                                int paddedLength = blocks * blockSize;
                                int padding = paddedLength - withPadByte;
                                int pos = plainLength + 5;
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
                                    byte[] iv = connection.writeIv;
                                    switch (cipher) {
                                        case 2:
                                            BlockCipher.process(record, 5, record, 5, paddedLength, connection.blockKeyTable, iv, 1);
                                            lengthRef[0] = paddedLength;
                                            encryptResult = 0;
                                            break;
                                        case 3:
                                            DesCipher.process(record, 5, record, 5, connection.desKey1, blocks, iv, 0, 0);
                                            lengthRef[0] = paddedLength;
                                            encryptResult = 0;
                                            break;
                                        case 4:
                                            DesCipher.processTriple(record, 5, record, 5, connection.desKey1, connection.desKey2, connection.desKey3, blocks, iv, 0);
                                            lengthRef[0] = paddedLength;
                                            encryptResult = 0;
                                            break;
                                        case 7:
                                            AesCipher.processBlocks(record, 5, record, 5, connection.aesKeySchedule, blocks, iv, connection.keyLength / 4 + 6, 0);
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
                        if (encryptResult != 0) {
                            connection.writeBuffer = null;
                            releaseRecordBuffers(connection);
                            status[0] = -6;
                            errorDetail[0] = -20004;
                            return encryptResult;
                        }
                        int finalLength = lengthRef[0];
                        record[4] = (byte) finalLength;
                        record[3] = (byte) (finalLength >> 8);
                        connection.writeLength = finalLength + 5;
                        connection.writeState = 3;
                        break;
                    }
                case 3:  // send the prepared record
                    break;
                default:
                    continue;
            }

            int length = connection.writeLength;
            byte[] recordData = connection.writeBuffer;
            int written;
            if ((written = driveCipher(1, connection.channel, recordData, connection.writeOffset, length, connection)) < 0) {
                if (written == -2 && connection.phase != 2) {
                    return written;
                }
                connection.writeBuffer = null;
                releaseRecordBuffers(connection);
                status[0] = -1;
                return -101;
            }
            if (connection.phase == 2) {
                if ((connection.sentBytesLow & 0xFFFFFFFFL) > ((long) connection.sentBytesLow + written & 0xFFFFFFFFL)) {
                    connection.sentBytesHigh++;
                }
                connection.sentBytesLow += written;
            }
            int remaining;
            if ((remaining = length - written) != 0) {
                connection.writeOffset += written;
                connection.writeLength = remaining;
                return 0;
            }
            connection.writeBuffer = null;
            connection.writeState = 0;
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

    private int handleChangeCipherSpec(Cipher connection, byte[] data, int dataIndex, int dataLength, int[] alertDescription) {
        if (connection == null || data == null || alertDescription == null) {
            return -1;
        }
        alertDescription[0] = 0;

        boolean isInvalid = true;
        if (dataLength == 1 && data[dataIndex] == 1) {
            if (connection.role == 1) {
                if (connection.renegotiating == 0) {
                    if (connection.handshakeState == 14) {
                        isInvalid = false;
                    }
                } else if (connection.handshakeState == 2) {
                    isInvalid = false;
                }
            } else if (connection.renegotiating == 0) {
                if (connection.handshakeState >= 16) {
                    isInvalid = false;
                }
            } else if (connection.handshakeState == 1) {
                isInvalid = false;
            }
        }

        if (isInvalid) {
            sendAlert(connection, 10, 2);
            alertDescription[0] = -4;
            return -120;
        }

        int resetResult = activateCipherState(connection, 0);
        setWriteReady(connection, 0);
        if (resetResult != 0) {
            sendAlert(connection, 10, 2);
            alertDescription[0] = -4;
        }

        if (connection.role == 1) {
            connection.stateTable.flags &= ~4;
        }
        return resetResult;
    }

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
            if (--dataLength == 0) {
                connection.alertState = 1;
                return 0;
            }
        }

        // Read the AlertDescription byte
        connection.alertDescription = data[dataIndex];
        connection.alertState = 0;

        byte level = connection.alertLevel;
        byte descr = connection.alertDescription;
        int errorCode;

        if (level == 1) {
            switch (descr) {
                case 0:
                case 90:
                    sendAlert(connection, 0, 1);
                    return 0;

                case 41:
                    if (connection.role == 0 && (connection.options & 0x04) != 0) {
                        if ((connection.options & 0x40) != 0) {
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
                    if (connection.role != 0 || (connection.options & 0x04) == 0) {
                        return 0;
                    }
                    sendAlert(connection, 255, 2);
                    alertDescription[0] = -4;
                    return -140;

                case 100:
                    connection.renegotiationState = 0;
                    connection.renegotiationDeadline = 0L;
                    connection.renegotiationFlags &= ~0x40;

                    if ((connection.renegotiationFlags & 0x80) != 0) {
                        sendAlert(connection, 255, 2);
                        alertDescription[0] = -4;

                        return -141;
                    }
                    return 0;

                default:
                    return 0;
            }
        }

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
                errorCode = -142;

                if (connection.role == 1) {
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

    private int queueInput(Cipher connection, byte[] data, int offset, int length, int[] status) {
        status[0] = 0;

        if (connection.renegotiationDeadline != 0L) {
            long now = System.currentTimeMillis();
            if (now > connection.renegotiationDeadline) {
                connection.renegotiationDeadline = 0L;
                if (connection.renegotiationState == 0) {
                    connection.renegotiationState = 1;
                    connection.renegotiating = 1;
                    int rc;
                    if (connection.role == 0) {
                        rc = sendEmptyMessage(connection);
                    } else {
                        rc = sendClientHello(connection);
                    }
                    if (rc != 0) {
                        status[0] = -6;
                        return rc;
                    }
                } else {
                    connection.renegotiationState = 0;
                    connection.renegotiationDeadline = 0L;
                    connection.renegotiationFlags &= ~0x40;
                    if ((connection.renegotiationFlags & 0x80) != 0) {
                        sendAlert(connection, 255, 2);
                        status[0] = -4;
                        return -98;
                    }
                }
            }
        }

        if (length <= 0) {
            return 0;
        }

        InputChunk node = new InputChunk();
        node.next = null;
        node.data = data;
        node.length = length;
        node.offset = offset;
        appendPendingEntry(connection, node);
        return 0;
    }
}
