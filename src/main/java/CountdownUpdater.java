/**
 * Thread that shows the current time, shifted by the selected number of
 * hours, in the title of the time zone list.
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
                String zone =
                        App.getTimeZones()[App.timeZoneList.getSelectedIndex()].substring(3);

                if (zone.length() > 0 && zone.charAt(0) == '+')
                    zone = zone.substring(1);

                // An option with no digits after the prefix means zero hours.
                int offset = (zone.length() > 0) ? Integer.parseInt(zone) : 0;

                // Current time shifted by the selected number of hours.
                time = System.currentTimeMillis() + (offset * 1000 * 60 * 60);

                String h = Dialogs.hourOf(time);
                String m = Dialogs.minuteOf(time);
                String s = Dialogs.secondOf(time);
                App.timeZoneList.setTitle(Dialogs.zeroPad(h, 2) + ":" +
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
