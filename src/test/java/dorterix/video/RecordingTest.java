/*
 * Tests video recording end to end. Each test but the last starts the application on a fresh
 * temporary folder with a camera row in table 3600. It then drives that row's archive panel
 * through its buttons and checks the event rows of table 3610, the stored images and the state
 * label beside each button. The field ac holds the running context for ende to hand to beende.
 * Where a recorder thread must produce something, the test polls with warte; where it must prove
 * that nothing more arrives, it uses fixed sleeps. The last test calls the pixel comparison
 * directly and starts nothing.
 */
package dorterix.video;

import static dorterix.Programm.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorterix.AppContext;
import dorterix.gui.archive.ArchiveViewPanel;
import tmtemplate.databox.DataboxZeile;
import tmtemplate.databox.images.ScalablePane;

public class RecordingTest {

    /**
     * JUnit gives each test a new folder and deletes it afterwards. The tests use its root as the
     * data folder, so tables and images of one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppContext ac;

    @After
    public void ende() throws Exception {
        beende(ac);
    }

    private ArchiveViewPanel archiv() {
        return fenster(ac).getArchiveView(zeile(ac, 3600, 0));
    }

    private List<DataboxZeile> ereignisse() {
        return ac.getData().getTabelle(3610, 0).getZeilen();
    }

    /** Startet mit der Kamera und schaltet die Aufnahme ein, sobald ihr Recorder laeuft. */
    private void starteAufnahme(String... aenderungen) throws Exception {
        ac = starte(tmp.getRoot(), "3600", kamera(aenderungen));
        aufnahmeEin(ac);
    }

    /** Der Zustand neben dem Knopf. */
    private static String zustand(Container panel, String knopf) {
        // The label is searched inside the button's own parent, so the archive panel and the live
        // view each report their own state. One label carries both states: the tests check its
        // start for Aufnahme and its end for Detektion.
        return finde(finde(panel, AbstractButton.class, knopf).getParent(), JLabel.class, null).getText();
    }

    private String zustand() {
        return zustand(archiv(), "Aufnahme");
    }

    /** Verbietet System.exit, bis der SecurityManager wieder entfernt wird; status[0] ist der Code. */
    private static void exitSperren(int[] status) {
        // The empty checkPermission allows everything else, including the later
        // setSecurityManager(null) that callers must make in a finally block. checkExit records
        // the code and throws, so System.exit raises a SecurityException instead of ending the JVM
        // that runs the tests.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int code) {
                // status is an array so the anonymous class can hand the code back to the caller's
                // variable.
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
    }

    @Test
    public void aufnahmeSchreibtEreignisseBisSieAusgeschaltetWird() throws Exception {
        starteAufnahme("30=0");
        assertTrue(zustand().startsWith("Aufnahme: ein"));
        // The test waits for the list model too, not only the table, so the list has caught up
        // before the rows are read.
        warte("zwei Ereignisse", () -> ereignisse().size() >= 2
                && finde(archiv(), JList.class, null).getModel().getSize() >= 2);
        DataboxZeile event = ereignisse().get(0);
        assertEquals("1", event.get(0));
        // Column 3 is the sanitized form of column 1 and names the image file, which must exist as
        // a readable JPEG in the image folder.
        assertEquals(VideoRecorder.sanitizeFileName(event.get(1)), event.get(3));
        assertEquals(event.get(3), event.get(7));
        assertEquals("NNN", event.get(4) + event.get(5) + event.get(6));
        assertNotNull(ImageIO.read(new File(ac.getImageVerz(), event.get(3) + ".jpg")));

        klicke(archiv(), "Aufnahme");
        assertTrue(zustand().startsWith("Aufnahme: aus"));
        // The first pause lets an event already under way be written. After it the count must stay
        // the same for another second, showing that the recording really stopped.
        Thread.sleep(500);
        int anzahl = ereignisse().size();
        Thread.sleep(1000);
        assertEquals(anzahl, ereignisse().size());
        // nach einem Neustart zeigt die Liste die gespeicherten Ereignisse wieder
        ArchiveViewPanel neu = new ArchiveViewPanel(new AppContext(tmp.getRoot()), zeile(ac, 3600, 0));
        // A fresh AppContext on the same root loads the saved tables, so the new panel's list must
        // show the same count.
        assertEquals(anzahl, finde(neu, JList.class, null).getModel().getSize());
    }

