/**
 * Class to handle SMS records, with serialization support.
 */
public final class SmsRecord
{
    public String text = ""; // the SMS body

    public Contact info = new Contact("", ""); // sender/receiver name/number

    private long timeSlot = 0L; // SMS sent/received time, in two-minute slots

    public SmsRecord(long gmtTime, String messageText)
    {
        // 0xFFFF marks a record with no stored contact.
        info.slotIndex = 0xFFFF;
        text = messageText;
        setTimestamp(gmtTime);
    }

    public SmsRecord(int contactSlotIndex, long gmtTime, String messageText)
    {
        info = SmsStorage.getContact(contactSlotIndex);
        text = messageText;
        setTimestamp(gmtTime);
    }

    public final void setTimestamp(long gmtTime)
    {
        // Time is kept in two-minute units, so seconds within a slot are lost; 125000 ms stores as
        // slot 1 and reads back as 120000.
        timeSlot = gmtTime / (1000 * 60 * 2);
    }

    public final long getTimestamp()
    {
        return (timeSlot * 1000 * 60 * 2);
    }

    /**
     * Get the timestamp of this SMS, shifted by the stored number of hours.
     * 
     * @return local time
     */
    public final long getLocalTimestamp()
    {
        // The stored time zone from SmsStorage is an hour offset; the int product fits for
        // offsets up to about 596 hours.
        return (getTimestamp() + (1000 * 60 * 60 * SmsStorage.getTimeZoneOffset()));
    }

    /**
     * Convert this SMS record to an array of bytes.
     * 
     * @return byte array
     */
    public final byte[] toBytes()
    {
        byte[] tmp = text.getBytes();
        // The layout is two bytes of slot index, six big-endian bytes of time slot, then the body.
        byte[] dataStream = new byte[6 + tmp.length + 2];

        dataStream[0] = (byte)(info.slotIndex >>> 8);
        dataStream[1] = (byte)(info.slotIndex & 0xFF);

        int c;
        for (c = 0; c < 6; ++c)
            dataStream[2 + c] = (byte)(timeSlot >>> (40 - c * 8));

        for (c = 0; c < tmp.length; ++c)
            dataStream[6 + 2 + c] = tmp[c];

        return (dataStream);
    }

    private final static long fromTimeSlot(long timeSlotToConvert)
    {
        return (timeSlotToConvert * 1000 * 60 * 2);
    }

    /**
     * Instantiate a new SMS record from an array of bytes. This array should be at least eight bytes long.
     *
     * @param st serialized record
     * @param withContact true to take the contact slot index from the first two bytes
     * @return a new SMS record
     */
    public final static SmsRecord fromBytes(byte[] st, boolean withContact)
    {
        long timeSlot = 0L;

        for (int c = 0; c < 6; ++c)
            timeSlot |= (Unsigned.unsignedByteToLong(st[2 + c]) << (8 * (5 - c)));

        // The body uses the platform default charset, as in toBytes.
        String messageText = new String(st, 8, st.length - 8);

        if (withContact)
        {
            int senderSlotIndex = 0;
            senderSlotIndex |= Unsigned.unsignedByteToInt(st[0]) << 8;
            senderSlotIndex |= Unsigned.unsignedByteToInt(st[1]);
            return (new SmsRecord(senderSlotIndex, fromTimeSlot(timeSlot), messageText));
        }
        else
        {
            SmsRecord newSms = new SmsRecord(fromTimeSlot(timeSlot), messageText);
            // Without withContact the first two bytes are ignored.
            newSms.info.slotIndex = 0xFFFF;
            return (newSms);
        }
    }
}
