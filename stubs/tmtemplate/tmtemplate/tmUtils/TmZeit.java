/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.tmUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/** Uhrzeit fuer die Anzeige. */
public class TmZeit {

    /** Die Uhrzeit eines Zeitstempels im Format, z.B. 12:05:09. */
    public static String getGuiZeitAusTS(String format, String ts) {
        return new SimpleDateFormat(format).format(Timestamp.valueOf(ts));
    }
}
