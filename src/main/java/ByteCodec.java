import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * The message codec: a PPM model that codes each byte in the longest context it knows (up to the
 * order given to reset), escaping to shorter ones, with the end of the text coded as an escape
 * out of the order-0 context. Contexts and states live in NodeList.nodes, the text area is
 * CodecTables.historyBuf, and the scalar state is in CodecTables' ints (orderFall is the max order,
 * level, less the current order; initEscape is the escape count of a context that grows from one
 * state).
 *
 * A context is one unit. Its right int holds the suffix context (low half) and the number of
 * states plus the HIGH flag (high half). Its left int holds the single state of a binary context,
 * or else the frequency total with the escape count (low half) and the unit of its state block
 * (high half). A state is one int, two to a unit: successor (low 16 bits), symbol (bits 16-23)
 * and frequency (bits 24-31). A successor is 0, a context unit, or TEXT plus a position in the
 * text area. No low half is ever 0xFFFF, so no used block reads as free.
 */
final public class ByteCodec {

    /**
     * SEE contexts, 24 rows by 32 columns. Each int holds a count (bits 24-31), a shift (bits
     * 16-23) and an escape sum (low 16 bits).
     */
    public final static int[][] stateTable = new int[24][32];

    /**
     * A state above MAX_FREQ triggers rescale. BIN_SCALE is 16384.
     */
    private final static int MAX_FREQ = 124, BIN_SHIFT = 14, BIN_SCALE = 1 << BIN_SHIFT;
    /**
     * Successors at or above TEXT are text positions, so context units stay below 0x8000. HIGH
     * sits just above the 9-bit state count. TOTAL caps the masked coding total.
     */
    private final static int TEXT = 0x8000, TOTAL = 0x8000, HIGH = 0x200;

    /** States whose successors createSuccessors sets, highest order first. */
    private final static int[] chain = new int[64];

    /** Sets count entries of array, from start on, to value. */
    public final static void fill(byte[] array, int start, byte value, int count) {
        for (int i = start; i < start + count; i++)
            array[i] = value;
    }

    /*
     * Context and state fields.
     */
    private final static int numStats(int c) {
        // Nine bits are needed because the root holds 256 states.
        return NodeList.getRightHigh(c) & 0x1FF;
    }

    private final static int suffix(int c) {
        return NodeList.getRightLink(c);
    }

    private final static int summ(int c) {
        return NodeList.nodes[2 * c] & 0xFFFF;
    }

    /** Index in nodes of the first state of context c. */
    private final static int first(int c) {
        // A binary context keeps its one state in its own left int instead of in a block.
        return numStats(c) == 1 ? 2 * c : 2 * NodeList.getLeftHigh(c);
    }

    private final static int sym(int p) {
        return (NodeList.nodes[p] >>> 16) & 0xFF;
    }

    private final static int freq(int p) {
        return NodeList.nodes[p] >>> 24;
    }

    private final static int succ(int p) {
        return NodeList.nodes[p] & 0xFFFF;
    }

    private final static void addFreq(int p, int d) {
        // The frequency sits in the top byte. Callers keep it at or below 128, so the add never
        // carries out of the int.
        NodeList.nodes[p] += d << 24;
    }

    private final static void setSucc(int p, int s) {
        NodeList.nodes[p] = (NodeList.nodes[p] & ~0xFFFF) | s;
    }

    private final static int high(int symbol) {
        return symbol >= 0x40 ? HIGH : 0;
    }

    /** Index in nodes of the state of symbol s in context c, which must have it. */
    private final static int find(int c, int s) {
        int p = first(c);
        // There is no bound check, so a missing symbol runs past the block.
        while (sym(p) != s)
            p++;
        return p;
    }

