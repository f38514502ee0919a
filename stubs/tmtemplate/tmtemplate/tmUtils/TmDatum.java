/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.tmUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import tmtemplate.Controller;

/** Datum fuer die Anzeige. */
public class TmDatum {

    /** Das Datum eines Zeitstempels, z.B. 16.12.2026. */
    public static String getGuiDatumAusTS(Controller controller, String ts) {
        return new SimpleDateFormat("dd.MM.yyyy").format(Timestamp.valueOf(ts));
    }
}
