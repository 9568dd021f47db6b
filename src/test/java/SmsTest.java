/*
 * Drives whole send-and-receive flows through App's commands against the emulated SMS connection,
 * which hands a message to this phone's own number back to the port it was sent to. The phone
 * starts once for the class, so both tests share its record store and ZipSMS.connection. The first
 * test follows a sent text into the sent box and back into the inbox; the second forces a send
 * failure by swapping in a closed connection, then restores the open one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.wireless.messaging.MessageConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sending and receiving through the phone network's stand-in, driven through App's commands. */
public class SmsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Takes the highest record id of the box as its newest message, so the box must hold at least
     * one record.
     */
    private static SmsRecord newest(int box) {
        int[] ids = SmsStorage.listRecordIds(box);
        SmsStorage.quickSort(ids, 0, ids.length - 1);
        return SmsStorage.loadMessage(box, ids[ids.length - 1], true);
    }

    @Test
    public void sentTextIsStoredInSentAndReceivedInInbox() throws Exception {
        String text = "Lunch at noon? Bring the report, and the keys to the van.";
        // Counts are read before sending because the store keeps what earlier tests left, so only
        // the difference is checked.
        int sent = SmsStorage.countMessages(2), inbox = SmsStorage.countMessages(0);
        Phone.compose(text);
        Phone.command(App.nextCommand, App.textBox);
        // This number is rejected: the alert names it, and then the number box shows again for a
        // retry.
        App.numberBox.setString("555-01");
        Phone.command(App.sendCommand, App.numberBox);
        assertEquals(Strings.invalidNumber + "555-01|", Phone.dismiss());
        Phone.waitFor(() -> App.currentScreen() == App.numberBox);
        // 5550100 is the emulated network's own number, so the send comes back to this phone's
        // inbox.
        App.numberBox.setString("5550100");
        Phone.command(App.sendCommand, App.numberBox);
        String alerts = Phone.dismissUntil(() -> SmsStorage.countMessages(0) == inbox + 1
                && App.currentScreen() == App.messageListScreen
                && App.messageListScreen.getTitle().startsWith(Strings.inbox));
        assertTrue(alerts, alerts.indexOf(Strings.sentText) >= 0 && alerts.indexOf(Strings.newMessageFrom + "5550100") >= 0);
        assertEquals(sent + 1, SmsStorage.countMessages(2));
        SmsRecord out = newest(2);
        assertEquals(text, out.text);
        assertEquals("5550100", out.info.phone);
        SmsRecord in = newest(0);
        assertEquals(text, in.text);
        assertEquals("5550100", in.info.phone);
        int[] ids = SmsStorage.listRecordIds(0);
        assertTrue(SmsStorage.containsProperty(ids[0]));
        // the cursor is on the new message, the last of the new ones that the list shows first
        assertEquals(SmsStorage.getPropertyCount() - 1, App.messageListScreen.getSelectedIndex());
        // SmsRecord keeps GMT: both copies carry the time of sending
        assertTrue(Math.abs(in.getTimestamp() - out.getTimestamp()) <= 120000);
        assertTrue(Math.abs(System.currentTimeMillis() - in.getTimestamp()) < 180000);
    }

    @Test
    public void failedSendShowsTheFailAlertAndReleasesTheSendLock() throws Exception {
        MessageConnection open = ZipSMS.connection;
        // A connection opened with a number is not registered to receive, and once closed its send
        // throws, so the next send fails.
        ZipSMS.connection = (MessageConnection) Connector.open("sms://5550100:" + ZipSMS.PORT);
        ZipSMS.connection.close();
        try {
            int sent = SmsStorage.countMessages(2);
            Phone.compose("this one gets lost");
            Phone.command(App.nextCommand, App.textBox);
            App.numberBox.setString("5550100");
            Phone.command(App.sendCommand, App.numberBox);
            Phone.waitFor(() -> App.currentScreen() instanceof Alert
                    && Strings.failText.equals(((Alert) App.currentScreen()).getString()));
            Phone.dismissUntil(() -> App.currentScreen() == App.mainScreen);
            // If the failed send still held sendLock, this thread would block and still be alive
            // after the five-second join.
            Thread t = new Thread(() -> { synchronized (ZipSMS.sendLock) { } });
            t.start();
            t.join(5000);
            assertFalse(t.isAlive());
            // A failed send must add nothing to the sent box.
            assertEquals(sent, SmsStorage.countMessages(2));
        } finally {
            ZipSMS.connection = open;
        }
    }
}