    /**
     * Starts the model afresh with max order `order`: the free lists, an order-0 context holding
     * all 256 symbols (printable ones counted twice), the binary and SEE summaries, the mask.
     */
    public final static void reset(int order) {
        NodeList.initNodes();
        // 128 units hold 256 states at two per unit. summ starts at 1, the root's escape count.
        int root = NodeList.allocateHead(), stats = NodeList.allocate(128), summ = 1;
        for (int i = 0; i < 256; i++) {
            // The 95 printable bytes count 2 and the other 161 count 1, so the root's total is 1 +
            // 190 + 161 = 352.
            int f = i >= 0x20 && i < 0x7F ? 2 : 1;
            NodeList.nodes[2 * stats + i] = f << 24 | i << 16;
            summ += f;
        }
        NodeList.nodes[2 * root] = stats << 16 | summ;
        // The root has no suffix (0), holds 256 states and has HIGH set.
        NodeList.nodes[2 * root + 1] = (256 | HIGH) << 16;
        for (int i = 0; i < 256; i++)
            CodecTables.escapeMask[i] = 0;
        for (int i = 0; i < 21; i++)
            for (int k = 0; k < 64; k++)
                CodecTables.probTable[i][k] = BIN_SCALE - BIN_SCALE * ((k & 0x20) != 0 ? 7 : 6) / (8 * (i + 2));
        for (int i = 0; i < 24; i++)
            for (int k = 0; k < 32; k++)
                stateTable[i][k] = 4 << 24 | 3 << 16 | (4 * i + 12) << 3;
        CodecTables.maxContext = CodecTables.minContext = root;
        CodecTables.foundState = 0;
        CodecTables.orderFall = order;
        CodecTables.textPos = 0;
        // A negative runLength sets bit 31, which makes (runLength >>> 26) & 0x20 add column 32 in
        // codeBinary.
        CodecTables.runLength = CodecTables.initRunLength = -order - 1;
        CodecTables.maskStamp = 1;
        CodecTables.numMasked = CodecTables.prevSuccess = CodecTables.highBitsFlag = 0;
        CodecTables.level = order;
        // probTable[0][0] is 10240, so this reads expectedEscape[10].
        CodecTables.initEscape = CodecTables.expectedEscape[CodecTables.probTable[0][0] >>> 10];
    }

    /*
     * Range coding steps shared by the encoder (dec false) and the decoder (dec true).
     */

    /** The decoder's count within total; the encoder needs none. */
    private final static int count(int total, boolean dec) {
        if (!dec)
            return -1;
        RangeCoder.totalFreq = total;
        return RangeCoder.getFreq();
    }

    /** Codes the interval [cum, cum + size) out of total. */
    private final static void code(int cum, int size, int total, boolean dec) {
        if (dec) {
            RangeCoder.applyRange(RangeCoder.computeSubrange(cum, 0), size);
        } else {
            RangeCoder.cumLow = cum;
            RangeCoder.cumHigh = cum + size;
            RangeCoder.totalFreq = total;
            RangeCoder.scaleRange();
        }
    }

    private final static void normalize(boolean dec) {
        if (dec)
            RangeCoder.normalizeDecoder();
        else
            RangeCoder.normalize();
    }

    /** Masks every state of context c for the contexts below it. */
    private final static void mask(int c) {
        int n = numStats(c);
        for (int p = first(c), end = p + n; p < end; p++)
            CodecTables.escapeMask[sym(p)] = CodecTables.maskStamp;
        CodecTables.numMasked = n;
        CodecTables.foundState = 0;
        CodecTables.prevSuccess = 0;
    }

    /**
     * Codes symbol c (or, when decoding, reads one) in the current context and its suffixes and
     * returns it, or -1 for the end of the text: an escape out of the order-0 context.
     */
    private final static int codeSymbol(int c, boolean dec) {
        int ctx = CodecTables.minContext;
        if (numStats(ctx) == 1)
            codeBinary(ctx, c, dec);
        else
            codeFirst(ctx, c, dec);
        while (CodecTables.foundState == 0) {
            // The escape is normalized before the next context is coded.
            normalize(dec);
            do {
                CodecTables.orderFall++;
                ctx = suffix(ctx);
                // Only an escape out of the root reaches 0, and that escape is the end of the
                // text.
                if (ctx == 0)
                    return -1;
            } while (numStats(ctx) == CodecTables.numMasked);
            CodecTables.minContext = ctx;
            codeMasked(ctx, c, dec);
        }
        normalize(dec);
        return sym(CodecTables.foundState);
    }