    @Test
    public void zeitfensterLaesstNurEreignisseDarinZu() throws Exception {
        long jetzt = System.currentTimeMillis();
        // Column 22 is set one hour ahead and 23 left empty; with this window no event may appear
        // within 1.5 seconds.
        starteAufnahme("30=0", "21=J", "22=" + new Timestamp(jetzt + 3600000), "23=");
        Thread.sleep(1500);
        assertTrue(ereignisse().isEmpty());

        // The row is changed between switching recording off and on again. With 22 empty and 23
        // one hour ahead, events must arrive.
        klicke(archiv(), "Aufnahme");
        zeile(ac, 3600, 0).set(22, "");
        zeile(ac, 3600, 0).set(23, new Timestamp(jetzt + 3600000).toString());
        klicke(archiv(), "Aufnahme");
        warte("Ereignis im Zeitfenster", () -> !ereignisse().isEmpty());
    }

    @Test
    public void detektionGibtJeEreignisEineSpurAus() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err goes into log with autoflush, so the poll below sees each message. The
        // finally block restores the stream even when the test fails.
        System.setErr(new PrintStream(log, true));
        try {
            starteAufnahme();
            klicke(archiv(), "Detektion");
            assertTrue(zustand().endsWith("Detektion: ein"));
            // The live view of the same camera row must show the detection state as well.
            assertTrue(zustand(fenster(ac).getCameraSetup().getLiveView(zeile(ac, 3600, 0)), "Kamera \u00e4ndern")
                    .endsWith("Detektion: ein"));
            warte("Spur", () -> log.toString().contains("Bewegung erkannt"));
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void vorschauZeigtDasBildUndVerschwindetMitEscapeOderSchliessen() throws Exception {
        File bilder = new File(tmp.getRoot(), "bilder");
        bilder.mkdir();
        BufferedImage bild = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        bild.setRGB(1, 1, Color.WHITE.getRGB());
        // The file name matches column 3 of the first event row. The second row names weg, for
        // which no image exists.
        ImageIO.write(bild, "jpg", new File(bilder, "20261216_120509_7.jpg"));
        ac = starte(tmp.getRoot(), "3600", kamera(), "3610",
                "2\t1\t2026-12-16 12:05:09.7\t\t20261216_120509_7\tN\tN\tN\t20261216_120509_7\n"
                + "3\t1\t2026-12-16 12:06:00.0\t\tweg\tN\tN\tN\tweg");
        JList<?> liste = finde(archiv(), JList.class, null);
        for (int i = 0; i < 2; i++) {
            // This is a final copy of i for the lambda.
            int index = i;
            imEdt(() -> {
                Rectangle r = liste.getCellBounds(index, index);
                // A click count of 2 at a point inside the row's cell bounds makes a double click
                // on that row.
                liste.dispatchEvent(new MouseEvent(liste, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 1, r.y + 1, 2, false));
            });
            PreviewWindow vorschau = null;
            for (Window w : Window.getWindows()) {
                // The loop keeps the last visible preview in the window list. Earlier previews are
                // disposed at the end of each round, so only the current one is visible.
                vorschau = w instanceof PreviewWindow && w.isVisible() ? (PreviewWindow) w : vorschau;
            }
            assertNotNull(vorschau);
            // das fehlende Bild gibt das leere schwarze Fenster
            assertEquals(i == 0, finde(vorschau, ScalablePane.class, null) != null);
            PreviewWindow fenster = vorschau;
            // Exit is blocked so that a close handler calling System.exit would throw instead of
            // ending the test JVM.
            exitSperren(new int[1]);
            try {
                // erst Escape, dann das Schliessen des Fensters, das nur die Vorschau schliesst
                imEdt(() -> {
                    if (index == 0) {
                        fenster.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
                                .actionPerformed(null);
                    } else {
                        fenster.dispatchEvent(new WindowEvent(fenster, WindowEvent.WINDOW_CLOSING));
                    }
                });
            } finally {
                System.setSecurityManager(null);
            }
            assertFalse(vorschau.isVisible());
            vorschau.dispose();
        }
    }

    @Test
    public void schliessenStopptDieRecorderUndBeendetDasProgramm() throws Exception {
        starteAufnahme("30=0");
        warte("Ereignis", () -> !ereignisse().isEmpty());
        // status starts at -1, so the later assertion of 0 proves System.exit(0) was called. If no
        // exit is attempted, nothing reaches the catch and the status stays -1.
        int[] status = {-1};
        exitSperren(status);
        try {
            // The SecurityException from checkExit comes back wrapped in an
            // InvocationTargetException whose cause carries the message exit.
            imEdt(() -> fenster(ac).dispatchEvent(new WindowEvent(fenster(ac), WindowEvent.WINDOW_CLOSING)));
        } catch (InvocationTargetException e) {
            assertEquals("exit", e.getCause().getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        Thread.sleep(500);
        int anzahl = ereignisse().size();
        Thread.sleep(1000);
        assertEquals(anzahl, ereignisse().size());
        // The test polls until no live thread has a stack frame in VideoWatcher, so every watcher
        // thread has ended.
        warte("Ende des VideoWatcher-Threads", () -> Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).noneMatch(s -> s.getClassName().equals(VideoWatcher.class.getName())));
    }

    @Test
    public void aufnahmeGiltNurDerKameraMitIhremIndex() throws Exception {
        // zwei Zeilen derselben Kamera; nur die erste (Index 0) hat ein Geraet
        ac = starte(tmp.getRoot(), "3600", kamera() + "\n2" + kamera("5=Tor", "31=1").substring(1));
        // The test waits for the first row's recorder, then clicks Aufnahme on the second row's
        // panel; the first row's state must stay off.
        warte("Recorder", () -> recorder(ac) != null);
        klicke(fenster(ac).getArchiveView(zeile(ac, 3600, 1)), "Aufnahme");
        assertTrue(zustand().startsWith("Aufnahme: aus"));
    }

    @Test
    public void abgezogeneKameraVerliertIhrenRecorderBisSieWiederDaIst() throws Exception {
        // The test builds a one-image camera folder of its own, so it can move that folder away
        // without touching the images under the original kamera.verz. The property is restored in
        // finally.
        File kamera = new File(tmp.newFolder("kameras"), "Testkamera");
        kamera.mkdir();
        String verz = System.getProperty("kamera.verz");
        Files.copy(new File(verz, "Testkamera/bild1.png").toPath(), new File(kamera, "bild1.png").toPath());
        // The videoInput class lists the sub-folders of kamera.verz on every call, so moving the
        // folder away and back makes the camera vanish and return.
        System.setProperty("kamera.verz", kamera.getParent());
        try {
            // The data goes to a folder of its own, apart from the camera folder and its moved
            // copy.
            ac = starte(tmp.newFolder("daten"), "3600", kamera());
            warte("Recorder", () -> recorder(ac) != null);
            File weg = new File(tmp.getRoot(), "weg");
            Files.move(kamera.toPath(), weg.toPath());
            warte("Recorder entfernt", () -> recorder(ac) == null);
            Files.move(weg.toPath(), kamera.toPath());
            warte("neuer Recorder", () -> recorder(ac) != null);
        } finally {
            System.setProperty("kamera.verz", verz);
        }
    }

    @Test
    public void abweichungGleichDerSchwelleZaehltNicht() {
        // Pixel 0 differs by 10 in each channel; pixel 1 is grey 111 in b and black in a. With
        // threshold 10 only pixel 1 counts, so a difference equal to the threshold is not counted.
        // With threshold 100 and the arguments swapped, pixel 1 still counts and pixel 0 still
        // does not.
        BufferedImage a = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        BufferedImage b = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        a.setRGB(0, 0, new Color(100, 100, 100).getRGB());
        b.setRGB(0, 0, new Color(110, 110, 110).getRGB());
        b.setRGB(1, 0, new Color(111, 111, 111).getRGB());
        assertEquals(1, ImageComparer.countDifferentPixels(a, b, 10));
        assertEquals(1, ImageComparer.countDifferentPixels(b, a, 100));
    }
}
