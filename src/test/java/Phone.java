import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Starts the MIDlet in the emulator without a window, in the test's own class loader, and drives
 * App's commands as the emulator's keys would.
 */
final class Phone {

    interface Condition {
        boolean holds();
    }

    /** Starts ZipSMS and waits for the main menu, choosing GMT when the time zone is asked for. */
    static void start() throws Exception {
        // Using the system class loader makes the MIDlet share App, SmsStorage and the other
        // statics with the test.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "ZipSMS"});
        waitFor(() -> App.currentScreen() == App.timeZoneList);
        // The first start asks for a time zone. Selecting with the list's preset choice picks GMT.
        command(List.SELECT_COMMAND, App.timeZoneList);
        waitFor(() -> App.currentScreen() == App.mainScreen && StringCodec.isReady());
    }

    static void waitFor(Condition c) throws InterruptedException {
        // The wait is capped at 200 × 100 ms, which is 20 seconds.
        for (int i = 0; i < 200 && !c.holds(); i++)
            Thread.sleep(100);
        // The condition is checked again, so the state at the end of the loop decides the result.
        if (!c.holds())
            throw new AssertionError("timed out on " + App.currentScreen());
    }

    /**
     * Presses Done on each alert that shows (the emulator's alerts wait for it) until the condition
     * holds; returns the alerts' texts.
     */
    static String dismissUntil(Condition c) throws Exception {
        // Reaching this private static field through reflection is how an alert's Done is pressed
        // without a window.
        Field done = Alert.class.getDeclaredField("defaultListener");
        done.setAccessible(true);
        String seen = "";
        // The wait is capped at 300 × 300 ms, which is 90 seconds. Each alert is read before it is
        // dismissed.
        for (int i = 0; i < 300 && !c.holds(); i++) {
            Displayable d = App.currentScreen();
            if (d instanceof Alert) {
                seen += ((Alert) d).getString() + "|";
                ((CommandListener) done.get(null)).commandAction(Alert.DISMISS_COMMAND, d);
            }
            Thread.sleep(300);
        }
        if (!c.holds())
            throw new AssertionError("timed out on " + App.currentScreen() + " after " + seen);
        return seen;
    }

    /** Waits for an alert, presses its Done and returns its text. */
    static String dismiss() throws Exception {
        waitFor(() -> App.currentScreen() instanceof Alert);
        Displayable alert = App.currentScreen();
        // Waits until some other screen replaces the alert.
        return dismissUntil(() -> App.currentScreen() != alert);
    }

    static void command(Command c, Displayable d) {
        // The command runs on the test's own thread, directly through App's listener.
        App.commandListener.commandAction(c, d);
    }

    /** Chooses an item of an implicit list. */
    static void choose(List list, int index) {
        // Selecting first and then sending SELECT_COMMAND does what pressing the key on a list
        // item does.
        list.setSelectedIndex(index, true);
        command(List.SELECT_COMMAND, list);
    }

    /** Types a text into the compose screen and waits until its title shows the coded size. */
    static void compose(String text) throws InterruptedException {
        choose(App.mainScreen, 0);
        App.textBox.setString(text);
        // Both lastText and the title length must match, which shows the codec has processed this
        // exact text.
        waitFor(() -> text.equals(App.lastText) && App.textBox.getTitle().endsWith("(" + text.length() + ")"));
    }
}
