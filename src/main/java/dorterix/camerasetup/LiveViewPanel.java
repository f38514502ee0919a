/*
 * Renders one camera in the setup tab: a black 320x240 panel that receives its images, a
 * StatusLabel for recording and detection, and a button that reopens the CameraDialog for this row
 * with the listener it was given. The border title comes from column 5 of the row. updateTitle
 * refreshes it when the row changes.
 */
package dorterix.camerasetup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

import dorterix.AppContext;

import tmtemplate.databox.DataboxZeile;
import tmtemplate.einstellungen.IListener;

/**
 * Live-Ansicht einer Kamera: ihre Bilder, der Zustand von Aufnahme und Detektion und ein Knopf zum
 * Aendern.
 */
@SuppressWarnings("serial")
public class LiveViewPanel extends JPanel {

    private final DataboxZeile row;
    private final JPanel imagePanel = new JPanel();
    private final StatusLabel status;

    public LiveViewPanel(final AppContext appContext, final DataboxZeile row, final IListener listener) {
        super(new BorderLayout());
        status = new StatusLabel(appContext);
        this.row = row;
        // The preferred size keeps the empty panel visible in the flow layout before the first
        // image arrives.
        imagePanel.setPreferredSize(new Dimension(320, 240));
        imagePanel.setBackground(Color.BLACK);
        add(imagePanel, BorderLayout.CENTER);
        JButton aendern = new JButton(appContext.s("aendern"));
        aendern.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passing the row puts the dialog in edit mode; the listener then updates this
                // view after saving.
                new CameraDialog(appContext, row, listener).setVisible(true);
            }
        });
        JPanel unten = new JPanel(new BorderLayout());
        unten.add(status, BorderLayout.CENTER);
        unten.add(aendern, BorderLayout.EAST);
        add(unten, BorderLayout.SOUTH);
        updateTitle();
    }

    /** Titel aus der Bezeichnung (Spalte 5). */
    public void updateTitle() {
        setBorder(BorderFactory.createTitledBorder(row.get(5)));
    }

    public JPanel getImagePanel() {
        return imagePanel;
    }

    /**
     * Forwards to the label, which rebuilds its whole text from both flags.
     */
    public void setRecording(boolean recording) {
        status.setRecording(recording);
    }

    public void setDetecting(boolean detecting) {
        status.setDetecting(detecting);
    }
}
