import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit saves the compose text for the next start and closes the SMS connection. */
public class ExitTest {

    @Test
    public void exitSavesTheComposeTextAndClosesTheConnection() throws Exception {
        Phone.start();
        Phone.compose("see you tomorrow");
        App.goBack();
        // Item 5 of the main menu is Exit.
        Phone.choose(App.mainScreen, 5);
        // destroyApp clears the connection once it has been closed.
        assertNull(ZipSMS.connection);
        // the record store holds what the next start's compose screen opens with
        assertEquals("see you tomorrow", SmsStorage.getText());
    }
}
