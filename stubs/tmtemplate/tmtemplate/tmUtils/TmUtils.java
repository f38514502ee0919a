/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.tmUtils;

/** Allgemeine Hilfen. */
public class TmUtils {

    /** Die Zahl im Text, sonst der Ersatzwert. */
    public static int pars(String text, int ersatz) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return ersatz;
        }
    }
}
