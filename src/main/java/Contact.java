import java.io.UnsupportedEncodingException;

public final class Contact {

    public int slotIndex;
    public String name;
    public String phone;
    public int refCount;

    public Contact(String name, String phone) {
        // 65535 is the 16-bit all-ones value used as the unset slot index.
        this.slotIndex = 65535;
        this.name = name;
        this.phone = phone;
    }

    /**
     * Returns a byte array containing all data in memory.
     */
    public final byte[] toBytes() {
        byte[] ret;

        // Throws Error rather than a checked exception, so callers must not pass empty fields.
        if (name.length() == 0) {
            throw new Error("Name musn't be empty!");
        }
        if (phone.length() == 0) {
            throw new Error("Phone musn't be empty!");
        }
        try {
            byte[] name = this.name.getBytes("ISO-8859-1");
            byte[] phone = this.phone.getBytes("ISO-8859-1");

            ret = new byte[2 + name.length + 1 + phone.length];

            // write reference count (2 bytes)
            ret[0] = (byte) (refCount >>> 8);
            ret[1] = (byte) (refCount); // MSB first

            // write name (variable length)
            int r;
            for (r = 2; r < (name.length) + 2; r++) {
                ret[r] = name[r - 2];
            }

            // write separator \n
            ret[r] = '\n';
            r++;

            // write phone number (remaining length)
            for (; r < 2 + name.length + 1 + phone.length;
                    r++) {
                ret[r] = phone[r
                        - (2 + name.length + 1)];
            }
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.showError(e);
            ret = null;
        }
        // return complete entry as byte array
        return ret;
    }

    /**
     * construct entry with data in byte array
     */
    public static final Contact fromBytes(byte[] data) {
        String name = "";
        String phone = "";
        int i = 0, refCount = 0;

        // the reference count is stored in the first two bytes,
        // MSB first
        refCount = 0 | Unsigned.unsignedByteToInt(data[i++]) << 8;
        refCount |= Unsigned.unsignedByteToInt(data[i++]);

        // data[i] is read before the bound check, so a missing separator throws
        // ArrayIndexOutOfBoundsException before the intended Error.
        for (; data[i] != '\n'; i++) {
            if (i == data.length)
                throw new Error("Error in AddressBook. Separator missing!");
        }

        // i-2: length of the Name (0-2 =^= reference count length)
        if (i - 2 <= 0)
            throw new Error("Error in AddressBook.byteArrayToEntry!");
        byte[] a = new byte[i - 2];
        int x = 0;
        for (int q = 2; q - 2 < a.length; q++)
            a[x++] = data[q];

        try {
            name = new String(a, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.showError(e);
        }

        // skip \n
        x = 0;
        // The phone is everything after the separator and may be empty here, even though toBytes
        // refuses an empty phone.
        a = new byte[data.length - 1 - i];
        for (i++; i < data.length; i++)
            a[x++] = (data[i]);
        try {
            phone = new String(a, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.showError(e);
        }

        Contact ret = new Contact(name, phone);
        ret.refCount = refCount;
        return ret;
    }
}
