/*
 * Checks certificate chains held as arrays of Frame objects and builds subject or key-identifier
 * lists from chains recorded in a Table. chainStatus is the core check: it completes or looks up
 * the top of a chain in the Table, then runs issuer-linkage, signature, basic-constraint and
 * validity passes, and ORs their findings into one status word. verifyChain turns that word into a
 * single error code or a small status, and checkPathAt runs chainStatus on a path stored in the
 * Table. findCandidate picks a Table path by key type, usage and names and accepts it only when
 * checkPathAt reports a clean status. Table paths are linked lists in table.links: links[t] is the
 * next link toward the root (-1 at the end), links[t+3] is the index into table.entries, and
 * links[t+4] is the number of links above t.
 */
package crypto.ssl;

public final class BufferPool {
    private static int[] codes;
    private static String label;
    private static String title;
    private static String caption;
    private static String note;
    private static int[] values;

    /**
     * Returns 0 or an error code, and writes the status word to out_status. Bit 1 means something
     * was flagged; the other bits record each finding. frames[0] is the leaf and frames[len-1] is
     * the top. chainMode bits 4, 8, 0x10 and 0x20 each skip one pass, bit 2 skips the store lookup
     * of a self-signed top, and bit 1 also checks issuers against the current time.
     */
    private static int chainStatus(Frame[] frames, int len, int chainMode, int[] out_status, Table storeAuthorities, int[] out_storeStatusOrIndex) {
        // One-element arrays act as out-parameters for the callees.
        Frame[][] tmpBuildPath = new Frame[1][];
        int[] storeMatched = new int[1];
        int[] tmpBuildCount = new int[1];
        int[] storeIdx = new int[1];
        int ws;
        int status;

        if (frames == null || out_status == null)
            return -1;
        if (len <= 0)
            return -2;

        // -1 tells the caller that no store entry was used. It is replaced only by the index of a
        // built chain or a matched root.
        if (out_storeStatusOrIndex != null)
            out_storeStatusOrIndex[0] = -1;

        Frame[] path = frames;
        int pathLen = len;
        status = 0;
        Frame last = frames[len - 1];

        if ((last.statusFlags & 1) == 0) {
            // the chain does not end in a self-signed certificate: complete it from the store
            if (storeAuthorities == null) {
                // 256 marks a chain that could not be completed. verifyChain maps it to -13.
                status = 256;
            } else {
                // An error from findIssuerChain is returned at once, and out_status is left as the
                // caller set it.
                if ((ws = findIssuerChain(frames, len, storeAuthorities, storeIdx, tmpBuildPath, tmpBuildCount)) != 0)
                    return ws;
                int found = storeIdx[0];
                if (found < 0) {
                    status = 256;
                } else {
                    // From here on, every pass checks the completed path rather than the caller's
                    // frames.
                    path = tmpBuildPath[0];
                    pathLen = tmpBuildCount[0];
                    if (out_storeStatusOrIndex != null)
                        out_storeStatusOrIndex[0] = found;
                }
            }
        } else {
            // Bit 4 marks the top as found in the store. It is cleared first, so a mark left by an
            // earlier call does not survive a failed lookup.
            last.statusFlags &= ~4;
            if ((chainMode & 2) == 0) {
                if (storeAuthorities != null && storeAuthorities.count > 0) {
                    // look the self-signed root up among the store's authorities
                    lookup: {
                        if (last == null || storeAuthorities == null) {
                            ws = -1920;
                            break lookup;
                        }
                        storeMatched[0] = 0;
                        storeIdx[0] = -1;
                        // The do-while below needs a positive count. The guard above already
                        // ensures it, so -1921 never comes from this path.
                        int remaining = storeAuthorities.count;
                        if (remaining <= 0) {
                            ws = -1921;
                            break lookup;
                        }
                        // Only the first issuer and subject entries are compared, on both the top
                        // frame and each store authority.
                        ByteRange issuer = last.issuer.entries[0];
                        ByteRange subject = last.subject.entries[0];
                        int i = 0;
                        ws = 0;
                        do {
                            // order holds link indices. The Frame sits at entries[links[link+3]],
                            // and the returned index is the link, not the entry.
                            int link = storeAuthorities.order[i];
                            Frame authority = storeAuthorities.entries[storeAuthorities.links[link + 3]];
                            ByteRange authorityIssuer = authority.issuer.entries[0];
                            if (compareBytes(issuer.data, issuer.offset, issuer.length, authorityIssuer.data, authorityIssuer.offset, authorityIssuer.length) == 0) {
                                ByteRange authoritySubject = authority.subject.entries[0];
                                if (compareBytes(subject.data, subject.offset, subject.length, authoritySubject.data, authoritySubject.offset, authoritySubject.length) == 0) {
                                    storeMatched[0] = 1;
                                    storeIdx[0] = link;
                                    break;
                                }
                            }
                            i++;
                        } while (--remaining != 0);
                    }
                    if (ws != 0)
                        return ws;
                    if (storeMatched[0] != 1) {
                        if ((chainMode & 2) == 0)
                            status = 2;
                    } else {
                        if (out_storeStatusOrIndex != null)
                            out_storeStatusOrIndex[0] = storeIdx[0];
                        last.statusFlags |= 4;
                    }
                } else {
                    // A self-signed top with no usable store also gets status 2, as an unmatched
                    // root does when the lookup runs.
                    status = 2;
                }
            }
        }

        int chainFlags = 0;
        int result;
        // Each pass leaves the block with result set to its error. Otherwise combined collects the
        // flags of every pass that ran.
        check: {
            if (path == null) {
                result = -1;
                break check;
            }
            if (pathLen <= 0) {
                result = -2;
                break check;
            }
            int combined = 0;

            // issuer linkage between neighbouring certificates
            if ((chainMode & 4) == 0) {
                int[] issuedBy = new int[1];
                int flags = 0;
                // Walks from the top down to the leaf, checking each frame against the one just
                // above it.
                int i = pathLen - 1;
                Frame current = path[i];
                // A top that is not self-signed gives 256 here as well. The linkage pass reports
                // the same bit that an incomplete chain does.
                if ((current.statusFlags & 1) == 0)
                    flags = 256;
                ws = 0;
                for (i--; i >= 0; i--) {
                    Frame previous = current;
                    current = path[i];
                    // A self-signed frame below the top gets 0x200, and its linkage is not
                    // checked.
                    if ((current.statusFlags & 1) != 0) {
                        flags |= 0x200;
                    } else {
                        if ((ws = checkIssuedBy(current, previous, 0, issuedBy)) != 0)
                            break;
                        if (issuedBy[0] != 0)
                            flags |= 0x400;
                    }
                }
                if (ws != 0) {
                    result = ws;
                    break check;
                }
                combined = flags;
            }

            // signatures along the chain
            if ((chainMode & 8) == 0) {
                StringTable[] keyHolder = new StringTable[1];
                int[] badSignature = new int[1];
                int flags = 0;
                sig: {
                    // The four-entry block holds the key parameters passed down to frames whose
                    // key type is 2. A failed allocation gives -9.
                    if (allocBlock(keyHolder, 4) != 0) {
                        ws = -9;
                        break sig;
                    }
                    StringTable inherited = keyHolder[0];
                    inherited.flags |= 1;
                    int i = pathLen - 1;
                    Frame current = path[i];
                    StringTable key = current.publicKey;
                    int keyType = current.keyType;
                    int constraints = current.constraintFlags;
                    int basic = current.basicConstraints;
                    // A top that is not self-signed gets 4096, and its own signature is not
                    // verified. Its key is still used for the frame below.
                    if ((current.statusFlags & 1) == 0) {
                        flags = 4096;
                    } else {
                        // With constraint bit 1 set on the top: a lone frame is flagged when basic
                        // bit 1 is clear and bit 0x4000000 is present, and a longer chain is
                        // flagged when bit 0x4000000 is absent.
                        if ((constraints & 1) != 0) {
                            if (pathLen <= 1) {
                                if (basic != -1 && (basic & 1) == 0 && (constraints & 0x4000000) != 0)
                                    flags = 16384;
                            } else if ((constraints & 0x4000000) == 0) {
                                flags = 16384;
                            }
                        }
                        // A self-signed top is verified against its own public key. An error
                        // releases the block and ends the pass.
                        if ((ws = verifySignature(current, key, keyType, badSignature)) != 0) {
                            releaseBlock(inherited);
                            break sig;
                        }
                        if (badSignature[0] != 0)
                            flags |= 0x2000;
                    }
                    // keys of type 2 may take their parameters over from the issuer's key
                    if (keyType == 2)
                        copyEntries(key, 0, inherited, 0, 4, 1);
                    i--;
                    while (i >= 0) {
                        Frame next = path[i];
                        // These constraint checks use the values of the issuer, that is, the frame
                        // above next.
                        if ((constraints & 1) != 0) {
                            if ((constraints & 0x4000000) == 0)
                                flags |= 0x4000;
                            if (basic != -1 && (basic & 1) == 0)
                                flags |= 0x4000;
                        }
                        // Type-2 keys verify with the inherited parameters. Other types verify
                        // with the issuer's key directly.
                        if (keyType == 2)
                            ws = verifySignature(next, inherited, keyType, badSignature);
                        else
                            ws = verifySignature(next, key, keyType, badSignature);
                        if (ws != 0) {
                            releaseBlock(inherited);
                            break sig;
                        }
                        if (badSignature[0] != 0)
                            flags |= 0x2000;
                        // Stops once the leaf has been verified, since no frame lies below it
                        // whose key would be needed.
                        if (--i < 0)
                            break;
                        key = next.publicKey;
                        ByteRange[] keyEntries = key.entries;
                        keyType = next.keyType;
                        constraints = next.constraintFlags;
                        basic = next.basicConstraints;
                        // A type-2 key with entries 0 to 2 present replaces all four inherited
                        // entries. Otherwise only entry 3 is taken, and entries 0 to 2 stay as
                        // inherited from higher up.
                        if (keyType == 2) {
                            if (keyEntries[0] != null && keyEntries[1] != null && keyEntries[2] != null)
                                copyEntries(key, 0, inherited, 0, 4, 1);
                            else
                                copyEntries(key, 3, inherited, 3, 1, 1);
                        } else {
                            // A key of another type drops the data of inherited entry 0.
                            ByteRange first = inherited.entries[0];
                            if (first != null)
                                first.data = null;
                        }
                    }
                    // The block is released on every path out of this pass.
                    releaseBlock(inherited);
                    ws = 0;
                }
                if (ws != 0) {
                    result = ws;
                    break check;
                }
                combined |= flags;
            }

            // basic constraints and path length limits
            if ((chainMode & 0x10) == 0) {
                int flags = 0;
                // caFlag holds the basicConstraints of the nearest ancestor. Once a value with bit
                // 1 clear is stored it is never replaced, so every frame below it gets 0x800.
                int caFlag = -1;
                int remainingDepth = -1;
                for (int i = pathLen - 1; i >= 0; i--) {
                    Frame current = path[i];
                    if (caFlag != -1 && (caFlag & 1) == 0)
                        flags |= 0x800;
                    if (remainingDepth >= 0) {
                        // Example: a top with pathLength 0 sets remainingDepth to 1. A CA frame
                        // right below it then flags 2048 and brings the count to 0, and any frame
                        // below that flags 2048 again. At 0 the count is not decremented.
                        if (remainingDepth == 0) {
                            flags = 2048;
                        } else if (remainingDepth == 1) {
                            if (current.basicConstraints != -1 && (current.basicConstraints & 1) != 0)
                                flags = 2048;
                            remainingDepth--;
                        } else {
                            remainingDepth--;
                        }
                    }
                    if (current.basicConstraints != -1) {
                        if (caFlag == -1 || (caFlag & 1) != 0)
                            caFlag = current.basicConstraints;
                        // A frame's own limit applies only to frames below it, because this runs
                        // after the depth check. The smallest pathLength+1 seen so far wins.
                        int depth = current.pathLength;
                        if (depth != -1) {
                            depth++;
                            if (remainingDepth == -1)
                                remainingDepth = depth;
                            else if (depth < remainingDepth)
                                remainingDepth = depth;
                        }
                    }
                }
                combined |= flags;
            }

            // validity periods
            if ((chainMode & 0x20) == 0) {
                int[] now = new int[8];
                if ((ws = readCurrentTime(now)) != 0) {
                    result = ws;
                    break check;
                }
                int[] reference = now;
                int flags = 0;
                for (int i = 0; i < pathLen; i++) {
                    Frame current = path[i];
                    // A frame whose validFrom is not before its validTo skips the time checks, and
                    // reference is not moved.
                    if (compareTimes(current.validFrom, current.validTo) != -1) {
                        if (i == 0)
                            flags = 32960;
                        else
                            flags |= 0x8020;
                        continue;
                    }
                    // The leaf is checked against now. Each higher frame is checked against the
                    // validFrom of the frame below it, which reference carries forward.
                    int before = compareTimes(reference, current.validFrom);
                    int after = compareTimes(reference, current.validTo);
                    reference = current.validFrom;
                    if (before == -1 || after == 1) {
                        // Only the leaf gets 128 for before validFrom or 64 for after validTo.
                        // These assignments replace any earlier flags.
                        if (i == 0) {
                            if (before == -1)
                                flags = 128;
                            else
                                flags = 64;
                        } else {
                            flags |= 0x20;
                        }
                    }
                    // With chainMode bit 1, each frame above the leaf is also checked against now:
                    // 0x10 for a self-signed frame, 0x20 otherwise.
                    if ((chainMode & 1) != 0 && i != 0) {
                        int nowBefore = compareTimes(now, current.validFrom);
                        int nowAfter = compareTimes(now, current.validTo);
                        if (nowBefore == -1 || nowAfter == 1) {
                            if ((current.statusFlags & 1) != 0)
                                flags |= 0x10;
                            else
                                flags |= 0x20;
                        }
                    }
                }
                combined |= flags;
            }

            if (combined != 0)
                combined |= 1;
            chainFlags = combined;
            result = 0;
        }

        // On an error the status found before the checks is still reported, with bit 1 set.
        if (result != 0) {
            out_status[0] = status | 1;
            return result;
        }

        // Example: an unmatched root (2) plus an expired leaf (64 | 1) gives 67.
        int total = status | chainFlags;
        if (total != 0)
            total |= 1;
        out_status[0] = total;
        return 0;
    }

