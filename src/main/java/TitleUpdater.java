/**
 * Thread that updates the title of the SMS composition screen.
 */
final class TitleUpdater extends Thread
{
    public final void run()
    {
        try
        {
            while (!stopped)
            {
                // Polled twice a second; the title changes only when the text changed, the codec
                // is not ready, or the title is empty.
                String currentString = App.textBox.getString();

                if ((App.lastText != null))
                    changed = !(currentString.equals(App.lastText));
                else
                    changed = true;

                // Only handle the case that we need to encode if we are on the screen
                // that would display the results and the string has been modified.
                if (!(((App.currentScreen() == App.textBox)) & (changed || !StringCodec.isReady() || App.textBox.getTitle().equals(""))))
                {
                  
                    // Outside the text screen the loop only shows Send when a number has been
                    // typed.
                    if ((App.currentScreen() == App.numberBox))
                    {
                        if (0 == App.numberBox.getString().length())
                            App.numberBox.removeCommand(App.sendCommand);
                        else
                            App.numberBox.addCommand(App.sendCommand);
                    }
                }
                else
                {
                    byte[] buffer = null;

                    if (StringCodec.isReady())
                    {
                        // The GC is forced below 50 KB free, since encoding allocates buffers.
                        if (Runtime.getRuntime().freeMemory() < 50 * 1024)
                            System.gc();

                        buffer = StringCodec.encodeString(currentString);

                        // Text that compresses beyond LEN_MAX is reverted to the last accepted
                        // text and encoded again.
                        if (buffer.length > LEN_MAX)
                        {
                            String s = ((null != App.lastText) ? App.lastText
                                    : "");
                            App.textBox.setString(s);
                            buffer = StringCodec.encodeString(s);
                        }
                        else
                        {
                            App.lastText = currentString;
                        }

                        if (buffer.length <= LEN_ONE_SMS)
                        {
                            /*
                             * Percentage of the first message, counted from
                             * 5 bytes up to LEN_ONE_SMS, a range 128 bytes wide.
                             */

                            int percentage = (100 * (buffer.length - 5))
                                    / (LEN_ONE_SMS - 5);

                            // For example 69 bytes gives 100 * 64 / 128 = 50.
                            label = Integer.toString(percentage);

                        }
                        else if ((buffer.length > LEN_ONE_SMS)
                                & (buffer.length <= LEN_TWO_SMS))
                        {
                            /*
                             * Our counting starts from the limit of the 1st
                             * message
                             */
                            int percentage = (100 * (buffer.length - LEN_ONE_SMS))
                                    / (LEN_TWO_SMS - LEN_ONE_SMS);

                            // Show at least 1 so the label stays above the
                            // previous message's range.

                            if (0 == percentage)
                                percentage = 1;

                            // Values between 101 and 200 mean a second message; for example 194
                            // bytes gives 100 + 100 * 61 / 121 = 150.
                            label = Integer.toString(100 + percentage);
                        }
                        else if ((buffer.length > LEN_TWO_SMS)
                                & (buffer.length <= LEN_MAX))
                        {
                            int percentage = (100 * (buffer.length - LEN_TWO_SMS))
                                    / (LEN_MAX - LEN_TWO_SMS);
                            if (0 == percentage)
                                percentage = 1;

                            // For example 381 bytes gives 200 + 100 = 300.
                            label = Integer.toString(200 + percentage);
                        }
                        else
                        {
                            label = "ERROR";
                        }

                        App.textBox.setTitle((label + "% (" + App.textBox.size() + ")"));
                    }
                    else
                    {
                        if (ZipSMS.loadStream != null)
                        {
                            // loadSize must be nonzero.
                            percent = ZipSMS.loadStream.count * 100 / ZipSMS.loadSize;
                            if (percent != 100)
                                App.textBox.setTitle((Strings.titlePrefix + percent + "%"));
                            else
                                App.textBox.setTitle((Strings.titlePrefix + ""));
                        }
                    }
                }
                try
                {
                    sleep(500);
                }
                catch (InterruptedException e)
                {
                    ErrorReporter.showError(e);
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            // The text is cleared to free memory, then the error is thrown again.
            SmsStorage.setText("");
            App.textBox.setString("");
            throw e;
        }
        catch (Exception e)
        {
            ErrorReporter.showError(e);
        }
    }

    /**
     * Initialize updater thread.
     */
    TitleUpdater(App parent)
    {
    }

    // Maximum length of compressed text, in bytes.
    final static int LEN_MAX = 381;

    /**
     * End of the second message's range of compressed bytes.
     */
    private final static int LEN_TWO_SMS = 254;

    /**
     * End of the first message's range of compressed bytes.
     */
    private final static int LEN_ONE_SMS = 133;

    private String label;  // text of label

    private boolean changed = true;   // has string been modified?

    private int percent;  // loading progress of the codec tables

    volatile boolean stopped = false;  // set to stop this thread
}
