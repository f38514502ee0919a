package dorterix.video;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that closes the preview window when Escape is pressed.
 *
 */
class EscapeCloseListener implements ActionListener {

    final PreviewWindow owner;

    EscapeCloseListener(PreviewWindow owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only hides the window; the frame is not disposed and can be shown again.
        owner.setVisible(false);
    }
}