    /**
     * Returns 0 unless an argument is missing or a check fails outright. The outcome is in the
     * out-parameters: out_storeStatusOrIndex is 0 for a clean chain, or the low status bits with
     * bit 1 set. A serious finding instead leaves it at 1 and puts a negative code in
     * verifyResultOrStatus. out_buildStatus receives the store index from chainStatus.
     */
    public static int verifyChain(Frame[] frames, int len, Table storeAuthorities, int chainMode, int[] out_storeStatusOrIndex, int[] verifyResultOrStatus, int[] out_buildStatus) {
        int[] tmpStatus = new int[1];
        int storeStatusOrIndex;
        int errorVerify;

        if (frames == null || storeAuthorities == null || out_storeStatusOrIndex == null || verifyResultOrStatus == null || out_buildStatus == null)
            return -1;

        // These presets are what the caller sees if a serious finding or an error ends the call
        // early.
        out_storeStatusOrIndex[0] = 1;
        verifyResultOrStatus[0] = 0;

        if (len <= 0)
            return -1961;
        if (storeAuthorities.count <= 0)
            return -1962;

        // Only chainMode bit 1 is passed on, so every pass runs and a self-signed top is always
        // looked up in the store.
        errorVerify = chainStatus(frames, len, chainMode & 1, tmpStatus, storeAuthorities, out_buildStatus);
        if (errorVerify != 0)
            return errorVerify;

        if (tmpStatus[0] == 0) {
            out_storeStatusOrIndex[0] = 0;
            return 0;
        }

        // With bit 2, an incomplete chain is downgraded: -4353 clears bits 0x100 and 0x1000, and
        // bit 2 is set in their place.
        if ((chainMode & 2) != 0 && (tmpStatus[0] & 256) != 0)
            tmpStatus[0] = (tmpStatus[0] & -4353) | 2;

        // Only the lowest serious bit picks the code. Example: 0x2401 has 0x400 as its lowest
        // serious bit and gives -4. Bit 0x8000 from bad validity ordering falls through to -11.
        if ((tmpStatus[0] & 0x7ff00) != 0) {
            if ((tmpStatus[0] & 256) != 0)
                storeStatusOrIndex = -13;
            else if ((tmpStatus[0] & 512) != 0)
                storeStatusOrIndex = -1;
            else if ((tmpStatus[0] & 1024) != 0)
                storeStatusOrIndex = -4;
            else if ((tmpStatus[0] & 2048) != 0)
                storeStatusOrIndex = -14;
            else if ((tmpStatus[0] & 4096) != 0)
                storeStatusOrIndex = -11;
            else if ((tmpStatus[0] & 8192) != 0)
                storeStatusOrIndex = -12;
            else if ((tmpStatus[0] & 16384) != 0)
                storeStatusOrIndex = -15;
            else
                storeStatusOrIndex = -11;

            verifyResultOrStatus[0] = storeStatusOrIndex;
            return 0;
        }

        // Example: a leaf not yet valid gives status 129, and 129 is stored here.
        out_storeStatusOrIndex[0] = tmpStatus[0] & 255;
        out_storeStatusOrIndex[0] |= 1;

        return 0;
    }