    /**
     * Codes a context with one state as a binary event whose probability comes from probTable,
     * chosen by the state's frequency and the recent history.
     */
    private final static void codeBinary(int ctx, int c, boolean dec) {
        int p = 2 * ctx, s = sym(p), f = freq(p);
        int[] row = CodecTables.probTable[CodecTables.statsToIndex[f - 1]];
        // The terms add up as follows: prevSuccess is 0 or 1, highBitsFlag 0 or 8, HIGH >> 5 is
        // 16, and a negative runLength adds 32.
        int col = CodecTables.statsToBinaryIndex[numStats(suffix(ctx)) - 1] + CodecTables.prevSuccess
                + CodecTables.highBitsFlag + (high(s) >> 5) + ((CodecTables.runLength >>> 26) & 0x20);
        int bs = row[col];
        boolean hit;
        if (dec) {
            int bound = RangeCoder.computeSubrange(bs, BIN_SHIFT);
            hit = RangeCoder.decodeBit(bound) == 0;
            if (hit)
                RangeCoder.setRange(bound);
            else
                RangeCoder.applyRange(bound, BIN_SCALE - bs);
        } else {
            hit = s == c;
            // A hit codes [0, bs) and a miss codes [bs, BIN_SCALE).
            RangeCoder.computeSubrange(0, BIN_SHIFT);
            RangeCoder.cumLow = hit ? 0 : bs;
            RangeCoder.cumHigh = hit ? bs : BIN_SCALE;
            RangeCoder.narrowRange();
        }
        if (hit) {
            // The probability moves 1/16 of the way toward the outcome: 10240 becomes 10624 on a
            // hit or 9600 on a miss.
            row[col] = bs + ((BIN_SCALE - bs) >> 4);
            // The cap keeps a binary state at or below 128.
            if (f < 128)
                addFreq(p, 1);
            CodecTables.foundState = p;
            CodecTables.prevSuccess = 1;
            CodecTables.runLength++;
        } else {
            row[col] = bs - (bs >> 4);
            // The escape count that a binary context starts with after growing follows the latest
            // miss.
            CodecTables.initEscape = CodecTables.expectedEscape[row[col] >>> 10];
            mask(ctx);
        }
    }

    /** Codes the first context of a symbol when it has several states: nothing is masked yet. */
    private final static void codeFirst(int ctx, int c, boolean dec) {
        int n = numStats(ctx), p = first(ctx), total = summ(ctx), count = count(total, dec), cum = 0;
        for (int i = 0; i < n; i++, p++) {
            int f = freq(p);
            if (dec ? count < cum + f : sym(p) == c) {
                code(cum, f, total, dec);
                // prevSuccess is set only when the top state takes over half the total, for
                // example 30 of 50.
                CodecTables.prevSuccess = i == 0 && 2 * f > total ? 1 : 0;
                CodecTables.runLength += CodecTables.prevSuccess;
                addFreq(p, 4);
                NodeList.setLeftLink(ctx, total + 4);
                // One swap keeps the states in descending frequency order, and p follows the moved
                // state.
                if (i > 0 && f + 4 > freq(p - 1)) {
                    int t = NodeList.nodes[p];
                    NodeList.nodes[p] = NodeList.nodes[p - 1];
                    NodeList.nodes[--p] = t;
                }
                CodecTables.foundState = p;
                if (freq(p) > MAX_FREQ)
                    rescale(ctx);
                return;
            }
            cum += f;
        }
        // The escape gets what the states leave of the total: the escape count.
        code(cum, total - cum, total, dec);
        mask(ctx);
    }

