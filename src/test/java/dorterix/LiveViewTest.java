/*
 * Checks end to end that images of the configured camera reach both views. The live panel in the
 * setup tab must receive at least two components, all added on the event thread. The archive panel
 * must show a ScalablePane once its tab is selected. The program runs on a temporary data folder
 * and is stopped after each test.
 */
package dorterix;

import static dorterix.Programm.*;
import static org.junit.Assert.assertEquals;

import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorterix.gui.archive.ArchiveViewPanel;
import tmtemplate.databox.images.ScalablePane;

public class LiveViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppContext ac;

    @After
    public void ende() throws Exception {
        beende(ac);
    }

    @Test
    public void bilderDerKameraErreichenLiveUndArchivAnsicht() throws Exception {
        ac = starte(tmp.getRoot(), "3600", kamera());
        JPanel live = fenster(ac).getCameraSetup().getLiveView(zeile(ac, 3600, 0)).getImagePanel();
        // Bilder, davon ausserhalb des Event-Threads eingefuegt
        int[] bilder = {0, 0};
        // The listener is attached on the event thread, so it cannot miss or race with components
        // added there; bilder[1] counts only additions from any other thread.
        imEdt(() -> live.addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent e) {
                bilder[0]++;
                bilder[1] += SwingUtilities.isEventDispatchThread() ? 0 : 1;
            }
        }));
        warte("Bilder in der Live-Ansicht", () -> bilder[0] >= 2 && finde(live, ScalablePane.class, null) != null);
        // Zero means every image was added to the live panel on the event thread.
        assertEquals(0, bilder[1]);
        ArchiveViewPanel archiv = fenster(ac).getArchiveView(zeile(ac, 3600, 0));
        // Tab selection is a Swing change, so it runs on the event thread like the other GUI
        // actions in the tests.
        imEdt(() -> finde(fenster(ac), JTabbedPane.class, null).setSelectedComponent(archiv));
        warte("Bild in der Archiv-Ansicht", () -> finde(archiv.getImagePanel(), ScalablePane.class, null) != null);
    }
}
