/*
 * Resets the codec to an order-3 model and writes that fresh state as one binary file named by the
 * first argument. It writes the range coder's six registers, the thirteen scalar ints, the escape
 * mask, the probability table, the history buffer, the SEE table and the node heap. The reader
 * takes fields only by position, so any change of order, count or width here must be matched
 * there.
 */
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Build step: writes the codec's starting model, in CodecTables.loadState's order, to args[0]. */
public final class ModelWriter {

    public static void main(String[] args) throws IOException {
        // reset fills every table and scalar written below, so it must run before the first write;
        // its order argument also sets orderFall, level and the run-length start.
        ByteCodec.reset(3);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(args[0])));
        // Each register goes out as an 8-byte big-endian long, whatever its declared width.
        out.writeLong(RangeCoder.cumLow);
        out.writeLong(RangeCoder.cumHigh);
        out.writeLong(RangeCoder.totalFreq);
        out.writeLong(RangeCoder.low);
        out.writeLong(RangeCoder.code);
        out.writeLong(RangeCoder.range);
        // Thirteen ints in a fixed order; inserting or moving one shifts every field after it.
        int[] scalars = {CodecTables.maxContext, CodecTables.minContext, CodecTables.foundState,
            CodecTables.orderFall, CodecTables.textPos, CodecTables.runLength, CodecTables.initRunLength,
            CodecTables.maskStamp, CodecTables.numMasked, CodecTables.prevSuccess, CodecTables.highBitsFlag,
            CodecTables.level, CodecTables.initEscape};
        for (int i = 0; i < scalars.length; i++)
            out.writeInt(scalars[i]);
        for (int i = 0; i < CodecTables.escapeMask.length; i++)
            out.writeInt(CodecTables.escapeMask[i]);
        for (int i = 0; i < CodecTables.probTable.length; i++)
            for (int k = 0; k < CodecTables.probTable[i].length; k++)
                out.writeInt(CodecTables.probTable[i][k]);
        // The history buffer goes out as raw bytes, one per entry, with no length prefix.
        out.write(CodecTables.historyBuf);
        for (int i = 0; i < ByteCodec.stateTable.length; i++)
            for (int k = 0; k < ByteCodec.stateTable[i].length; k++)
                out.writeInt(ByteCodec.stateTable[i][k]);
        for (int i = 0; i < NodeList.nodes.length; i++)
            out.writeInt(NodeList.nodes[i]);
        // Closing flushes the buffered stream; without it the tail of the node heap would be lost.
        out.close();
    }
}