    /**
     * Writes the first link index whose entry fits the type, usage, key and name filters and
     * passes checkPathAt with checkFlags. It writes -1 when none qualifies. A non-zero return is
     * an error from a callee.
     */
    public static int findCandidate(Table table, int checkFlags, int candidateType, int usageType, NameList[] names, int namesLen, StringTable caCertificate, int[] out_path_idx) {
        int ret = 0;
        int ti_set1_num = 0;
        boolean bl = false;
        boolean bl2 = false;
        boolean bl3 = false;
        int[] ti_set1_ti = null;
        int idx;

        int[] nameMatch = new int[1];
        int[] pathStatus = new int[1];

        out_path_idx[0] = -1;

        // Types 0 and 2, and usage 1 of type 1, search a first list and then fall back to a second
        // one. The booleans mark that the second list is still to be searched once the first is
        // done.
        switch (candidateType) {
            case 0:
                ti_set1_num = table.type0PreferredCount;
                ti_set1_ti = table.type0Preferred;
                if (ti_set1_num == 0) {
                    ti_set1_num = table.type0Count;
                    ti_set1_ti = table.type0Indices;
                } else if (table.type0Count != 0) {
                    bl = true;
                }
                break;
            case 1:
                switch (usageType) {
                    case 0:
                        ti_set1_num = table.type1Usage0Count;
                        ti_set1_ti = table.type1Usage0Indices;
                        break;
                    case 1:
                        ti_set1_num = table.type1Usage0Count;
                        ti_set1_ti = table.type1Usage0Indices;
                        if (ti_set1_num == 0) {
                            ti_set1_num = table.type1Usage2Count;
                            ti_set1_ti = table.type1Usage2Indices;
                        } else if (table.type1Usage2Count != 0) {
                            bl3 = true;
                        }
                        break;
                    case 2:
                        ti_set1_num = table.type1Usage2Count;
                        ti_set1_ti = table.type1Usage2Indices;
                        break;
                }
                break;
            case 2:
                ti_set1_num = table.type2PreferredCount;
                ti_set1_ti = table.type2Preferred;
                if (ti_set1_num == 0) {
                    ti_set1_num = table.type2Count;
                    ti_set1_ti = table.type2Indices;
                } else if (table.type2Count != 0) {
                    bl2 = true;
                }
                break;
        }

        // An empty first list ends the search even when a second list exists, because the booleans
        // are only set when the first list is non-empty.
        if (ti_set1_num <= 0)
            return 0;

        while (true) {
            for (int i = 0; i < ti_set1_num; ++i) {
                idx = ti_set1_ti[i];

                // Entries with selection bit 2 set are never considered.
                if ((table.entries[table.links[idx + 3]].selectionFlags & 2) == 0) {
                    int[] nameResult = new int[1];
                    int remainingNames = namesLen;
                    nameMatch[0] = -1;
                    ret = 0;

                    Frame certificate = table.entries[table.links[idx + 3]];
                    match: {
                        // usageType 1 accepts any usage. Other values must match exactly.
                        if (certificate.keyType != candidateType || (usageType != 1 && certificate.usage != usageType))
                            break match;

                        // For type 1 with a caCertificate, key entries 0, 1 and 6 must all compare
                        // equal, checked in that order and stopping at the first difference.
                        if (candidateType == 1 && caCertificate != null) {
                            StringTable key = certificate.publicKey;
                            if (key == null) {
                                nameMatch[0] = -2;
                                break match;
                            }
                            int cmp;
                            if ((cmp = compareEntries(key, 0, caCertificate, 0)) == 0 && (cmp = compareEntries(key, 1, caCertificate, 1)) == 0)
                                cmp = compareEntries(key, 6, caCertificate, 6);
                            if (cmp != 0) {
                                nameMatch[0] = -2;
                                break match;
                            }
                        }

                        if (names != null && namesLen > 0) {
                            nameMatch[0] = -3;
                            // names are taken from the root of the candidate's path
                            int ti = idx;
                            // Follows the links to the last one, so the names come from the top of
                            // the candidate's path and not from the candidate itself.
                            while (table.links[ti] != -1) {
                                ti = table.links[ti];
                            }
                            NameList rootNames = table.entries[table.links[ti + 3]].names;

                            int j = 0;
                            // The loop moves on while matchNames leaves nameResult non-zero. The
                            // candidate is accepted as soon as one names[j] leaves it 0, and
                            // rejected when every entry reports non-zero.
                            while (true) {
                                if ((ret = matchNames(rootNames, names[j], nameResult)) != 0)
                                    break match;
                                if (nameResult[0] != 0) {
                                    j++;
                                    if (--remainingNames != 0)
                                        continue;
                                }
                                if (remainingNames == 0)
                                    break match;
                                break;
                            }
                        }
                        nameMatch[0] = 0;
                    }

                    if (ret != 0) {
                        return ret;
                    } else if (nameMatch[0] == 0) {
                        // Only a path with status 0 is chosen. A flagged path is skipped and the
                        // search goes on.
                        if ((ret = checkPathAt(table, idx, checkFlags, pathStatus)) != 0)
                            return ret;
                        else if (pathStatus[0] == 0) {
                            out_path_idx[0] = idx;
                            return ret;
                        }
                    }
                }
            }

            // After the first list is exhausted, its second list is searched once.
            if (bl) {
                ti_set1_num = table.type0Count;
                ti_set1_ti = table.type0Indices;
                bl = false;
                continue;
            } else if (bl2) {
                ti_set1_num = table.type2Count;
                ti_set1_ti = table.type2Indices;
                bl2 = false;
                continue;
            } else if (bl3) {
                ti_set1_num = table.type1Usage2Count;
                ti_set1_ti = table.type1Usage2Indices;
                bl3 = false;
                continue;
            }

            // Reaching here means no candidate qualified. ret is 0 and out_path_idx is still -1.
            return ret;
        }
    }

