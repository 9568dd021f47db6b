import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final public class CodecTables {

    public final static byte[] lenTable = new byte[256];
    public final static byte[] distTable = new byte[260];
    public final static byte base_length[] = new byte[38];
    public final static byte base_dist[] = new byte[128];
    public final static int extra_dbits[] = new int[]{
        25, 14, 9, 7, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2};

    static {
        // Construct the various tables needed for the encoding
        initTables();
    }

    /**
     * Builds 38 row sizes: 1,2,3,4, then 6,8,10,12, 15,18,21,24, then 28 up to 128 in steps of 4.
     * The last row (37) is 128 slots, which NodeList treats as its largest block.
     */
    public static final boolean initTables() {
        {
            // Row lengths: four steps each of 1, 2 and 3, then steps of 4
            int length = 1; /* next length */
            int code = 0; /* next row */
            int n;
            for (n = 0; n < 4; n++) {
                base_length[code++] = (byte) length++;
            }
            length++;
            for (n = 0; n < 4; n++) {
                base_length[code++] = (byte) length;
                length += 2;
            }
            length++;
            for (n = 0; n < 4; n++) {
                base_length[code++] = (byte) length;
                length += 3;
            }
            length++;
            for (n = 0; n < 26; n++) {
                base_length[code++] = (byte) length;
                length += 4;
            }
        }
        {
            // Map each length (1..128) to the first row long enough for it
            int code;
            int dist = 0;
            for (code = 0; code < 128; code++) {
                // Each length from 1 to 128 maps to the smallest row whose size is at least that
                // length; length 5 maps to row 4 (size 6) and length 128 to row 37.
                if (Unsigned.unsignedByteToInt(base_length[dist]) < code + 1) {
                    dist++;
                }
                base_dist[code] = (byte) dist;
            }
        }
        lenTable[0] = 0;
        lenTable[1] = 2;
        // Fills lenTable with 2 for index 1, 4 for indices 2..10 and 6 for indices 11..255,
        // assuming ByteCodec.fill(array, start, value, count).
        ByteCodec.fill(lenTable, 2, (byte) 4, 9);
        ByteCodec.fill(lenTable, 11, (byte) 6, 245);

        {
            int i;
            int group = 1; // Group of slots with the same code;
            int group_size = 1; // Size of the group;
            int code = 5;
            // Indices 0..4 map to themselves; after that each code covers a group one slot larger
            // than the previous, so code 5 covers index 5, code 6 covers 6..7 and code 7 covers
            // 8..10.
            for (i = 0; i < 5; i++) {
                distTable[i] = (byte) i;
            }
            for (; i < 260; i++) {
                distTable[i] = (byte) code;
                if (0 == --group_size) {
                    group_size = ++group;
                    code++;
                }
            }
        }
        return true;
    }

    public static int blockLen = 0;
    public static int lastLen = 0;
    public static int lastDist = 0;
    public static int matchLen = 0;
    public static int matchPos = 0;
    public static int litCount = 0;
    public static int distCount = 0;
    public static int outPos = 0;
    public static int inPos = 0;
    public static int flushPos = 0;
    public static int windowPos = 0;
    public static int level = 1;
    public static int mode = 0;

    public final static int[] hashTable = new int[256];
    public final static int[][] probTable = new int[21][64];
    public final static byte[] historyBuf = new byte[6400];

    public final static int[] savedHash = new int[256];
    public final static int[][] savedProb = new int[21][64];
    public final static byte[] savedHistory = new byte[6400];
    public final static int[][] savedTableA = new int[24][32];
    public final static int[] savedNodes = new int[NodeList.nodes.length];

    public static InputStream input = null, inputBackup = null;
    public static OutputStream output = null, outputBackup = null;

    public static int savedBlockLen = 0;
    public static int savedLastLen = 0;
    public static int savedLastDist = 0;
    public static int savedMatchLen = 0;
    public static int savedMatchPos = 0;
    public static int savedLitCount = 0;
    public static int savedDistCount = 0;
    public static int savedOutPos = 0;
    public static int savedInPos = 0;
    public static int savedFlushPos = 0;
    public static int savedWindowPos = 0;
    public static int savedLevel = 0;
    public static int savedMode = 0;

    /**
     * Takes a full snapshot of the coder state and tables; restoreState copies it back exactly, so
     * any new state field must be added to both methods and to loadState.
     */
    public static final void saveState() {
        savedBlockLen = blockLen;
        savedLastLen = lastLen;
        savedLastDist = lastDist;
        savedMatchLen = matchLen;
        savedMatchPos = matchPos;
        savedLitCount = litCount;
        savedDistCount = distCount;
        savedOutPos = outPos;
        savedInPos = inPos;
        savedFlushPos = flushPos;
        savedWindowPos = windowPos;
        savedLevel = level;
        savedMode = mode;

        for (int m = 0; m < CodecTables.hashTable.length; m++)
            savedHash[m] = CodecTables.hashTable[m];
        for (int f = 0; f < CodecTables.probTable.length; f++)
            for (int g = 0; g < CodecTables.probTable[0].length; g++)
                savedProb[f][g] = CodecTables.probTable[f][g];
        for (int g = 0; g < CodecTables.historyBuf.length; g++)
            savedHistory[g] = CodecTables.historyBuf[g];

        for (int n = 0; n < ByteCodec.stateTable.length; n++)
            for (int m = 0; m < ByteCodec.stateTable[0].length; m++)
                savedTableA[n][m] = ByteCodec.stateTable[n][m];
        for (int g = 0; g < NodeList.nodes.length; g++)
            savedNodes[g] = NodeList.nodes[g];
    }

    public static final void restoreState() {
        blockLen = savedBlockLen;
        lastLen = savedLastLen;
        lastDist = savedLastDist;
        matchLen = savedMatchLen;
        matchPos = savedMatchPos;
        litCount = savedLitCount;
        distCount = savedDistCount;
        outPos = savedOutPos;
        inPos = savedInPos;
        flushPos = savedFlushPos;
        windowPos = savedWindowPos;
        level = savedLevel;
        mode = savedMode;

        for (int m = 0; m < CodecTables.hashTable.length; m++)
            CodecTables.hashTable[m] = savedHash[m];
        for (int f = 0; f < CodecTables.probTable.length; f++)
            for (int g = 0; g < CodecTables.probTable[0].length; g++)
                CodecTables.probTable[f][g] = savedProb[f][g];
        for (int g = 0; g < CodecTables.historyBuf.length; g++)
            CodecTables.historyBuf[g] = savedHistory[g];

        for (int n = 0; n < ByteCodec.stateTable.length; n++)
            for (int m = 0; m < ByteCodec.stateTable[0].length; m++)
                ByteCodec.stateTable[n][m] = savedTableA[n][m];
        for (int g = 0; g < NodeList.nodes.length; g++)
            NodeList.nodes[g] = savedNodes[g];
    }

    public static final void loadState(InputStream in) {
        try {
            DataInputStream din = new DataInputStream(in);
            // the bytes after the fixed-size part hold the node table
            int NODEs = (din.available() - 15972) / 4;
            // The reset runs before reading, so a stream that ends early leaves the state partly
            // loaded, and then saveState is skipped.
            ByteCodec.reset(3);

            // 6 x long
            RangeCoder.cumLow = din.readLong();
            RangeCoder.cumHigh = din.readLong();
            RangeCoder.totalFreq = din.readLong();
            RangeCoder.low = din.readLong();
            RangeCoder.code = din.readLong();
            RangeCoder.range = din.readLong();

            // 13 x int
            CodecTables.blockLen = din.readInt();
            CodecTables.lastLen = din.readInt();
            CodecTables.lastDist = din.readInt();
            CodecTables.matchLen = din.readInt();
            CodecTables.matchPos = din.readInt();
            CodecTables.litCount = din.readInt();
            CodecTables.distCount = din.readInt();
            CodecTables.outPos = din.readInt();
            CodecTables.inPos = din.readInt();
            CodecTables.flushPos = din.readInt();
            CodecTables.windowPos = din.readInt();
            CodecTables.level = din.readInt();
            CodecTables.mode = din.readInt();

            // 256 x int
            for (int m = 0; m < CodecTables.hashTable.length; m++)
                CodecTables.hashTable[m] = din.readInt();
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
            for (int g = 0; g < NODEs; g++)
                NodeList.nodes[g] = din.readInt();

            // Makes the loaded state the snapshot that restoreState returns to.
            saveState(); // save the state as latest saved state
        } catch (IOException e) {
            ErrorReporter.showError(e);
        }
    }
}
