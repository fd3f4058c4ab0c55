/*
 * Finds earlier occurrences of the bytes at the current read position within a sliding history
 * window, as a binary-tree match finder for LZ-style compression does. Each call to getMatches or
 * skip first moves one position through advance. It then looks up and records that position's
 * sequence number in HashIndex, and walks a binary search tree held in treeLinks, ordered by the
 * bytes that follow each earlier position. The walk also re-links the tree so the current position
 * becomes the new root. getMatches reports (length, distance - 1) pairs of increasing length in
 * the shared IntPairTable, while skip only inserts.
 */
package JalraTor;

final class MatchFinder extends MatchFinderBase {

    /**
     * Distances of windowSize or more are out of range and end a search.
     */
    private final int windowSize;
    /**
     * Starts at -1 so that the first successful advance selects tree slot 0.
     */
    private int cursor = -1;
    /**
     * Starts at windowSize, so an empty hash or tree entry (0) lies at distance sequence or more,
     * which is never inside the window.
     */
    private int sequence;

    private final int maxChainLength;
    private final IntPairTable matches;
    private final HashIndex hashChain;
    /**
     * Two links per window slot: index 2*cursor holds the subtree of positions whose following
     * bytes sort lower, and 2*cursor+1 holds those that sort higher.
     */
    private final int[] treeLinks;

    MatchFinder(int historySize, int keepBefore, int keepAfter, int checkLimit, int treeDepth, int maxChain) {
        super(historySize, keepBefore, keepAfter, checkLimit, treeDepth);
        this.windowSize = historySize + 1;
        this.sequence = windowSize;
        this.hashChain = new HashIndex(historySize);
        this.treeLinks = new int[windowSize * 2];
        // The result table has room for checkLimit - 1 pairs, and the same instance is reused and
        // overwritten on every getMatches call.
        this.matches = new IntPairTable(checkLimit - 1);
        // With no explicit chain limit the default is derived from checkLimit, for example
        // checkLimit 32 gives 16 + 16 = 32 nodes per search.
        this.maxChainLength = maxChain > 0 ? maxChain : 16 + checkLimit / 2;
    }

    // Moves to the next position; returns the number of bytes available there.
    private int advance() {
        // A return of 0 means nothing advanced, so sequence and cursor keep their values for the
        // next call.
        int distance = movePosition(niceLength, 4);
        if (distance != 0) {
            // Before sequence can overflow, stored hash and tree entries and sequence itself are
            // rebased by the same limit. With windowSize 1001, sequence drops from
            // Integer.MAX_VALUE to 1001, so differences between positions are unchanged.
            if (++sequence == Integer.MAX_VALUE) {
                int limit = Integer.MAX_VALUE - windowSize;
                hashChain.fill(limit);
                normalize(treeLinks, limit);
                sequence -= limit;
            }

            // cursor cycles through windowSize slots, matching the layout of treeLinks.
            if (++cursor == windowSize) {
                cursor = 0;
            }
        }

        return distance;
    }

