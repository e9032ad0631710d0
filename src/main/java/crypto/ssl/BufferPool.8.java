/*
 * Parses frames out of a chain of buffers and arranges them into a forest, then answers path
 * queries against it. A frame becomes a child of the first frame from the previous level whose
 * ticket table matches its key block and whose key material verifies its signature. The tree lives
 * in one flat int array of 8-int node records, and a Table keeps that array together with the
 * frames and several index arrays of node offsets, grouped by kind and flags. buildIndex must
 * produce the Table before extendPath can use it, and release wipes the frames the Table owns.
 */
package crypto.ssl;

import app.audio.AudioBuffer;

public final class BufferPool {
    private static String label;
    private static String tagText;
    private static String alphabetText;
    private static String endTag;
    private static String fileLabel;
    private static String nodeLabel;
    private static int[] scratchIndexes;
    /**
     * Delegates to parseStructure with fixed kinds 0 and 1 and no extra byte buffer, writing the
     * parsed frame into out[0].
     */
    public static int parse(byte[] data, int off, int len, Frame[] out) {
        return parseStructure(data, off, len, 0, 1, null, 0, out);
    }
    /**
     * Returns a status and puts the comparison result in outCmp[0]. A status of 0 only means no
     * error, and callers treat outCmp[0] == 0 as a match. With j == 2 it compares the first
     * inputKey items. With j == 0 it compares r1's key block against r2's ticket table. Any other
     * j compares the key blocks and then, if they match, the first sequence items as well.
     */
    public static int compare(Frame r1, Frame r2, int j, int[] outCmp) {
        if (r1 == null || r2 == null || outCmp == null) {
            return -1820;
        }
        // Starts as "different" so that every early return on a missing chain or item counts as a
        // non-match rather than a match.
        outCmp[0] = 1;
        Bucket g1 = r1.keyBlock;
        Bucket g2 = r2.keyBlock;
        if (j == 2) {
            ChainData a1 = r1.inputKey;
            ChainData a2 = r2.inputKey;
            if (a1 == null || a2 == null) {
                return 0;
            }
            DataBuffer[] c1 = a1.items;
            DataBuffer[] c2 = a2.items;
            if (c1 == null || c2 == null) {
                return 0;
            }
            DataBuffer e1 = c1[0];
            DataBuffer e2 = c2[0];
            // Only the first buffer of each chain is compared. Both item arrays must have a
            // non-null first element here.
            outCmp[0] = compareBytes(e1.data, e1.offset, e1.length, e2.data, e2.offset, e2.length);
            return 0;
        }
        if (j == 0) {
            // Mode 0 pairs r1's key block with r2's ticket table. buildIndex and extendPath use
            // this mode to find a parent for a frame.
            g2 = r2.ticketTable;
        }
        if (g1 == null || g2 == null) {
            return 0;
        }
        int rc = compareBlocks(g1, g2, outCmp);
        // Mode 0 stops after the block comparison. Other modes need a second equal field, so a
        // block mismatch returns at once with outCmp[0] still nonzero.
        if (j != 0 && rc == 0) {
            if (outCmp[0] != 0) {
                return rc;
            }
            // Reset to "different" so that a missing sequence chain cannot leave the block result
            // of 0 in place.
            outCmp[0] = 1;
            ChainData e1 = r1.sequence;
            ChainData e2 = r2.sequence;
            if (e1 == null || e2 == null) {
                return rc;
            }
            DataBuffer[] c1 = e1.items;
            DataBuffer[] c2 = e2.items;
            if (c1 == null || c2 == null) {
                return rc;
            }
            DataBuffer e3 = c1[0];
            DataBuffer e4 = c2[0];
            outCmp[0] = compareBytes(e3.data, e3.offset, e3.length, e4.data, e4.offset, e4.length);
        }
        return rc;
    }
    /**
     * Tries to verify frame r against the key material in buf and reports the outcome in
     * outSel[0]. The codes are 0 verified, 1 version differs from expectedVer, 2 key parts
     * missing, 3 unsupported version, and 4 initial. A negative return only means the key object
     * could not be built. Bit 16 of r.recordLength records whether the last check passed.
     */
    private static int applyCodec(Frame r, ChainData buf, int expectedVer, int[] outSel) {
        KeySlots[] keys = new KeySlots[1];
        HandlerSet[] km = new HandlerSet[1];
        int[] decryptedLen = new int[1];
        if (r == null || buf == null || outSel == null) {
            return -1;
        }
        outSel[0] = 4;
        // The bit is cleared first, so a frame that fails or takes an early return is never left
        // marked as verified from an earlier call.
        r.recordLength &= ~16;
        int v = r.versionMajor;
        int sub = r.versionMinor;
        // expectedVer comes from the other frame, so the two frames must agree on the version
        // before any key work is done.
        if (expectedVer != v) {
            outSel[0] = 1;
            return 0;
        }
        DataBuffer[] c = buf.items;
        // Read only after the version check. Both ivState and outputKey must have a first item,
        // and these reads happen even when the switch then picks the unsupported-version case.
        DataBuffer t = r.ivState.items[0];
        byte[] ts = t.data;
        int tso = t.offset;
        int tsl = t.length;
        DataBuffer p = r.outputKey.items[0];
        byte[] ps = p.data;
        int pso = p.offset;
        int psl = p.length;
        switch(v) {
            case 0:
                {
                    // Version 0 needs the items in slots 1 and 2 to build the key pair, and slot 0
                    // is not checked.
                    if (c[1] == null || c[2] == null) {
                        outSel[0] = 2;
                        return 0;
                    }
                    int rc = createPairFromBlock(buf, keys);
                    if (rc != 0) {
                        return -1904;
                    }
                    // The length slot starts as the length of the ivState buffer and is passed to
                    // the check by reference.
                    decryptedLen[0] = tsl;
                    rc = RsaPadding.verifyDigest(sub, ps, pso, psl, ts, tso, decryptedLen, keys[0]);
                    // The key is cleared straight after the check, whether or not the check
                    // passed.
                    RsaPadding.clearKey(keys[0]);
                    if (rc == 0) {
                        outSel[0] = 0;
                    }
                    break;
                }
            case 2:
                {
                    // Version 2 needs all four item slots before the handler set is built from the
                    // buffer.
                    if (c[0] == null || c[1] == null || c[2] == null || c[3] == null) {
                        outSel[0] = 2;
                        return 0;
                    }
                    int rc = createHandlerSetFromBlock(buf, km);
                    if (rc != 0) {
                        return -1907;
                    }
                    rc = AudioBuffer.verifySignature(ps, pso, psl, ts, tso, tsl, km[0], 0);
                    AudioBuffer.clearKey(km[0]);
                    if (rc == 0) {
                        outSel[0] = 0;
                    }
                    break;
                }
            default:
                // Versions other than 0 and 2 are reported through outSel as unsupported, and the
                // method still returns 0.
                outSel[0] = 3;
                break;
        }
        if (outSel[0] == 0) {
            r.recordLength |= 16;
        }
        return 0;
    }
    /**
     * Checks r1 against r2's recordBuffer, using r2's cipherSuite as the version r1 must carry. It
     * returns 0 only when the check passed, 1 when it failed, and the negative code from
     * applyCodec when a key could not be built. The callers here only test for zero.
     */
    private static int matches(Frame r1, Frame r2) {
        int[] sel = new int[1];
        int rc;
        if ((rc = applyCodec(r1, r2.recordBuffer, r2.cipherSuite, sel)) != 0) {
            return rc;
        }
        if (sel[0] != 0) {
            return 1;
        }
        return 0;
    }
    /**
     * Parses every buffer of list into its own frame and hands back the new array with its length.
     * Each parse gets kindA, kindB, b and l unchanged, and arr[i] corresponds to items[i].
     */
    private static int collect(ChainData list, int kindA, int kindB, byte[] b, int l, Frame[][] outArr, int[] outN) {
        int i;
        int n;
        byte[][] curbuf = new byte[1][];
        int[] curoff = new int[1];
        int[] curlen = new int[1];
        Frame[] curframe = new Frame[1];
        if (list == null || outArr == null || outN == null) {
            return -1860;
        }
        // Outputs are cleared first, so a caller never sees a partial array after an error.
        outN[0] = 0;
        outArr[0] = null;
        DataBuffer[] items = list.items;
        // An empty list is an error, -1861, rather than an empty result.
        if ((n = list.count) == 0) {
            return -1861;
        }
        Frame[] arr = new Frame[n];
        for (i = 0; i < n; ++i) {
            getSlotData(items, i, curbuf, curoff, curlen);
            int res = parseStructure(curbuf[0], curoff[0], curlen[0], kindA, kindB, b, l, curframe);
            if (res != 0) {
                // On a parse error every slot of arr is wiped, from n-1 down to 0, including slots
                // not yet filled, before the parse code is returned.
                int k = n;
                do {
                    --k;
                    wipeFrame(arr[k]);
                } while (k != 0);
                return res;
            }
            arr[i] = curframe[0];
        }
        outN[0] = n;
        outArr[0] = arr;
        return 0;
    }
    /**
     * Maps a frame to a node kind. cipherSuite 0 gives 0 and cipherSuite 2 gives 1. cipherSuite 1
     * gives 2 when versionMajor is 0 and 3 when it is 2. Anything else returns -2693 and writes
     * -1. For example, cipherSuite 1 with versionMajor 2 gives kind 3.
     */
    private static int classify(Frame r, int[] out) {
        int rc = 0;
        int kind = -1;
        switch(r.cipherSuite) {
            case 0:
                kind = 0;
                break;
            case 1:
                if (r.versionMajor == 0) {
                    kind = 2;
                    break;
                }
                if (r.versionMajor == 2) {
                    kind = 3;
                    break;
                }
                rc = -2693;
                break;
            case 2:
                kind = 1;
                break;
            default:
                rc = -2693;
                break;
        }
        out[0] = kind;
        return rc;
    }
    /**
     * Wipes the first frameCount frames and drops the node and index arrays. Reading index data
     * after this sees null arrays. Null is ignored.
     */
    public static void release(Table ft) {
        if (ft == null) return;
        wipeFrames(ft.frames, ft.frameCount);
        ft.nodes = null;
        ft.indexC = null;
        ft.indexD = null;
        ft.indexE = null;
        ft.indexF = null;
        ft.indexG = null;
        ft.indexH = null;
        ft.indexI = null;
        ft.indexJ = null;
    }
    /**
     * Records all eight counts but allocates an index array only for a nonzero count. A caller
     * must check the count before touching an index, because an empty index stays null.
     */
    private static int allocIndex(int nC, int nD, int nE, int nF, int nG, int nH, int nI, int nJ, Table[] out) {
        if (out == null) return -2690;
        out[0] = null;
        Table ft = new Table();
        ft.countC = nC;
        ft.countD = nD;
        ft.countE = nE;
        ft.countF = nF;
        ft.countG = nG;
        ft.countH = nH;
        ft.countI = nI;
        ft.countJ = nJ;
        if (nC != 0) ft.indexC = new int[nC];
        if (nD != 0) ft.indexD = new int[nD];
        if (nE != 0) ft.indexE = new int[nE];
        if (nF != 0) ft.indexF = new int[nF];
        if (nG != 0) ft.indexG = new int[nG];
        if (nH != 0) ft.indexH = new int[nH];
        if (nI != 0) ft.indexI = new int[nI];
        if (nJ != 0) ft.indexJ = new int[nJ];
        out[0] = ft;
        return 0;
    }
    // Each node takes 8 ints: [0] parent, [1] next sibling, [2] first child,
    // [3] frame index, [4] depth, [5] flags, [6] kind, [7] unused (-1).
    public static int buildIndex(ChainData list, int mode, byte[] b, int l, Table[] outTable) {
        int rc;
        Frame[][] arrOut = new Frame[1][];
        int[] nOut = new int[1];
        // Frames are parsed with kindA 3 and the caller's mode. On a parse error nothing is left
        // to wipe here, because collect has already wiped its array.
        if ((rc = collect(list, 3, mode, b, l, arrOut, nOut)) != 0) {
            return rc;
        }
        Frame[] arr = arrOut[0];
        int n = nOut[0];
        int countF = 0;
        int countG = 0;
        int countH = 0;
        int countI = 0;
        int countJ = 0;
        int fillF = 0;
        int fillG = 0;
        int fillH = 0;
        int fillI = 0;
        int fillJ = 0;
        int[][] outNodes = new int[1][];
        int[] outRootCount = new int[1];
        int[] outFlaggedRootsD = new int[1];
        int[] outFlaggedRootsE = new int[1];
        int[] outPendingCount = new int[1];
        int[] outDepth = new int[1];
        Table[] tmpTable = new Table[1];
        int rc1;
        if (outTable == null) {
            rc1 = -2690;
        } else {
            int treeRc;
            if (arr == null) {
                treeRc = -2690;
            } else if (n > 0) {
                int rc2 = 0;
                int rootCount = 0;
                int flaggedRootsD = 0;
                int flaggedRootsE = 0;
                int pendingCount = 0;
                int depth = 0;
                int[] results = new int[1];
                outDepth[0] = 0;
                // One 8-int node per frame is enough, because each frame becomes at most one node.
                // Node offsets are always multiples of 8.
                int[] nodes = new int[n << 3];
                int[] roots = new int[n];
                int[] nextRoots = new int[n];
                int[] pending = new int[n];
                int[] nextPending = new int[n];
                int pos = 0;
                int rootFill = 0;
                int pendingFill = 0;
                int idx = 0;
                int k = n;
                int slot = 0;
                // Roots get the first nodes; all other frames wait to be attached.
                do {
                    // Slot 7 is set for all n slots, including slots that never receive a node.
                    nodes[slot + 7] = -1;
                    slot += 8;
                    Frame r = arr[idx];
                    // Bit 1 marks a root. Roots take the lowest offsets 0, 8, 16 and so on in
                    // frame order, and later code depends on this when it walks the first
                    // rootCount nodes as the roots.
                    if ((r.recordLength & 1) != 0) {
                        rootCount++;
                        roots[rootFill++] = pos;
                        nodes[pos] = -1;
                        nodes[pos + 1] = -1;
                        nodes[pos + 2] = -1;
                        nodes[pos + 4] = 0;
                        nodes[pos + 3] = idx;
                        // Roots keep bits 1 and 8. A recordLength of 13 (binary 1101) stores flags
                        // 9.
                        nodes[pos + 5] = r.recordLength & 9;
                        // cipherSuite 0 and 2 are exactly the values that classify maps to kinds 0
                        // and 1. So these counts equal the number of roots later put into indexD
                        // and indexE.
                        if ((r.recordLength & 8) != 0) {
                            if (r.cipherSuite == 0) {
                                flaggedRootsD++;
                            } else if (r.cipherSuite == 2) {
                                flaggedRootsE++;
                            }
                        }
                        // A root with an unsupported cipherSuite stops the scan, and its error
                        // ends the whole build.
                        if ((rc2 = classify(r, results)) != 0) {
                            break;
                        }
                        nodes[pos + 6] = results[0];
                        pos += 8;
                    } else {
                        pending[pendingFill++] = idx;
                        pendingCount++;
                    }
                    idx++;
                } while (--k != 0);
                int parentCount = rootCount;
                if (rc2 == 0) {
                    // At least one root is required, because every other frame can only be
                    // attached beneath an existing node.
                    if (rootCount == 0) {
                        rc2 = -2694;
                    } else {
                        outDepth[0] = 1;
                        if (pendingCount != 0) {
                            depth = 0;
                            // Attach waiting frames level by level under the nodes added in the round before.
                            while (true) {
                                // Each round tries to attach the frames still pending beneath the
                                // nodes added in the previous round. The roots count as round 0,
                                // so a node's depth equals its number of ancestors.
                                int pendingBefore = pendingFill;
                                depth++;
                                int nextRootFill = 0;
                                int unplaced = 0;
                                do {
                                    // Pending frames are taken from the end of the list.
                                    pendingFill--;
                                    int childIdx = pending[pendingFill];
                                    Frame child = arr[childIdx];
                                    // parentCount is never zero here. Round 1 uses rootCount,
                                    // which is nonzero, and later rounds only start after at least
                                    // one frame was attached.
                                    int remaining = parentCount;
                                    int parentSlot = 0;
                                    do {
                                        int parentPos = roots[parentSlot++];
                                        Frame parent = arr[nodes[parentPos + 3]];
                                        // A comparison error aborts the build with -2695. A plain
                                        // mismatch just moves on to the next parent.
                                        if (compare(child, parent, 0, results) != 0) {
                                            rc2 = -2695;
                                            break;
                                        }
                                        int m = matches(child, parent);
                                        // The child goes under the first parent that matches on
                                        // both tests, and the remaining parents are not tried.
                                        if (results[0] == 0 && m == 0) {
                                            nextRoots[nextRootFill++] = pos;
                                            nodes[pos] = parentPos;
                                            nodes[pos + 1] = -1;
                                            nodes[pos + 2] = -1;
                                            nodes[pos + 4] = depth;
                                            nodes[pos + 3] = childIdx;
                                            // Unlike roots, attached nodes keep only bit 8, so bit
                                            // 1 in flags always marks a root.
                                            nodes[pos + 5] = child.recordLength & 8;
                                            if ((rc2 = classify(child, results)) == 0) {
                                                nodes[pos + 6] = results[0];
                                                // Appending at the tail of the sibling chain keeps
                                                // children in the order they were attached.
                                                if (nodes[parentPos + 2] == -1) {
                                                    nodes[parentPos + 2] = pos;
                                                } else {
                                                    int tail = nodes[parentPos + 2];
                                                    while (nodes[tail + 1] != -1) {
                                                        tail = nodes[tail + 1];
                                                    }
                                                    nodes[tail + 1] = pos;
                                                }
                                                // pos advances only when classify succeeded, but the
                                                // loop still stops on an error because rc2 is
                                                // checked just below.
                                                pos += 8;
                                            }
                                            break;
                                        }
                                    } while (--remaining != 0);
                                    if (rc2 != 0) {
                                        break;
                                    }
                                    // remaining reaches 0 only when no parent matched, because a
                                    // match breaks out before the decrement. A match on the last
                                    // parent leaves remaining at 1.
                                    if (remaining == 0) {
                                        nextPending[unplaced++] = childIdx;
                                    }
                                } while (pendingFill != 0);
                                if (rc2 != 0) {
                                    break;
                                }
                                // When some frames were placed and some were not, the nodes added
                                // this round become the next parents and the leftover frames
                                // become the next pending list. The swap reuses both pairs of
                                // arrays.
                                if (unplaced != 0 && unplaced != pendingBefore) {
                                    pendingFill = unplaced;
                                    parentCount = nextRootFill;
                                    int[] swap = pending;
                                    pending = nextPending;
                                    nextPending = swap;
                                    swap = roots;
                                    roots = nextRoots;
                                    nextRoots = swap;
                                    continue;
                                }
                                // A round that placed nothing added no level, so its depth
                                // increment is undone.
                                if (unplaced == pendingBefore && depth != 0) {
                                    depth--;
                                }
                                // Frames that never find a parent are left out of the tree without
                                // an error, and pendingCount still counts them.
                                break;
                            }
                        }
                    }
                }
                if (rc2 == 0) {
                    outNodes[0] = nodes;
                    outRootCount[0] = rootCount;
                    outFlaggedRootsD[0] = flaggedRootsD;
                    outFlaggedRootsE[0] = flaggedRootsE;
                    outPendingCount[0] = pendingCount;
                    // depth counts the levels below the roots. Roots plus two child levels give
                    // depth 2 and an outDepth of 3.
                    if (depth != 0) {
                        outDepth[0] = depth + 1;
                    }
                }
                treeRc = rc2;
            } else {
                treeRc = -2691;
            }
            if (treeRc != 0) {
                rc1 = treeRc;
            } else {
                int[] nodes = outNodes[0];
                int rootCount = outRootCount[0];
                int flaggedRootsD = outFlaggedRootsD[0];
                int flaggedRootsE = outFlaggedRootsE[0];
                // When every frame is a root there is no tree to walk, so only the root indexes C,
                // D and E are built.
                if (outPendingCount[0] == 0) {
                    if ((rc = allocIndex(rootCount, flaggedRootsD, flaggedRootsE, 0, 0, 0, 0, 0, tmpTable)) != 0) {
                        rc1 = rc;
                    } else {
                        Table ft = tmpTable[0];
                        // From here the Table owns arr, and the failure-path wipe at the end no
                        // longer applies because rc1 is 0.
                        ft.frames = arr;
                        ft.frameCount = n;
                        ft.nodes = nodes;
                        ft.frameLimit = n;
                        int fillC = 0;
                        int fillD = 0;
                        int fillE = 0;
                        int pos = 0;
                        int k = rootCount;
                        int[] indexC = ft.indexC;
                        int[] indexD = ft.indexD;
                        int[] indexE = ft.indexE;
                        // This walks the first rootCount node slots. That is correct only because
                        // roots were packed at the start of the array.
                        do {
                            indexC[fillC++] = pos;
                            if ((nodes[pos + 5] & 8) != 0) {
                                if (nodes[pos + 6] == 0) {
                                    indexD[fillD++] = pos;
                                } else if (nodes[pos + 6] == 1) {
                                    indexE[fillE++] = pos;
                                }
                            }
                            pos += 8;
                        } while (--k != 0);
                        outTable[0] = ft;
                        rc1 = rc;
                    }
                } else {
                    int pos = 0;
                    int k = rootCount;
                    // First walk: count the nodes that go into each index.
                    do {
                        int node;
                        // A walk starts at the root's first child, so roots themselves never enter
                        // indexes F through J.
                        if ((node = nodes[pos + 2]) != -1) {
                            while (true) {
                                if (nodes[node + 2] == -1) {
                                    int flags = nodes[node + 5];
                                    int kind;
                                    switch (kind = nodes[node + 6]) {
                                        case 0:
                                        case 1:
                                            if ((flags & 8) == 0) {
                                                countF++;
                                                break;
                                            }
                                            if (kind == 0) {
                                                countG++;
                                                break;
                                            }
                                            countH++;
                                            break;
                                        case 2:
                                        case 3:
                                            if ((flags & 8) != 0) {
                                                if (kind == 2) {
                                                    countI++;
                                                    break;
                                                }
                                                countJ++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Move to the next sibling, or to the sibling of the nearest ancestor that has one.
                                    do {
                                        // Roots never get a next sibling, so the climb always
                                        // passes through the root and ends at its -1 parent once
                                        // the whole subtree has been visited.
                                        if (nodes[node + 1] != -1) {
                                            node = nodes[node + 1];
                                            break;
                                        }
                                    } while ((node = nodes[node]) != -1);
                                    if (node == -1) {
                                        break;
                                    }
                                    continue;
                                }
                                // Every node with children is counted in F whatever its kind or
                                // flags, and the walk then descends to its first child.
                                countF++;
                                node = nodes[node + 2];
                            }
                        }
                        pos += 8;
                    } while (--k != 0);
                    // Any count that is zero leaves its index null. The fill walk below never
                    // writes to such an index, because it classifies nodes exactly as the count
                    // walk did.
                    if ((rc = allocIndex(rootCount, flaggedRootsD, flaggedRootsE, countF, countG, countH, countI, countJ, tmpTable)) != 0) {
                        rc1 = rc;
                    } else {
                        Table ft = tmpTable[0];
                        ft.frames = arr;
                        ft.frameCount = n;
                        ft.nodes = nodes;
                        ft.frameLimit = n;
                        int[] indexC = ft.indexC;
                        int[] indexD = ft.indexD;
                        int[] indexE = ft.indexE;
                        int[] indexF = ft.indexF;
                        int[] indexG = ft.indexG;
                        int[] indexH = ft.indexH;
                        int[] indexI = ft.indexI;
                        int[] indexJ = ft.indexJ;
                        int fillC = 0;
                        int fillD = 0;
                        int fillE = 0;
                        pos = 0;
                        k = rootCount;
                        // The root indexes are filled the same way as in the all-roots case.
                        do {
                            indexC[fillC++] = pos;
                            if ((nodes[pos + 5] & 8) != 0) {
                                if (nodes[pos + 6] == 0) {
                                    indexD[fillD++] = pos;
                                } else if (nodes[pos + 6] == 1) {
                                    indexE[fillE++] = pos;
                                }
                            }
                            pos += 8;
                        } while (--k != 0);
                        pos = 0;
                        k = rootCount;
                        // Second walk: fill the indexes counted above.
                        do {
                            int node;
                            // This repeats the count walk node for node, so every fill index ends
                            // equal to the count allocated for it.
                            if ((node = nodes[pos + 2]) != -1) {
                                while (true) {
                                    if (nodes[node + 2] == -1) {
                                        int flags = nodes[node + 5];
                                        int kind;
                                        switch (kind = nodes[node + 6]) {
                                            case 0:
                                            case 1:
                                                if ((flags & 8) == 0) {
                                                    indexF[fillF++] = node;
                                                    break;
                                                }
                                                if (kind == 0) {
                                                    indexG[fillG++] = node;
                                                    break;
                                                }
                                                indexH[fillH++] = node;
                                                break;
                                            case 2:
                                            case 3:
                                                if ((flags & 8) != 0) {
                                                    if (kind == 2) {
                                                        indexI[fillI++] = node;
                                                        break;
                                                    }
                                                    indexJ[fillJ++] = node;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        do {
                                            if (nodes[node + 1] != -1) {
                                                node = nodes[node + 1];
                                                break;
                                            }
                                        } while ((node = nodes[node]) != -1);
                                        if (node == -1) {
                                            break;
                                        }
                                        continue;
                                    }
                                    indexF[fillF++] = node;
                                    node = nodes[node + 2];
                                }
                            }
                            pos += 8;
                        } while (--k != 0);
                        outTable[0] = ft;
                        rc1 = rc;
                    }
                }
            }
        }
        // On failure the parsed frames are wiped, because no Table took ownership of them. On
        // success they are released later through release.
        if (rc1 != 0) {
            wipeFrames(arr, n);
        }
        return rc1;
    }
    /**
     * Uses mode 1 and passes 3 as l.
     */
    public static int buildDefaultIndex(ChainData list, byte[] b, Table[] outTable) {
        return buildIndex(list, 1, b, 3, outTable);
    }
    /**
     * Finds a node in ft that the last frame of path hangs under, and returns path extended by
     * that node's frame and the frames of all its ancestors. outBase receives the offset of the
     * root node reached. Finding nothing is not an error: the method returns 0 with outBase -1,
     * outPath null and outNewLen 0.
     */
    public static int extendPath(Frame[] path, int pathLen, Table ft, int[] outBase, Frame[][] outPath, int[] outNewLen) {
        int[] newBase = new int[1];
        if (path == null || ft == null || outBase == null || outPath == null || outNewLen == null) {
            return -1942;
        }
        outBase[0] = -1;
        outPath[0] = null;
        outNewLen[0] = 0;
        if (pathLen <= 0) {
            return -1943;
        }
        Frame last = path[pathLen - 1];
        if (last == null || ft == null) {
            return -1940;
        }
        newBase[0] = -1;
        int rc = 0;
        int bstart;
        int fstart;
        int i;
        int[] nodes = ft.nodes;
        int[] tmp = new int[1];
        bstart = ft.countC;
        i = 0;
        boolean found = false;
        // Roots are searched first, then index F, which holds interior nodes and unflagged kind 0
        // or 1 leaves. The first node that passes both the mode-0 comparison and matches wins.
        while (bstart > 0) {
            int idx = ft.indexC[i];
            int nid = nodes[idx + 3];
            Frame f = ft.frames[nid];
            // A comparison error is returned at once, before the rest of the index is searched.
            if ((rc = compare(last, f, 0, tmp)) != 0) {
                return rc;
            }
            int m = matches(last, f);
            if (tmp[0] == 0 && m == 0) {
                newBase[0] = idx;
                found = true;
                break;
            }
            --bstart;
            ++i;
        }
        if (!found) {
            fstart = ft.countF;
            i = 0;
            while (fstart > 0) {
                int idx = ft.indexF[i];
                int nid = nodes[idx + 3];
                Frame f = ft.frames[nid];
                if ((rc = compare(last, f, 0, tmp)) != 0) {
                    return rc;
                }
                int m = matches(last, f);
                if (tmp[0] == 0 && m == 0) {
                    newBase[0] = idx;
                    found = true;
                    break;
                }
                --fstart;
                ++i;
            }
        }
        if (rc != 0) {
            return rc;
        }
        int foundIndex = newBase[0];
        if (foundIndex < 0) {
            return 0;
        }
        int lastNode = foundIndex;
        // The depth stored in the node equals its ancestor count, so depth + 1 frames are
        // appended. For a path of 2 and a node at depth 2, total is 5: the two path frames, the
        // node, its parent and the root.
        int pathLenFound = nodes[foundIndex + 4];
        int totalNew = pathLenFound + 1;
        int total = pathLen + totalNew;
        Frame[] frUse = ft.frames;
        Frame[] outExt = new Frame[total];
        System.arraycopy(path, 0, outExt, 0, pathLen);
        int filled = pathLen;
        int cur = foundIndex;
        // Append the found node and its ancestors up to the root.
        for (int step = totalNew; step > 0; --step) {
            lastNode = cur;
            int nid = nodes[cur + 3];
            Frame srcFrame = frUse[nid];
            outExt[filled++] = srcFrame;
            // The parent of a root is -1. Because depth matches the ancestor count, the loop
            // reaches the root exactly on its last step, and outExt is filled to total.
            int parent = nodes[lastNode + 0];
            cur = parent;
            if (parent < 0) {
                break;
            }
        }
        outPath[0] = outExt;
        outNewLen[0] = total;
        // This is the offset of the last node appended, which is the root of the found node's
        // tree.
        outBase[0] = lastNode;
        return 0;
    }
}
