/**
 * The program's string table: every text that the screens, alerts and forms show.
 */
final public class Strings {

    /**
     * These are compile-time constants, so javac copies their text into every class that uses
     * them; a change needs those classes recompiled.
     */
    public final static String appTitle = "ZipSMS";
    public final static String write = "Write";
    public final static String inbox = "Inbox";
    public final static String sent = "Sent";
    public final static String drafts = "Drafts";
    public final static String timeZone = "Time zone";
    public final static String exit = "Exit";

    public final static String back = "Back";
    public final static String ok = "OK";
    public final static String cancel = "Cancel";
    /**
     * Holds the same text as numberTitle, though the field is named next.
     */
    public final static String next = "Number";
    public final static String send = "Send";
    public final static String saveDraft = "Save draft";
    public final static String delete = "Delete";
    public final static String editContact = "Edit contact";
    public final static String save = "Save";

    // compose and send
    public final static String titlePrefix = "Loading ";
    public final static String numberTitle = "Number";
    /**
     * Ends in a colon and a space, so the rejected number can be appended straight after it.
     */
    public final static String invalidNumber = "Not a phone number: ";
    /**
     * AppTest expects an alert with exactly this text after the draft command.
     */
    public final static String draftSaved = "Saved in Drafts";
    public final static String infoTitle = "Sending";
    public final static String infoText = "Compressing and sending the message";
    public final static String waitTitle = "Please wait";
    public final static String sentTitle = "Sent";
    public final static String sentText = "The message was sent.";
    public final static String errorTitle = "Error";
    public final static String errorText = "The message is too long.";
    public final static String failText = "The message could not be sent.";

    // receive
    public final static String receivedTitle = "New message";
    public final static String loadingLabel = "Loading";
    public final static String receivedText = "Decoding the message...";
    /**
     * The trailing space separates the text from whatever is appended after it.
     */
    public final static String newMessageFrom = "New message from ";
    public final static String receiveErrorText = "A message could not be received.";

    // message boxes
    public final static String free = " bytes free";
    /**
     * The same word as the delete command label; they are separate fields, so editing one leaves
     * the other unchanged.
     */
    public final static String deleteTitle = "Delete";
    public final static String deletePrompt = "Delete this message?";
    public final static String contact = "Contact";
    public final static String time = "Time";
    public final static String name = "Name";
    /**
     * AppTest expects this alert when an edited contact name is blank, with the edit form shown
     * again afterwards.
     */
    public final static String emptyName = "The name must not be empty.";
    public final static String storeFullTitle = "Memory full";
    /**
     * Paired with storeFullTitle as the title and body of one message.
     */
    public final static String storeFullMessage = "Delete some messages to make room.";
}
