import java.io.UnsupportedEncodingException;

/**
 * Loads the codec tables in a background thread and makes encodeString and
 * decodeString wait until they are ready.
 */
public final class StringCodec extends Thread
{

    /**
     * Returns whether the codec tables have been loaded.
     */
    public final static boolean isReady()
    {
        return ready;
    }

    /**
     * Encoder that gates access while compressor state is being loaded.
     */
    public final static byte[] encodeString(final String strToCompress)
    {
        // The wait happens while holding ZipSMS.lock, so other callers block until loading ends.
        synchronized (ZipSMS.lock)
        {
            while (!isReady())
                try
                {
                    // The tables are polled every 500 ms, with no upper bound on the wait.
                    sleep(500);
                }
                catch (InterruptedException e)
                {
                    ErrorReporter.showError(e);
                }

            try
            {
                // ISO-8859-1 maps each char to one byte; chars above 0xFF cannot be represented
                // and are not kept.
                return (ByteCodec.encode(strToCompress.getBytes("ISO-8859-1")));
            }
            catch (UnsupportedEncodingException e)
            {
                ErrorReporter.showError(e);
            }
        }
        // Reached only after an encoding exception; callers get null.
        ErrorReporter.showError(new Exception("shit happened in encodeString"));
        return (null);
    }


    /**
     * Decoder that gates access while compressor state is being loaded.
     */
    public final static String decodeString(final byte[] data)
    {
        synchronized (ZipSMS.lock)
        {
            while (!isReady())
                try
                {
                    sleep(500);
                }
                catch (InterruptedException e)
                {
                    ErrorReporter.showError(e);
                }

            try
            {
                return (new String(ByteCodec.decode(data), "ISO-8859-1"));
            }
            catch (UnsupportedEncodingException e)
            {
                ErrorReporter.showError(e);
            }
        }
        ErrorReporter.showError(new Exception("shit happened in decodeString"));
        return (null);
    }

    /**
     * Loads the codec tables in its own thread.
     */
    public final void run()
    {
        CodecTables.loadState(ZipSMS.loadStream);
        // Set only after loadState returns, so readers never see partial tables as ready.
        ready = true;
    }

    private static volatile boolean ready = false;
}
