/*
 * Builds lookup tables once, from the static initializer, and keeps the codec's model state in
 * static fields shared by every caller. saveState copies the scalars and arrays into their saved*
 * mirrors, and restoreState copies them back, so there is one snapshot that each save replaces.
 * loadState reads a serialized state from a stream in a fixed order, then calls saveState so that
 * a later restoreState returns to it. NodeList uses the two size tables to round block lengths up
 * to row sizes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final public class CodecTables {

    public final static byte[] statsToBinaryIndex = new byte[256];
    public final static byte[] statsToIndex = new byte[260];
    /**
     * Row sizes in units, strictly rising from 1 to 128. 128 is stored as byte -128, so reads go
     * through Unsigned.unsignedByteToInt.
     */
    public final static byte unitsOfIndex[] = new byte[38];
    /**
     * indexOfUnits[n - 1] is the smallest row holding at least n units: n = 7 gives row 5 (8
     * units), and n = 5 gives row 4 (6 units).
     */
    public final static byte indexOfUnits[] = new byte[128];
    public final static int expectedEscape[] = new int[]{
        25, 14, 9, 7, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2};

    static {
        // Construct the various tables needed for the encoding
        initTables();
    }

    /**
     * Writes fixed values only, so calling it again rebuilds the same tables; it always returns
     * true.
     */
    public static final boolean initTables() {
        {
            // Row lengths: four steps each of 1, 2 and 3, then steps of 4
            int length = 1; /* next length */
            int code = 0; /* next row */
            int n;
            for (n = 0; n < 4; n++) {
                unitsOfIndex[code++] = (byte) length++;
            }
            // The extra step skips one size between groups, so 5, 14 and 27 never occur as row
            // sizes.
            length++;
            for (n = 0; n < 4; n++) {
                unitsOfIndex[code++] = (byte) length;
                length += 2;
            }
            length++;
            for (n = 0; n < 4; n++) {
                unitsOfIndex[code++] = (byte) length;
                length += 3;
            }
            length++;
            // The sizes 28, 32, ..., 128 fill the last 26 of the 38 entries.
            for (n = 0; n < 26; n++) {
                unitsOfIndex[code++] = (byte) length;
                length += 4;
            }
        }
        {
            // Map each length (1..128) to the first row long enough for it
            int code;
            int dist = 0;
            for (code = 0; code < 128; code++) {
                // Sizes rise strictly, so one step per length is enough: the current row holds at
                // least code units, and the next holds at least code + 1.
                if (Unsigned.unsignedByteToInt(unitsOfIndex[dist]) < code + 1) {
                    dist++;
                }
                indexOfUnits[code] = (byte) dist;
            }
        }
        statsToBinaryIndex[0] = 0;
        statsToBinaryIndex[1] = 2;
        // Fills statsToBinaryIndex with 2 for index 1, 4 for indices 2..10 and 6 for indices
        // 11..255.
        ByteCodec.fill(statsToBinaryIndex, 2, (byte) 4, 9);
        ByteCodec.fill(statsToBinaryIndex, 11, (byte) 6, 245);

        {
            int i;
            int group = 1; // Group of slots with the same code;
            int groupSize = 1; // Size of the group;
            int code = 5;
            for (i = 0; i < 5; i++) {
                statsToIndex[i] = (byte) i;
            }
            // From index 5, code k repeats k - 4 times: 5 -> 5, 6..7 -> 6, 8..10 -> 7, 11..14 ->
            // 8. Index 257 ends the run of 26, and indices 258 and 259 get 27.
            for (; i < 260; i++) {
                statsToIndex[i] = (byte) code;
                if (0 == --groupSize) {
                    groupSize = ++group;
                    code++;
                }
            }
        }
        return true;
    }

    /**
     * Thirteen scalars, each with a saved* mirror; saveState and restoreState copy all of them,
     * and loadState reads them in this order.
     */
    public static int maxContext = 0;
    public static int minContext = 0;
    public static int foundState = 0;
    public static int orderFall = 0;
    public static int textPos = 0;
    public static int runLength = 0;
    public static int initRunLength = 0;
    public static int maskStamp = 0;
    public static int numMasked = 0;
    public static int prevSuccess = 0;
    public static int highBitsFlag = 0;
    public static int level = 1;
    public static int initEscape = 0;

    public final static int[] escapeMask = new int[256];
    public final static int[][] probTable = new int[21][64];
    public final static byte[] historyBuf = new byte[6400];

    /**
     * Each mirror must be at least as large as its live array, because the copy loops take their
     * bounds from the live ones.
     */
    public final static int[] savedEscapeMask = new int[256];
    public final static int[][] savedProb = new int[21][64];
    public final static byte[] savedHistory = new byte[6400];
    public final static int[][] savedStateTable = new int[24][32];
    public final static int[] savedNodes = new int[NodeList.nodes.length];

    public static InputStream input = null, inputBackup = null;
    public static OutputStream output = null, outputBackup = null;

    public static int savedMaxContext = 0;
    public static int savedMinContext = 0;
    public static int savedFoundState = 0;
    public static int savedOrderFall = 0;
    public static int savedTextPos = 0;
    public static int savedRunLength = 0;
    public static int savedInitRunLength = 0;
    public static int savedMaskStamp = 0;
    public static int savedNumMasked = 0;
    public static int savedPrevSuccess = 0;
    public static int savedHighBitsFlag = 0;
    public static int savedLevel = 0;
    public static int savedInitEscape = 0;

    /**
     * Copies element by element into the preallocated mirrors, so nothing is allocated and later
     * changes to the live arrays leave the snapshot alone. RangeCoder's fields are not part of it.
     */
    public static final void saveState() {
        savedMaxContext = maxContext;
        savedMinContext = minContext;
        savedFoundState = foundState;
        savedOrderFall = orderFall;
        savedTextPos = textPos;
        savedRunLength = runLength;
        savedInitRunLength = initRunLength;
        savedMaskStamp = maskStamp;
        savedNumMasked = numMasked;
        savedPrevSuccess = prevSuccess;
        savedHighBitsFlag = highBitsFlag;
        savedLevel = level;
        savedInitEscape = initEscape;

        for (int m = 0; m < CodecTables.escapeMask.length; m++)
            savedEscapeMask[m] = CodecTables.escapeMask[m];
        // The inner bound comes from row 0; each two-dimensional array here is rectangular.
        for (int f = 0; f < CodecTables.probTable.length; f++)
            for (int g = 0; g < CodecTables.probTable[0].length; g++)
                savedProb[f][g] = CodecTables.probTable[f][g];
        for (int g = 0; g < CodecTables.historyBuf.length; g++)
            savedHistory[g] = CodecTables.historyBuf[g];

        for (int n = 0; n < ByteCodec.stateTable.length; n++)
            for (int m = 0; m < ByteCodec.stateTable[0].length; m++)
                savedStateTable[n][m] = ByteCodec.stateTable[n][m];
        for (int g = 0; g < NodeList.nodes.length; g++)
            savedNodes[g] = NodeList.nodes[g];
    }

    /**
     * Inverse of saveState. Before any save or load the mirrors hold zeros, so restoring then sets
     * level to 0 and clears every table, nodes included.
     */
    public static final void restoreState() {
        maxContext = savedMaxContext;
        minContext = savedMinContext;
        foundState = savedFoundState;
        orderFall = savedOrderFall;
        textPos = savedTextPos;
        runLength = savedRunLength;
        initRunLength = savedInitRunLength;
        maskStamp = savedMaskStamp;
        numMasked = savedNumMasked;
        prevSuccess = savedPrevSuccess;
        highBitsFlag = savedHighBitsFlag;
        level = savedLevel;
        initEscape = savedInitEscape;

        for (int m = 0; m < CodecTables.escapeMask.length; m++)
            CodecTables.escapeMask[m] = savedEscapeMask[m];
        for (int f = 0; f < CodecTables.probTable.length; f++)
            for (int g = 0; g < CodecTables.probTable[0].length; g++)
                CodecTables.probTable[f][g] = savedProb[f][g];
        for (int g = 0; g < CodecTables.historyBuf.length; g++)
            CodecTables.historyBuf[g] = savedHistory[g];

        for (int n = 0; n < ByteCodec.stateTable.length; n++)
            for (int m = 0; m < ByteCodec.stateTable[0].length; m++)
                ByteCodec.stateTable[n][m] = savedStateTable[n][m];
        for (int g = 0; g < NodeList.nodes.length; g++)
            NodeList.nodes[g] = savedNodes[g];
    }

    /**
     * Expects the layout read below, big-endian as DataInputStream reads it. An IOException,
     * including an early end of stream, is reported; fields read before it keep their new values
     * and no snapshot is taken.
     */
    public static final void loadState(InputStream in) {
        try {
            DataInputStream din = new DataInputStream(in);
            // the bytes after the fixed-size part hold the node table
            int nodeCount = (din.available() - 15972) / 4;
            ByteCodec.reset(3);

            // 6 x long
            RangeCoder.cumLow = din.readLong();
            RangeCoder.cumHigh = din.readLong();
            RangeCoder.totalFreq = din.readLong();
            RangeCoder.low = din.readLong();
            RangeCoder.code = din.readLong();
            RangeCoder.range = din.readLong();

            // 13 x int
            CodecTables.maxContext = din.readInt();
            CodecTables.minContext = din.readInt();
            CodecTables.foundState = din.readInt();
            CodecTables.orderFall = din.readInt();
            CodecTables.textPos = din.readInt();
            CodecTables.runLength = din.readInt();
            CodecTables.initRunLength = din.readInt();
            CodecTables.maskStamp = din.readInt();
            CodecTables.numMasked = din.readInt();
            CodecTables.prevSuccess = din.readInt();
            CodecTables.highBitsFlag = din.readInt();
            CodecTables.level = din.readInt();
            CodecTables.initEscape = din.readInt();

            // 256 x int
            for (int m = 0; m < CodecTables.escapeMask.length; m++)
                CodecTables.escapeMask[m] = din.readInt();
            // 1344 = 21 x 64 x int
            for (int f = 0; f < CodecTables.probTable.length; f++)
                for (int g = 0; g < CodecTables.probTable[0].length; g++)
                    CodecTables.probTable[f][g] = din.readInt();
            // 6400 x byte
            for (int g = 0; g < CodecTables.historyBuf.length; g++)
                CodecTables.historyBuf[g] = din.readByte();

            // 24 * 32 x int
            for (int n = 0; n < ByteCodec.stateTable.length; n++)
                for (int m = 0; m < ByteCodec.stateTable[0].length; m++)
                    ByteCodec.stateTable[n][m] = din.readInt();
            // remaining ints
            for (int g = 0; g < nodeCount; g++)
                NodeList.nodes[g] = din.readInt();

            saveState(); // save the state as latest saved state
        } catch (IOException e) {
            ErrorReporter.showError(e);
        }
    }
}
