final public class NodeList {

    /**
     * Two ints per slot: the left int holds a high 16-bit value and a low link; the right int
     * holds a backward link (high) and a forward link (low). 25602 ints give slots 0..12800.
     */
    public final static int[] nodes = new int[25602];

    public final static int getLeftHigh(int n) {
        // This returns the high half of the left int, which setLeftHigh writes; setLeftLink writes
        // the low half.
        return nodes[2 * n] >>> 16;
    }

    public final static int getRightLink(int n) {
        return nodes[2 * n + 1] & 65535;
    }

    public final static int getRightHigh(int n) {
        return nodes[2 * n + 1] >>> 16;
    }

    public final static void setLeftLink(int n, int v) {
        n <<= 1;
        // v must be below 65536, or it overwrites the high half.
        nodes[n] = (nodes[n] & ~65535) | v; // v < 65536
    }

    public final static void setLeftHigh(int n, int high) {
        n <<= 1;
        nodes[n] = ((nodes[n] & 65535) | (high << 16)); // v < 65536
    }

    public final static void setRightLink(int n, int v) {
        n = (n << 1) + 1;
        nodes[n] = (nodes[n] & ~65535) | v; // v < 65536
    }

    public final static void setRightHigh(int n, int high) {
        n = (n << 1) + 1;
        nodes[n] = (nodes[n] & 65535) | (high << 16);
    }

    /**
     * Rows 0..37 are the heads of circular lists; a head that links to itself has an empty list.
     */
    public final static boolean isLinked(int i) {
        // a row is linked when its right link points to another slot
        return getRightLink(i) != i;
    }

    public final static boolean isFree(int i) {
        // Free means the low 16 bits are 65535 and bit 23 is clear.
        return (nodes[2 * i] & 8454143) == 65535; // 0x80ffff
    }

    /**
     * Inserts newRow right after the row head oldRow in its circular list, copying the head's left
     * int into the new slot.
     */
    public final static void insertNode(int oldRow, int newRow) {
        // Set right side links to individual slots.
        int next = getRightLink(oldRow);
        // Set left side data.
        nodes[2 * newRow] = nodes[2 * oldRow];
        setRightHigh(newRow, oldRow);
        setRightLink(newRow, next);
        // Swap the row links to point to the new row
        setRightHigh(next, newRow);
        setRightLink(oldRow, newRow);
    }

    /**
     * Removes and returns the node linked after the row head through the high links; the caller
     * must know the row is linked.
     */
    public final static int popNode(int oldrow) {
        // Swap the row links to point to the new row
        int newrow = getRightHigh(oldrow);
        int next = getRightHigh(newrow);
        setRightHigh(oldrow, next);
        setRightLink(next, oldrow);
        return newrow;
    }

    public final static void unlinkNode(int s) {
        // Connect the neighbours of s with each other
        int p = getRightLink(s);
        int h = getRightHigh(s);
        setRightLink(h, p);
        setRightHigh(p, h);
    }

    /**
     * Absorbs following free runs, splits anything over 128 into 128-slot blocks on row 37, and
     * files any remainder in the largest row that fits. For example, 7 slots go as 6 on row 4 and
     * 1 on row 0.
     */
    public final static void freeRun(int start, int maxLen) {
        // Check whether the following run is free
        while (isFree(start + maxLen)) {
            int unmatched = getLeftHigh(start + maxLen);
            // put it together
            unlinkNode(start + maxLen);
            maxLen += unmatched;
        }
        while (maxLen > 128) {
            insertNode(37, start);
            maxLen -= 128;
            start = start + 128;
        }
        // Link to appropriate row
        int row = Unsigned.unsignedByteToInt(CodecTables.indexOfUnits[maxLen - 1]);
        if (maxLen != Unsigned.unsignedByteToInt(CodecTables.unitsOfIndex[row])) {
            row--;
            int len = Unsigned.unsignedByteToInt(CodecTables.unitsOfIndex[row]);
            insertNode(maxLen - len - 1, start + len);
        }
        insertNode(row, start);
    }

    public final static void freeUnits(int i, int maxlen) {
        // Check whether free space is needed
        int d = Unsigned.unsignedByteToInt(CodecTables.indexOfUnits[maxlen - 1]);
        int slot = Unsigned.unsignedByteToInt(CodecTables.unitsOfIndex[d]);
        // Link to appropriate row
        if (!isFree(i + slot)) {
            insertNode(d, i);
            return;
        }
        freeRun(i, slot);
    }

