import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public final class SmsListener implements MessageListener {

    /**
     * notifyIncomingMessage started after a new message is received and treats
     * the message.
     * @param conn the MessageConnection on which the incoming message arrived
     */
    public final void notifyIncomingMessage(final MessageConnection conn) {
        // Receives on a new thread because notifyIncomingMessage must return quickly, and the
        // handling below blocks on sleeps; receiveLock makes concurrent messages be handled one at
        // a time.
        new Thread() {
            public final void run() {
                try {
                    synchronized (ZipSMS.receiveLock) { // thread lock

                        Message msg = null;
                        Throwable throwable = null;
                        ErrorReporter.showMessage("receiving message");
                        try {
                            msg = conn.receive(); // receive message
                        } catch (Throwable t) {
                            throwable = t;
                        }
                        // A null message with no exception also goes to handleError, with a null
                        // throwable.
                        if (msg != null)
                            handleMessage(conn, msg);
                        else
                            handleError(conn, throwable);
                    } // end thread lock
                } catch (Exception e) {
                    ErrorReporter.showError(e);
                }

            }
        }.start();
    }

    /**
     * function handleMessage
     * stores the new message and notifies the user
     */
    public final void handleMessage(MessageConnection conn, Message msg) {
        String decodedString, phone;

        // create the progress form
        Form messagesForm = new Form(Strings.receivedTitle);

        { // wait until the UI is set up and, if the message list exists,
            // until it is showing
            while ((App.commandListener == null) || (!App.isAvailable(App.mainScreen)
                    || ((App.isAvailable(App.messageListScreen))
                    && (Display.getDisplay(App.midlet).getCurrent() != App.messageListScreen)))) {
                // check every 500 ms
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    ErrorReporter.showError(e);
                }
            }
        }
        // switch to the progress form
        App.showForm(messagesForm);

        // wait for StringCodec to finish initialization
        Gauge progress = null;
        if (!StringCodec.isReady()) {
            progress = new Gauge(Strings.loadingLabel, false, 100, 0);
            messagesForm.append(progress);
        }
        while (!StringCodec.isReady())
            try {
                // If loadStream is null the loop does not sleep and busy-spins until the codec is
                // ready. The gauge shows the share read: 300 of 1200 bytes gives 25; progress
                // exists here because both conditions test isReady().
                if (ZipSMS.loadStream != null) {
                    // update progress gauge
                    progress.setValue(ZipSMS.loadStream.count * 100 / ZipSMS.loadSize);
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                ErrorReporter.showError(e);
            }

        messagesForm.append("\n"
                + Strings.receivedText);
        // get message contents (payload)
        byte[] text = ((BinaryMessage) msg).getPayloadData();
        // get sender phone number
        phone = msg.getAddress().substring("sms://".length());
        phone = phone.substring(0, phone.indexOf(":"));

        // decode message text
        decodedString = StringCodec.decodeString(text);
        long time = System.currentTimeMillis(); // use the current time by
        // default

        // use timestamp only if it is set
        if (msg.getTimestamp() != null)
            time = msg.getTimestamp().getTime();

        // the phone number is used as the contact name too
        Contact senderInfo = new Contact(phone, phone);
        SmsStorage.saveContact(senderInfo);
        SmsRecord sms = new SmsRecord(time, decodedString);
        sms.info = senderInfo;

        // saveMessage's return value becomes a property entry; the list selection later uses the
        // property count to find the newest message.
        int recordId = SmsStorage.saveMessage(0, sms);
        SmsStorage.addProperty(recordId);

        // wait for the progress form to show
        while (Display.getDisplay(App.midlet).getCurrent() != messagesForm)
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                ErrorReporter.showError(e);
            }
        App.goBack(); // leave the progress form

        // notify the user of the new message
        Dialogs.showAlert("", Strings.newMessageFrom + sms.info.name,
                AlertType.INFO);
        // set the list cursor to this message, if the list is showing now
        // or if the user goes to the list later
        while (App.isAvailable(App.messageListScreen) & (Display.getDisplay(App.midlet).getCurrent() != App.messageListScreen))
            try {
                // wait for the user to open the list
                Thread.sleep(250);
            } catch (InterruptedException e) {
                ErrorReporter.showError(e);
            }

        // switch to newest message in list
        App.openList(0, 65536, true);
        App.selectMessage(SmsStorage.getPropertyCount());
    }

    /**
     * function handleError: show an error dialog if receiving fails
     */
    public final void handleError(MessageConnection conn, Throwable th) {
        Dialogs.showAlert(Strings.errorTitle,
                Strings.receiveErrorText, AlertType.ERROR);
    }

}
