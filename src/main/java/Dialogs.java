/*
 * Static helpers for the user interface: clock fields taken from milliseconds, fixed-width string
 * padding, a reusable alert and a blocking confirmation prompt. showPrompt shows a shared form and
 * sleeps until promptDone becomes true. This file never sets promptDone, so other code must set
 * promptResult and promptDone to end the wait.
 */
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

final public class Dialogs {

    public static Form logForm = new Form("log");

    public final static long localTimeMillis() {
        // Shifts UTC by the whole-hour offset from SmsStorage.getTimeZoneOffset(); an offset of 2 adds
        // 7,200,000 ms.
        return System.currentTimeMillis() + SmsStorage.getTimeZoneOffset() * 1000 * 60 * 60;
    }

    /**
     * Takes the time of day from the remainder of a day; 45,000,000 ms gives 12, since 12.5 hours
     * rounds down.
     */
    public final static String hourOf(long millis) {
        return Integer.toString((int)((millis % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)));
    }

    /**
     * 45,000,000 ms is 750 whole minutes, and 750 % 60 gives 30.
     */
    public final static String minuteOf(long millis) {
        return Integer.toString((int)((millis % (1000 * 60 * 60 * 24)) / (1000 * 60) % 60));
    }

    public final static String secondOf(long millis) {
        return Integer.toString((int)((millis % (1000 * 60 * 60 * 24)) / (1000) % 60));
    }

    /**
     * Date.toString starts with a weekday and a month abbreviation, "EEE MMM dd ...", so
     * characters 4 to 6 hold the month. An unmatched abbreviation returns an empty string.
     */
    public final static String monthOf(long millis) {
        String mth = new Date(millis).toString().substring(4, 7); // JanFebMarAprMayJunJulAugSepOctNovDec
        if (mth.equals("Jan"))
            return "01";
        if (mth.equals("Feb"))
            return "02";
        if (mth.equals("Mar"))
            return "03";
        if (mth.equals("Apr"))
            return "04";
        if (mth.equals("May"))
            return "05";
        if (mth.equals("Jun"))
            return "06";
        if (mth.equals("Jul"))
            return "07";
        if (mth.equals("Aug"))
            return "08";
        if (mth.equals("Sep"))
            return "09";
        if (mth.equals("Oct"))
            return "10";
        if (mth.equals("Nov"))
            return "11";
        if (mth.equals("Dec"))
            return "12";
        return "";
    }

    public final static String dayOf(long millis) {
        return new Date(millis).toString().substring(8, 10); // 01..31
    }

    public final static String yearOf(long millis) {
        String date = new Date(millis).toString();
        return date.substring(date.length() - 4, date.length()); // 0000..9999
    }

    /**
     * Longer strings are cut to width - 3 characters plus "...", and shorter ones are padded with
     * spaces: width 8 turns "contacts list" into "conta...". Cutting needs a width of at least 3.
     */
    public final static String fitToWidth(String s, int width) {
        String ret = s;
        if (s.length() > width)
            ret = s.substring(0, width - 3) + "...";
        else
            while (ret.length() < width)
                ret += " ";
        return ret;
    }

    /**
     * Also cuts longer strings to their first minLen characters: ("7", 2) gives "07", and ("123",
     * 2) gives "12".
     */
    public static final String zeroPad(String s, int minLen) {
        String ans = s;
        if (s.length() > minLen)
            ans = ans.substring(0, minLen);
        else
            while (ans.length() < minLen)
                ans = "0" + ans;
        return ans;
    }

    public static Alert alert;

    /**
     * Reuses one Alert; once it is dismissed, the display moves to App.getReturnScreen().
     */
    public static final void showAlert(String title, String text, AlertType type) {

        if (alert == null)
            alert = new Alert(title, text, null, type);
        else {
            alert.setTitle(title);
            alert.setString(text);
            alert.setType(type);
        }
        Display.getDisplay(App.midlet).setCurrent(alert, App.getReturnScreen());
    }

    public static Form promptForm;
    public static StringItem promptText;
    /**
     * volatile, so the polling loop in showPrompt sees writes made by another thread.
     */
    public static volatile boolean promptDone = false, promptResult;

    /** function showPrompt
     * shows a confirmation dialog with Ok and Cancel
     * @param text The prompt confirmation text
     * @return Whether Ok was pressed
     */
    public static final boolean showPrompt(String title, String text) {
        if (promptText == null)
            promptText = new StringItem("", text);
        else
            promptText.setText(text);
        if (promptForm == null) {
            promptForm = new Form(title);
            promptForm.append(promptText);
            promptForm.addCommand(App.okCommand);
            promptForm.addCommand(App.cancelCommand);
            promptForm.setCommandListener(App.commandListener);
        } else
            promptForm.setTitle(title);

        // Reset before showing, so a promptDone left over from an earlier prompt cannot end this
        // one at once, and an answer given as soon as the form shows is not lost.
        promptDone = false;
        App.showForm(promptForm);
        // Polling every 500 ms means an answer is noticed up to half a second late; an interrupt
        // is reported and the wait goes on.
        while (!promptDone) { // wait for dialog to finish
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                ErrorReporter.showError(e);
            }
        }
        App.goBack();
        return promptResult;
    }

    /**
     * A lone "+" passes, since the loop then checks nothing; "" and "12a" fail. Character.isDigit
     * also accepts digits outside ASCII.
     */
    static final boolean isNumeric(final String str) {
        char[] valueArray = str.toCharArray();
        if (valueArray.length == 0)
            return false;
        // skip a leading plus sign
        int start = (valueArray[0] == '+' ? 1 : 0);
        for (int index = start; index < valueArray.length; index++) {
            if (!Character.isDigit(valueArray[index]))
                return false;
        }
        return true;
    }

    public static boolean ready = false;
}
