/*
 * Gives camera access on macOS through a native library that is found and loaded once per process.
 * listDevices and open both load the library first and throw its remembered error if that failed.
 * open checks the access status and stores a native handle, grabFrame polls that handle for a
 * frame and copies it into a BufferedImage, and close releases it and resets the handle to 0. A
 * handle of 0 means the device is not open, so grabFrame returns null before open and after close.
 */
package dorterix.video;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Kamera auf macOS &uuml;ber die native Bibliothek libTmKamera.dylib.
 */
final class MacKamera extends CameraDevice {

    /** Zugriffsstatus, bei dem kein Kamerazugriff moeglich ist. */
    private static final int ZUGRIFF_VERWEIGERT = 2;
    /** Zugriffsstatus, bei dem kein Kamerazugriff moeglich ist. */
    private static final int ZUGRIFF_GESPERRT = 1;

    /**
     * Tri-state load result: null means loading has not been tried, false means it failed, with
     * the reason in ladeFehler, and true means it loaded. A failure is kept and never retried.
     */
    private static Boolean ladeErgebnis;
    private static String ladeFehler = "";

    private static native String nGeraete(); // id<TAB>name je Zeile

    /** Kamerazugriff pr&uuml;fen; liefert den Zugriffsstatus. */
    private static native int nZugriff();

    /** Geraet oeffnen; liefert ein Handle &gt; 0 oder einen Fehlercode. */
    private static native long nOeffnen(String id);

    /** Neustes Frame: Groesse nach size[0], size[1]; null, wenn noch keines da. */
    private static native int[] nBild(long handle, int[] size, boolean waitForFirst);

    private static native void nSchliessen(long handle);

    private final String deviceId;
    private long handle;

    MacKamera(String deviceId) {
        this.deviceId = deviceId;
    }

    /** Laedt die native Bibliothek einmalig und merkt sich einen Fehler. */
    static synchronized boolean loadLibrary() {
        // Runs only on the first call. Because the method is synchronized, a second thread waits
        // and then reads the same result.
        if (ladeErgebnis == null) {
            ladeErgebnis = false;
            File lib = findLibrary();
            if (lib == null) {
                ladeFehler = "libTmKamera.dylib nicht gefunden (java.library.path="
                        + System.getProperty("java.library.path") + ")";
            } else {
                try {
                    System.load(lib.getAbsolutePath());
                    ladeErgebnis = true;
                } catch (Throwable t) {
                    ladeFehler = lib + ": " + t;
                }
            }
        }
        return ladeErgebnis;
    }

    /**
     * Sucht die native Bibliothek im java.library.path, im app-Verzeichnis oberhalb von java.home
     * und im Arbeitsverzeichnis.
     */
    private static File findLibrary() {
        List<File> kandidaten = new ArrayList<File>();
        // Candidates are checked in the order added, and the first one that exists as a file wins:
        // each non-empty java.library.path entry, then the app folder, then the working directory.
        for (String verzeichnis : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            if (!verzeichnis.isEmpty()) {
                kandidaten.add(new File(verzeichnis, "libTmKamera.dylib"));
            }
        }

        File javaHome = new File(System.getProperty("java.home", ""));
        // Goes three levels above java.home. Example: for /X/runtime/Contents/Home the result is
        // /X, so the candidate is /X/app/libTmKamera.dylib. The null checks stop at shallow paths.
        File home = javaHome.getParentFile() != null && javaHome.getParentFile().getParentFile() != null
                ? javaHome.getParentFile().getParentFile().getParentFile() : null;
        if (home != null) {
            kandidaten.add(new File(home, "app/libTmKamera.dylib"));
        }
        kandidaten.add(new File(System.getProperty("user.dir", "."), "libTmKamera.dylib"));

        for (File kandidat : kandidaten) {
            if (kandidat.isFile()) {
                return kandidat;
            }
        }
        return null;
    }

    static List<CameraInfo> listDevices() {
        if (!loadLibrary()) {
            throw sneakyThrow(new Exception("Kamera (macOS): " + ladeFehler));
        }
        List<CameraInfo> result = new ArrayList<CameraInfo>();
        String geraete = nGeraete();
        if (geraete == null) {
            return result;
        }
        // Each line is id, a tab, then the name. For "abc\tFront" the result is name "Front" and
        // id "abc". Lines with no tab, or with the tab first (empty id), are skipped.
        for (String zeile : geraete.split("\n")) {
            int tab = zeile.indexOf('\t');
            if (tab > 0) {
                result.add(new CameraInfo(zeile.substring(tab + 1), zeile.substring(0, tab)));
            }
        }
        return result;
    }

    @Override
    public void open() {
        if (!loadLibrary()) {
            throw sneakyThrow(new Exception("Kamera (macOS): " + ladeFehler));
        }
        int zugriff = nZugriff();
        // Only statuses 1 and 2 stop the open. Any other status goes on to nOeffnen and is
        // included in its error message.
        if (zugriff == ZUGRIFF_VERWEIGERT || zugriff == ZUGRIFF_GESPERRT) {
            throw sneakyThrow(new Exception("Kamera (macOS): kein Zugriff erlaubt (Status " + zugriff
                    + ") - Systemeinstellungen > Datenschutz & Sicherheit > Kamera"));
        }
        long h = nOeffnen(deviceId);
        // Values of 0 or below are error codes. The handle field is set only after this check, so
        // a failed open leaves it at 0.
        if (h <= 0) {
            throw sneakyThrow(new Exception("Kamera (macOS): Geraet " + deviceId + " laesst sich nicht oeffnen (Fehler " + h
                    + ", Zugriff " + zugriff + ")"));
        }
        this.handle = h;
    }

    @Override
    public BufferedImage grabFrame() throws InterruptedException {
        if (handle == 0) {
            return null;
        }
        // Bis zu zwei Sekunden auf ein Bild warten
        int[] size = new int[2];
        long deadline = System.currentTimeMillis() + 2000;
        // Fetches at least once, then retries every 20 ms until a usable frame arrives or the two
        // seconds pass, and returns null after that. An interrupt during sleep ends the wait with
        // InterruptedException.
        while (true) {
            int[] daten = nBild(handle, size, true);
            // The data must hold exactly width times height ints: a 640x480 frame needs 307200.
            // Each int is copied directly into the TYPE_INT_RGB raster as one packed pixel.
            if (daten != null && size[0] > 0 && size[1] > 0 && daten.length == size[0] * size[1]) {
                BufferedImage frame = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
                System.arraycopy(daten, 0, ((DataBufferInt) frame.getRaster().getDataBuffer()).getData(),
                        0, daten.length);
                return frame;
            }
            if (System.currentTimeMillis() > deadline) {
                return null;
            }
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        // The handle is set to 0 even if the native close throws, so a second close does nothing
        // and grabFrame returns null.
        if (handle != 0) {
            try {
                nSchliessen(handle);
            } catch (Throwable ignore) {
                // Fehler beim Schliessen werden ignoriert
            }
            handle = 0;
        }
    }

    /** Wirft eine gepruefte Ausnahme, ohne sie zu deklarieren. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure removes the cast, so a checked exception passes without being declared. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)". The
        // method never returns.
        throw (T) thrown;
    }
}
