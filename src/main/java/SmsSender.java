import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.wireless.messaging.BinaryMessage;

/**
 * SMS sending class.
 */
public final class SmsSender extends Thread
{

    String host;
    String port;
    String message;

    public final void launch()
    {
        start();
    }

    public final void run()
    {
        Dialogs.showAlert(Strings.infoTitle, Strings.infoText,
                AlertType.INFO);
        final Form form = new Form(Strings.waitTitle);
        form.append(Strings.infoText);
        final int dotsIndex = form.append("");

        App.showForm(form);

        // Helper thread redraws the dots every 500 ms and exits once this sender thread has
        // finished, whichever path run takes.
        new Thread(new Runnable()
        {
            public final void run()
            {
                int dotCount = 0;

                while (SmsSender.this.isAlive())
                {
                    String newText = "";
                    for (int count = 0; count < dotCount; ++count)
                        newText += ".";
                    // dotCount steps 0, 1, 2, 3, 4 and back to 0, so the line shows zero to four
                    // dots.
                    dotCount = (dotCount > 3) ? 0 : dotCount + 1;

                    form.set(dotsIndex, new StringItem("", newText));
                    System.gc();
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
        }).start();

        String url = ("sms://" + host + ":" + port);
        byte[] buffer = null;

        try
        {
            // Polls every 500 ms until the codec tables are loaded; an interrupt is reported and
            // ends the wait early.
            while (!StringCodec.isReady())
                sleep(500);
        }
        catch (InterruptedException e)
        {
            ErrorReporter.showError(e);
        }

        // Check for too long messages
        buffer = StringCodec.encodeString(message);
        // Too long: the box reverts to the last accepted text and run returns before anything is
        // sent or stored.
        if (buffer.length > TitleUpdater.LEN_MAX)
        {
            String s = ((null != App.lastText) ? App.lastText
                    : "");
            App.textBox.setString(s);
            App.resetScreen();
            Dialogs.showAlert(Strings.errorTitle, Strings.errorText,
                    AlertType.ERROR);
            return;
        }
        else
        {
            // Holding ZipSMS.sendLock makes concurrent senders send, store and wait for the form
            // one at a time.
            synchronized (ZipSMS.sendLock)
            {
                try
                {
                    BinaryMessage m = (BinaryMessage) ZipSMS.connection.newMessage("binary");
                    m.setAddress(url);
                    m.setPayloadData(buffer);
                    ZipSMS.connection.send(m);
                    Dialogs.showAlert(Strings.sentTitle, Strings.sentText, AlertType.INFO);

                    // Create a contact for the recipient number.
                    Contact c = new Contact(host, host);

                    // Add it to the storage.
                    SmsStorage.saveContact(c);

                    // Look up the stored contact by its slot index.
                    c = SmsStorage.findContact(c.slotIndex);

                    // Save the sent SMS with the stored contact.
                    SmsRecord s = new SmsRecord(System.currentTimeMillis(),
                            App.textBox.getString());
                    // The record gets the contact read back from storage by c.slotIndex after
                    // saving.
                    s.info = c;
                    SmsStorage.saveMessage(2, s);

                    // Open the folder the message was saved to.
                    App.openList(2, 65536, false);
                    App.showMainScreen();
                }
                catch (Exception e)
                {
                    Dialogs.showAlert(Strings.errorTitle, Strings.failText,
                            AlertType.ERROR);
                }
                finally
                {
                    // Whether the send succeeded or failed, polls every 250 ms until the wait form
                    // is current again, then resets the screen.
                    while (Display.getDisplay(App.midlet).getCurrent() != form)
                    {
                        try
                        {
                            sleep(250);
                        }
                        catch (InterruptedException e)
                        {
                            ErrorReporter.showError(e);
                        }
                    }
                    App.resetScreen();
                }
            }
        }
    }

    /**
     * The message is read from App.textBox when the sender is built, not when it runs.
     */
    public SmsSender(final String port, final String number)
    {
        message = App.textBox.getString();
        this.port = port;
        host = number;
    }



}
