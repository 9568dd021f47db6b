/**
 * Loops forever checking free heap: under 50 KB it calls System.gc and halves the sleep, but not
 * below 10 ms; otherwise the sleep grows by 10 ms up to 500. From 500, three low readings give
 * 250, 125 and 62.
 */
final public class MemoryMonitor extends Thread {

    private int sleepInterval = 500;

    public final void run() {
        while (true) {
            // while memory is low, collect garbage and check more often
            if (Runtime.getRuntime().freeMemory() < 50 * 1024) {
                System.gc();
                sleepInterval = sleepInterval / 2 > 10 ? sleepInterval / 2 : 10;
            } else
                sleepInterval = sleepInterval + 10 < 500 ? sleepInterval + 10
                        : 500;
            try {
                Thread.sleep(sleepInterval);
            } catch (InterruptedException e) {
                ErrorReporter.showError(e);
            }
        }
    }
}
