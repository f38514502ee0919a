/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.tmUtils;

/** Protokoll auf die Standardfehlerausgabe. */
public class TmLog {

    public static void log(String text) {
        System.err.println(TmTimestamp.getCurTimeStamp() + " " + text);
    }
}
