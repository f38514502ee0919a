/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.tmUtils;

/** Ein Formular, dessen Felder Listener melden. */
public interface TmListenersInterface {

    boolean isFormInitialisiert();

    void feldeGeaendert(int flag);
}
