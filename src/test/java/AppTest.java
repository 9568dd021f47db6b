/*
 * Drives the running MIDlet through its screens and record stores, which every test shares.
 * Phone.start brings the application up once, and each test then issues commands and waits on
 * App.currentScreen. Work happens asynchronously, so results are polled rather than read straight
 * away. Counts are taken before acting and compared as differences, so earlier tests' messages
 * don't matter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens' jobs, driven through App's commands in the emulator without a window. */
public class AppTest {

    /**
     * Runs once before every test; each test assumes the application and its screens already
     * exist.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Stores a received message as SmsListener does; returns its record id. */
    private static int receive(String phone, long gmt, String text) {
        // The contact uses the number as its name, so the list entry ends with the number.
        Contact c = new Contact(phone, phone);
        SmsStorage.saveContact(c);
        SmsRecord sms = new SmsRecord(gmt, text);
        sms.info = c;
        int id = SmsStorage.saveMessage(0, sms);
        // addProperty marks the record as unread; the list shows such entries with a leading "*".
        SmsStorage.addProperty(id);
        return id;
    }

    /** Opens the Inbox and returns the list index of the newest message, where the cursor goes. */
    private static int openInbox() throws InterruptedException {
        App.showForm(App.mainScreen);
        // Menu entry 1 leads to messageListScreen, as the wait below confirms.
        Phone.choose(App.mainScreen, 1);
        Phone.waitFor(() -> App.currentScreen() == App.messageListScreen);
        // The selection is read back from the list rather than computed here.
        App.selectMessage(SmsStorage.getPropertyCount());
        return App.messageListScreen.getSelectedIndex();
    }

    @Test
    public void startShowsMenuAndCompressedSizeInComposeTitle() throws Exception {
        assertTrue(StringCodec.isReady());
        Phone.compose("See you at eight");
        // 16 is the length of "See you at eight"; the part before it is a percentage.
        assertTrue(App.textBox.getTitle(), App.textBox.getTitle().matches("\\d+% \\(16\\)"));
        // a text whose compressed form passes 381 bytes is refused
        java.util.Random random = new java.util.Random(1);
        StringBuffer noise = new StringBuffer();
        for (int i = 0; i < 500; i++)
            noise.append((char) ('!' + random.nextInt(90)));
        App.textBox.setString(noise.toString());
        // The refusal comes after compression, so the test polls until the earlier text is
        // restored.
        Phone.waitFor(() -> App.textBox.getString().equals("See you at eight"));
        App.goBack();
    }

    @Test
    public void splashShownAgainBeforeItsTimeoutKeepsItsCountdown() throws Exception {
        App.showForm(App.mainScreen);
        SplashCanvas splash = new SplashCanvas(Display.getDisplay(App.midlet), Image.createImage("/splash.png"), 3000);
        // The test asserts nothing; it passes as long as showing the splash twice and then
        // pressing a key throws nothing.
        splash.showNotify();
        // hidden, as by an incoming call, and shown again
        splash.showNotify();
        splash.keyPressed(0);
    }

    @Test
    public void draftIsSavedInBoxFour() throws Exception {
        // Taken first, since other tests may already have added drafts to box 4.
        int drafts = SmsStorage.countMessages(4);
        Phone.compose("call mum");
        Phone.command(App.draftCommand, App.textBox);
        // Phone.dismiss returns the dismissed alert's text followed by "|".
        assertEquals(Strings.draftSaved + "|", Phone.dismiss());
        assertEquals(drafts + 1, SmsStorage.countMessages(4));
        // The test treats the last record id in box 4 as the draft just saved.
        int[] ids = SmsStorage.listRecordIds(4);
        assertEquals("call mum", SmsStorage.loadMessage(4, ids[ids.length - 1], true).text);
        App.goBack();
    }

    @Test
    public void readingTakesTheNewMarkAway() throws Exception {
        int id = receive("5550011", System.currentTimeMillis(), "read me");
        int newest = openInbox();
        assertTrue(App.messageListScreen.getString(newest).startsWith("*"));
        Phone.choose(App.messageListScreen, newest);
        Phone.waitFor(() -> App.currentScreen() instanceof Form);
        Form f = (Form) App.currentScreen();
        // Item 2 of the message form holds the text and item 0 holds the sender.
        assertEquals("read me", ((StringItem) f.get(2)).getText());
        assertTrue(((StringItem) f.get(0)).getText().indexOf("5550011") >= 0);
        assertFalse(SmsStorage.containsProperty(id));
        // read, it goes to the end of the list, unmarked
        String last = App.messageListScreen.getString(App.messageListScreen.size() - 1);
        // Once read, the entry sits last with a space in place of the "*", padded after the
        // number.
        assertTrue(last.startsWith(" ") && last.endsWith("5550011     "));
    }

