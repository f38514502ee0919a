/*
 * Keeps the recording and detection flags, both off at first, and rebuilds the full text from
 * localized strings through the AppContext after every change, so both halves always show the
 * current state.
 */
package dorterix.camerasetup;

import javax.swing.JLabel;

import dorterix.AppContext;

/**
 * Zeigt den Zustand von Aufnahme und Detektion einer Kamera, z.B. "Aufnahme: ein  Detektion: aus".
 */
@SuppressWarnings("serial")
public class StatusLabel extends JLabel {

    private final AppContext appContext;
    private boolean recording;
    private boolean detecting;

    public StatusLabel(AppContext appContext) {
        this.appContext = appContext;
        showState();
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
        showState();
    }

    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
        showState();
    }

    /**
     * Example: recording true and detecting false gives the text for "aufnahme", ": ", the text
     * for "ein", two spaces, the text for "detektion", ": " and the text for "aus".
     */
    private void showState() {
        setText(appContext.s("aufnahme") + ": " + appContext.s(recording ? "ein" : "aus") + "  "
                + appContext.s("detektion") + ": " + appContext.s(detecting ? "ein" : "aus"));
    }
}
