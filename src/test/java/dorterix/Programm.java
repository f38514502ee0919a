/*
 * Test helper that starts the real program through Main.start after writing table files into a
 * given data folder. It then offers lookups and actions on the running program: the first camera
 * row, its recorder and views, polling with a timeout, running code on the event thread, a
 * recursive component search and button clicks. Tests call starte first and beende in their
 * @After, which stops the recorders and disposes the frame while keeping the JVM alive.
 */
package dorterix;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assume;

import dorterix.gui.MainWindow;
import dorterix.video.VideoRecorder;
import tmtemplate.databox.DataboxZeile;

/** Startet das Programm wie Main, mit einem Datenordner und dem Kamera-Platzhalter. */
public final class Programm {

    /** Die Kamera-Zeile fuer Testkamera, wie CameraDialog.fillRow sie schreibt. */
    private static final String[] KAMERA = ("2026-12-16 02:00:00.0||2026-12-16 02:00:00.0||1|Hof|Testkamera"
            + "|N|||3|10|N||1|1000|N|||3|10|N|||||10|100|100||30|0").split("\\|", -1);

    /** Die Tabellendatei-Zeile der Kamera mit Id 1; Aenderungen als "spalte=wert". */
    public static String kamera(String... aenderungen) {
        // The array is cloned so KAMERA stays unchanged across calls. Only the first '='
        // separates, e.g. "13=a=b" sets column 13 to "a=b". The leading "1\t" puts id 1 in front
        // of the tab-separated cells.
        String[] spalten = KAMERA.clone();
        for (String a : aenderungen) {
            spalten[Integer.parseInt(a.split("=")[0])] = a.substring(a.indexOf('=') + 1);
        }
        return "1\t" + String.join("\t", spalten);
    }

    /** Schreibt die Tabellen (je Nummer und Inhalt) und startet das Programm. */
    public static AppContext starte(File daten, String... tabellen) throws Exception {
        // Skips the test, rather than failing it, on any other architecture.
        Assume.assumeTrue("OpenCV-Natives gibt es nur fuer x86_64", "amd64".equals(System.getProperty("os.arch")));
        // Arguments come in pairs of table number and content, e.g. "3600", kamera() writes
        // 3600.txt with one line; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < tabellen.length; i += 2) {
            Files.write(new File(daten, tabellen[i] + ".txt").toPath(), Arrays.asList(tabellen[i + 1]), StandardCharsets.UTF_8);
        }
        return Main.start(daten);
    }

    /** Schaltet mit dem Knopf des Archivs die Aufnahme ein, sobald der Recorder der Kamera laeuft. */
    public static void aufnahmeEin(AppContext ac) throws Exception {
        // Waits for the recorder first, so the click reaches a watcher that already has one for
        // this camera.
        warte("Recorder", () -> recorder(ac) != null);
        klicke(fenster(ac).getArchiveView(zeile(ac, 3600, 0)), "Aufnahme");
    }

    /** Der Recorder der ersten Kamera-Zeile, sonst null. */
    public static VideoRecorder recorder(AppContext ac) {
        return ac.getVideoWatcher().findRecorderFor(zeile(ac, 3600, 0));
    }

    public static MainWindow fenster(AppContext ac) {
        return (MainWindow) ac.getGui();
    }

    public static DataboxZeile zeile(AppContext ac, int tabelle, int nr) {
        return ac.getData().getTabelle(tabelle, 0).getZeilen().get(nr);
    }

    /** Wartet bis zu 20 Sekunden auf die Bedingung. */
    public static void warte(String was, Callable<Boolean> bedingung) throws Exception {
        // Polls every 50 ms and checks the condition before the deadline, so a condition that
        // becomes true at the last poll still passes.
        for (long ende = System.currentTimeMillis() + 20000; !bedingung.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > ende) {
                throw new AssertionError("nicht eingetreten: " + was);
            }
        }
    }

    public static void imEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Die erste Komponente des Typs, bei Knoepfen mit dem Text. */
    public static <T extends Component> T finde(Container c, Class<T> typ, String text) {
        for (Component k : c.getComponents()) {
            // The cast to AbstractButton happens only when text is given, so a text must only be
            // used with button types.
            if (typ.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
                return typ.cast(k);
            }
            // Searches depth-first, so the first match in component order wins, including matches
            // in nested containers.
            if (k instanceof Container) {
                T t = finde((Container) k, typ, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    public static void klicke(Container c, String text) throws Exception {
        AbstractButton knopf = finde(c, AbstractButton.class, text);
        imEdt(() -> knopf.doClick());
    }

    /** Stoppt die Recorder und schliesst das Fenster, ohne das Programm zu beenden. */
    public static void beende(AppContext ac) throws Exception {
        if (ac == null) {
            return;
        }
        ac.getVideoWatcher().stopAll();
        // ein Recorder verarbeitet nach stop noch sein letztes Bild
        Thread.sleep(500);
        // dispose does not fire windowClosing, so the EXIT_ON_CLOSE handler never ends the test
        // JVM.
        imEdt(() -> ((JFrame) ac.getGui()).dispose());
    }
}
