/**
 * Thread that shows the current time, shifted by the selected number of
 * hours, in the title of the timer list.
 */
final class CountdownUpdater extends Thread
{

    public final void run()
    {
        try
        {
            long time = 0L;

            while (!stopped)
            {
                // The first three characters of the option are skipped; what is left is an hour
                // offset, maybe with a leading '+'.
                String timerString =
                        App.getTimerOptions()[App.timerList.getSelectedIndex()].substring(3);

                if (timerString.length() > 0 && timerString.charAt(0) == '+')
                    timerString = timerString.substring(1);

                // An option with no digits after the prefix means zero hours.
                int timer = (timerString.length() > 0) ? Integer.parseInt(timerString) : 0;

                // Current time shifted by the selected number of hours.
                time = System.currentTimeMillis() + (timer * 1000 * 60 * 60);

                String h = Dialogs.hourOf(time);
                String m = Dialogs.minuteOf(time);
                String s = Dialogs.secondOf(time);
                App.timerList.setTitle(Dialogs.zeroPad(h, 2) + ":" +
                                         Dialogs.zeroPad(m, 2) + ":" +
                                         Dialogs.zeroPad(s, 2));

                try
                {
                    sleep(500L);
                }
                catch (InterruptedException e)
                {
                    ErrorReporter.showError(e);
                }
            }
        }
        catch (Exception e)
        {
            ErrorReporter.showError(e);
        }
    }

    /**
     * Initialize updater thread.
     */
    CountdownUpdater(App parent)
    {
    }

    // set to stop this thread
    public volatile boolean stopped = false;

}
