import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;

/**
 * The MIDlet: shows the splash, loads the codec's model in the background, builds the screens,
 * opens the application's SMS port and starts the memory monitor.
 */
public final class ZipSMS extends MIDlet {

    /** The SMS port that the application sends to and listens on. */
    public final static String PORT = "16001";

    /** Guards the record stores and the codec; receiveLock and sendLock serialise SMS traffic. */
    public final static Object lock = new Object(), receiveLock = new Object(), sendLock = new Object();

    /**
     * Public and not final, so the tests can swap in a closed connection and put the open one
     * back.
     */
    public static MessageConnection connection = null;

    /** The model resource as it loads, and its size in bytes. */
    public static CountingInputStream loadStream = null;
    public static int loadSize = 0;

    /** The splash screen, until it is dismissed. */
    public static SplashCanvas preloader = null;

    private boolean started = false;

    protected final void startApp() {
        // The platform calls startApp again when the MIDlet resumes after a pause. Without this
        // guard, a resume would build the screens, load the model and open the port a second time.
        if (started)
            return;
        started = true;
        try {
            preloader = new SplashCanvas(Display.getDisplay(this), Image.createImage("/splash.png"), 3000);
            preloader.show();
            // The model must be loaded before the codec thread starts, because that thread reads
            // loadStream.
            loadModel();
            new StringCodec().start();
            new App(this);
            // With no host in the address, the connection listens on PORT for incoming messages as
            // well as sending.
            connection = (MessageConnection) Connector.open("sms://:" + PORT);
            connection.setMessageListener(new SmsListener());
        } catch (IOException e) {
            // An IOException skips every later step in the try, so the SMS connection may stay
            // unopened.
            ErrorReporter.showError(e);
        }
        // This sits outside the try, so the memory monitor starts even when loading or opening
        // fails.
        new MemoryMonitor().start();
    }

    /**
     * Reads the codec's model resource into memory and opens the counting stream over it, so that
     * its size is known exactly while it loads.
     */
    static final void loadModel() throws IOException {
        InputStream in = ZipSMS.class.getResourceAsStream("/model.bin");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream. Because the buffer is never empty, it never
        // returns 0 before then.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        byte[] model = out.toByteArray();
        // CodecTest checks that the codec reads exactly this many bytes from loadStream.
        loadSize = model.length;
        loadStream = new CountingInputStream(new ByteArrayInputStream(model));
    }

    protected final void pauseApp() {
    }

    /**
     * Saves the compose text and closes the SMS connection.
     */
    protected final void destroyApp(boolean unconditional) {
        // Whatever is saved here fills the compose screen on the next start.
        if (App.textBox != null)
            SmsStorage.setText(App.textBox.getString());
        try {
            if (connection != null)
                connection.close();
        } catch (IOException e) {
            ErrorReporter.showError(e);
        }
        // Cleared even when close fails, so a later check sees no open connection.
        connection = null;
    }
}
