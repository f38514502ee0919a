/*
 * Drives the CameraDialog through the real GUI. Creating a camera saves a row in table 3600,
 * writes it to the table file and adds archive and live views. Saving with no camera selected
 * shows an error and leaves the table empty. Refreshing rereads the folder named by the system
 * property kamera.verz and keeps the typed name. Editing keeps the row and its settings and
 * renames the tab. Every test ends by disposing all open windows before stopping the program.
 */
package dorterix.camerasetup;

import static dorterix.Programm.*;
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorterix.AppContext;
import tmtemplate.databox.DataboxZeile;
import tmtemplate.databox.images.ScalablePane;

public class CameraDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppContext ac;

    @After
    public void ende() throws Exception {
        // Dialogs and message boxes a failed test left open are closed here, so none remains for
        // the next test.
        imEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        beende(ac);
    }

    /** Klickt den Knopf, der den modalen Dialog oeffnet, und liefert den Dialog. */
    private CameraDialog oeffne(Container wo, String knopf) throws Exception {
        // invokeLater rather than invokeAndWait: the click opens a modal dialog whose setVisible
        // does not return until it closes, so waiting for it would hang the test.
        SwingUtilities.invokeLater(() -> finde(wo, AbstractButton.class, knopf).doClick());
        warte("Dialog offen", () -> sichtbar(CameraDialog.class) != null);
        return sichtbar(CameraDialog.class);
    }

    /** Das erste sichtbare Fenster des Typs, oder die erste Komponente des Typs darin. */
    private static <T extends Container> T sichtbar(Class<T> typ) {
        for (Window w : Window.getWindows()) {
            // Matches the window itself or, as for a JOptionPane inside its dialog window, the
            // first component of the type within it.
            if (w.isVisible() && (typ.isInstance(w) || finde(w, typ, null) != null)) {
                return typ.isInstance(w) ? typ.cast(w) : finde(w, typ, null);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void fuelle(CameraDialog dialog, String kamera, String bezeichnung) throws Exception {
        imEdt(() -> {
            // setSelectedValue with null clears the selection, which the error test uses to leave
            // the camera unselected.
            finde(dialog, JList.class, null).setSelectedValue(kamera, false);
            // The first JTextField found is taken as the name field.
            finde(dialog, JTextField.class, null).setText(bezeichnung);
        });
    }

    @Test
    public void anlegenSpeichertZeileUndZeigtDieKamera() throws Exception {
        ac = starte(tmp.getRoot());
        CameraDialog dialog = oeffne(fenster(ac).getCameraSetup(), "Kamera anlegen");
        assertEquals("Kamera anlegen", dialog.getTitle());
        fuelle(dialog, "Testkamera", "Hof");
        klicke(dialog, "Speichern");

        assertFalse(dialog.isVisible());
        DataboxZeile row = zeile(ac, 3600, 0);
        // Joining the cells gives one assertion over name, camera, columns 4 and 7 and columns 30
        // and 31.
        assertEquals("Hof|Testkamera|1|N|30|0", row.get(5) + "|" + row.get(6) + "|" + row.get(4) + "|" + row.get(7)
                + "|" + row.get(30) + "|" + row.get(31));
        // After saving, column 2 holds the same value as column 0.
        assertEquals(row.get(0), row.get(2));
        // The written file must contain name and camera as neighbouring tab-separated cells.
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "3600.txt").toPath())).contains("\tHof\tTestkamera\t"));
        assertNotNull(fenster(ac).getArchiveView(row));
        // An image in the new live view shows that the reload after saving reached a recorder for
        // the new camera.
        warte("Bild in der neuen Live-Ansicht", () -> finde(fenster(ac).getCameraSetup().getLiveView(row).getImagePanel(),
                ScalablePane.class, null) != null);
    }

    @Test
    public void ohneKameraMeldetDerDialogDasFeldUndSpeichertNichts() throws Exception {
        ac = starte(tmp.getRoot());
        CameraDialog dialog = oeffne(fenster(ac).getCameraSetup(), "Kamera anlegen");
        fuelle(dialog, null, "Hof");
        // The click goes through invokeLater because the error box is modal and would block
        // invokeAndWait.
        SwingUtilities.invokeLater(() -> finde(dialog, AbstractButton.class, "Speichern").doClick());
        warte("Fehlermeldung", () -> sichtbar(JOptionPane.class) != null);
        JOptionPane meldung = sichtbar(JOptionPane.class);
        // The message ends with the missing field, here "- Kamera".
        assertTrue(meldung.getMessage().toString().endsWith("- Kamera"));
        // Hiding the box's window lets the blocked click return.
        imEdt(() -> SwingUtilities.getWindowAncestor(meldung).setVisible(false));

        // The dialog stays open after the error so the user can fix the input.
        assertTrue(dialog.isVisible());
        assertTrue(ac.getData().getTabelle(3600, 0).getZeilen().isEmpty());
        klicke(dialog, "Abbrechen");
        assertFalse(dialog.isVisible());
        assertTrue(ac.getData().getTabelle(3600, 0).getZeilen().isEmpty());
    }

    @Test
    public void aktualisierenZeigtNeueKameraUndLaesstDieBezeichnung() throws Exception {
        File kameras = tmp.newFolder("kameras");
        File neu = new File(kameras, "Zweitkamera");
        neu.mkdir();
        // The property applies to the whole JVM, so the old value is kept and restored in finally
        // for the other tests.
        String verz = System.getProperty("kamera.verz");
        System.setProperty("kamera.verz", kameras.getPath());
        try {
            ac = starte(tmp.newFolder("daten"));
            CameraDialog dialog = oeffne(fenster(ac).getCameraSetup(), "Kamera anlegen");
            fuelle(dialog, null, "Hof");
            // The image is copied from the previous camera folder only after the dialog opened, so
            // only the refresh can pick it up.
            Files.copy(new File(verz, "Testkamera/bild1.png").toPath(), new File(neu, "bild1.png").toPath());
            new File(kameras, "Drittkamera").mkdir();
            klicke(dialog, "Aktualisieren");
            // The size is checked after the refresh, and the name typed before it must survive.
            assertEquals(2, finde(dialog, JList.class, null).getModel().getSize());
            assertEquals("Hof", finde(dialog, JTextField.class, null).getText());
        } finally {
            System.setProperty("kamera.verz", verz);
        }
    }

    @Test
    public void aendernLaedtDieZeileUndBehaeltIndexUndEinstellungen() throws Exception {
        // Column 7 set to J gives the row a setting the dialog has to keep on save.
        ac = starte(tmp.getRoot(), "3600", kamera("7=J"));
        DataboxZeile row = zeile(ac, 3600, 0);
        CameraDialog dialog = oeffne(fenster(ac).getCameraSetup().getLiveView(row), "Kamera \u00e4ndern");
        assertEquals("Kamera \u00e4ndern", dialog.getTitle());
        assertEquals("Hof", finde(dialog, JTextField.class, null).getText());
        assertEquals("Testkamera", finde(dialog, JList.class, null).getSelectedValue());
        imEdt(() -> finde(dialog, JTextField.class, null).setText("Einfahrt"));
        klicke(dialog, "Speichern");

        // Editing replaces the row in place; a second row would mean the save created a new
        // camera.
        assertEquals(1, ac.getData().getTabelle(3600, 0).getZeilen().size());
        assertEquals("0", row.get(31));
        // die Einstellungen der Zeile bleiben
        assertEquals("J", row.get(7));
        // Tab 1 is the first archive tab, after the setup tab at index 0.
        assertEquals("Einfahrt", finde(fenster(ac), JTabbedPane.class, null).getTitleAt(1));
    }
}