    /**
     * Picks a path with findCandidate and returns, in a new block, a copy of each subject from
     * that link up to the top. The caller owns the block.
     */
    public static int buildPathFromIndex(Table table, int candidateType, int usageType, int[] out_path_idx, StringTable[] out_path) {
        int len;
        int i;
        int ret;
        int idx;
        int[] ti_set;
        Frame[] tmpBuildPath;
        StringTable copy2;

        int[] tmpBuildIdx = new int[1];
        StringTable[] out_tmpKeyId = new StringTable[1];

        if (table == null || out_path == null || out_path_idx == null)
            return -2000;

        out_path[0] = null;

        // checkFlags 31 skips the store lookup, linkage, signature and basic-constraint passes.
        // Only the validity pass runs, with issuers also checked against now.
        if ((ret = findCandidate(table, 31, candidateType, usageType, null, 0, null, tmpBuildIdx)) != 0)
            return ret;

        if (tmpBuildIdx[0] < 0)
            return -2001;
        idx = tmpBuildIdx[0];
        out_path_idx[0] = idx;

        ti_set = table.links;
        // A link with depth d gives d+1 frames. This must match the number of links walked below,
        // or the slot index runs past the block.
        len = ti_set[idx + 4];
        len = len + 1;
        tmpBuildPath = table.entries;
        ret = allocBlock(out_tmpKeyId, len);
        if (ret != 0)
            return ret;

        copy2 = out_tmpKeyId[0];
        ByteRange[] slots = copy2.entries;

        i = 0;
        int ti = idx;
        do {
            Frame certificate = tmpBuildPath[ti_set[ti + 3]];
            copySlot(slots[i], certificate.subject.entries[0]);
            i = i + 1;
        } while ((ti = ti_set[ti]) != -1);

        out_path[0] = copy2;
        return ret;
    }

