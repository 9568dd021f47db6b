/*
 * Shows an image centred on a full-screen canvas until a key, a touch or a timeout dismisses it.
 * showNotify starts the countdown thread once. run sleeps in 500 ms steps, lowering timeoutMs, and
 * calls dismiss unless a key or pointer did so first. dismiss waits for App.mainScreen to exist
 * and then switches to it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
    private Display display;
    private Thread thread = new Thread(this);
    public int timeoutMs;
    private final Image image;
    private volatile boolean dismissed = false;

    public SplashCanvas(Display display, Image image, int timeoutMs) {
        setFullScreenMode(true);
        this.timeoutMs = timeoutMs;
        this.display = display;
        this.image = image;
    }

    public final void show() {
        display.setCurrent(this);
    }

    protected final void keyPressed(int i) {
        dismiss();
    }

    protected final void paint(Graphics g) {
        g.drawImage(image, getWidth() / 2 - image.getWidth() / 2,
                getHeight() / 2 - image.getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);
    }

    protected final void pointerPressed(int i, int j) {
        dismiss();
    }

    /**
     * The thread can only be started once: a splash hidden and shown again before its timeout
     * keeps the countdown that is already running.
     */
    protected final void showNotify() {
        // start timeout
        if (timeoutMs != 0 && !thread.isAlive())
            thread.start();
    }

    private void dismiss() {
        // Set first so the countdown loop stops and run does not dismiss a second time.
        dismissed = true;
        // wait for initialization
        while (App.mainScreen == null)
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                ErrorReporter.showError(e);
            }

        if (display.getCurrent() != App.mainScreen) {
            App.showForm(App.mainScreen);

            // clear ZipSMS's preloader reference
            ZipSMS.preloader = null;
        }
    }

    public final void run() {
        // A timeoutMs of 1200 sleeps three times (1200, 700, 200 remaining), so a timeout is
        // rounded up to a multiple of 500 ms.
        while ((timeoutMs > 0) & !dismissed)
            try {
                Thread.sleep(500);
                timeoutMs -= 500;
            } catch (InterruptedException e) {
                ErrorReporter.showError(e);
            }

        if (!dismissed)
            dismiss();
    }
}
