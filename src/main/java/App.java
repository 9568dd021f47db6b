import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The user interface: the main menu, the compose and number screens, the message boxes, the
 * message view, the contact editor and the time zone list, their commands and the navigation
 * between them.
 */
public final class App implements CommandListener {

    public static ZipSMS midlet;
    /**
     * The static methods use this to attach the listener to screens they build later.
     */
    public static CommandListener commandListener;

    public static List mainScreen, messageListScreen, timeZoneList;
    public static TextBox textBox, numberBox;

    /** The last compose text whose compressed form fitted. */
    public static String lastText;

    public final static Command backCommand = new Command(Strings.back, Command.BACK, 1);
    public final static Command okCommand = new Command(Strings.ok, Command.OK, 1);
    public final static Command cancelCommand = new Command(Strings.cancel, Command.CANCEL, 1);
    public final static Command sendCommand = new Command(Strings.send, Command.OK, 1);
    public final static Command nextCommand = new Command(Strings.next, Command.OK, 1);
    public final static Command draftCommand = new Command(Strings.saveDraft, Command.SCREEN, 2);
    public final static Command deleteCommand = new Command(Strings.delete, Command.ITEM, 2);
    public final static Command editCommand = new Command(Strings.editContact, Command.ITEM, 3);
    public final static Command saveCommand = new Command(Strings.save, Command.OK, 1);

    private static Form readForm, contactForm;
    private static TextField contactName;

    /** The box that the message list shows, its record ids in list order, and the message read. */
    private static int listBox;
    private static int[] listIds = new int[0];
    private static int readId;
    private static SmsRecord readRecord;

    /** The screens to go back to, and the last screen that the program showed itself. */
    private final static Vector history = new Vector();
    private static Displayable lastScreen, resetTarget;

    /** The emulator's event thread, which switches the screens. */
    private static Thread eventThread;

    private static CountdownUpdater countdown;
    private static TitleUpdater titleUpdater;
    private static String[] timeZones;

