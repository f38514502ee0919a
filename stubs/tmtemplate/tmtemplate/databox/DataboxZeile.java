/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.databox;

import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Eine Zeile einer Tabelle: eine Id und Spalten als Text.
 */
public class DataboxZeile {

    private int id;
    private final ConcurrentSkipListMap<Integer, String> spalten = new ConcurrentSkipListMap<Integer, String>();

    public DataboxZeile(int id) {
        this.id = id;
    }

    /** Der Text der Spalte, "" wenn sie nicht gesetzt ist. */
    public String get(int spalte) {
        String wert = spalten.get(spalte);
        return wert == null ? "" : wert;
    }

    public void set(int spalte, String wert) {
        spalten.put(spalte, wert);
    }

    /** Speichert die Zahl als Dezimaltext. */
    public void set(int spalte, int wert) {
        set(spalte, "" + wert);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Eine Zeile der Tabellendatei: Id, dann die Spalten ab 0, durch Tabulatoren getrennt. */
    String alsText() {
        StringBuilder sb = new StringBuilder("" + id);
        int letzte = spalten.isEmpty() ? -1 : spalten.lastKey();
        for (int i = 0; i <= letzte; i++) {
            sb.append('\t').append(get(i));
        }
        return sb.toString();
    }

    static DataboxZeile ausText(String zeile) {
        String[] teile = zeile.split("\t", -1);
        DataboxZeile dto = new DataboxZeile(Integer.parseInt(teile[0].trim()));
        for (int i = 1; i < teile.length; i++) {
            dto.set(i - 1, teile[i]);
        }
        return dto;
    }
}
