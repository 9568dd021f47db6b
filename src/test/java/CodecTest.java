import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The codec through StringCodec, with the model loaded from the shipped resource as ZipSMS loads
 * it.
 */
public class CodecTest {

    @BeforeClass
    public static void loadModel() throws Exception {
        // The codec reads the model from the stream that loadModel opens.
        ZipSMS.loadModel();
        // run is called directly rather than start, so the model is fully read before any test
        // runs.
        new StringCodec().run();
    }

    /** Encodes and decodes text, checks it came back unchanged and returns the coded bytes. */
    private static byte[] roundTrip(String text) {
        byte[] coded = StringCodec.encodeString(text);
        assertEquals(text, StringCodec.decodeString(coded));
        return coded;
    }

    /** Random text of length characters from first up to first + span - 1. */
    private static String random(long seed, int length, int first, int span) {
        Random random = new Random(seed);
        char[] text = new char[length];
        for (int i = 0; i < length; i++)
            text[i] = (char) (first + random.nextInt(span));
        return new String(text);
    }

    /** Marks len units from start as taken, failing if one is taken already. */
    private static void own(int[] owner, int start, int len) {
        for (int u = start; u < start + len; u++) {
            assertEquals("unit " + u, 0, owner[u]);
            owner[u] = 1;
        }
    }

    /** Index in NodeList.nodes of the first state of context c. */
    private static int first(int c) {
        // A context with a count of 1 in its low 9 bits keeps its single state inline at 2*c.
        // Larger contexts point through LeftHigh to a block of states.
        return (NodeList.getRightHigh(c) & 0x1FF) == 1 ? 2 * c : 2 * NodeList.getLeftHigh(c);
    }

    /** The symbols of context c's states, in order. */
    private static String symbols(int c) {
        String symbols = "";
        for (int p = first(c), n = NodeList.getRightHigh(c) & 0x1FF; n > 0; n--, p++)
            symbols += (char) ((NodeList.nodes[p] >>> 16) & 0xFF);
        return symbols;
    }

    /**
     * Checks the heap that the last encoding left: every unit is in a free list or in a context
     * reached from the order-0 one (or in its state block), never in both, and each context's
     * symbols are distinct, counted and also in its suffix.
     */
    private static void checkHeap() {
        int[] nodes = NodeList.nodes, owner = new int[nodes.length / 2], todo = new int[owner.length];
        // There are 38 free lists, one per block size. Each is circular through its head unit,
        // which equals the row number.
        for (int row = 0; row < 38; row++)
            for (int b = NodeList.getRightLink(row); b != row; b = NodeList.getRightLink(b))
                own(owner, b, CodecTables.unitsOfIndex[row] & 0xFF);
        int n = 0, c = CodecTables.maxContext;
        // Suffix links run from the deepest context down to the order-0 context, whose link is 0.
        while (NodeList.getRightLink(c) != 0)
            c = NodeList.getRightLink(c);
        own(owner, todo[n++] = c, 1);
        while (n > 0) {
            int suffix = NodeList.getRightLink(c = todo[--n]);
            // The order-0 context has no suffix, so its symbols are checked against themselves.
            String symbols = symbols(c), below = symbols(suffix == 0 ? c : suffix);
            if (symbols.length() > 1)
                own(owner, first(c) / 2, CodecTables.unitsOfIndex[CodecTables.indexOfUnits[(symbols.length() - 1) / 2]] & 0xFF);
            for (int i = 0, p = first(c); i < symbols.length(); i++, p++) {
                int next = nodes[p] & 0xFFFF;
                assertTrue(symbols.indexOf(symbols.charAt(i)) == i && nodes[p] >>> 24 > 0);
                assertTrue(below.indexOf(symbols.charAt(i)) >= 0);
                // Only successors below 0x8000 are followed as contexts. A context reached twice
                // is owned once.
                if (next > 0 && next < 0x8000 && owner[next] == 0)
                    own(owner, todo[n++] = next, 1);
            }
        }
        // Units 0 to 37 are the free-list heads, so ownership is checked from 38 onward.
        for (int u = 38; u < owner.length - 1; u++)
            assertEquals("unit " + u, 1, owner[u]);
    }

    @Test
    public void loadingReadsTheWholeModel() {
        // The model resource holds 15972 bytes besides the node array, which takes four bytes per
        // int.
        assertEquals(15972 + 4 * NodeList.nodes.length, ZipSMS.loadSize);
        // The codec must read the model stream to its last byte.
        assertEquals(ZipSMS.loadSize, ZipSMS.loadStream.count);
    }

    @Test
    public void emptyTextCodesToFiveBytes() {
        assertEquals(5, roundTrip("").length);
    }

    @Test
    public void sentencesComeBackSmallerAndCodeTheSameTwice() {
        String[] texts = {"Hi John, I will be late for the meeting tomorrow. Can you start without me?",
            "Don't forget to buy milk, bread and eggs on your way home.\nSee you at 7pm!"};
        for (int i = 0; i < texts.length; i++)
            assertTrue(roundTrip(texts[i]).length < texts[i].length());
        checkHeap();
        // Identical output twice shows that no model state carries from one encoding to the next.
        assertArrayEquals(StringCodec.encodeString(texts[0]), StringCodec.encodeString(texts[0]));
    }

    @Test
    public void allIsoCharactersComeBackAfterTheOrderZeroContextIsRescaled() {
        // "q" after 40 new characters is coded 40 times in the order-0 context, which must keep
        // every symbol when it halves its counts
        char[] all = new char[336];
        for (int i = 0; i < 336; i++)
            all[i] = (char) (i < 80 ? (i % 2 == 0 ? 'A' + i / 2 : 'q') : i - 80);
        roundTrip(new String(all));
    }

    @Test
    public void rescaledContextsShrinkThenTurnBinary() {
        // "xyz" and then "abc" are followed by many symbols, a few of them twice, then by "q"
        // until its count is halved three times: the states drop to the few, then to one
        StringBuilder text = new StringBuilder();
        for (int part = 0; part < 2; part++) {
            String context = part == 0 ? "xyz" : "abc";
            for (char c = 'A'; c < 'U' + 10 * part; c++)
                text.append(context).append(c).append(c < 'E' + 2 * part ? context + c : "").append(' ');
            for (int i = 0; i < 100; i++)
                text.append(context).append("q ");
            assertTrue(roundTrip(text.toString()).length < 70 * (part + 1));
            checkHeap();
        }
    }

    @Test
    public void longTextsRestartTheModelWhenFull() {
        // 7000 random letters fill the text area; a random text coded twice fills the heap
        assertTrue(roundTrip(random(3, 7000, 'A', 60)).length > 381);
        checkHeap();
        String varied = random(4, 5000, 32, 224);
        // The repeated half must code cheaply, so the total stays under one copy's length plus
        // 400.
        assertTrue(roundTrip(varied + varied).length < varied.length() + 400);
        checkHeap();
    }
}