    public App(ZipSMS parent) {
        midlet = parent;
        // The compose box starts with the text that SmsStorage holds and takes up to 1000
        // characters.
        textBox = new TextBox("", SmsStorage.getText(), 1000, TextField.ANY);
        textBox.addCommand(nextCommand);
        textBox.addCommand(draftCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);

        numberBox = new TextBox(Strings.numberTitle, "", 20, TextField.PHONENUMBER);
        numberBox.addCommand(backCommand);
        numberBox.setCommandListener(this);

        timeZoneList = new List(Strings.timeZone, List.IMPLICIT, getTimeZones(), null);
        timeZoneList.addCommand(backCommand);
        timeZoneList.setCommandListener(this);

        Dialogs.logForm.addCommand(backCommand);
        Dialogs.logForm.setCommandListener(this);

        titleUpdater = new TitleUpdater(this);
        titleUpdater.start();

        List menu = new List(Strings.appTitle, List.IMPLICIT);
        menu.append(Strings.write, null);
        menu.append(Strings.inbox, null);
        menu.append(Strings.sent, null);
        menu.append(Strings.drafts, null);
        menu.append(Strings.timeZone, null);
        menu.append(Strings.exit, null);
        menu.setCommandListener(this);
        commandListener = this;
        mainScreen = menu;
        // Until this runnable runs, eventThread is null, so display treats every thread as one
        // that must wait.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public final void run() {
                eventThread = Thread.currentThread();
            }
        });
    }

    /**
     * "GMT-12" ... "GMT" ... "GMT+12"; option i stands for an offset of i - 12 hours.
     */
    public final static String[] getTimeZones() {
        // The names are built once and shared by the list and any later caller.
        if (timeZones == null) {
            timeZones = new String[25];
            for (int i = 0; i < 25; i++)
                timeZones[i] = "GMT" + (i < 12 ? "" + (i - 12) : i == 12 ? "" : "+" + (i - 12));
        }
        return timeZones;
    }

    public final void commandAction(Command c, Displayable d) {
        // This test comes first because OK and Cancel answer a prompt whatever screen they come
        // from. The result is set before the flag that ends the prompt's wait.
        if (c == okCommand || c == cancelCommand) {
            Dialogs.promptResult = (c == okCommand);
            Dialogs.promptDone = true;
        } else if (d == Dialogs.logForm) {
            display(getReturnScreen());
        } else if (c == backCommand) {
            goBack();
        } else if (d == mainScreen) {
            switch (mainScreen.getSelectedIndex()) {
                case 0: showForm(textBox); break;
                // Boxes 0, 2 and 4 are the Inbox, Sent and Drafts; 65536 is the most messages
                // listed.
                case 1: openList(0, 65536, true); break;
                case 2: openList(2, 65536, true); break;
                case 3: openList(4, 65536, true); break;
                case 4: showForm(timeZoneList); break;
                default: exit();
            }
        } else if (c == nextCommand) {
            showForm(numberBox);
        } else if (c == draftCommand) {
            // on its own thread, so that the alert follows the closing of the command menu
            new Thread() {
                public final void run() {
                    display(textBox);
                    // Drafts are saved to box 4 with the current time.
                    SmsStorage.saveMessage(4, new SmsRecord(System.currentTimeMillis(), textBox.getString()));
                    Dialogs.showAlert(Strings.saveDraft, Strings.draftSaved, AlertType.CONFIRMATION);
                }
            }.start();
        } else if (c == sendCommand) {
            String number = numberBox.getString();
            if (Dialogs.isNumeric(number))
                send(number);
            else
                Dialogs.showAlert(Strings.errorTitle, Strings.invalidNumber + number, AlertType.ERROR);
        } else if (d == timeZoneList) {
            // Option i stands for offset i - 12; display maps it back with + 12.
            SmsStorage.setTimeZoneOffset(timeZoneList.getSelectedIndex() - 12);
            // An open message list is rebuilt so that its times follow the new offset.
            if (isAvailable(messageListScreen))
                openList(listBox, 65536, false);
            goBack();
        } else if (d == messageListScreen) {
            int i = messageListScreen.getSelectedIndex();
            // The index is -1 when the list is empty.
            if (i < 0)
                return;
            if (c == deleteCommand)
                delete(listIds[i]);
            else
                read(listIds[i]);
        } else if (c == deleteCommand) {
            // Delete from the message view acts on the message that is shown.
            delete(readId);
        } else if (c == editCommand) {
            contactName.setString(readRecord.info.name);
            showForm(contactForm);
        } else if (c == saveCommand) {
            String name = contactName.getString();
            if (name.length() == 0) {
                Dialogs.showAlert(Strings.errorTitle, Strings.emptyName, AlertType.ERROR);
                return;
            }
            // The list is rebuilt because it shows contact names. goBack leaves the contact form
            // for the old message view, so read replaces that view instead of stacking a second
            // one.
            SmsStorage.updateContact(readRecord.info.slotIndex, new Contact(name, readRecord.info.phone));
            openList(listBox, 65536, false);
            goBack();
            read(readId);
        }
    }

    /**
     * Lists up to max messages of a box, oldest first, the Inbox's new ones (marked) ahead of the
     * rest: local time, date and contact; the title holds the count and the free space.
     */
    public final static void openList(int box, int max, boolean show) {
        if (messageListScreen == null) {
            messageListScreen = new List("", List.IMPLICIT);
            messageListScreen.addCommand(backCommand);
            messageListScreen.addCommand(deleteCommand);
            messageListScreen.setCommandListener(commandListener);
        }
        int[] ids = SmsStorage.listRecordIds(box);
        // The ids are sorted only when there are at least two.
        if (ids.length > 1)
            SmsStorage.quickSort(ids, 0, ids.length - 1);
        int n = Math.min(ids.length, max), k = 0;
        int[] shown = new int[n];
        // Pass 0 takes the Inbox's new messages and pass 1 takes the rest; in other boxes the test
        // is always false, so pass 0 takes none. For example, sorted ids a, b, c with b new give
        // b, a, c. k < n stops at max.
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < ids.length && k < n; i++)
                if ((box == 0 && SmsStorage.containsProperty(ids[i])) == (pass == 0))
                    shown[k++] = ids[i];
        messageListScreen.deleteAll();
        for (int i = 0; i < n; i++) {
            SmsRecord sms = SmsStorage.loadMessage(box, shown[i], true);
            long t = sms.getLocalTimestamp();
            // A "*" marks an Inbox message that still has its new property.
            String mark = (box == 0 && SmsStorage.containsProperty(shown[i])) ? "*" : " ";
            messageListScreen.append(mark + Dialogs.zeroPad(Dialogs.hourOf(t), 2) + ":"
                    + Dialogs.zeroPad(Dialogs.minuteOf(t), 2) + " " + Dialogs.dayOf(t) + "."
                    + Dialogs.monthOf(t) + " " + Dialogs.fitToWidth(sms.info.name, 12), null);
        }
        // These are set only after the rows are filled, so listIds[i] is always the id of row i.
        listBox = box;
        listIds = shown;
        messageListScreen.setTitle(boxName(box) + " " + SmsStorage.countMessages(box) + ", "
                + SmsStorage.getFreeSize(box) + Strings.free);
        if (show)
            showForm(messageListScreen);
    }

    /**
     * Puts the list cursor on the n-th message, counted from 1: with n the count of new messages,
     * on the newest of them.
     */
    public final static void selectMessage(int n) {
        int size = messageListScreen.size();
        if (size > 0)
            messageListScreen.setSelectedIndex(Math.max(Math.min(n, size), 1) - 1, true);
    }

    private static String boxName(int box) {
        return box == 0 ? Strings.inbox : box == 2 ? Strings.sent : Strings.drafts;
    }

    /**
     * Shows a message with its contact and local time; reading an Inbox message takes its "new"
     * property away.
     */
    private static void read(int id) {
        readId = id;
        readRecord = SmsStorage.loadMessage(listBox, id, true);
        // The list is rebuilt so that the new mark disappears from it.
        if (listBox == 0 && SmsStorage.containsProperty(id)) {
            SmsStorage.removeProperty(id);
            openList(listBox, 65536, false);
        }
        long t = readRecord.getLocalTimestamp();
        Form f = new Form(boxName(listBox));
        f.append(new StringItem(Strings.contact, readRecord.info.name + " " + readRecord.info.phone));
        f.append(new StringItem(Strings.time, Dialogs.dayOf(t) + "." + Dialogs.monthOf(t) + "."
                + Dialogs.yearOf(t) + " " + Dialogs.zeroPad(Dialogs.hourOf(t), 2) + ":"
                + Dialogs.zeroPad(Dialogs.minuteOf(t), 2)));
        f.append(new StringItem("", readRecord.text));
        f.addCommand(backCommand);
        f.addCommand(deleteCommand);
        // A slot index of 65535 gets no edit command, so saveCommand never runs for it.
        if (readRecord.info.slotIndex != 65535) {
            f.addCommand(editCommand);
            // The contact form is built once, on the first message that can be edited.
            if (contactForm == null) {
                contactForm = new Form(Strings.editContact);
                contactName = new TextField(Strings.name, "", 30, TextField.ANY);
                contactForm.append(contactName);
                contactForm.addCommand(saveCommand);
                contactForm.addCommand(backCommand);
                contactForm.setCommandListener(commandListener);
            }
        }
        f.setCommandListener(commandListener);
        // After an edit the old view is on screen; it is replaced instead of pushed, so Back still
        // leads to the list.
        if (lastScreen == readForm)
            display(f);
        else
            showForm(f);
        readForm = f;
    }

    /**
     * Asks with Dialogs.showPrompt, which waits, so on its own thread; deletes on OK and goes back
     * to the list.
     */
    private static void delete(final int id) {
        // The box is captured now because listBox can change while the prompt waits.
        final int box = listBox;
        new Thread() {
            public final void run() {
                if (Dialogs.showPrompt(Strings.deleteTitle, Strings.deletePrompt)) {
                    SmsStorage.deleteMessage(box, id);
                    openList(box, 65536, false);
                    // When the deleted message was open, its view is left for the list.
                    if (lastScreen == readForm)
                        goBack();
                }
            }
        }.start();
    }

    /**
     * Sends from the main menu: the emulator shows an alert without hiding the screen under it,
     * and a text box under the sending alerts would keep the keys.
     */
    private static void send(final String number) {
        new Thread() {
            public final void run() {
                // The history is cleared so that nothing lies under the main menu during sending.
                history.removeAllElements();
                display(mainScreen);
                new SmsSender(ZipSMS.PORT, number).launch();
            }
        }.start();
    }

    private static void exit() {
        // The title thread is stopped before the midlet is destroyed.
        titleUpdater.stopped = true;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public final static Displayable currentScreen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public final static boolean isAvailable(Displayable d) {
        return d != null;
    }

    /** The screen that an alert returns to: the last one that the program showed. */
    public final static Displayable getReturnScreen() {
        return lastScreen != null ? lastScreen : mainScreen;
    }

    /**
     * Shows a screen and remembers the one it covers for goBack; the main menu asks for the time
     * zone on a first start.
     */
    public final static void showForm(Displayable d) {
        // A screen is never pushed over itself, and nothing is pushed before the first screen.
        if (lastScreen != null && lastScreen != d)
            history.addElement(lastScreen);
        display(d);
        // The recursion goes one level deep, because the time zone list is not the main menu.
        if (d == mainScreen && SmsStorage.isEmpty())
            showForm(timeZoneList);
    }

    public final static void goBack() {
        Displayable d = mainScreen;
        if (!history.isEmpty()) {
            d = (Displayable) history.lastElement();
            history.removeElementAt(history.size() - 1);
        }
        display(d);
    }

    /**
     * Leaves the sending screens: for the screen that showMainScreen chose, over the main menu, or
     * else for the screen under them.
     */
    public final static void resetScreen() {
        // The target is used once and then cleared, so a later resetScreen falls back to goBack.
        Displayable d = resetTarget;
        resetTarget = null;
        if (d == null) {
            goBack();
            return;
        }
        // Only the main menu is left under the target, so Back from it leads there.
        history.removeAllElements();
        history.addElement(mainScreen);
        display(d);
    }

    /**
     * After a send: the next resetScreen lands on the message list, or on the main menu when there
     * is none.
     */
    public final static void showMainScreen() {
        resetTarget = isAvailable(messageListScreen) ? (Displayable) messageListScreen : mainScreen;
    }

    /**
     * Sets the screen, after the alert when one is showing; refreshes the menu's counts and runs
     * the time zone clock while its list shows.
     */
    private static void display(Displayable d) {
        // The covered screen is taken before lastScreen changes; the alert wait below depends on
        // it.
        Displayable covered = lastScreen;
        lastScreen = d;
        if (d == mainScreen) {
            mainScreen.set(1, Strings.inbox + " (" + SmsStorage.countMessages(0) + ")", null);
            mainScreen.set(2, Strings.sent + " (" + SmsStorage.countMessages(2) + ")", null);
            mainScreen.set(3, Strings.drafts + " (" + SmsStorage.countMessages(4) + ")", null);
        }
        // Any running countdown stops on every screen change; only the time zone list starts a new
        // one.
        if (countdown != null)
            countdown.stopped = true;
        countdown = null;
        if (d == timeZoneList) {
            // + 12 maps the offsets -12..12 to the rows 0..24.
            timeZoneList.setSelectedIndex(SmsStorage.getTimeZoneOffset() + 12, true);
            countdown = new CountdownUpdater((App) commandListener);
            countdown.start();
        }
        Display display = Display.getDisplay(midlet);
        Displayable current = display.getCurrent();
        // The event thread does not wait. It cannot see the alert end while it sleeps, and it
        // cannot run its own callSerially runnable until this call returns.
        boolean waiting = Thread.currentThread() != eventThread;
        try {
            // An alert over a text box goes back to it first, so that the text box is hidden
            // when it is left and gives the keys back.
            while (waiting && covered instanceof TextBox && display.getCurrent() == current
                    && current instanceof Alert)
                Thread.sleep(100);
        } catch (InterruptedException e) {
            ErrorReporter.showError(e);
        }
        // The current screen is read again because the alert may have ended during the wait.
        current = display.getCurrent();
        if (current instanceof Alert) {
            // The alert stays up, and d becomes the screen that follows it.
            display.setCurrent((Alert) current, d);
            return;
        }
        display.setCurrent(d);
        // Other threads wait until the event thread has switched (it runs what callSerially gives
        // it after the switches before), so that an alert they show next is not covered.
        final boolean[] done = {!waiting};
        display.callSerially(new Runnable() {
            public final void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        try {
            synchronized (done) {
                if (!done[0])
                    done.wait(1000);
            }
        } catch (InterruptedException e) {
            ErrorReporter.showError(e);
        }
    }
}
