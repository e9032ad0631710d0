/*
 * Decodes an encoded certificate into a freshly allocated ConnectionState, either from the raw
 * bytes or from a container that can also carry an encoded private key. parseStructure runs as one
 * long pipeline: it preallocates every table of the state, optionally unpacks the container,
 * copies the certificate bytes, and splits them using the schema strings held in the static
 * fields. It then checks the version, algorithms, names and validity dates, and, when the caller
 * asks, decodes the private key and the extensions. Each step reports through one-element
 * out-arrays and a shared rc. Any nonzero rc jumps to a common cleanup that frees all temporaries
 * and the partly built state, so the result is 0 with a state or a negative code with none.
 */
package crypto.ssl;

/**
 * Parses an encoded certificate structure, optionally taken from a container
 * that may also carry an encoded private key.
 */
public final class BufferPool {

    private static int[] lengthTable2;
    private static int[] codeTable;
    /** Extension ids, parallel to {@link #extensionNameOffsets}. */
    private static int[] extensionIds;
    /** Purpose ids, parallel to {@link #purposeNameOffsets}. */
    private static int[] purposeIds;
    private static int[] emptyIndexesF;
    private static int[] emptyIndexesG;
    private static int[] fieldSizes;
    /** Offsets of the extension names inside {@link #packedNames}. */
    private static int[] extensionNameOffsets;
    /** Offsets of the purpose names inside {@link #packedNames}. */
    private static int[] purposeNameOffsets;
    /** Length-prefixed names; the length byte sits two chars after each offset. */
    private static String packedNames;
    /**
     * Schema strings handed to parseFields and parseRepeated. Each call also passes how many
     * entries the schema yields and the slot where results start, so the string, that count and
     * the size of the receiving table go together.
     */
    private static String containerSchema;
    private static String certificateSchema;
    private static String signedPartSchema;
    private static String auxiliarySchema;
    private static String secondarySchema;
    private static String tertiarySchema;
    private static String paramsSchema64;
    private static String keySchema64;
    private static String algorithmText;
    private static String paramsSchema48;
    private static String keySchema48;
    private static String paramsSchema46;
    private static String keySchema46;
    private static String paramsSchema37;
    private static String keySchema37;
    private static String privateKeySchema;
    private static String privateKeySchema64;
    private static String privateKeySchema46;
    private static String privateKeySchema48;
    private static String extensionSchema34;
    private static String extensionSchema17;
    private static String extensionSchema18;
    private static String extensionSchema36;
    private static String purposeListSchema;
    private static String extensionSchema32;
    private static String extensionSchema20;
    private static String extensionSchema22;
    private static String extensionSchema30;
    private static String extensionSchema35;
    private static String extensionSchema31;
    private static String finalSchema;
    private static int[] indexRangeUpperTable;