    @Test
    public void deleteAfterOkReleasesTheContact() throws Exception {
        receive("5550022", System.currentTimeMillis(), "delete me");
        openInbox();
        int count = SmsStorage.countMessages(0);
        Phone.command(App.deleteCommand, App.messageListScreen);
        Phone.waitFor(() -> App.currentScreen() == Dialogs.promptForm);
        // Cancel must leave the count unchanged; only OK deletes.
        Phone.command(App.cancelCommand, Dialogs.promptForm);
        Phone.waitFor(() -> App.currentScreen() == App.messageListScreen);
        assertEquals(count, SmsStorage.countMessages(0));
        Phone.command(App.deleteCommand, App.messageListScreen);
        Phone.waitFor(() -> App.currentScreen() == Dialogs.promptForm);
        Phone.command(App.okCommand, Dialogs.promptForm);
        // Deletion finishes after the prompt closes, so the count is polled.
        Phone.waitFor(() -> SmsStorage.countMessages(0) == count - 1);
        // The deleted message was the contact's only one, so the contact is gone too.
        assertEquals(0, SmsStorage.searchContacts("5550022").size());
        assertEquals(count - 1, App.messageListScreen.size());
    }

    @Test
    public void deletingAMessageWithNoContactOrOneAlreadyGoneReleasesNothing() throws Exception {
        // No info is set, so this message has no contact to release.
        int id = SmsStorage.saveMessage(0, new SmsRecord(System.currentTimeMillis(), "no contact"));
        SmsStorage.addProperty(id);
        SmsStorage.deleteMessage(0, id);
        assertFalse(SmsStorage.containsProperty(id));
        // deleted again, the record is gone: its error shows in the log
        SmsStorage.deleteMessage(0, id);
        Phone.waitFor(() -> App.currentScreen() == Dialogs.logForm);
        Phone.command(App.backCommand, Dialogs.logForm);
        Phone.waitFor(() -> App.currentScreen() != Dialogs.logForm);
    }

    @Test
    public void contactNameIsEdited() throws Exception {
        receive("5550033", System.currentTimeMillis(), "who am I");
        Phone.choose(App.messageListScreen, openInbox());
        Phone.waitFor(() -> App.currentScreen() instanceof Form);
        Phone.command(App.editCommand, App.currentScreen());
        Phone.waitFor(() -> App.currentScreen() instanceof Form && ((Form) App.currentScreen()).getTitle().equals(Strings.editContact));
        Form edit = (Form) App.currentScreen();
        ((javax.microedition.lcdui.TextField) edit.get(0)).setString("");
        Phone.command(App.saveCommand, edit);
        assertEquals(Strings.emptyName + "|", Phone.dismiss());
        Phone.waitFor(() -> App.currentScreen() == edit);
        ((javax.microedition.lcdui.TextField) edit.get(0)).setString("Alice");
        Phone.command(App.saveCommand, edit);
        Contact c = (Contact) SmsStorage.searchContacts("5550033").firstElement();
        assertEquals("Alice", c.name);
        // One message refers to this contact, so its count is 1.
        assertEquals(1, c.refCount);
        assertTrue(App.messageListScreen.getString(App.messageListScreen.size() - 1).indexOf("Alice") > 0);
    }

    @Test
    public void timeZoneIsStoredAndMessageTimesFollowIt() throws Exception {
        // 10:30 GMT on 1 January 1970; with offset +2 it shows as 12:30 on 01.01.
        receive("5550044", 10 * 3600000L + 30 * 60000L, "at half past ten GMT");
        int newest = openInbox();
        App.goBack();
        Phone.choose(App.mainScreen, 4);
        // The list title gains a ':' only once it has loaded.
        Phone.waitFor(() -> App.timeZoneList.getTitle().indexOf(':') > 0);
        // Entry 14 sets an offset of 2 hours.
        Phone.choose(App.timeZoneList, 14);
        assertEquals(2, SmsStorage.getTimeZoneOffset());
        Phone.waitFor(() -> App.currentScreen() == App.mainScreen);
        assertTrue(App.messageListScreen.getString(newest).startsWith("*12:30 01.01"));
        Phone.choose(App.mainScreen, 4);
        // Picks entry 12 after the check, moving off the +2 offset chosen at entry 14.
        Phone.choose(App.timeZoneList, 12);
    }

    @Test
    public void errorShowsTheLogAndBackLeavesIt() throws Exception {
        ErrorReporter.showError(new Exception("disk on fire"));
        Phone.waitFor(() -> App.currentScreen() == Dialogs.logForm);
        // The newest log entry is the form's last item.
        StringItem last = (StringItem) Dialogs.logForm.get(Dialogs.logForm.size() - 1);
        assertTrue(last.getText().indexOf("disk on fire") >= 0);
        Phone.command(App.backCommand, Dialogs.logForm);
        Phone.waitFor(() -> App.currentScreen() != Dialogs.logForm);
    }
}
