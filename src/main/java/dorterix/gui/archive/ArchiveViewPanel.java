/*
 * Shows one camera's archive tab: a black image panel, buttons that toggle recording and detection
 * through the VideoWatcher, a StatusLabel, and a list of event times from table 3610. The
 * constructor loads the events whose column 0 equals the camera row id; the recorder appends later
 * ones through addArchiveRow. archiveRows and the list model keep the same order, so a
 * double-clicked index opens the matching JPG from the image folder in a PreviewWindow. The other
 * getters read the recorder settings straight from the camera row, so a changed row takes effect
 * on the next read.
 */
package dorterix.gui.archive;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import dorterix.AppContext;
import dorterix.camerasetup.StatusLabel;
import dorterix.video.PreviewWindow;

import tmtemplate.databox.DataboxZeile;
import tmtemplate.tmUtils.TmUtils;

/**
 * Archiv einer Kamera: ihre Bilder, Knoepfe fuer Aufnahme und Detektion und die Liste ihrer
 * Ereignisse (Tabelle 3610). Die Einstellungen fuer den VideoRecorder liest es aus der Kamera-Zeile.
 */
@SuppressWarnings("serial")
public class ArchiveViewPanel extends JPanel {

    private final DataboxZeile row;
    private final JPanel imagePanel = new JPanel();
    private final StatusLabel status;
    // die Ereignisse und ihre Zeiten in der Liste, in gleicher Reihenfolge
    private final List<DataboxZeile> archiveRows = new CopyOnWriteArrayList<DataboxZeile>();
    private final DefaultListModel<String> times = new DefaultListModel<String>();
    private final JList<String> archiveList = new JList<String>(times);
    /**
     * Volatile, so a thread other than the one running the constructor sees the write; it is set
     * only after the existing events are loaded.
     */
    private volatile boolean ready = false;

    public ArchiveViewPanel(final AppContext appContext, final DataboxZeile row) {
        super(new BorderLayout());
        status = new StatusLabel(appContext);
        this.row = row;
        imagePanel.setBackground(Color.BLACK);
        add(imagePanel, BorderLayout.CENTER);
        JScrollPane scrollPane = new JScrollPane(archiveList);
        scrollPane.setPreferredSize(new Dimension(220, 200));
        add(scrollPane, BorderLayout.EAST);

        JButton aufnahme = new JButton(appContext.s("aufnahme"));
        aufnahme.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The watcher is fetched at click time, because it is attached to the context only
                // after the window has been built.
                appContext.getVideoWatcher().toggleRecording(row);
            }
        });
        JButton detektion = new JButton(appContext.s("detektion"));
        detektion.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                appContext.getVideoWatcher().toggleDetection(row);
            }
        });
        JPanel unten = new JPanel(new FlowLayout(FlowLayout.LEFT));
        unten.add(aufnahme);
        unten.add(detektion);
        unten.add(status);
        add(unten, BorderLayout.SOUTH);

        archiveList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // locationToIndex returns -1 on an empty list and otherwise the nearest entry, so
                // the index check ignores clicks while the list is empty.
                int index = archiveList.locationToIndex(e.getPoint());
                if (e.getClickCount() == 2 && index >= 0) {
                    // Column 3 of the event is the image name without extension, e.g. a value X
                    // opens the file X.jpg inside the bilder folder.
                    new PreviewWindow(appContext.getImageVerz() + File.separator + archiveRows.get(index).get(3) + ".jpg");
                }
            }
        });
        updateTitle();
        for (DataboxZeile event : appContext.getData().getTabelle(3610, 0).getZeilen()) {
            // The cell holds text, so the id is turned into a string for the comparison, e.g. id 1
            // matches only the exact value "1".
            if (event.get(0).equals("" + row.getId())) {
                archiveRows.add(event);
                times.addElement(event.get(1));
            }
        }
        ready = true;
    }

    /** Titel aus der Bezeichnung (Spalte 5). */
    public void updateTitle() {
        setBorder(BorderFactory.createTitledBorder(row.get(5)));
    }

    public JPanel getImagePanel() {
        return imagePanel;
    }

    /** true, sobald die Ereignisliste geladen ist. */
    public boolean isReady() {
        return ready;
    }

    /** Ein neues Ereignis des Recorders in die Liste. */
    public void addArchiveRow(final DataboxZeile event) {
        // The event reaches archiveRows at once on the caller's thread, but its time reaches the
        // Swing model later on the event thread. Both appends keep the same order, and the
        // copy-on-write list lets the mouse handler read it meanwhile.
        archiveRows.add(event);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                times.addElement(event.get(1));
            }
        });
    }

    public void setRecording(boolean recording) {
        status.setRecording(recording);
    }

    public void setDetecting(boolean detecting) {
        status.setDetecting(detecting);
    }

    // Einstellungen aus der Kamera-Zeile, wie CameraDialog.fillRow sie schreibt

    public boolean isMailEnabled() {
        // Flags are stored as "J"; any other value, empty included, counts as off.
        return row.get(7).equals("J");
    }

    public String getMailKey() {
        return row.get(8);
    }

    public String getMailRecipient() {
        return row.get(9);
    }

    public int getMailPeriod() {
        // The second argument is the fallback handed to TmUtils.pars: 0 for the periods, -1 for
        // the maximums.
        return TmUtils.pars(row.get(10), 0);
    }

    public int getMailMax() {
        return TmUtils.pars(row.get(11), -1);
    }

    public boolean isSnapshotEnabled() {
        return row.get(12).equals("J");
    }

    public String getSnapshotDir() {
        return row.get(13);
    }

    public int getSnapshotPeriod() {
        return TmUtils.pars(row.get(14), 0);
    }

    public int getSnapshotMax() {
        return TmUtils.pars(row.get(15), -1);
    }

    public boolean isFtpEnabled() {
        return row.get(16).equals("J");
    }

    public String getFtpKey() {
        return row.get(17);
    }

    public String getFtpFolder() {
        return row.get(18);
    }

    public int getFtpPeriod() {
        return TmUtils.pars(row.get(19), 0);
    }

    public int getFtpMax() {
        return TmUtils.pars(row.get(20), -1);
    }

    public boolean isTimeWindowEnabled() {
        return row.get(21).equals("J");
    }

    /** Beginn des Zeitfensters in Millisekunden, -1 wenn leer. */
    public long getWindowStart() {
        return millis(row.get(22));
    }

    /** Ende des Zeitfensters in Millisekunden, -1 wenn leer. */
    public long getWindowEnd() {
        return millis(row.get(23));
    }

    private static long millis(String timestamp) {
        // An empty cell gives -1. Any other text must be in JDBC timestamp form, e.g. yyyy-mm-dd
        // hh:mm:ss, or Timestamp.valueOf throws IllegalArgumentException. The result is epoch
        // milliseconds in the default time zone.
        return timestamp.isEmpty() ? -1 : Timestamp.valueOf(timestamp).getTime();
    }

    /** Abstand der Live-Schnappschuesse in Sekunden. */
    public int getLivePeriod() {
        // Column 30 of the row, with 0 when it does not parse.
        return TmUtils.pars(row.get(30), 0);
    }
}
