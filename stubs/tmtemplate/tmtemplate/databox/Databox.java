/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.databox;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import tmtemplate.tmUtils.TmLog;

/**
 * Der Datenspeicher: je Tabelle eine Textdatei {@code <nr>.txt} im Datenordner, eine Zeile je
 * Datensatz (Id, dann die Spalten, durch Tabulatoren getrennt). Die Tabellen werden beim Start
 * geladen und bei jeder Aenderung ganz geschrieben.
 */
public class Databox {

    private final File verzeichnis;
    private final Map<Integer, DataboxTabelle> tabellen = new ConcurrentHashMap<Integer, DataboxTabelle>();
    private final AtomicInteger letzteId = new AtomicInteger();

    public Databox(File verzeichnis) {
        this.verzeichnis = verzeichnis;
        verzeichnis.mkdirs();
        File[] dateien = verzeichnis.listFiles();
        for (File datei : dateien == null ? new File[0] : dateien) {
            String name = datei.getName();
            if (datei.isFile() && name.matches("\\d+\\.txt")) {
                laden(Integer.parseInt(name.substring(0, name.length() - 4)), datei);
            }
        }
    }

    private void laden(int nr, File datei) {
        try {
            for (String zeile : Files.readAllLines(datei.toPath(), StandardCharsets.UTF_8)) {
                if (!zeile.trim().isEmpty()) {
                    DataboxZeile dto = DataboxZeile.ausText(zeile);
                    getTabelle(nr, 0).getZeilen().add(dto);
                    letzteId.set(Math.max(letzteId.get(), dto.getId()));
                }
            }
        } catch (IOException ex) {
            TmLog.log("Tabelle " + datei + " nicht lesbar: " + ex);
        }
    }

    /**
     * Die Tabelle mit der Nummer; eine unbekannte ist leer. Der Platzhalter fuehrt nur eine Ebene,
     * die zweite Zahl waehlt nichts aus.
     */
    public DataboxTabelle getTabelle(int nr, int ebene) {
        return tabellen.computeIfAbsent(nr, k -> new DataboxTabelle());
    }

    public void add(int nr, DataboxZeile dto) {
        getTabelle(nr, 0).getZeilen().add(dto);
        speichern(nr);
    }

    /** Schreibt die geaenderte Zeile; eine noch unbekannte wird angefuegt. */
    public void updateTabelle(int nr, DataboxZeile dto) {
        if (!getTabelle(nr, 0).getZeilen().contains(dto)) {
            getTabelle(nr, 0).getZeilen().add(dto);
        }
        speichern(nr);
    }

    /** Eine neue, im Speicher eindeutige Id. */
    public int neueId() {
        return letzteId.incrementAndGet();
    }

    private synchronized void speichern(int nr) {
        List<String> zeilen = new ArrayList<String>();
        for (DataboxZeile dto : getTabelle(nr, 0).getZeilen()) {
            zeilen.add(dto.alsText());
        }
        try {
            Files.write(new File(verzeichnis, nr + ".txt").toPath(), zeilen, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            TmLog.log("Tabelle " + nr + " nicht gespeichert: " + ex);
        }
    }
}
