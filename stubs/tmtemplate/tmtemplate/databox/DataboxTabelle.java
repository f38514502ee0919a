/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.databox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Die Zeilen einer Tabelle. Die Liste darf gelesen werden, waehrend ein anderer Thread Zeilen
 * anfuegt.
 */
public class DataboxTabelle {

    private final List<DataboxZeile> zeilen = new CopyOnWriteArrayList<DataboxZeile>();

    public List<DataboxZeile> getZeilen() {
        return zeilen;
    }

    /** Die erste Zeile, deren Spalte den Wert enthaelt, sonst null. */
    public DataboxZeile suchen(int spalte, String wert) {
        for (DataboxZeile dto : zeilen) {
            if (dto.get(spalte).equals(wert)) {
                return dto;
            }
        }
        return null;
    }
}