    /**
     * Codes a context below an escape, leaving out the masked symbols; the escape frequency comes
     * from the SEE context in stateTable chosen by the number of unmasked states and the history
     * (the order-0 context, with all 256 symbols, escapes only at the end of the text).
     */
    private final static void codeMasked(int ctx, int c, boolean dec) {
        int n = numStats(ctx), masked = CodecTables.numMasked, diff = n - masked, p0 = first(ctx);
        int sum = 0, esc = 1, row = 0, col = 0, stamp = CodecTables.maskStamp;
        int[] mask = CodecTables.escapeMask;
        for (int p = p0; p < p0 + n; p++)
            if (mask[sym(p)] != stamp)
                sum += freq(p);
        // The root has no SEE context, so its escape is 1.
        if (n != 256) {
            row = CodecTables.statsToIndex[diff + 3] - 4;
            // The bits are: 1 when the suffix adds more states than remain, 2 for a low total, 4
            // when more are masked than remain, 8 from highBitsFlag and 16 for HIGH.
            col = (diff < numStats(suffix(ctx)) - n ? 1 : 0) + (summ(ctx) < 11 * n ? 2 : 0)
                    + (masked > diff ? 4 : 0) + CodecTables.highBitsFlag
                    + ((NodeList.getRightHigh(ctx) & HIGH) >> 5);
            // r is the sum's running mean; taking r away makes the sum decay. Row 0's start gives
            // r = 96 >> 3 = 12 and leaves 84.
            int see = stateTable[row][col], r = (see & 0xFFFF) >>> ((see >>> 16) & 0xFF);
            stateTable[row][col] = see - r;
            // The escape is at least 1, and the total never exceeds TOTAL.
            esc = Math.min(r == 0 ? 1 : r, TOTAL - sum);
        }
        int total = sum + esc, count = count(total, dec), cum = 0;
        for (int p = p0; p < p0 + n; p++) {
            if (mask[sym(p)] == stamp)
                continue;
            int f = freq(p);
            if (dec ? count < cum + f : sym(p) == c) {
                code(cum, f, total, dec);
                if (n != 256) {
                    // The SEE context's period doubles, up to 128 uses, each time its count runs out
                    int see = stateTable[row][col], shift = (see >>> 16) & 0xFF, cnt = see >>> 24;
                    // Doubling the sum while the shift grows by one keeps r unchanged; the sum is
                    // capped at 0xFFFF.
                    if (shift < 7 && --cnt == 0)
                        see = (3 << shift) << 24 | (shift + 1) << 16 | Math.min(2 * (see & 0xFFFF), 0xFFFF);
                    else
                        see = (see & 0xFFFFFF) | cnt << 24;
                    stateTable[row][col] = see;
                }
                CodecTables.foundState = p;
                addFreq(p, 4);
                NodeList.setLeftLink(ctx, summ(ctx) + 4);
                if (freq(p) > MAX_FREQ)
                    rescale(ctx);
                // Raising the stamp unmasks everything for the next symbol.
                CodecTables.maskStamp++;
                CodecTables.runLength = CodecTables.initRunLength;
                return;
            }
            cum += f;
        }
        code(sum, esc, total, dec);
        if (n != 256) {
            int see = stateTable[row][col];
            // An escape adds the whole total to the sum, which raises later escape estimates.
            stateTable[row][col] = (see & ~0xFFFF) | Math.min((see & 0xFFFF) + total, 0xFFFF);
        }
        mask(ctx);
    }

    /**
     * Halves the frequencies of context ctx and keeps its states sorted by frequency. At the max
     * order, where no context has ctx as its suffix, states that fall to 0 are dropped: the block
     * shrinks, or is freed when one state is left and the context becomes binary.
     */
    private final static void rescale(int ctx) {
        int[] nodes = NodeList.nodes;
        int n = numStats(ctx), stats = NodeList.getLeftHigh(ctx), p0 = 2 * stats, fs = CodecTables.foundState;
        // esc starts at summ and drops by every frequency, which leaves the escape count.
        int s = sym(fs), t = nodes[fs], esc = summ(ctx), sum = 0;
        // At the max order, a frequency of 1 halves to 0 and its state is dropped. Elsewhere (1 +
        // 1) >> 1 keeps it at 1.
        int adder = CodecTables.orderFall != 0 ? 1 : 0;
        // The found state moves to the front and gets the +4 when halved.
        for (int p = fs; p > p0; p--)
            nodes[p] = nodes[p - 1];
        nodes[p0] = t;
        for (int i = 0; i < n; i++) {
            int p = p0 + i, f = freq(p);
            esc -= f;
            f = (f + (i == 0 ? 4 : adder)) >> 1;
            sum += f;
            t = (nodes[p] & 0xFFFFFF) | f << 24;
            // Insertion sort in descending order, so states at 0 end up last.
            for (; p > p0 && freq(p - 1) < f; p--)
                nodes[p] = nodes[p - 1];
            nodes[p] = t;
        }
        int k = n;
        while (freq(p0 + k - 1) == 0)
            k--;
        // Each dropped state adds 1 to the escape count.
        esc += n - k;
        // units rounds up: 5 states fill 3 units.
        int units = (n + 1) >> 1, high = NodeList.getRightHigh(ctx) & HIGH;
        if (k == 1) {
            t = nodes[p0];
            int f = freq(p0);
            // Each halving of esc halves f, rounding up. For example, f = 10 and esc = 4 give 5,
            // then 3.
            for (; esc > 1; esc >>= 1)
                f -= f >> 1;
            NodeList.freeUnits(stats, units);
            nodes[2 * ctx] = (t & 0xFFFFFF) | f << 24;
            NodeList.setRightHigh(ctx, 1 | high);
            CodecTables.foundState = 2 * ctx;
            return;
        }
        if (k < n) {
            stats = NodeList.shrinkUnits(stats, units, (k + 1) >> 1);
            NodeList.setRightHigh(ctx, k | high);
        }
        stats = NodeList.moveUnits(stats, (k + 1) >> 1);
        // The escape count halves, rounding up: 5 becomes 3.
        nodes[2 * ctx] = stats << 16 | (sum + esc - (esc >> 1));
        // The state is found again by symbol because the sort moved it.
        CodecTables.foundState = find(ctx, s);
    }

