/*
 * Extends Config with writes to the session properties file, which is saved after a delay.
 * setProperty and removeProperty mark the table dirty only when the stored text actually changes.
 * With notifyDirty they arrange a single save on a background timer, and save() writes the file
 * only when it is dirty. All of these methods synchronize on the instance, so the timer thread's
 * save() and callers' writes do not interleave.
 */
package psi.bioreactor.core.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Session extends Config {
    private static final Logger logger = Logger.getLogger(Session.class.getName());

    private boolean dirty = false;
    /**
     * Created on first use as a daemon timer, so a pending save does not keep the JVM alive.
     */
    private Timer sessionSaver;
    /**
     * True while a save task is pending, so a burst of changes schedules only one write.
     */
    private volatile boolean scheduled;

    public Session(String fileName) {
        super(fileName);
    }

    public synchronized void removeProperty(String name, boolean notifyDirty) {
        Object old = configProps.remove(name);
        if (old != null) {
            dirty = true;
            if (notifyDirty) {
                startSessionSaver();
            }
        }
    }

    public synchronized void setProperty(String name, Object value, boolean notifyDirty) {
        String oldVal;
        String newVal;
        if (value == null) {
            newVal = null;
            // A null value removes the key; the cast assumes the stored value was a String.
            oldVal = (String) configProps.remove(name);
        } else {
            if (value instanceof Double) {
                oldVal = configProps.getProperty(name);
                // The format is fixed to US with no grouping, so 1234.5 is written as "1234.5",
                // not "1,234.5". The number instance keeps at most three fraction digits by
                // default, so 0.12345 is stored as "0.123".
                NumberFormat fmt = NumberFormat.getNumberInstance(Locale.US);
                fmt.setGroupingUsed(false);
                newVal = fmt.format(value);
                configProps.setProperty(name, newVal);
            } else {
                newVal = value.toString(); // TODO - uklada se to take via toString() ?
                oldVal = configProps.getProperty(name);
                configProps.setProperty(name, newVal);
            }
        }
        // Setting a key to the text it already holds, or removing a key that is absent, leaves
        // dirty unchanged and schedules nothing.
        boolean eq = (newVal == null) ? (oldVal == null) : newVal.equals(oldVal);
        if (!eq) {
            dirty = true;
            if (notifyDirty) {
                startSessionSaver();
            }
        }
    }

    synchronized void startSessionSaver() {
        if (sessionSaver == null) {
            sessionSaver = new Timer("session-saver", true);
        }
        if (!scheduled) {
            try {
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        save();
                    }
                };
                // The delay is 120000 ms, which is two minutes.
                sessionSaver.schedule(task, 120 * 1000); // 2 minuty
                scheduled = true;
            } catch (IllegalStateException e) {
                logger.warning("Session dirty timer: " + e);
            }
        }
    }

    public synchronized void save() {
        if (dirty) {
            File file = new File(getFileName());
            try (OutputStream out = new FileOutputStream(file)) {
                configProps.store(out, "Note that this file is generated.");
                // dirty is cleared only after a successful store, so an IOException leaves the
                // changes pending for the next save.
                dirty = false;
                logger.info("Session file was saved: " + file.getAbsolutePath());
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Error saving session", e);
            }
        }
        // The flag is reset even when nothing was written, so the next change can schedule a new
        // save.
        scheduled = false;
    }
}
