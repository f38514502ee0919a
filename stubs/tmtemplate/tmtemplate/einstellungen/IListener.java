/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.einstellungen;

import tmtemplate.databox.DataboxZeile;

/** Wird benachrichtigt, wenn ein Formular eine Zeile gespeichert hat. */
public interface IListener {

    void updateListener(DataboxZeile row);
}