    /**
     * Parses the structure in {@code src} into a new {@link ConnectionState}.
     * Returns 0 on success, with the state stored in {@code result[0]},
     * or a negative error code.
     */
    public static int parseStructure(byte[] src, int off, int len, int mode, int flags,
            byte[] verifyKey, int verifyKeyLen, ConnectionState[] result) {
        // Set to 1 only on the container path, when field 3 was chosen in mode 2 or 3. It then
        // forces decoding of the private key from container field 4; it stays 0 for a bare
        // certificate.
        int needsPrivateKey = 0;
        StringTable[] tableOut = new StringTable[1];
        StringTable container = null;
        StringTable certificate = null;
        StringTable signedPart = null;
        StringTable extensions = null;
        ByteRange[] containerFields = null;
        // One-element arrays act as out-parameters and are reused from step to step, so a value is
        // only meaningful until the next helper overwrites it. For example intOut holds a table
        // size, then an algorithm id, a key type, a validity state and finally the
        // unsupported-critical marker.
        int[] intOut = new int[1];
        int[] intOut2 = new int[1];
        int[] errorOut = new int[1];
        byte[][] bytesOut = new byte[1][];
        int[] offsetOut = new int[1];
        int[] lengthOut = new int[1];
        int[] bitsOut = new int[1];
        BigNumber[] numberOut = new BigNumber[1];
        ParsedName issuerName = null;
        ParsedName subjectName = null;
        ParsedName[] nameOut = new ParsedName[1];

        // A null input or result array fails before anything is allocated and leaves result
        // untouched. From the next line on, result[0] is cleared, so a failing call never leaves
        // an old state there.
        if (src == null || result == null) {
            return -1800;
        }
        result[0] = null;
        if (len <= 0) {
            return -1801;
        }

        // rc starts as an allocation error and becomes 0 only in the innermost branch, after all
        // 24 single-slot tables of the state were allocated. Any failed allocTable skips the rest
        // of the chain and leaves rc at -1782; freeState then releases whichever tables were
        // already assigned.
        int rc = -1782;
        ConnectionState state = new ConnectionState();
        // -1 marks the algorithm ids, the key type and the extension 22 values as not yet known.
        // Each is overwritten only when its step succeeds.
        state.algorithmId = -1;
        state.algorithmSubId = -1;
        state.keyType = -1;
        state.validityState = 0;
        state.extension22Flags = -1;
        state.extension22Value = -1;
        StringTable[] anc = new StringTable[1];
        if (allocTable(anc, 1) == 0) {
            state.encoded = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.signedPart = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.signature = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.version = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.serialNumber = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.issuer = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.validFrom = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.validTo = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.subject = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.publicKeyBits = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.issuerUniqueId = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.subjectUniqueId = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.extensions = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.extension34 = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.extension17 = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.extension18 = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.extension32 = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.extension20 = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.extension21 = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.extension22 = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.extension30 = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.extension35 = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.extension36 = anc[0];
        if (allocTable(anc, 1) == 0) {
            state.extension31 = anc[0];
            rc = 0;
        // These 8-int arrays later receive the decoded start and end times, which are compared
        // against the current time held in the same 8-int form.
        state.validFromTime = new int[8];
        state.validToTime = new int[8];
        if (state.validFromTime == null || state.validToTime == null) {
            rc = -1781;
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
        }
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
            freeState(state);
            return rc;
        }

        // Without a container, the whole input is the certificate. The container path below
        // narrows body, bodyOff and bodyLen to one of the container's fields.
        byte[] body = src;
        int bodyOff = off;
        int bodyLen = len;
        // Every failing step sets rc and breaks out of this labeled block, so all errors flow to
        // the single cleanup at the end of the method.
        parse: {
            if (mode == 1 || mode == 2 || mode == 3) {
                // Unpack the container and pick the certificate field from it.
                StringTable[] containerOut = new StringTable[1];
                tableOut[0] = null;
                intOut[0] = 0;
                // The container schema yields 15 entries into an 8-slot table starting at slot 0.
                // A schema failure keeps the helper's own code in errorOut and reports -1281.
                if (allocTable(containerOut, 8) != 0) {
                    rc = -1280;
                } else {
                    StringTable table = containerOut[0];
                    ByteRange[] fields = table.entries;
                    int parseRc;
                    if ((parseRc = parseFields(src, off, len, containerSchema, 15, fields, 0)) != 0) {
                        freeTable(table);
                        errorOut[0] = parseRc;
                        rc = -1281;
                    } else {
                        // Exactly one of fields 1, 2 and 3 must be present; none, two or three
                        // present fields give -1282. If only field 1 is present, fields 2 and 3
                        // are both empty, and the choice below ends in -1805 or -1804.
                        int present = 0;
                        if (fields[1].data != null) {
                            present++;
                        }
                        if (fields[2].data != null) {
                            present++;
                        }
                        if (fields[3].data != null) {
                            present++;
                        }
                        if (present != 1) {
                            freeTable(table);
                            errorOut[0] = 0;
                            rc = -1282;
                        } else {
                            tableOut[0] = table;
                            intOut[0] = 8;
                            rc = 0;
                        }
                    }
                }
                if (rc != 0) {
                    break parse;
                }

                containerFields = (container = tableOut[0]).entries;
                // Bit string: first byte is the count of unused trailing bits.
                ByteRange flagBits = containerFields[6];
                byte[] bits = flagBits.data;
                int bitsPos = flagBits.offset;
                int bitsLen = flagBits.length;
                // remaining counts the content bytes after the unused-bits byte. A length of 2 to
                // 5 allows 1 to 4 content bytes, which always fit in one int.
                int remaining = bitsLen - 1;
                int value = 0;
                // Field 6 holds the container's flag bits. A missing field gives -1250, a length
                // outside 2 to 5 gives -1251, and an unused-bits count outside 0 to 7 gives -1252.
                if (bits == null) {
                    rc = -1250;
                } else if (bitsLen > 1 && bitsLen <= 5) {
                    byte unused = bits[bitsPos++];
                    if (unused >= 0 && unused <= 7) {
                        do {
                            // Bytes are gathered big-endian. For example, content 0x02 0xAB 0xC0
                            // gives 0xABC0, and shifting out the 2 unused bits then gives 0x2AF0.
                            value = value << 8 | bits[bitsPos++] & 0xff;
                        } while (--remaining != 0);
                        if (unused != 0) {
                            // Integer.MAX_VALUE >> (unused - 1) keeps the low 32 - unused bits.
                            // This clears the copies of the sign bit that the arithmetic shift
                            // brings in when four content bytes start with a set top bit; for
                            // unused 2 the mask is 0x3FFFFFFF.
                            value = (value >> unused) & (Integer.MAX_VALUE >> (unused - 1));
                        }
                        bitsOut[0] = value;
                        rc = 0;
                    } else {
                        rc = -1252;
                    }
                } else {
                    rc = -1251;
                }
                if (rc != 0) {
                    break parse;
                }
                // wrapperFlags is read again only on the field 2 path below, together with caller
                // flag 0x10.
                state.wrapperFlags = bitsOut[0];

                // Field 3 is preferred; when it is present, modes 2 and 3 also require the private
                // key, while mode 1 takes the certificate alone. When field 3 is absent, mode 2
                // fails with -1805, and the other modes fall back to field 2, for which no private
                // key is decoded.
                ByteRange content = containerFields[3];
                needsPrivateKey = 1;
                if (content != null && content.data != null) {
                    if (mode == 1) {
                        needsPrivateKey = 0;
                    }
                } else {
                    if (mode == 2) {
                        rc = -1805;
                        break parse;
                    }
                    if ((content = containerFields[2]) == null || content.data == null) {
                        rc = -1804;
                        break parse;
                    }
                    needsPrivateKey = 0;
                    // On the field 2 path, caller flag 0x10 together with bit 0x2 of the
                    // container's flag bits sets state flag 0x8. A decoded private key sets the
                    // same flag later.
                    if ((flags & 0x10) != 0 && (state.wrapperFlags & 2) != 0) {
                        state.flags |= 8;
                    }
                }
                // From here body points into the container's field. The container table is kept
                // until cleanup because its field 4 is read again for the private key.
                body = content.data;
                bodyOff = content.offset;
                bodyLen = content.length;
                if (body == null) {
                    rc = -1804;
                    break parse;
                }
            }

            // Keep a private copy of the encoding.
            StringTable encoded = state.encoded;
            // Copying gives the state its own bytes: every certificate range parsed below points
            // into encodedCopy, not into the caller's src. The flags bit 0x1 set here is also set
            // on the private key table after its entries are copied into fresh arrays.
            ByteRange encodedRange = encoded.entries[0];
            byte[] encodedCopy = new byte[bodyLen];
            System.arraycopy(body, bodyOff, encodedCopy, 0, bodyLen);
            encodedRange.data = encodedCopy;
            encodedRange.offset = 0;
            encodedRange.length = bodyLen;
            encoded.flags |= 1;

            StringTable[] certificateOut = new StringTable[1];
            tableOut[0] = null;
            intOut[0] = 0;
            // The outer structure yields 6 entries into a 4-slot table. As used below, slot 0 is
            // the signed part, slots 1 and 2 the outer algorithm, and slot 3 the signature bits.
            if (allocTable(certificateOut, 4) != 0) {
                rc = -1300;
            } else {
                StringTable table = certificateOut[0];
                ByteRange[] fields = table.entries;
                int parseRc;
                if ((parseRc = parseFields(encodedCopy, 0, bodyLen, certificateSchema, 6, fields, 0)) != 0) {
                    freeTable(table);
                    errorOut[0] = parseRc;
                    rc = -1301;
                } else {
                    tableOut[0] = table;
                    intOut[0] = 4;
                    rc = 0;
                }
            }
            if (rc != 0) {
                break parse;
            }

            ByteRange[] certFields = (certificate = tableOut[0]).entries;
            // The signed-part range is copied into the state and then read back through
            // getRangeBytes, so the inner parse works on the range held by the state. bytesOut
            // stays null when that table is empty.
            copyRange(state.signedPart.entries[0], certFields[0]);
            StringTable signedTable = state.signedPart;
            bytesOut[0] = null;
            offsetOut[0] = 0;
            lengthOut[0] = 0;
            if (signedTable != null) {
                int count = signedTable.count;
                ByteRange[] signedEntries = signedTable.entries;
                if (count > 0) {
                    getRangeBytes(signedEntries, 0, bytesOut, offsetOut, lengthOut);
                }
            }

            StringTable[] signedOut = new StringTable[1];
            tableOut[0] = null;
            intOut[0] = 0;
            // The signed part yields 21 entries into 14 slots. The slots read below are: 0
            // version, 1 serial, 2 and 3 inner algorithm, 4 issuer, 5 and 6 validity times, 7
            // subject, 8 to 10 public key, 11 and 12 unique ids, 13 extensions.
            if (allocTable(signedOut, 14) != 0) {
                rc = -1320;
            } else {
                StringTable table = signedOut[0];
                ByteRange[] fields = table.entries;
                int parseRc;
                if ((parseRc = parseFields(bytesOut[0], offsetOut[0], lengthOut[0], signedPartSchema, 21,
                        fields, 0)) != 0) {
                    freeTable(table);
                    errorOut[0] = parseRc;
                    rc = -1321;
                } else {
                    tableOut[0] = table;
                    intOut[0] = 14;
                    rc = 0;
                }
            }
            if (rc != 0) {
                break parse;
            }

            ByteRange[] signedFields = (signedPart = tableOut[0]).entries;
            copyRange(state.version.entries[0], signedFields[0]);
            copyRange(state.serialNumber.entries[0], signedFields[1]);
            copyRange(state.validFrom.entries[0], signedFields[5]);
            copyRange(state.validTo.entries[0], signedFields[6]);
            copyRange(state.issuerUniqueId.entries[0], signedFields[11]);
            copyRange(state.subjectUniqueId.entries[0], signedFields[12]);
            // The version is optional. When present and non-empty, it must be a single word from 0
            // to 2, otherwise -1808; a number of length 0 passes without a check.
            if (state.version.entries[0].data != null) {
                numberOut[0] = null;
                if ((rc = readBigNumber(state.version, 0, numberOut)) != 0) {
                    break parse;
                }
                BigNumber version = numberOut[0];
                if (version.length != 0) {
                    int versionValue = version.words[0];
                    if (BigNumberUtil.wordCount(version) != 1 || versionValue < 0 || versionValue > 2) {
                        rc = -1808;
                        break parse;
                    }
                }
            }

            // The outer and the inner algorithm must agree.
            if ((rc = identifyAlgorithm(certFields[1], certFields[2], intOut, intOut2)) != 0) {
                break parse;
            }
            int algorithm = intOut[0];
            int algorithmSub = intOut2[0];
            if ((rc = identifyAlgorithm(signedFields[2], signedFields[3], intOut, intOut2)) != 0) {
                break parse;
            }
            if (intOut[0] != algorithm || intOut2[0] != algorithmSub) {
                rc = -1803;
                break parse;
            }

            ByteRange signatureBits = certFields[3];
            StringTable[] signatureOut = new StringTable[1];
            signatureCopy: {
                if (signatureBits == null) {
                    rc = -1590;
                } else {
                    tableOut[0] = null;
                    // Only algorithm ids 0 and 2 are accepted for the signature. Any other id
                    // gives -1596 before a table is allocated.
                    switch (algorithm) {
                        case 0:
                        case 2: {
                            String algorithmName = algorithmText;
                            break;
                        }
                        default:
                            rc = -1596;
                            break signatureCopy;
                    }
                    // The signature bits are copied into a fresh single-slot table. After the
                    // placeholder allocated at the start is freed, this table takes its place in
                    // the state.
                    if (allocTable(signatureOut, 1) != 0) {
                        rc = -1591;
                    } else {
                        StringTable table = signatureOut[0];
                        copyRange(table.entries[0], signatureBits);
                        tableOut[0] = table;
                        rc = 0;
                    }
                }
            }
            if (rc != 0) {
                break parse;
            }
            state.algorithmId = algorithm;
            state.algorithmSubId = algorithmSub;
            freeTable(state.signature);
            state.signature = tableOut[0];
            copyRange(state.publicKeyBits.entries[0], signedFields[10]);

            // The public key comes from signed fields 8 (algorithm), 9 (parameters) and 10 (key
            // bits). All three range objects must exist, otherwise -1520.
            ByteRange keyAlgorithm = signedFields[8];
            ByteRange keyParams = signedFields[9];
            ByteRange keyData = signedFields[10];
            int[] algorithmOut = new int[1];
            StringTable[] keyOut = new StringTable[1];
            publicKeyParse: {
                if (keyAlgorithm != null && keyParams != null && keyData != null) {
                    tableOut[0] = null;
                    int keyRc;
                    // lookupAlgorithmId resolves the key algorithm, with 32 passed as its second
                    // argument. If it fails, its code is returned unchanged.
                    if ((keyRc = lookupAlgorithmId(keyAlgorithm, 32, algorithmOut)) == 0) {
                        int keyType;
                        int paramSlots;
                        int keySlots;
                        int paramEntries;
                        String paramSchema;
                        int paramError;
                        int keyEntries;
                        String keySchema;
                        int keyIndex;
                        int keyError;
                        // Each supported key id sets the table size (paramSlots + keySlots), how
                        // many entries each schema yields, and the slot where key entries start.
                        // Id 48 allocates 10 slots, fills slots 0 onward from the parameters and
                        // slots 6 onward from the key data; id 64 uses 3 slots with the key
                        // starting at slot 1. Unlisted ids give -1530.
                        switch (algorithmOut[0]) {
                            case 37:
                                keyType = 2;
                                paramSlots = 1;
                                keySlots = 4;
                                paramEntries = 1;
                                paramSchema = paramsSchema37;
                                paramError = -1526;
                                keyEntries = 5;
                                keyIndex = 0;
                                keySchema = keySchema37;
                                keyError = -1527;
                                break;
                            case 46:
                                keyType = 2;
                                paramSlots = 3;
                                keySlots = 4;
                                paramEntries = 4;
                                paramSchema = paramsSchema46;
                                paramError = -1526;
                                keyEntries = 1;
                                keyIndex = 3;
                                keySchema = keySchema46;
                                keyError = -1527;
                                break;
                            case 48:
                                keyType = 1;
                                paramSlots = 6;
                                keySlots = 4;
                                paramEntries = 8;
                                paramSchema = paramsSchema48;
                                paramError = -1524;
                                keyEntries = 1;
                                keyIndex = 6;
                                keySchema = keySchema48;
                                keyError = -1525;
                                break;
                            case 64:
                                keyType = 0;
                                paramSlots = 1;
                                keySlots = 2;
                                paramEntries = 1;
                                paramSchema = paramsSchema64;
                                paramError = -1522;
                                keyEntries = 3;
                                keySchema = keySchema64;
                                keyIndex = 1;
                                keyError = -1523;
                                break;
                            default:
                                rc = -1530;
                                break publicKeyParse;
                        }
                        if (allocTable(keyOut, paramSlots + keySlots) != 0) {
                            rc = -1521;
                        } else {
                            StringTable key = keyOut[0];
                            // Parameters are parsed only when their data exists, so absent
                            // parameters are not an error for public keys. A failure in either
                            // schema keeps its specific code, and the half-filled table is freed.
                            if (keyParams.data != null && parseFields(keyParams.data, keyParams.offset,
                                    keyParams.length, paramSchema, paramEntries, key.entries, 0) != 0) {
                                keyRc = paramError;
                            } else if (parseFields(keyData.data, keyData.offset, keyData.length, keySchema,
                                    keyEntries, key.entries, keyIndex) != 0) {
                                keyRc = keyError;
                            }
                            tableOut[0] = key;
                            intOut[0] = keyType;
                            if (keyRc != 0) {
                                freeTable(key);
                                tableOut[0] = null;
                            }
                            rc = keyRc;
                        }
                    } else {
                        rc = keyRc;
                    }
                } else {
                    rc = -1520;
                }
            }
            if (rc != 0) {
                break parse;
            }
            // keyType is 0, 1 or 2, as set by the switch above.
            state.publicKey = tableOut[0];
            state.keyType = intOut[0];

            // For the issuer, parseIntoTable records the raw element in state.issuer, and
            // unwrapContent then narrows offsetOut and lengthOut to its content. The content is
            // decoded into a name only when it is non-empty.
            getRangeBytes(signedFields, 4, bytesOut, offsetOut, lengthOut);
            tableOut[0] = state.issuer;
            if ((rc = parseIntoTable(bytesOut[0], offsetOut[0], lengthOut[0], 0, 0, tableOut)) != 0
                    || (rc = unwrapContent(bytesOut[0], offsetOut[0], lengthOut[0], offsetOut, lengthOut)) != 0) {
                break parse;
            }
            if (bytesOut[0] != null && lengthOut[0] != 0) {
                if ((rc = parseName(bytesOut[0], offsetOut[0], lengthOut[0], nameOut)) != 0) {
                    break parse;
                }
                issuerName = nameOut[0];
                // Caller flag 0x1 skips checkName, so names are kept without that check.
                if ((flags & 1) == 0 && (rc = checkName(issuerName)) != 0) {
                    break parse;
                }
            }

            // The subject follows the same steps, from signed field 7 into state.subject.
            getRangeBytes(signedFields, 7, bytesOut, offsetOut, lengthOut);
            tableOut[0] = state.subject;
            if ((rc = parseIntoTable(bytesOut[0], offsetOut[0], lengthOut[0], 0, 0, tableOut)) != 0
                    || (rc = unwrapContent(bytesOut[0], offsetOut[0], lengthOut[0], offsetOut, lengthOut)) != 0) {
                break parse;
            }
            if (bytesOut[0] != null && lengthOut[0] != 0) {
                if ((rc = parseName(bytesOut[0], offsetOut[0], lengthOut[0], nameOut)) != 0) {
                    break parse;
                }
                subjectName = nameOut[0];
                if ((flags & 1) == 0 && (rc = checkName(subjectName)) != 0) {
                    break parse;
                }
            }

            // When both names exist and compareNames reports 0 in intOut, the names match and
            // state flag 0x1 is set. If either name is missing, the flag stays clear.
            if (issuerName != null && subjectName != null) {
                if ((rc = compareNames(issuerName, subjectName, intOut)) != 0) {
                    break parse;
                }
                if (intOut[0] == 0) {
                    state.flags |= 1;
                }
            }
            // Ownership of the names passes to the state. Nulling the locals keeps the cleanup's
            // freeName calls from reaching them.
            state.issuerName = issuerName;
            state.subjectName = subjectName;
            issuerName = null;
            subjectName = null;

            // Extensions are optional: an absent or empty field 13 leaves the preallocated
            // state.extensions table in place.
            getRangeBytes(signedFields, 13, bytesOut, offsetOut, lengthOut);
            if (bytesOut[0] != null && lengthOut[0] != 0) {
                if ((rc = parseNestedTable(bytesOut[0], offsetOut[0], lengthOut[0], tableOut, intOut,
                        errorOut)) != 0) {
                    break parse;
                }
                // Entries come in triples of name, critical flag and value, which is how the
                // extension loop further down reads them.
                ByteRange[] items = (extensions = tableOut[0]).entries;
                int itemCount = extensions.count;
                int swapped = 0;
                int[] order = new int[1];
                // Bubble sort of the entries, which come in groups of three.
                sortExtensions: {
                    // A count that is not a multiple of three gives -1420. With n triples, passes
                    // starts at n - 1, and each pass compares that many neighbouring pairs, one
                    // fewer each time as the largest name settles at the end; for 4 triples the
                    // first pass compares triples 0-1, 1-2 and 2-3. A pass without swaps ends the
                    // sort early, and one triple or none needs no comparison.
                    if (items != null && itemCount % 3 == 0) {
                        int passes;
                        if ((passes = itemCount / 3 - 1) > 0) {
                            do {
                                int index = 0;
                                int pairs = passes;
                                do {
                                    ByteRange first = items[index];
                                    ByteRange second = items[index + 3];
                                    int compareRc;
                                    if ((compareRc = compareRanges(first, second, order)) != 0) {
                                        rc = compareRc;
                                        break sortExtensions;
                                    }
                                    // compareRanges reports 1 in order when the first name sorts
                                    // after the second. All three entries of both triples are
                                    // swapped, so each name keeps its own flag and value.
                                    if (order[0] == 1) {
                                        items[index] = second;
                                        items[index + 3] = first;
                                        ByteRange middle = items[index + 1];
                                        items[index + 1] = items[index + 4];
                                        items[index + 4] = middle;
                                        ByteRange last = items[index + 2];
                                        items[index + 2] = items[index + 5];
                                        items[index + 5] = last;
                                        swapped = 1;
                                    }
                                    index += 3;
                                } while (--pairs != 0);
                                if (swapped == 0) {
                                    break;
                                }
                                swapped = 0;
                            } while (--passes != 0);
                        }
                        rc = 0;
                    } else {
                        rc = -1420;
                    }
                }
                if (rc != 0) {
                    break parse;
                }
                // The sorted table replaces the placeholder, and nulling the local keeps cleanup
                // from freeing it.
                freeTable(state.extensions);
                state.extensions = extensions;
                extensions = null;
            }

            ByteRange fromRange = signedFields[5];
            ByteRange toRange = signedFields[6];
            int[] fromTime = state.validFromTime;
            int[] toTime = state.validToTime;
            byte[] tag = new byte[1];
            int[] headerLen = new int[1];
            int[] valueLen = new int[1];
            int timeRc;
            // Each validity field is read as a tagged element: the tag picks a format through
            // timeFormatOf, and the value starts headerLen bytes into the range. A format of 0 for
            // either time gives -1475, and the end time is decoded only after the start time
            // succeeded.
            if ((timeRc = readElementHeader(fromRange, tag, headerLen, valueLen)) == 0) {
                byte[] fromData = fromRange.data;
                int fromOff = fromRange.offset + headerLen[0];
                int fromLen = valueLen[0];
                int fromFormat = timeFormatOf(tag[0]);
                if ((timeRc = readElementHeader(toRange, tag, headerLen, valueLen)) == 0) {
                    byte[] toData = toRange.data;
                    int toOff = toRange.offset + headerLen[0];
                    int toLen = valueLen[0];
                    int toFormat = timeFormatOf(tag[0]);
                    if (fromFormat != 0 && toFormat != 0) {
                        if ((timeRc = decodeTime(fromData, fromOff, fromLen, fromTime, fromFormat)) == 0) {
                            timeRc = decodeTime(toData, toOff, toLen, toTime, toFormat);
                        }
                    } else {
                        timeRc = -1475;
                    }
                }
            }
            rc = timeRc;
            if (rc != 0) {
                break parse;
            }

            // 1 = valid now, 2 = not yet valid, 3 = expired
            int[] now = new int[8];
            // compareTimes returns 1 when its first argument is later and -1 when it is earlier. A
            // start after now gives state 2; otherwise an end before now gives 3; any other result
            // gives 1. If the current time cannot be read, its code aborts the parse.
            intOut[0] = 0;
            int nowRc;
            if ((nowRc = readCurrentTime(now)) == 0) {
                if (compareTimes(state.validFromTime, now) == 1) {
                    intOut[0] = 2;
                } else if (compareTimes(state.validToTime, now) == -1) {
                    intOut[0] = 3;
                } else {
                    intOut[0] = 1;
                }
            }
            rc = nowRc;
            if (rc != 0) {
                break parse;
            }
            state.validityState = intOut[0];
            // Any state other than 1 sets state flag 0x2 but is not itself an error.
            if (intOut[0] != 1) {
                state.flags |= 2;
            }

            // Field 4 holds the encoded private key, which SecretDecoder decodes with the caller's
            // verifyKey into bytesOut and lengthOut. A missing field gives -1806, and a decode
            // failure gives -1807.
            if (needsPrivateKey != 0) {
                ByteRange keyField;
                if ((keyField = containerFields[4]) == null) {
                    rc = -1806;
                    break parse;
                }
                if (SecretDecoder.decode(keyField.data, keyField.offset, keyField.length, verifyKey,
                        verifyKeyLen, bytesOut, lengthOut) != 0) {
                    rc = -1807;
                    break parse;
                }
                byte[] keyBytes = bytesOut[0];
                int keyLen = lengthOut[0];
                int privateType = 0;
                int typeFlags = 0;
                int[] privateAlgorithmOut = new int[1];
                StringTable[] privateOut = new StringTable[1];
                StringTable privateKey = null;
                privateKeyParse: {
                    if (keyBytes == null) {
                        rc = -1560;
                    } else {
                        tableOut[0] = null;
                        int allocRc;
                        // The key wrapper yields 6 entries into 4 slots: slot 1 is the algorithm,
                        // slot 2 the parameters, slot 3 the key data.
                        if ((allocRc = allocTable(privateOut, 4)) != 0) {
                            rc = allocRc;
                        } else {
                            StringTable wrapper = privateOut[0];
                            ByteRange[] wrapperFields = wrapper.entries;
                            int parseRc;
                            if ((parseRc = parseFields(keyBytes, 0, keyLen, privateKeySchema, 6, wrapperFields,
                                    0)) != 0) {
                                rc = parseRc;
                            } else {
                                ByteRange privateParams = wrapperFields[2];
                                ByteRange privateData = wrapperFields[3];
                                int keyRc;
                                // Here the lookup is called with 64 rather than 32, and only ids
                                // 46, 48 and 64 are accepted. Id 37, which public keys allow,
                                // gives -1568 here.
                                if ((keyRc = lookupAlgorithmId(wrapperFields[1], 64, privateAlgorithmOut)) == 0) {
                                    int slots;
                                    int paramEntries;
                                    String paramSchema;
                                    int paramError;
                                    int keyEntries;
                                    int keyIndex;
                                    String keySchema;
                                    int keyError;
                                    // Slot layout follows the public-key pattern. For id 48,
                                    // parameters fill slots 0 onward and the four key entries go
                                    // from slot 6 in a 9-slot table; for id 64, ten key entries go
                                    // from slot 1 into 10 slots.
                                    switch (privateAlgorithmOut[0]) {
                                        case 46:
                                            privateType = 2;
                                            slots = 6;
                                            typeFlags = -2080374784;
                                            paramEntries = 4;
                                            paramSchema = paramsSchema46;
                                            paramError = -1563;
                                            keyEntries = 4;
                                            keyIndex = 3;
                                            keySchema = privateKeySchema46;
                                            keyError = -1564;
                                            break;
                                        case 48:
                                            privateType = 1;
                                            slots = 9;
                                            typeFlags = 134217728;
                                            paramEntries = 8;
                                            paramSchema = paramsSchema48;
                                            paramError = -1565;
                                            keyEntries = 4;
                                            keyIndex = 6;
                                            keySchema = privateKeySchema48;
                                            keyError = -1566;
                                            break;
                                        case 64:
                                            privateType = 0;
                                            slots = 10;
                                            typeFlags = -1140850688;
                                            paramEntries = 1;
                                            paramSchema = paramsSchema64;
                                            paramError = -1561;
                                            keyEntries = 10;
                                            keyIndex = 1;
                                            keySchema = privateKeySchema64;
                                            keyError = -1562;
                                            break;
                                        default:
                                            rc = -1568;
                                            break privateKeyParse;
                                    }
                                    if (allocTable(privateOut, slots) != 0) {
                                        rc = -1567;
                                        break privateKeyParse;
                                    }
                                    privateKey = privateOut[0];
                                    // Ids 46 and 48 require parameters, so their absence gives the
                                    // parameter error; for id 64 the parameters are optional.
                                    if (privateParams.data == null && (privateType == 2 || privateType == 1)) {
                                        keyRc = paramError;
                                    } else if (privateParams.data != null && parseFields(privateParams.data,
                                            privateParams.offset, privateParams.length, paramSchema, paramEntries,
                                            privateKey.entries, 0) != 0) {
                                        keyRc = paramError;
                                    } else if (parseFields(privateData.data, privateData.offset,
                                            privateData.length, keySchema, keyEntries, privateKey.entries,
                                            keyIndex) != 0) {
                                        keyRc = keyError;
                                    } else {
                                        // Copy the entries out of the decoded buffer, which is wiped below.
                                        int count = privateKey.count;
                                        ByteRange[] entries = privateKey.entries;
                                        byte[][] copies = new byte[count][];
                                        int left = count;
                                        int index = 0;
                                        do {
                                            ByteRange entry;
                                            byte[] data;
                                            if ((data = (entry = entries[index]).data) != null) {
                                                int entryOff = entry.offset;
                                                int entryLen;
                                                byte[] copy = new byte[entryLen = entry.length];
                                                System.arraycopy(data, entryOff, copy, 0, entryLen);
                                                copies[index] = copy;
                                            }
                                            index++;
                                        } while (--left != 0);
                                        // Copying runs in two passes, so every range is read
                                        // before any is rewritten. Each entry keeps its length and
                                        // gets offset 0 in its own array, while entries with no
                                        // data receive null.
                                        left = count;
                                        index = 0;
                                        do {
                                            ByteRange entry;
                                            (entry = entries[index]).data = copies[index++];
                                            entry.offset = 0;
                                        } while (--left != 0);
                                        privateKey.flags |= 1;
                                        keyRc = 0;
                                    }
                                }
                                // The wrapper table is freed whether or not the key parsed,
                                // because its ranges point into keyBytes.
                                freeTable(wrapper);
                                tableOut[0] = privateKey;
                                intOut[0] = privateType;
                                bitsOut[0] = typeFlags | 1;
                                if (keyRc != 0) {
                                    freeTable(privateKey);
                                    tableOut[0] = null;
                                }
                                rc = keyRc;
                            }
                        }
                    }
                }
                // The decoded key bytes are overwritten on success and on failure alike, using the
                // length the decoder reported. Only the copies made above survive.
                wipeBytes(keyBytes, 0, lengthOut[0]);
                if (rc != 0) {
                    break parse;
                }
                // A decoded private key sets state flag 0x8.
                state.privateKey = tableOut[0];
                state.flags |= 8;
            }

            // Extension checks run only with caller flag 0x2. The loop walks the sorted triples,
            // counting remaining down, and records in unsupportedCritical whether any critical
            // extension was skipped.
            if ((flags & 2) != 0) {
                int index = 0;
                int unsupportedCritical = 0;
                int[] idOut = new int[1];
                int[] valueOut = new int[1];
                StringTable[] extensionOut = new StringTable[1];
                intOut[0] = 0;
                StringTable list;
                ByteRange[] listEntries;
                int remaining;
                int extensionRc;
                if ((list = state.extensions) != null && (listEntries = list.entries) != null
                        && (remaining = list.count / 3) > 0) {
                    extensionLoop: while (true) {
                        // The loop ends normally only after all triples are handled, and only then
                        // is unsupportedCritical published through intOut.
                        if (remaining == 0) {
                            intOut[0] = unsupportedCritical;
                            extensionRc = 0;
                            break;
                        }
                        int flagRc;
                        // The middle entry of the triple is read as the critical flag; a nonzero
                        // result is treated as critical.
                        if ((flagRc = readFlag(list, index + 1, idOut)) != 0) {
                            extensionRc = flagRc;
                            break;
                        }
                        int isCritical = idOut[0];
                        ByteRange extensionName = listEntries[index];
                        // The name is compared with 22 names packed in packedNames. For position
                        // i, the offset comes from extensionNameOffsets, the length byte sits two
                        // chars after it, and the name starts at the third. If nothing matches,
                        // namesLeft reaches 0 and the id stays -1; otherwise extensionIds at the
                        // matching position gives the id.
                        int namesLeft = 22;
                        int namePos = 0;
                        int lookupRc;
                        if (extensionName == null) {
                            lookupRc = -2510;
                        } else {
                            idOut[0] = -1;
                            byte[] nameData = extensionName.data;
                            int nameOff = extensionName.offset;
                            int nameLen = extensionName.length;
                            if (nameData != null && nameLen > 0) {
                                do {
                                    int nameOffset = extensionNameOffsets[namePos];
                                    int nameLength = (byte) packedNames.charAt(nameOffset + 2) & 0xff;
                                    if (compareToPacked(nameData, nameOff, nameLen, packedNames, nameOffset + 3,
                                            nameLength) == 0) {
                                        break;
                                    }
                                    namePos++;
                                } while (--namesLeft != 0);
                                if (namesLeft != 0) {
                                    idOut[0] = extensionIds[namePos];
                                }
                                lookupRc = 0;
                            } else {
                                lookupRc = -2850;
                            }
                        }
                        // A missing or empty name range is an error that stops the loop, while an
                        // unknown name is not.
                        if (lookupRc != 0) {
                            extensionRc = lookupRc;
                            break;
                        }
                        // index and remaining advance before the id is examined, so each continue
                        // below moves straight to the next triple. An unknown id only matters when
                        // it is critical.
                        int extensionId = idOut[0];
                        int valueIndex = index + 2;
                        index += 3;
                        remaining--;
                        if (extensionId < 0) {
                            if (isCritical != 0) {
                                unsupportedCritical = 1;
                            }
                            continue;
                        }
                        StringTable target;
                        String schema;
                        int entryCount;
                        int slotCount;
                        int bit;
                        // Each handled id names the state table to replace, its schema, how many
                        // entries the schema yields, the table size, and the bit recorded in
                        // extensionMask once the value has parsed. Ids 20 and 21 share one schema
                        // but keep separate tables and bits.
                        switch (extensionId) {
                            case 17:
                                target = state.extension17;
                                schema = extensionSchema17;
                                entryCount = 1;
                                slotCount = 1;
                                bit = 512;
                                break;
                            case 18:
                                target = state.extension18;
                                schema = extensionSchema18;
                                entryCount = 1;
                                slotCount = 1;
                                bit = 256;
                                break;
                            case 20:
                            case 21:
                                if (extensionId == 20) {
                                    target = state.extension20;
                                    bit = 64;
                                } else {
                                    target = state.extension21;
                                    bit = 32;
                                }
                                schema = extensionSchema20;
                                entryCount = 1;
                                slotCount = 1;
                                break;
                            case 22:
                                target = state.extension22;
                                schema = extensionSchema22;
                                entryCount = 3;
                                slotCount = 2;
                                bit = 16;
                                break;
                            case 30:
                                target = state.extension30;
                                schema = extensionSchema30;
                                entryCount = 3;
                                slotCount = 2;
                                bit = 8;
                                break;
                            case 31:
                                target = state.extension31;
                                schema = extensionSchema31;
                                entryCount = 1;
                                slotCount = 1;
                                bit = 1;
                                break;
                            case 32:
                                target = state.extension32;
                                schema = extensionSchema32;
                                entryCount = 1;
                                slotCount = 1;
                                bit = 128;
                                break;
                            case 34:
                                target = state.extension34;
                                schema = extensionSchema34;
                                entryCount = 4;
                                slotCount = 3;
                                bit = 1024;
                                break;
                            case 35:
                                target = state.extension35;
                                schema = extensionSchema35;
                                entryCount = 3;
                                slotCount = 2;
                                bit = 4;
                                break;
                            case 36:
                                target = state.extension36;
                                schema = extensionSchema36;
                                entryCount = 1;
                                slotCount = 1;
                                bit = 2;
                                break;
                            // Id 49 is skipped without touching unsupportedCritical, even when
                            // critical. Any other recognised id without a case is treated like an
                            // unknown one.
                            case 49:
                                continue;
                            default:
                                if (isCritical != 0) {
                                    unsupportedCritical = 1;
                                }
                                continue;
                        }
                        // extensionOut starts with the state's current table, so that table can be
                        // freed once its replacement has parsed.
                        extensionOut[0] = target;

                        StringTable[] parsedOut = new StringTable[1];
                        int valueRc;
                        if (list != null && schema != null) {
                            ByteRange[] listItems;
                            if ((listItems = list.entries) == null) {
                                valueRc = -1;
                            } else if (valueIndex >= list.count) {
                                valueRc = -2;
                            } else {
                                ByteRange value;
                                if ((value = listItems[valueIndex]) != null && value.data != null) {
                                    StringTable[] freshOut = new StringTable[1];
                                    parsedOut[0] = null;
                                    int allocRc;
                                    int parseRc;
                                    if ((allocRc = allocTable(freshOut, slotCount)) != 0) {
                                        parseRc = allocRc;
                                    } else {
                                        StringTable fresh = freshOut[0];
                                        if (parseFields(value.data, value.offset, value.length, schema, entryCount,
                                                fresh.entries, 0) != 0) {
                                            freeTable(fresh);
                                            parseRc = -2855;
                                        } else {
                                            parsedOut[0] = fresh;
                                            parseRc = 0;
                                        }
                                    }
                                    if (parseRc != 0) {
                                        valueRc = parseRc;
                                    } else {
                                        // The old table is freed only after the new one has
                                        // parsed, so a failure leaves the state's previous table
                                        // in place. The second switch below stores the new table
                                        // back into the matching state field.
                                        if (extensionOut[0] != null) {
                                            freeTable(extensionOut[0]);
                                        }
                                        extensionOut[0] = parsedOut[0];
                                        valueRc = 0;
                                    }
                                } else {
                                    valueRc = -1;
                                }
                            }
                        } else {
                            valueRc = -1;
                        }
                        if (valueRc != 0) {
                            extensionRc = valueRc;
                            break;
                        }

                        switch (extensionId) {
                            case 17:
                                state.extension17 = extensionOut[0];
                                break;
                            case 18: {
                                state.extension18 = extensionOut[0];
                                ByteRange bitRange = extensionOut[0].entries[0];
                                byte[] bitData = bitRange.data;
                                int bitPos = bitRange.offset;
                                int bitLen = bitRange.length;
                                int bitValue = 0;
                                valueOut[0] = 0;
                                int bitRc;
                                // The value must be a bit string of at most 4 content bytes, with
                                // at most 7 unused bits; empty content is valid only with 0 unused
                                // bits. At most 9 significant bits are accepted: two bytes with 7
                                // unused give 16 - 7 = 9 and pass, while three bytes with 7 unused
                                // give 17 and fail with -2838. The first content byte lands in the
                                // top byte of the int.
                                if (bitData != null && bitLen > 0) {
                                    int bytesLeft;
                                    if ((bytesLeft = bitLen - 1) > 4) {
                                        bitRc = -2838;
                                    } else {
                                        int unusedBits;
                                        if ((unusedBits = bitData[bitPos++] & 0xff) > 7) {
                                            bitRc = -2837;
                                        } else if (bytesLeft == 0) {
                                            bitRc = unusedBits != 0 ? -2837 : 0;
                                        } else if ((bytesLeft << 3) - unusedBits <= 9) {
                                            int shift = 24;
                                            for (; bytesLeft != 0; bytesLeft--) {
                                                bitValue |= (bitData[bitPos++] & 0xff) << shift;
                                                shift -= 8;
                                            }
                                            valueOut[0] = bitValue & ~unusedBits;
                                            bitRc = 0;
                                        } else {
                                            bitRc = -2838;
                                        }
                                    }
                                } else {
                                    bitRc = -2836;
                                }
                                if (bitRc != 0) {
                                    extensionRc = bitRc;
                                    break extensionLoop;
                                }
                                // Bit 0x1 of extension18Bits records that the extension was parsed
                                // and bit 0x2 that it was critical. The decoded bits occupy the
                                // high end of the int, clear of these two.
                                state.extension18Bits = valueOut[0] | 1;
                                if (isCritical != 0) {
                                    state.extension18Bits |= 2;
                                }
                                break;
                            }
                            case 20:
                                state.extension20 = extensionOut[0];
                                break;
                            case 21:
                                state.extension21 = extensionOut[0];
                                break;
                            case 22: {
                                // extension22Flags gets 0x2 when critical and 0x1 when the flag in
                                // entry 0 is set. extension22Value holds the integer from entry 1,
                                // or -1 when that entry is absent or empty. A table with fewer
                                // than two entries gives -2.
                                if (isCritical != 0) {
                                    state.extension22Flags = 2;
                                } else {
                                    state.extension22Flags = 0;
                                }
                                state.extension22 = extensionOut[0];
                                int firstRc;
                                if ((firstRc = readFlag(extensionOut[0], 0, idOut)) != 0) {
                                    extensionRc = firstRc;
                                    break extensionLoop;
                                }
                                if (idOut[0] != 0) {
                                    state.extension22Flags |= 1;
                                }
                                StringTable parsed = extensionOut[0];
                                ByteRange[] parsedItems;
                                int limitRc;
                                if (parsed != null && (parsedItems = parsed.entries) != null) {
                                    if (1 >= parsed.count) {
                                        limitRc = -2;
                                    } else {
                                        idOut[0] = 0;
                                        ByteRange limit;
                                        if ((limit = parsedItems[1]) != null && limit.data != null
                                                && limit.length > 0) {
                                            idOut[0] = 1;
                                            limitRc = decodeInteger(limit.data, limit.offset, limit.length,
                                                    valueOut);
                                        } else {
                                            limitRc = 0;
                                        }
                                    }
                                } else {
                                    limitRc = -1;
                                }
                                if (limitRc != 0) {
                                    extensionRc = limitRc;
                                    break extensionLoop;
                                }
                                if (idOut[0] == 0) {
                                    state.extension22Value = -1;
                                    break;
                                }
                                state.extension22Value = valueOut[0];
                                break;
                            }
                            case 30:
                                state.extension30 = extensionOut[0];
                                break;
                            case 31:
                                state.extension31 = extensionOut[0];
                                break;
                            case 32:
                                state.extension32 = extensionOut[0];
                                break;
                            case 34:
                                state.extension34 = extensionOut[0];
                                break;
                            case 35:
                                state.extension35 = extensionOut[0];
                                break;
                            case 36: {
                                state.extension36 = extensionOut[0];
                                int[] repeatErrorOut = new int[1];
                                int[] purposeCountOut = new int[1];
                                StringTable[] purposesOut = new StringTable[1];
                                ByteRange purposeRange;
                                int purposeRc;
                                // An absent or empty value leaves the purpose bits unchanged but
                                // still marks the extension as present.
                                if ((purposeRange = state.extension36.entries[0]).data != null
                                        && purposeRange.length > 0) {
                                    int repeatRc;
                                    int listRc;
                                    // The value is split into a repeated list of identifiers. A
                                    // failure becomes -1385, with the helper's own code kept in
                                    // repeatErrorOut.
                                    if ((repeatRc = parseRepeated(purposeRange.data, purposeRange.offset,
                                            purposeRange.length, purposeListSchema, 1, 1, purposesOut,
                                            purposeCountOut)) == 0) {
                                        listRc = repeatRc;
                                    } else {
                                        repeatErrorOut[0] = repeatRc;
                                        listRc = -1385;
                                    }
                                    if (listRc != 0) {
                                        purposeRc = listRc;
                                    } else {
                                        StringTable purposes = purposesOut[0];
                                        if (purposeCountOut[0] > 0) {
                                            ByteRange[] purposeItems = purposes.entries;
                                            int purposesLeft = purposeCountOut[0];
                                            int next = 0;
                                            int[] purposeId = new int[1];
                                            int loopRc;
                                            while (true) {
                                                if (purposesLeft <= 0) {
                                                    loopRc = 0;
                                                    break;
                                                }
                                                ByteRange item = purposeItems[next++];
                                                // Each item is compared with 14 purpose names in
                                                // packedNames, using purposeNameOffsets and the same
                                                // length-byte layout as the extension names. An
                                                // unmatched item keeps id -1 and is ignored.
                                                int left = 14;
                                                int pos = 0;
                                                int itemRc;
                                                if (item == null) {
                                                    itemRc = -2510;
                                                } else {
                                                    purposeId[0] = -1;
                                                    byte[] itemData = item.data;
                                                    int itemOff = item.offset;
                                                    int itemLen = item.length;
                                                    if (itemData != null && itemLen > 0) {
                                                        do {
                                                            int nameOffset = purposeNameOffsets[pos];
                                                            int nameLength = (byte) packedNames.charAt(nameOffset + 2)
                                                                    & 0xff;
                                                            if (compareToPacked(itemData, itemOff, itemLen,
                                                                    packedNames, nameOffset + 3, nameLength) == 0) {
                                                                break;
                                                            }
                                                            pos++;
                                                        } while (--left != 0);
                                                        if (left != 0) {
                                                            purposeId[0] = purposeIds[pos];
                                                        }
                                                        itemRc = 0;
                                                    } else {
                                                        itemRc = -2850;
                                                    }
                                                }
                                                if (itemRc != 0) {
                                                    loopRc = itemRc;
                                                    break;
                                                }
                                                byte lastByte;
                                                // For a matched item, a last encoded byte from 1 to
                                                // 16 selects bit lastByte - 1 of extension36Bits, so
                                                // a last byte of 3 sets 0x4. The top bit of
                                                // extension36Flags records that at least one such
                                                // bit was set.
                                                if (purposeId[0] >= 0
                                                        && (lastByte = item.data[item.offset + item.length - 1]) > 0
                                                        && lastByte <= 16) {
                                                    state.extension36Bits |= 1 << (lastByte - 1);
                                                    state.extension36Flags |= 0x80000000;
                                                }
                                                purposesLeft--;
                                            }
                                            // The temporary purpose list is freed on both paths;
                                            // only the bits survive.
                                            freeTable(purposes);
                                            purposeRc = loopRc;
                                        } else {
                                            freeTable(purposes);
                                            purposeRc = 0;
                                        }
                                    }
                                } else {
                                    purposeRc = 0;
                                }
                                if (purposeRc != 0) {
                                    extensionRc = purposeRc;
                                    break extensionLoop;
                                }
                                // Bit 0x1 marks the extension as parsed and bit 0x2 as critical.
                                state.extension36Flags |= 1;
                                if (isCritical != 0) {
                                    state.extension36Flags |= 2;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Only extensions that reached this point set their bit; unknown, skipped
                        // or failed ones leave extensionMask unchanged.
                        state.extensionMask |= bit;
                    }
                } else {
                    extensionRc = 0;
                }
                // Caller flag 0x8 turns any extension error into success, keeping whatever was
                // parsed before it. Without an error, a skipped critical extension gives -1810
                // unless caller flag 0x4 allows it.
                rc = extensionRc;
                if (extensionRc != 0) {
                    if ((flags & 8) != 0) {
                        rc = 0;
                    }
                } else if (intOut[0] != 0 && (flags & 4) == 0) {
                    rc = -1810;
                }
            }
        }

        // Temporary tables and names are released here on every path. Those moved into the state
        // were nulled earlier, so these calls never reach them.
        freeTable(container);
        freeTable(certificate);
        freeTable(signedPart);
        freeName(issuerName);
        freeName(subjectName);
        freeTable(extensions);
        // On failure, the partly filled state is released with freeState, and result[0] is set
        // back to null.
        result[0] = state;
        if (rc == 0) {
            return rc;
        }
        result[0] = null;
        freeState(state);
        return rc;
    }
}
