package dorterix.camerasetup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import dorterix.video.CameraDevice;
import dorterix.video.CameraInfo;
import tmtemplate.Controller;
import tmtemplate.databox.DataboxZeile;
import tmtemplate.einstellungen.IListener;
import tmtemplate.gui.FehlerMeldungController;
import tmtemplate.tmUtils.TmDialog;
import tmtemplate.tmUtils.TmListeners;
import tmtemplate.tmUtils.TmListenersInterface;
import tmtemplate.tmUtils.TmLog;
import tmtemplate.tmUtils.TmTimestamp;
import tmtemplate.tmUtils.TmUtils;

/**
 * Formular zum Anlegen und Bearbeiten von Kameras.
 */
@SuppressWarnings("serial")
public class CameraDialog extends JDialog implements TmListenersInterface {

    private Controller controller;
    private DataboxZeile entry;
    private int id;
    private IListener listener;
    private String creationTime;
    private String modifiedTime;
    private boolean initialized = false;
    /**
     * Table number of the camera rows.
     */
    private static int tableId = 3600;

    /**
     * Erzeugt das Dialog, initialisiert die Listener und laedt die Daten aus der entry.
     *
     * @param controller a {@link tmtemplate.Controller} object
     * @param entry a {@link tmtemplate.databox.DataboxZeile} object
     * @param listener a {@link tmtemplate.einstellungen.IListener} object
     */
    public CameraDialog(Controller controller, DataboxZeile entry, IListener listener) {
        // Modal dialog with the main GUI as its owner.
        super(controller.getGui(), true);
        // Components must exist before loadView sets their texts and before listeners are
        // attached.
        initComponents();
        this.controller = controller;
        this.entry = entry;
        this.listener = listener;
        TmDialog.setEscListener(this);
        TmDialog.setDialogPosition(this);
        // loadView must run before loadData. It sets both timestamps to now, clears the name and
        // lists the cameras, and loadData then fills in the stored values of an existing entry.
        loadView();
        loadData();
        initListeners();
        // Set last, so isFormInitialisiert reports false for anything triggered during
        // construction.
        initialized = true;
    }

    /**
     * Lade den Inhalt des Dialogs je nach Sprache. Setzt den Titel, erstellt die Liste der Kameras
     * und setzt das Feld fuer die Bezeichnung leer.
     */
    private void loadView() {
        refreshButton.setText(controller.s("aktualisieren"));
        cameraLabel.setText(controller.s("kamera_auswaehlen") + ":");
        nameLabel.setText(controller.s("bezeichnung") + ":");
        cancelButton.setText(controller.s("abbrechen"));
        saveButton.setText(controller.s("speichern"));
        if (entry == null) {
            setTitle(controller.s("anlegen"));
        } else {
            setTitle(controller.s("aendern"));
        }
        // Defaults for a new entry. loadData overwrites them when the row has stored times.
        creationTime = TmTimestamp.getCurTimeStamp();
        modifiedTime = creationTime;
        nameField.setText("");
        loadCameras();
    }

    /**
     * Liest die Liste der Kameras neu ein.
     */
    private void loadCameras() {
        cameraList.removeAll();
        try {
            // If listing fails, the error is logged and the list is left empty.
            List<CameraInfo> cams = CameraDevice.listCameras();
            DefaultListModel<String> listModel = new DefaultListModel<String>();
            for (CameraInfo cam : cams) {
                listModel.addElement(cam.name);
            }
            cameraList.setModel(listModel);
        } catch (Exception ex) {
            TmLog.log("Error: " + ex);
            cameraList.setModel(new DefaultListModel<String>());
        }
    }

    /**
     * Laedt die Daten aus der entry aus.
     */
    private void loadData() {
        if (entry == null) {
            // A fresh row is created here only to reserve an id. save creates the row that is
            // actually stored and gives it this id.
            DataboxZeile tmp = controller.newDto();
            this.id = tmp.getId();
            return;
        }

        this.id = entry.getId();
        // The stored name and camera fill the fields, so a save keeps them.
        nameField.setText(entry.get(5));
        cameraList.setSelectedValue(entry.get(6), true);

        // Column 0 holds the creation time and column 2 the modification time. Empty values keep
        // the current timestamp set in loadView.
        if (!entry.get(0).isEmpty()) {
            creationTime = entry.get(0);
        }

        if (!entry.get(2).isEmpty()) {
            modifiedTime = entry.get(2);
        }
    }

