/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate;

import java.util.ResourceBundle;

import javax.swing.JFrame;

import tmtemplate.databox.Databox;
import tmtemplate.databox.DataboxZeile;

/**
 * Haelt die Oberflaeche, die Texte und den Datenspeicher des Programms.
 */
public class Controller {

    private static final ResourceBundle TEXTE = ResourceBundle.getBundle("texte");

    private final Databox data;
    private JFrame gui;

    public Controller(Databox data) {
        this.data = data;
    }

    /** Das Hauptfenster. */
    public JFrame getGui() {
        return gui;
    }

    public void setGui(JFrame gui) {
        this.gui = gui;
    }

    /** Der Text zum Schluessel aus texte.properties. */
    public String s(String key) {
        return TEXTE.getString(key);
    }

    /** Eine neue, leere Zeile mit einer frischen Id. */
    public DataboxZeile newDto() {
        return new DataboxZeile(data.neueId());
    }

    public Databox getData() {
        return data;
    }

    public static boolean isMacOs() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    /** Das lange Zeitformat, z.B. 12:05:09. */
    public String getFormatTmZeitLang() {
        return "HH:mm:ss";
    }
}
