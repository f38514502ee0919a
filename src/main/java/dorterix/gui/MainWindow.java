/*
 * Builds the main frame. The first tab holds the CameraSetupPanel, followed by one
 * ArchiveViewPanel tab per row of table 3600, titled from column 5. Archive views are kept by row
 * id in a concurrent map, so recorder threads can look them up while the setup panel adds tabs for
 * new cameras. Closing the window stops all recorders through the VideoWatcher before the frame
 * ends the program.
 */
package dorterix.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import dorterix.AppContext;
import dorterix.camerasetup.CameraSetupPanel;
import dorterix.gui.archive.ArchiveViewPanel;

import tmtemplate.databox.DataboxZeile;

/**
 * Das Hauptfenster: ein Reiter mit der Kamera-Einrichtung, dann je Kamera ein Reiter mit ihrem
 * Archiv.
 */
@SuppressWarnings("serial")
public class MainWindow extends JFrame {

    private final AppContext appContext;
    private final JTabbedPane tabs = new JTabbedPane();
    private final CameraSetupPanel cameraSetup;
    // Id der Kamera-Zeile -> Archiv-Ansicht; die Recorder lesen sie aus ihrem Thread
    private final Map<Integer, ArchiveViewPanel> archiveViews = new ConcurrentHashMap<Integer, ArchiveViewPanel>();

    public MainWindow(final AppContext appContext) {
        super(appContext.s("titel"));
        this.appContext = appContext;
        // The setup panel is added first, so it holds tab index 0 and the archive tabs follow in
        // table order; the first camera's tab is index 1.
        cameraSetup = new CameraSetupPanel(appContext);
        tabs.addTab(appContext.s("kameras"), cameraSetup);
        for (DataboxZeile row : appContext.getData().getTabelle(3600, 0).getZeilen()) {
            addArchiveView(row);
        }
        add(tabs);
        // Erst stoppen die Recorder, dann endet das Programm.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // windowClosing listeners run before the EXIT_ON_CLOSE exit, so the recorders stop first;
        // the watcher is still null if the window closes before Main attaches it.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (appContext.getVideoWatcher() != null) {
                    appContext.getVideoWatcher().stopAll();
                }
            }
        });
        setSize(1024, 720);
        setLocationRelativeTo(null);
    }

    public CameraSetupPanel getCameraSetup() {
        return cameraSetup;
    }

    /** Die Archiv-Ansicht der Kamera-Zeile (nach Id), sonst null. */
    public ArchiveViewPanel getArchiveView(DataboxZeile row) {
        return archiveViews.get(row.getId());
    }

    /** Neuer Reiter fuer eine neue Kamera. */
    public void addArchiveView(DataboxZeile row) {
        ArchiveViewPanel view = new ArchiveViewPanel(appContext, row);
        archiveViews.put(row.getId(), view);
        tabs.addTab(row.get(5), view);
    }

    /** Nach dem Aendern einer Kamera: Titel ihres Reiters nachziehen. */
    public void updateTitle(DataboxZeile row) {
        ArchiveViewPanel view = getArchiveView(row);
        // The tab is found by its component rather than by position, so the index is right
        // whatever order the tabs were added in.
        tabs.setTitleAt(tabs.indexOfComponent(view), row.get(5));
        view.updateTitle();
    }
}
