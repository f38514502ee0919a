/*
 * Shows the camera setup tab: a button that opens a CameraDialog for a new camera, and one
 * LiveViewPanel per row of table 3600 in a scrolling, left-aligned flow. The panel is the
 * IListener handed to every dialog, so updateListener runs after a camera is saved. For an unknown
 * row id it adds a live view plus an archive tab; for a known id it refreshes both titles. It then
 * makes the VideoWatcher reload all recorders. Views are keyed by row id in a concurrent map
 * because recorder threads look them up.
 */
package dorterix.camerasetup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import dorterix.AppContext;
import dorterix.gui.MainWindow;

import tmtemplate.databox.DataboxZeile;
import tmtemplate.einstellungen.IListener;

/**
 * Kamera-Einrichtung: Knopf fuer eine neue Kamera und je Kamera eine Live-Ansicht.
 */
@SuppressWarnings("serial")
public class CameraSetupPanel extends JPanel implements IListener {

    private final AppContext appContext;
    private final JPanel liveViews = new JPanel(new FlowLayout(FlowLayout.LEFT));
    // Id der Kamera-Zeile -> Live-Ansicht; die Recorder lesen sie aus ihrem Thread
    private final Map<Integer, LiveViewPanel> liveViewMap = new ConcurrentHashMap<Integer, LiveViewPanel>();

    public CameraSetupPanel(final AppContext appContext) {
        super(new BorderLayout());
        this.appContext = appContext;
        JButton neu = new JButton(appContext.s("anlegen"));
        neu.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null row opens the dialog in create mode; this panel is passed as the listener
                // so the save reaches updateListener.
                new CameraDialog(appContext, null, CameraSetupPanel.this).setVisible(true);
            }
        });
        JPanel knoepfe = new JPanel(new FlowLayout(FlowLayout.LEFT));
        knoepfe.add(neu);
        add(knoepfe, BorderLayout.NORTH);
        add(new JScrollPane(liveViews), BorderLayout.CENTER);
        // Builds one view per existing camera at startup; MainWindow walks the same table for its
        // archive tabs, so both sets start in step.
        for (DataboxZeile row : appContext.getData().getTabelle(3600, 0).getZeilen()) {
            addLiveView(row);
        }
    }

    private void addLiveView(DataboxZeile row) {
        LiveViewPanel view = new LiveViewPanel(appContext, row, this);
        liveViewMap.put(row.getId(), view);
        liveViews.add(view);
    }

    /** Die Live-Ansicht der Kamera-Zeile (nach Id), sonst null. */
    public LiveViewPanel getLiveView(DataboxZeile row) {
        return liveViewMap.get(row.getId());
    }

    /** Eine Kamera wurde angelegt oder geaendert. */
    @Override
    public void updateListener(DataboxZeile row) {
        // The cast holds because Main registers a MainWindow as the GUI before any dialog can be
        // opened.
        MainWindow mainWindow = (MainWindow) appContext.getGui();
        LiveViewPanel view = getLiveView(row);
        // No view for this id means the row is new, e.g. the first save of a created camera.
        if (view == null) {
            addLiveView(row);
            mainWindow.addArchiveView(row);
        } else {
            view.updateTitle();
            mainWindow.updateTitle(row);
        }
        // revalidate makes the flow layout place a view added after the panel was first laid out.
        liveViews.revalidate();
        // damit die Recorder ihre Panels finden
        appContext.getVideoWatcher().reloadAll();
    }
}