    /**
     * Returns 0 when no larger row has a block, so slot 0 means allocation failed; the surplus of
     * the taken block is freed again.
     */
    public final static int splitLarger(int maxlen) {
        // Find the next linked row to take slots from
        int j = maxlen;
        do {
            if (++j == 38) {
                return 0;
            }
        } while (!isLinked(j));
        int head = popNode(j);
        int newstart
                = head + Unsigned.unsignedByteToInt(CodecTables.unitsOfIndex[maxlen]);
        int newmaxlen = Unsigned.unsignedByteToInt(CodecTables.unitsOfIndex[j]) - Unsigned.unsignedByteToInt(CodecTables.unitsOfIndex[maxlen]);
        freeRun(newstart, newmaxlen);
        return head;
    }

    public final static void copyRange(int j, int i, int maxlen) {
        j = 2 * j;
        i = 2 * i;
        // A do-while copies at least one slot even when maxlen is 0, so callers must pass 1 or
        // more.
        do {
            nodes[j++] = nodes[i++];
            nodes[j++] = nodes[i++];
        } while (0 != --maxlen);
    }

    /**
     * Returns i unchanged while matchlen+1 still fits the same row size, otherwise moves to a new
     * block; a 0 result means allocation failed and the old block is kept.
     */
    public final static int expandUnits(int i, int matchlen) {
        // Check whether free space is needed
        if (Unsigned.unsignedByteToInt(CodecTables.indexOfUnits[matchlen - 1])
                == Unsigned.unsignedByteToInt(CodecTables.indexOfUnits[matchlen - 1 + 1])) {
            return i;
        }
        int j = allocate(matchlen + 1);
        if (0 != j) {
            NodeList.copyRange(j, i, matchlen);
            NodeList.freeUnits(i, matchlen);
        }
        return j;
    }


    public final static int shrinkUnits(int newPos, int oldLen, int newLen) {
        // Check whether free space is needed
        int r1 = Unsigned.unsignedByteToInt(CodecTables.indexOfUnits[oldLen - 1]);
        int r2 = Unsigned.unsignedByteToInt(CodecTables.indexOfUnits[newLen - 1]);
        if (r1 == r2) {
            return newPos;
        }
        if (isLinked(r2)) {
            // Move right range
            int ret = popNode(r2);
            // Copy entries
            copyRange(ret, newPos, newLen);
            // Free left range
            NodeList.freeUnits(newPos, oldLen);
            return ret;
        }
        int freeStart = newPos + Unsigned.unsignedByteToInt(CodecTables.unitsOfIndex[r2]);
        int maxlen =
                Unsigned.unsignedByteToInt(CodecTables.unitsOfIndex[r1]) - Unsigned.unsignedByteToInt(CodecTables.unitsOfIndex[r2]);
        NodeList.freeRun(freeStart, maxlen);
        return newPos;
    }

    public final static int moveUnits(int n, int len) {
        // Check whether free space is needed
        int r2 = Unsigned.unsignedByteToInt(CodecTables.indexOfUnits[len - 1]);
        int maxlen = Unsigned.unsignedByteToInt(CodecTables.unitsOfIndex[r2]);
        if (128 != maxlen && isFree(n + maxlen) && isLinked(r2)) {
            // Move to row r2
            int j = popNode(r2);
            // Copy entries
            copyRange(j, n, len);
            // Free old range
            freeRun(n, maxlen);
            return j;
        }
        return n;
    }

    public final static int allocate(int maxlen) {
        // Find link to row_len
        int fillme = Unsigned.unsignedByteToInt(CodecTables.indexOfUnits[maxlen - 1]);
        if (isLinked(fillme)) {
            return popNode(fillme);
        } else {
            return splitLarger(fillme);
        }
    }

    public final static int allocateHead() {
        return allocate(1);
    }

    public final static void freeSlot(int n) {
        freeUnits(n, 1);
    }

    /**
     * Slot 12800 is the last one; rows 0..37 become empty circular heads, slots 38..127 go on the
     * 1-slot row, and the rest go as 128-slot blocks on row 37.
     */
    public final static void initNodes() {
        setLeftLink(12800, 0); // initialize the last one

        // Initialize rows to be unlinked
        int i = 0;

        for (; i < 38; i++) {
            setLeftLink(i, 65535);
            setLeftHigh(i, Unsigned.unsignedByteToInt(CodecTables.unitsOfIndex[i]));
            setRightLink(i, i);
            setRightHigh(i, i);
        }
        for (; i < 128; i++) {
            insertNode(0, i);
        }
        for (; i < 12800; i = i + 128) {
            insertNode(37, i);
        }
    }
}
