/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.tmUtils;

import java.sql.Timestamp;

/** Zeitstempel als Text. */
public class TmTimestamp {

    /** Jetzt im Format von java.sql.Timestamp, z.B. 2026-12-16 12:05:09.7. */
    public static String getCurTimeStamp() {
        return new Timestamp(System.currentTimeMillis()).toString();
    }
}
