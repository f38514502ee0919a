package dorterix.video;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse adapter that hides the preview window when the image is clicked.
 *
 */
class ClickCloseAdapter extends MouseAdapter {

    final PreviewWindow owner;

    ClickCloseAdapter(PreviewWindow owner) {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        // Any mouse press, with any button, hides the window without disposing it.
        owner.hide(evt);
    }
}
