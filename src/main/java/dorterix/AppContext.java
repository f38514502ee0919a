/*
 * Holds the program-wide state: a Controller built over a Databox on the data folder, the folder
 * itself for deriving the image archive path, and the VideoWatcher. Main sets the watcher only
 * after the window is shown, so getVideoWatcher returns null until then.
 */
package dorterix;

import java.io.File;

import dorterix.video.VideoWatcher;

import tmtemplate.Controller;
import tmtemplate.databox.Databox;

/**
 * Die globalen Daten des Programms: der Datenordner mit seinem Speicher, das Bildarchiv und der
 * VideoWatcher.
 */
public class AppContext extends Controller {

    private final File datenVerz;
    private VideoWatcher videoWatcher;

    public AppContext(File datenVerz) {
        super(new Databox(datenVerz));
        this.datenVerz = datenVerz;
    }

    /** Der Ordner der Archivbilder: bilder im Datenordner. */
    public String getImageVerz() {
        return new File(datenVerz, "bilder").getPath();
    }

    public VideoWatcher getVideoWatcher() {
        return videoWatcher;
    }

    public void setVideoWatcher(VideoWatcher videoWatcher) {
        this.videoWatcher = videoWatcher;
    }
}
