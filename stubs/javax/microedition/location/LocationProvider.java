// Stand-in for the phone's GPS receiver (JSR-179, javax.microedition.location.LocationProvider),
// written here from the game's calls only; it is not any vendor's source.
//
// Positions come from a text file named when the MIDlet is started:
//     -Dgps.track=<file>        one "latitude longitude" pair (decimal degrees) per line
//     -Dgps.interval.ms=<ms>    optional: time between updates, instead of the listener's interval
// Each listener update delivers the next line; the last line then repeats. Every fix reports a
// horizontal accuracy of ACCURACY metres. With no gps.track, or a file that cannot be read or
// holds no pair, there is no receiver: getInstance throws LocationException, as a phone does when
// its providers are out of service.
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    static final float ACCURACY = 10.0F;

    private static LocationProvider instance;

    private final Vector track; // double[] {latitude, longitude}
    private int next;
    private Thread updater; // the thread delivering updates; null when none

    private LocationProvider(Vector track) {
        this.track = track;
    }

    // one receiver for the whole run, so a later start goes on along the track
    public static synchronized LocationProvider getInstance(Criteria criteria) throws LocationException {
        if (instance == null) {
            String file = System.getProperty("gps.track");
            Vector track = file == null ? null : readTrack(file);
            if (track == null || track.isEmpty()) {
                throw new LocationException("no GPS: start with -Dgps.track=<file of 'latitude longitude' lines>");
            }
            instance = new LocationProvider(track);
        }
        return instance;
    }

    private static Vector readTrack(String file) {
        Vector track = new Vector();
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    String[] pair = line.trim().split("\\s+");
                    if (pair.length >= 2) {
                        track.addElement(new double[] {Double.parseDouble(pair[0]), Double.parseDouble(pair[1])});
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
        return track;
    }

    public int getState() {
        return AVAILABLE;
    }

    // interval in seconds (0 or less: 1 s); timeout and maxAge are not used
    public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
        stopUpdates();
        if (listener == null) {
            return;
        }
        final long period = Long.getLong("gps.interval.ms", (interval <= 0 ? 1 : interval) * 1000L).longValue();
        updater = new Thread() {
            public void run() {
                while (deliver(this, listener)) {
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        updater.start();
    }

    private synchronized boolean deliver(Thread thread, LocationListener listener) {
        if (updater != thread) {
            return false;
        }
        double[] fix = (double[]) track.elementAt(next);
        if (next < track.size() - 1) {
            next++;
        }
        listener.locationUpdated(this, new Location(new QualifiedCoordinates(fix[0], fix[1], 0.0F, ACCURACY)));
        return true;
    }

    // The game ends its updates with reset(), so here reset also stops the listener's updates.
    public synchronized void reset() {
        stopUpdates();
    }

    private void stopUpdates() {
        if (updater != null) {
            updater.interrupt();
            updater = null;
        }
    }
}
