import java.io.IOException;

/**
 * Range Coder final class for encoding and decoding with arithmetic coder.
 */
public final class RangeCoder
{

    /*
     * Encoder part
     */

    /**
     * Initialize encoder.
     */
    public final static void initEncoder()
    {
        // The encoder starts with low at zero and the full 32-bit interval, so the first symbol
        // can use every value below 0xFFFFFFFF.
        low = 0L;
        range = 0xFFFFFFFFL;
    }

    /**
     * Start a new subrange.
     */
    public final static void scaleRange()
    {
        // Division comes first so the product with cumHigh - cumLow stays below the starting
        // range; range must be at least totalFreq or it drops to zero.
        range /= totalFreq;
        low += cumLow * range;
        range *= (cumHigh - cumLow);
    }

    /**
     * Narrow current range.
     */
    public final static void narrowRange()
    {
        // Unlike scaleRange this does not divide, so range must already have been divided by the
        // total before the call.
        low += cumLow * range;
        range *= (cumHigh - cumLow);
    }

    /**
     * Flush range encoder data.
     *
     * Called at the end of compression to write out any remaining state (low).
     */
    public final static void flush()
    {
        int b;
        for (b = 0; b < 4; ++b)
        {
            // The top byte of the 32-bit low is emitted first; four shifts push out all of it,
            // most significant byte first.
            writeByte(low >>> 24);
            low <<= 8;
        }
    }

    /*
     * Decoder part
     */

    /**
     * Initialize decoder.
     *
     * Called before decoding begins.
     */
    public final static void initDecoder()
    {
        // Decoder state mirrors initEncoder so both sides narrow the same interval step by step.
        int b;
        low = 0L;
        code = 0L;
        range = 0xFFFFFFFFL;

        // The first four bytes fill a 32-bit code, matching the four bytes flushed by the encoder.
        for (b = 0; b < 4; ++b)
            code = ((code << 8) | readByte());
    }

    /**
     * Returns the current cumulative frequency, scaled by the total frequency.
     *
     * @return scaled cumulative freqency
     */
    public final static int getFreq()
    {
        // This division changes range itself, so applyRange must follow with the same total or the
        // decoder loses step with the encoder.
        range /= totalFreq;
        return (int)((code - low) / range);
    }


    /**
     * Apply new subrange to decoder.
     *
     * @param lowFreq low frequency
     * @param sizeFreq size frequency
     */
    public final static void applyRange(final int lowFreq, final int sizeFreq)
    {
        // lowFreq is added as is, so the caller passes a value already scaled by range, as
        // computeSubrange returns.
        low += Unsigned.unsignedIntToLong(lowFreq);
        range *= Unsigned.unsignedIntToLong(sizeFreq);
    }


    /**
     * Shift the range right by the given amount and return the given
     * cumulative low scaled by the new range.  (Used when decoding.)
     */
    public final static int computeSubrange(int tmpCumLow, int rangeShift)
    {
        // A right shift divides range by a power of two, for totals of the form 1 << rangeShift.
        range >>>= (int)Unsigned.unsignedIntToLong(rangeShift);
        long tmpLow = Unsigned.unsignedIntToLong(tmpCumLow);

        tmpLow *= range;

        // Only the low 32 bits are kept in the cast.
        return ((int)tmpLow);
    }


    /**
     * Determine bit encoded at a given code.  (Used when decoding.)
     */
    public final static int decodeBit(final int bit0Prob)
    {
        // bit0Prob is compared against the offset of code within the interval, so it is the size
        // of the zero-bit part.
        if (code - low >= Unsigned.unsignedIntToLong(bit0Prob))
            return 1;
        else
            return 0;
    }

    /**
     * Set range to some positive value < 0xFFFFFFFF
     */
    public final static void setRange(final int rangeToSet)
    {
        range = Unsigned.unsignedIntToLong(rangeToSet);
    }

    /*
     * I/O functions
     */

    /**
     * Write a byte to the output stream, with error handling.
     */
    public final static void writeByte(final long c)
    {
        try
        {
            CodecTables.output.write((int)c);
        }
        catch (IOException e)
        {
            ErrorReporter.showError(e);
        }
    }

    /**
     * Read a byte from the input stream, with error handling.
     */
    public final static long readByte()
    {
        try
        {
            // A read of -1 at end of stream is kept as -1L, which sets every high bit once OR-ed
            // into code.
            return (long)CodecTables.input.read();
        }
        catch (IOException e)
        {
            ErrorReporter.showError(e);
            return (long)0;
        }
    }

    /*
     * State for encoding/decoding.
     */

    /**
     * Current low of range.
     */
    public static long low;

    /**
     * Current range.
     */
    public static long range;

    /**
     * Decoded code at current position.
     */
    public static long code;

    /**
     * Integer lower bound for current sub-range.
     */
    public static long cumLow;

    /**
     * Integer upper bound for current sub-range.
     */
    public static long cumHigh;

    /**
     * Total frequency
     */
    public static long totalFreq;

    /**
     * Normalization used for encoding (may write bytes if necessary.)
     */
    public final static void normalize()
    {
        // Loops while the top byte of low and low + range agree, or while range has fallen below
        // 0x8000; in that case range is cut to the gap up to the next 0x8000 boundary and the ||
        // true keeps the loop going whatever that value is.
        while ((low ^ (low + range)) < 0x1000000L || (range < 0x8000L && ((range = (-low) & 0x7FFFL) != 0 || true)))
        {
            writeByte(low >>> 24);
            range <<= 8;
            low <<= 8;
        }
    }

    /**
     * Normalization used for decoding (may read bytes if necessary.)
     */
    public final static void normalizeDecoder()
    {
        // Same test as normalize, so both sides shift at the same steps and stay in step byte for
        // byte.
        while ((low ^ (low + range)) < 0x1000000L || (range < 0x8000L && ((range = (-low) & 0x7FFFL) != 0 || true)))
        {
            code = (code << 8) | readByte();
            range <<= 8;
            low <<= 8;
        }
    }
}
