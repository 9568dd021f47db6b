/*
 * Collects error and message text on one shared form held in Dialogs.logForm, creating it with a
 * back command on first use; showError also sets Dialogs.ready and displays the form, while
 * showMessage only appends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ErrorReporter
{
    /**
     * Add an exception to the error form and show that form.
     *
     * @param e exception
     */
    public final static void showError(Exception e)
    {
        Dialogs.ready = true;

        if (Dialogs.logForm == null)
        {
            Dialogs.logForm = new Form("Errors");
            Dialogs.logForm.addCommand(App.backCommand);
        }
        // Each call appends another item, so the form grows with every reported error.
        Dialogs.logForm.append(new StringItem("", (e.toString() + " occured.")));
        Display.getDisplay(App.midlet).setCurrent(Dialogs.logForm);
    }

    public final static void showMessage(String msg)
    {
        if (Dialogs.logForm == null)
        {
            Dialogs.logForm = new Form("Errors");
            Dialogs.logForm.addCommand(App.backCommand);
        }
        Dialogs.logForm.append(new StringItem("", (msg + "\n")));
    }
}
