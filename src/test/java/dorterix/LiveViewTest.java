package dorterix;

import static dorterix.Programm.*;

import javax.swing.JTabbedPane;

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
        warte("Bild in der Live-Ansicht", () -> finde(fenster(ac).getCameraSetup().getLiveView(zeile(ac, 3600, 0))
                .getImagePanel(), ScalablePane.class, null) != null);
        ArchiveViewPanel archiv = fenster(ac).getArchiveView(zeile(ac, 3600, 0));
        imEdt(() -> finde(fenster(ac), JTabbedPane.class, null).setSelectedComponent(archiv));
        warte("Bild in der Archiv-Ansicht", () -> finde(archiv.getImagePanel(), ScalablePane.class, null) != null);
    }
}
