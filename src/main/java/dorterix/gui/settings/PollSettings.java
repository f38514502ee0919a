/*
 * Holds the fixed pause between two camera frames, 200 ms, read through a static getter; nothing
 * in this class changes it.
 */
package dorterix.gui.settings;

/**
 * Einstellungen fuer das Abfragen der Kameras.
 */
public class PollSettings {

    /** Pause zwischen zwei Bildern in Millisekunden. */
    private static int interval = 200;

    public static int getInterval() {
        return interval;
    }
}
