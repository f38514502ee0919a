/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import tmtemplate.Controller;

/** Sammelt die Fehler eines Formulars und zeigt sie in einer Meldung. */
public class FehlerMeldungController {

    private final Controller controller;
    private final List<String> leereFelder = new ArrayList<String>();

    public FehlerMeldungController(Controller controller) {
        this.controller = controller;
    }

    public void addFehlerLeeresFeld(String feld) {
        leereFelder.add(feld);
    }

    public boolean istFehlerhaft() {
        return !leereFelder.isEmpty();
    }

    public void showFehlermeldung() {
        StringBuilder meldung = new StringBuilder(controller.s("fehler_leeres_feld"));
        for (String feld : leereFelder) {
            meldung.append("\n- ").append(feld);
        }
        JOptionPane.showMessageDialog(controller.getGui(), meldung.toString(), controller.s("fehler"),
                JOptionPane.ERROR_MESSAGE);
    }
}