    /**
     * Makes real contexts for the found state, whose successor points into the text: below the
     * current context the states of the same symbol that share that successor get new binary
     * contexts, each holding the symbol that followed in the text. Skip leaves out the found
     * state itself (at the max order). Returns the highest new context, or 0 when the heap is full.
     */
    private final static int createSuccessors(boolean skip, int p) {
        int fs = CodecTables.foundState, up = succ(fs), s = sym(fs), pc = CodecTables.minContext, n = 0;
        if (!skip)
            chain[n++] = fs;
        while (suffix(pc) != 0) {
            pc = suffix(pc);
            // The caller's p is used only for the first suffix.
            if (p == 0)
                p = find(pc, s);
            if (succ(p) != up) {
                pc = succ(p);
                break;
            }
            chain[n++] = p;
            p = 0;
        }
        // With no states in the chain, the existing context pc is returned.
        if (n == 0)
            return pc;
        int next = CodecTables.historyBuf[up - TEXT] & 0xFF, f;
        if (numStats(pc) != 1) {
            int cf = freq(find(pc, next)) - 1, s0 = summ(pc) - numStats(pc) - cf;
            // The new frequency follows next's share of pc. cf = 3, s0 = 10 gives 2; cf = 20, s0 =
            // 10 gives 1 + 69 / 20 = 4.
            f = 1 + (2 * cf <= s0 ? (5 * cf > s0 ? 1 : 0) : (2 * cf + 3 * s0 - 1) / (2 * s0));
        } else {
            f = freq(2 * pc);
        }
        do {
            int c = NodeList.allocateHead();
            // States already pointed at new contexts stay that way; every caller resets the model
            // on 0.
            if (c == 0)
                return 0;
            // The successor is the text position after next.
            NodeList.nodes[2 * c] = f << 24 | next << 16 | (up + 1);
            NodeList.nodes[2 * c + 1] = (1 | high(next)) << 16 | pc;
            // The chain is used from its low-order end, so each new context has the one made
            // before it as its suffix.
            setSucc(chain[--n], c);
            pc = c;
        } while (n > 0);
        return pc;
    }

