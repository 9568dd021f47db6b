/**
 * Reinterprets a negative byte or int as unsigned by keeping its sign bit as a value bit: byte -1
 * gives 255, and int -1 gives 4294967295.
 */
final public class Unsigned {

    public final static long unsignedIntToLong(int i) {
        if (i < 0)
            return (0x80000000L | (i & 0x7FFFFFFFL));
        else
            return i;
    }

    public final static int unsignedByteToInt(byte i) {
        if (i < 0)
            return (0x80 | (i & 0x7F));
        else
            return i;
    }

    public final static long unsignedByteToLong(byte i) {
        if (i < 0)
            return (128 | (i & 127));
        else
            return i;
    }
}