    /**
     * Same subject copy as buildPathFromIndex, but for an index the caller chose, with no
     * candidate search or checks. idx must be a valid link index.
     */
    public static int buildPathTo(Table table, int idx, StringTable[] out_path) {
        int len;
        int i;
        int ret;
        int[] ti_set;
        Frame[] tmpBuildPath;
        StringTable copy2;

        StringTable[] out_tmpKeyId = new StringTable[1];

        if (table == null || out_path == null)
            return -2000;

        out_path[0] = null;

        ti_set = table.links;
        len = ti_set[idx + 4];
        len = len + 1;
        tmpBuildPath = table.entries;
        ret = allocBlock(out_tmpKeyId, len);
        if (ret != 0)
            return ret;

        copy2 = out_tmpKeyId[0];
        ByteRange[] slots = copy2.entries;

        i = 0;
        int ti = idx;
        do {
            Frame certificate = tmpBuildPath[ti_set[ti + 3]];
            copySlot(slots[i], certificate.subject.entries[0]);
            i = i + 1;
        } while ((ti = ti_set[ti]) != -1);

        out_path[0] = copy2;
        return ret;
    }

    public static int checkPathAt(Table table, int idx, int checkFlags, int[] out_status) {
        int i;
        int ti;
        int len;
        int[] ti_set;
        Frame[] tmpBuildPath;

        if (table == null || out_status == null)
            return -1;
        if (idx < 0)
            return -2;
        // Preset to 1, so a caller sees a flagged status if chainStatus returns an error before
        // writing.
        out_status[0] = 1;

        ti = idx;
        ti_set = table.links;
        len = ti_set[ti + 4] + 1;
        tmpBuildPath = table.entries;
        Frame[] tmpBuildCp = new Frame[len];
        i = 0;
        // Copies the frames leaf-first up to the top, which is the order chainStatus expects. The
        // Frame objects themselves are shared with the Table.
        do {
            tmpBuildCp[i] = tmpBuildPath[ti_set[ti + 3]];
            ++i;
        } while ((ti = ti_set[ti]) != -1);

        // The Table doubles as the store for completing the chain, and the store index is
        // discarded.
        return chainStatus(tmpBuildCp, len, checkFlags, out_status, table, null);
    }