    @Override
    public IntPairTable getMatches() {

        // initialize result holder
        matches.count = 0;

        // check input constraints
        int lengthLimit = maxLength;
        int currentLimit = niceLength;
        // Both limits are capped by the available byte count when the input runs short.
        int available = advance();
        // For example, maxLength 273 with only 10 bytes left caps lengthLimit at 10 and
        // currentLimit at no more than 10.
        if (lengthLimit > available) {
            lengthLimit = available;
            if (lengthLimit == 0) {
                return matches;
            }
            currentLimit = currentLimit > lengthLimit
                    ? lengthLimit : currentLimit;
        }

        // find match candidates
        hashChain.update(buffer, readPos);
        // The small and large hash entries give two quick candidate distances. index is the head
        // position for the tree walk, read before setValue overwrites the entries with the current
        // sequence.
        int delta2 = sequence - hashChain.getSmall();
        int delta3 = sequence - hashChain.getLarge();
        int index = hashChain.getFull();
        hashChain.setValue(sequence);

        // add special delta candidates
        int bestLength = 0;
        // Only the first byte is checked here; a hit records a candidate of length 2, and every
        // distance is stored minus one.
        if (delta2 < windowSize && buffer[readPos - delta2] == buffer[readPos]) {
            bestLength = 2;
            matches.lengths[0] = 2;
            matches.distances[0] = delta2 - 1;
            matches.count = 1;
        }
        // The large-hash candidate counts only when it is a different position. Its length is
        // filled in below, and delta2 is switched so the extension measures this candidate.
        if (delta2 != delta3 && delta3 < windowSize && buffer[readPos - delta3] == buffer[readPos]) {
            bestLength = 3;
            matches.distances[matches.count++] = delta3 - 1;
            delta2 = delta3;
        }
        if (matches.count > 0) {
            // Extends the latest candidate byte by byte up to lengthLimit and overwrites its
            // recorded length with the result.
            while (bestLength < lengthLimit
                    && buffer[readPos + bestLength - delta2]
                    == buffer[readPos + bestLength]) {
                ++bestLength;
            }
            matches.lengths[matches.count - 1] = bestLength;
            // A candidate already at the nice length needs no further matches, so searchBounded
            // only inserts the current position into the tree.
            if (bestLength >= currentLimit) {
                searchBounded(currentLimit, index);
                return matches;
            }
        }
        // The tree walk reports only lengths above bestLength, so tree matches here are at least
        // four bytes long.
        if (bestLength < 3) {
            bestLength = 3;
        }
        int maxLimit = maxChainLength;
        // These are the link slots still waiting for a lower and a higher subtree; both start at
        // the current position's node, which becomes the new root.
        int pairOffset1 = (cursor << 1) + 1;
        int pairOffset0 = cursor << 1;
        int stateLeft = 0;
        int stateRight = 0;
        for (; ; ) {
            int delta = sequence - index;
            if (maxLimit-- == 0 || delta >= windowSize) {
                break;
            }
            // Shift binds after the addition: cursor 5, delta 8, windowSize 100 gives (5 - 8 +
            // 100) << 1 = 194, the candidate's lower link.
            int pairOffsetRef = cursor - delta + (delta > cursor ? windowSize : 0) << 1;
            // Every node below this point shares at least the smaller of the two bound prefix
            // lengths with the current bytes, so comparison starts there.
            int min = stateLeft < stateRight ? stateLeft : stateRight;
            if (buffer[readPos + min - delta] == buffer[readPos + min]) {
                while (++min < lengthLimit
                        && buffer[readPos + min - delta] == buffer[readPos + min]) {
                }
                if (min > bestLength) {
                    bestLength = min;
                    matches.lengths[matches.count] = min;
                    matches.distances[matches.count] = delta - 1;
                    ++matches.count;
                    // At the nice length the candidate's two subtrees are handed to the current
                    // node and the candidate drops out of the tree, because the newer position
                    // replaces it.
                    if (min >= currentLimit) {
                        treeLinks[pairOffset0] = treeLinks[pairOffsetRef];
                        treeLinks[pairOffset1] = treeLinks[pairOffsetRef + 1];
                        return matches;
                    }
                }
            }
            // Bytes compare as unsigned. A lower candidate is linked as a lower subtree and the
            // walk moves into its higher child, and a higher candidate mirrors this.
            if ((buffer[readPos + min - delta] & 0xFF) < (buffer[readPos + min] & 0xFF)) {
                treeLinks[pairOffset0] = index;
                pairOffset0 = pairOffsetRef + 1;
                index = treeLinks[pairOffset0];
                stateRight = min;
            } else {
                treeLinks[pairOffset1] = index;
                pairOffset1 = pairOffsetRef;
                index = treeLinks[pairOffset1];
                stateLeft = min;
            }
        }
        // When the chain budget or the window bound ends the walk, the open links get 0, which
        // always reads as out of window.
        treeLinks[pairOffset1] = 0;
        treeLinks[pairOffset0] = 0;

        return matches;
    }

    /**
     * Inserts the current position into the tree with the same walk as getMatches, records
     * nothing, and treats a match reaching target as a replacement of that node.
     */
    private void searchBounded(int target, int startIndex) {
        int maxLimit = maxChainLength;
        int pairOffset1 = (cursor << 1) + 1;
        int pairOffset0 = cursor << 1;
        int stateLeft = 0;
        int stateRight = 0;
        for (; ; ) {
            int delta = sequence - startIndex;
            if (maxLimit-- == 0 || delta >= windowSize) {
                break;
            }
            int pairOffsetRef = cursor - delta + (delta > cursor ? windowSize : 0) << 1;
            int min = stateLeft < stateRight ? stateLeft : stateRight;
            if (buffer[readPos + min - delta] == buffer[readPos + min]) {
                // The byte at min already matched, so the length is bumped before the next
                // comparison.
                do {
                    if (++min == target) {
                        treeLinks[pairOffset0] = treeLinks[pairOffsetRef];
                        treeLinks[pairOffset1] = treeLinks[pairOffsetRef + 1];
                        return;
                    }
                } while (buffer[readPos + min - delta] == buffer[readPos + min]);
            }

            if ((buffer[readPos + min - delta] & 0xFF) < (buffer[readPos + min] & 0xFF)) {
                treeLinks[pairOffset0] = startIndex;
                pairOffset0 = pairOffsetRef + 1;
                startIndex = treeLinks[pairOffset0];
                stateRight = min;
            } else {
                treeLinks[pairOffset1] = startIndex;
                pairOffset1 = pairOffsetRef;
                startIndex = treeLinks[pairOffset1];
                stateLeft = min;
            }
        }

        treeLinks[pairOffset1] = 0;
        treeLinks[pairOffset0] = 0;
    }

    /**
     * Inserts rowCount positions without reporting matches; getMatches and skip may be mixed,
     * since both advance exactly one position per step.
     */
    @Override
    public void skip(int rowCount) {
        int index;
        while (rowCount-- > 0) {

            // get range and sequence
            int lengthLimit = niceLength;
            int available = advance();
            // When no bytes are available, continue skips insertion for that position, but
            // rowCount has already been decremented.
            if (lengthLimit > available) {
                lengthLimit = available;
                if (lengthLimit == 0) {
                    continue;
                }
            }
            hashChain.update(buffer, readPos);
            index = hashChain.getFull();
            hashChain.setValue(sequence);

            // search for matches
            searchBounded(lengthLimit, index);
        }
    }
}
