package dorterix.video;

import java.awt.image.BufferedImage;
import java.util.List;

import tmtemplate.Controller;

/**
 * Einheitlicher Zugriff auf eine Kamera - &uuml;ber VideoInput (JavaCV) oder nativ auf macOS.
 * Das Ergebnis ist ein {@link java.awt.image.BufferedImage}.
 */
public abstract class CameraDevice {

    /** Oeffnet ("Aktiviert") das Geraet. */
    public abstract void open();

    /** Liefert das n&auml;chste Standbild. */
    public abstract BufferedImage grabFrame() throws InterruptedException;

    /** Gibt die Ressourcen frei. */
    public abstract void close();

    /**
     * @return true auf macOS, sonst false.
     */
    public static boolean isMacOs() {
        return Controller.isMacOs();
    }

    /** Liste aller Kameras der Plattform. */
    public static List<CameraInfo> listCameras() {
        if (isMacOs()) {
            // Both listings may throw a library load failure unchecked, even though it is a
            // checked exception.
            return MacKamera.listDevices();
        }
        return VideoInputCamera.listDevices();
    }

    /** Erzeugt die passende Kamera-Instanz (noch nicht geoeffnet). */
    public static CameraDevice createCamera(CameraInfo cameraInfo) {
        if (isMacOs()) {
            return new MacKamera(cameraInfo.id);
        }
        // On this path the id must be a decimal device index, as VideoInputCamera.listDevices
        // produces.
        return new VideoInputCamera(Integer.parseInt(cameraInfo.id));
    }
}
