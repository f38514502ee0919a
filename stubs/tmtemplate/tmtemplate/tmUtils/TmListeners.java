/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.tmUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

/** Listener fuer Formularfelder. */
public class TmListeners {

    /** Enter im Feld meldet feldeGeaendert(flag), sobald das Formular initialisiert ist. */
    public static void initEnterListener(final TmListenersInterface form, JTextField feld, final int flag) {
        feld.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (form.isFormInitialisiert()) {
                    form.feldeGeaendert(flag);
                }
            }
        });
    }
}
