package dorterix.video;

/** Name und Kennung einer Kamera. */
public final class CameraInfo {

    /** Anzeigename der Kamera. */
    public final String name;
    /** Kennung, mit der die Kamera geoeffnet wird. */
    public final String id;

    /**
     * Name comes first and id second; swapped arguments still compile.
     */
    public CameraInfo(String name, String id) {
        this.name = name;
        this.id = id;
    }
}