    /**
     * Learns the symbol just coded: adds it to the contexts that escaped, gives the found state a
     * successor and moves to the next context. A full heap or text area starts the model afresh.
     */
    private final static void updateModel() {
        int[] nodes = NodeList.nodes;
        int fs = CodecTables.foundState, s = sym(fs), fsFreq = freq(fs), fsSucc = succ(fs);
        int min = CodecTables.minContext, suf = suffix(min), p = 0;
        // A state found with frequency below 31 also gains weight in the suffix.
        if (fsFreq < MAX_FREQ / 4 && suf != 0) {
            if (numStats(suf) != 1) {
                p = find(suf, s);
                if (freq(p) < MAX_FREQ - 9) {
                    addFreq(p, 2);
                    NodeList.setLeftLink(suf, summ(suf) + 2);
                }
            } else {
                p = 2 * suf;
                if (freq(p) < 32)
                    addFreq(p, 1);
            }
        }
        // At the max order no text is written; only successors are made.
        if (CodecTables.orderFall == 0) {
            int c = createSuccessors(true, p);
            if (c == 0) {
                reset(CodecTables.level);
                return;
            }
            setSucc(fs, c);
            CodecTables.maxContext = CodecTables.minContext = c;
            return;
        }
        CodecTables.historyBuf[CodecTables.textPos++] = (byte) s;
        int successor = TEXT | CodecTables.textPos;
        // textPos is advanced first, so the reset comes when it reaches the end of the area.
        if (CodecTables.textPos >= CodecTables.historyBuf.length) {
            reset(CodecTables.level);
            return;
        }
        if (fsSucc != 0) {
            if (fsSucc >= TEXT && (fsSucc = createSuccessors(false, p)) == 0) {
                reset(CodecTables.level);
                return;
            }
            if (--CodecTables.orderFall == 0) {
                // The new context is at the max order: the added states need no text
                successor = fsSucc;
                if (CodecTables.maxContext != min)
                    CodecTables.textPos--;
            }
        } else {
            // With no successor, the state points into the text and the next context is min
            // itself.
            setSucc(fs, successor);
            fsSucc = min;
        }
        // s0: what the other states of the found context weigh, beyond one each
        int n = numStats(min), s0 = n == 1 ? fsFreq : summ(min) - n - (fsFreq - 1);
        // Every context that escaped, from maxContext down to min, gets the symbol.
        for (int pc = CodecTables.maxContext; pc != min; pc = suffix(pc)) {
            int n1 = numStats(pc), sf, stats;
            if (n1 != 1) {
                stats = NodeList.getLeftHigh(pc);
                // An even count means the block's units are full, so it grows by one unit.
                if ((n1 & 1) == 0 && (stats = NodeList.expandUnits(stats, n1 >> 1)) == 0) {
                    reset(CodecTables.level);
                    return;
                }
                // The escape estimate rises when this context has far fewer states than min.
                sf = summ(pc) + (2 * n1 < n ? 1 : 0) + (4 * n1 <= n && summ(pc) <= 8 * n1 ? 2 : 0);
            } else {
                if ((stats = NodeList.allocateHead()) == 0) {
                    reset(CodecTables.level);
                    return;
                }
                int f = freq(2 * pc);
                // Going from one state to two, the old frequency doubles below 30 and otherwise
                // becomes 120.
                f = f < MAX_FREQ / 4 - 1 ? 2 * f : MAX_FREQ - 4;
                nodes[2 * stats] = (nodes[2 * pc] & 0xFFFFFF) | f << 24;
                sf = f + CodecTables.initEscape + (n > 3 ? 1 : 0);
            }
            // The new state's frequency follows its share where it was found
            int cf = 2 * fsFreq * (sf + 6), t = s0 + sf;
            if (cf < 6 * t) {
                cf = 1 + (cf > t ? 1 : 0) + (cf >= 4 * t ? 1 : 0);
                sf += 3;
            } else {
                cf = 4 + Math.min(3, (cf - 6 * t) / (3 * t));
                sf += cf;
            }
            // The new state goes at index n1, the end of the block, before the count is raised.
            nodes[2 * stats + n1] = cf << 24 | s << 16 | successor;
            nodes[2 * pc] = stats << 16 | sf;
            NodeList.setRightHigh(pc, (NodeList.getRightHigh(pc) + 1) | high(s));
        }
        CodecTables.maxContext = CodecTables.minContext = fsSucc;
    }

    /** Moves on after a coded symbol: straight to a known successor at the max order. */
    private final static void nextContext() {
        int fs = CodecTables.foundState, s = succ(fs);
        // This sets the 8 that codeBinary and codeMasked add to their columns for the next symbol.
        CodecTables.highBitsFlag = sym(fs) >= 0x40 ? 8 : 0;
        // Fast path: a real context successor at the max order needs no update.
        if (CodecTables.orderFall == 0 && s != 0 && s < TEXT)
            CodecTables.maxContext = CodecTables.minContext = s;
        else
            updateModel();
    }

    /** Compresses text from the saved model; the output ends with the coded end of text. */
    public final static byte[] encode(byte[] text) {
        // Encoder and decoder both start from the same saved model, so their models stay in step.
        CodecTables.restoreState();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CodecTables.output = out;
        RangeCoder.initEncoder();
        // -1 matches no state, so every context escapes through the root. That codes the end of
        // the text and ends the loop before nextContext runs.
        for (int i = 0; codeSymbol(i < text.length ? text[i] & 0xFF : -1, false) >= 0; i++)
            nextContext();
        RangeCoder.flush();
        return out.toByteArray();
    }

    /** Expands what encode wrote, from the same saved model, up to the coded end of text. */
    public final static byte[] decode(byte[] data) {
        CodecTables.restoreState();
        CodecTables.input = new ByteArrayInputStream(data);
        RangeCoder.initDecoder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The decoder ignores the symbol argument, so it passes 0.
        for (int c; (c = codeSymbol(0, true)) >= 0; nextContext())
            out.write(c);
        return out.toByteArray();
    }
}