    /**
     * Fills a new block with the key identifiers of every Table entry, in order, encoded as bytes.
     * On any failure the block is released and out_path stays null.
     */
    public static int buildFullPath(Table table, StringTable[] out_path) {
        int i;
        int ws = 0;
        int len;
        int ti;
        byte[][] tmpBinKeyId = new byte[1][];
        int[] tmpBinLen = new int[1];
        StringTable copy2;

        StringTable[] out_tmpKeyId = new StringTable[1];

        if (table == null || out_path == null)
            return -2020;

        out_path[0] = null;

        // table.count sets both the block size and the number of order entries read.
        len = table.count;
        if (len <= 0)
            return -2021;

        if ((ws = allocBlock(out_tmpKeyId, len)) != 0)
            return ws;

        copy2 = out_tmpKeyId[0];
        copy2.flags |= 1;
        for (i = 0; i < len; ++i) {
            ti = table.order[i];
            // Slot i receives the key identifier of order[i], so the output follows table.order
            // and not entry positions.
            if ((ws = encodeToBytes(table.entries[table.links[ti + 3]].keyId, tmpBinKeyId, tmpBinLen)) != 0)
                break;

            if ((ws = putBlockData(tmpBinKeyId[0], 0, tmpBinLen[0], i, 0, out_tmpKeyId)) != 0)
                break;
        }

        if (ws != 0) {
            releaseBlock(copy2);
            return ws;
        }

        out_path[0] = copy2;
        return ws;
    }