    /**
     * Haengt entry die Daten aus den Feldern an.
     *
     */
    private void fillRow() {
        // Writes all columns from the dialog. It needs a selected camera, which validateInput
        // ensures before save calls this.
        entry.set(0, creationTime);

        // The first save sets the modification time equal to the creation time. Later saves use
        // the current time.
        if (entry.get(2).isEmpty()) {
            entry.set(2, creationTime);
        } else {
            entry.set(2, TmTimestamp.getCurTimeStamp());
        }

        // The running number is one above the highest in table 3600 and is recomputed on every
        // save, edits included. Example: existing numbers 1, 2 and 5 give 6.
        int maxRowNum = maxRowNumber();

        entry.set(4, "" + (maxRowNum + 1));

        String cameraName = cameraList.getSelectedValue();

        // An empty name falls back to the camera name.
        if (nameField.getText().isEmpty()) {
            entry.set(5, cameraName);
        } else {
            entry.set(5, nameField.getText());
        }

        // Column 6 keys the row to the device. isIndexFree and isCameraInUse match on it.
        entry.set(6, cameraName);

        // A new row gets fixed defaults in columns 7 to 30. A stored row keeps its settings.
        if (entry.get(7).isEmpty()) {
            entry.set(7, "N");
            entry.set(8, "");
            entry.set(9, "");
            entry.set(10, "3");
            entry.set(11, "10");

            entry.set(12, "N");
            entry.set(13, "");
            entry.set(14, "1");
            entry.set(15, "1000");

            entry.set(16, "N");
            entry.set(17, "");
            entry.set(18, "");
            entry.set(19, "3");
            entry.set(20, "10");

            entry.set(21, "N");
            entry.set(22, "");
            entry.set(23, "");
            entry.set(24, "");
            entry.set(25, "");
            entry.set(26, "10");

            entry.set(27, "100");
            entry.set(28, "100");
            entry.set(29, "");
            entry.set(30, "30");
        }

        // Column 31 gets the smallest index not yet used by another row with the same camera
        // name. Example: other rows holding 0 and 1 give 2.
        int nextFreeIndex = findFreeIndex(cameraName);
        entry.set(31, nextFreeIndex);
    }

    /**
     * Erstellt auf Basis der Tabelle 3600 den n&auml;chsten freien Index.
     *
     * @param neue a {@link java.lang.String} object
     * @return an int
     */
    private int findFreeIndex(String neue) {

        // Terminates because the table has finitely many rows, so some index is always free.
        int index = 0;
        while (!isIndexFree(neue, index)) {
            index++;
        }

        return index;
    }

