/*
 * Starts the program. main takes the data folder from the first argument or falls back to "daten".
 * start builds the AppContext, creates and shows the MainWindow on the Swing event thread, then
 * attaches the VideoWatcher.
 */
package dorterix;

import java.io.File;

import javax.swing.SwingUtilities;

import dorterix.gui.MainWindow;
import dorterix.video.VideoWatcher;

/**
 * Programmstart: Datenordner als erstes Argument, sonst "daten" im Arbeitsordner.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "daten"));
    }

    /** Legt AppContext und Hauptfenster an, zeigt es und startet dann den VideoWatcher. */
    public static AppContext start(File datenVerz) throws Exception {
        final AppContext appContext = new AppContext(datenVerz);
        // invokeAndWait blocks until the window exists and is registered as the GUI, so the
        // VideoWatcher created below always finds a finished GUI in the context.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                MainWindow mainWindow = new MainWindow(appContext);
                appContext.setGui(mainWindow);
                mainWindow.setVisible(true);
            }
        });
        appContext.setVideoWatcher(new VideoWatcher(appContext));
        // Returning the context lets callers such as the tests reach the GUI and the watcher
        // without going through main.
        return appContext;
    }
}