    /**
     * Reads a big-endian unsigned value of 1 to 3 bytes. The largest result is 0xFFFFFF, so the
     * negative error codes cannot be mistaken for a value. length is the number of bytes available
     * from offset.
     */
    private static int readUnsigned(byte[] buffer, int offset, int length, int size) {
        int val = 0;

        if (size <= 0 || size > 3)
            return -1740;

        if (length < size)
            return -1741;

        // Example: bytes 0x01 0x02 with size 2 give (0x01 << 8) | 0x02 = 258. Masking with 0xFF
        // keeps bytes above 0x7F from sign-extending.
        while (size-- != 0)
            val = (val << 8) | (buffer[offset++] & 0xFF);

        return val;
    }

    /**
     * Writes val big-endian in size bytes, 1 to 3, and rejects values that do not fit. The buffer
     * must hold size bytes from offset.
     */
    private static int writeUnsigned(byte[] buffer, int offset, int val, int size) {
        if (size <= 0 || size > 3)
            return -1760;

        // The mask is 0xFFFFFF shifted right by 8 bits for each byte short of 3. Example: size 2
        // allows up to 0xFFFF, so 0x10000 gives -1761.
        if ((val & ~((0xFFFFFF) >> ((3 - size) << 3))) != 0)
            return -1761;

        int tmpSize = size - 1;
        // Example: val 258 with size 2 shifts by 8, then by 0, and writes 0x01 then 0x02.
        while (size-- != 0) {
            buffer[offset++] = (byte)(val >> (tmpSize << 3));
            --tmpSize;
        }

        return 0;
    }
}