    /**
     * Prueft, ob der Index schon verwendet wird.
     *
     * @param neue a {@link java.lang.String} object
     * @param index a int
     * @return a boolean
     */
    private boolean isIndexFree(String neue, int index) {
        // Indices are compared as text, so a stored "01" does not occupy index 1.
        for (DataboxZeile dto : controller.getData().getTabelle(tableId, 0).getZeilen()) {
            if (!dto.get(6).equals(neue) || dto.getId() == id) {
                continue;
            }
            if (dto.get(31).equals("" + index)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sucht nach der h&ouml;chsten laufenden Nummer in der Tabelle 3600
     *
     * @return an int
     */
    private int maxRowNumber() {
        int max = 0;

        for (DataboxZeile dto : controller.getData().getTabelle(tableId, 0).getZeilen()) {
            // Values are read with 0 as fallback. An empty table yields 0, so the first row gets
            // number 1.
            int cur = TmUtils.pars(dto.get(4), 0);
            if (cur > max) {
                max = cur;
            }
        }

        return max;
    }

    /**
     * Anderen Feldern auf richtige Eingaben pr&uuml;fen
     *
     * @return a boolean
     */
    private boolean validateInput() {
        FehlerMeldungController fehlermeldungController = new FehlerMeldungController(controller);

        /* Ueberpruefe Kamera Auswahl */
        String chosenCamera = cameraList.getSelectedValue();
        // Only a missing selection is reported here. The dialog stays open when validation fails.
        if (chosenCamera == null) {
            fehlermeldungController.addFehlerLeeresFeld(controller.s("kamera"));
        } else if (isCameraInUse(chosenCamera)) {

        }

        if (fehlermeldungController.istFehlerhaft()) {
            fehlermeldungController.showFehlermeldung();
            return false;
        }

        return true;
    }

    /**
     * Prueft ob die ausgew&auml;hlte Kamera schon in Tabelle 3600 referenziert wird
     *
     * @param chosenCamera a {@link java.lang.String} object
     * @return a boolean
     */
    private boolean isCameraInUse(String chosenCamera) {
        // Matches column 6 against every row, the entry being edited included.
        for (DataboxZeile dto : controller.getData().getTabelle(tableId, 0).getZeilen()) {
            if (dto.get(6).equals(chosenCamera)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Listener hinzufuegen.
     */
    private void initListeners() {
        // Flag 0 is the one feldeGeaendert turns into a save, so Enter in the name field saves.
        TmListeners.initEnterListener(this, nameField, 0);
        // Refresh reads the camera list again and leaves the rest of the form as it is.
        refreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                loadCameras();
            }
        });
        cameraList.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // The first press of a double click selects the item, so the second press saves
                // that selection.
                if (e.getClickCount() == 2) {
                    save();
                }
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the
     * form. WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        cancelButton = new JButton();
        saveButton = new JButton();
        panel = new JPanel();
        cameraLabel = new JLabel();
        scrollPane = new JScrollPane();
        cameraList = new JList<>();
        nameField = new JTextField();
        nameLabel = new JLabel();
        refreshButton = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        cancelButton.setIcon(new ImageIcon(getClass().getResource("/cancel_24.png"))); // NOI18N
        cancelButton.setText("Abbrechen");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                hideDialog(evt);
            }
        });

        saveButton.setIcon(new ImageIcon(getClass().getResource("/save 24-24.png"))); // NOI18N
        saveButton.setText("Speichern");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                saveAndClose(evt);
            }
        });

        cameraLabel.setText("Kamera auswählen:");

        cameraList.setModel(new AbstractListModel<String>() {
            // Placeholders. loadView replaces this model, with an empty one when listing
            // cameras fails.
            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            @Override
            public int getSize() {
                return strings.length;
            }

            @Override
            public String getElementAt(int i) {
                return strings[i];
            }
        });
        scrollPane.setViewportView(cameraList);

        nameField.setText("jTextField1");

        nameLabel.setText("Bezeichnung:");

        refreshButton.setIcon(new ImageIcon(getClass().getResource("/refresh_24.png"))); // NOI18N
        refreshButton.setText("Aktualisieren");

        GroupLayout panelLayout = new GroupLayout(panel);
        panel.setLayout(panelLayout);
        panelLayout.setHorizontalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(cameraLabel)
                    .addComponent(nameLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(scrollPane)
                    .addGroup(panelLayout.createSequentialGroup()
                        .addComponent(refreshButton)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(nameField))
                .addContainerGap())
        );
        panelLayout.setVerticalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(refreshButton, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(panelLayout.createSequentialGroup()
                        .addComponent(cameraLabel)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(nameLabel))
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(254, Short.MAX_VALUE)
                .addComponent(saveButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton)
                .addContainerGap())
            .addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(saveButton))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Setzt Formularfenster unsichtbar.
     *
     * @param evt a {@link java.awt.event.ActionEvent} object
     */
    private void hideDialog(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Hides without saving, so the entry is left as it was.
        setVisible(false);
    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * Wird aufgerufen wenn der Speichern-Button gedr&uuml;ckt wird. Ein Wrapper um die Methode
     * save.
     *
     * @param evt a {@link java.awt.event.ActionEvent} object
     */
    private void saveAndClose(ActionEvent evt) {//GEN-FIRST:event_saveButtonActionPerformed
        save();
    }//GEN-LAST:event_saveButtonActionPerformed

    /**
     * Gibt an, ob das Formular initialisiert ist.
     *
     * @return a boolean
     */
    public boolean isFormInitialisiert() {
        return this.initialized;
    }

    /** {@inheritDoc} */
    public void feldeGeaendert(int flag) {
        // Only flag 0 triggers a save; other flags are ignored.
        if (flag == 0) {
            save();
        }
    }

    /**
     * Speichern einer Kamera in die Tabelle. Dazu wird entweder eine neue DataboxZeile
     * erstellt oder eine existierende ueberschrieben. Nachdem die Databox aktualisiert
     * ist, wird das DialogFormular unsichtbar gemacht.
     */
    final void save() {
        if (!validateInput()) {
            return;
        }
        // After the first save, entry is set, so a second save from the same dialog updates
        // instead of adding.
        if (entry == null) {
            entry = controller.newDto();
            // Keeps the id reserved in loadData.
            entry.setId(id);
            fillRow();
            controller.getData().add(tableId, entry);
        } else {
            fillRow();
            controller.getData().updateTabelle(tableId, entry);
        }

        // The listener is told only after the data table has changed. The dialog hides only on a
        // successful save.
        listener.updateListener(entry);
        setVisible(false);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton cancelButton;
    private JButton saveButton;
    private JButton refreshButton;
    private JLabel cameraLabel;
    private JLabel nameLabel;
    private JList<String> cameraList;
    private JPanel panel;
    private JScrollPane scrollPane;
    private JTextField nameField;
    // End of variables declaration//GEN-END:variables
}
