/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.databox.images;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/** Zeichnet sein Bild auf seine Groesse skaliert, mit gleichem Seitenverhaeltnis, mittig. */
@SuppressWarnings("serial")
public class ScalablePane extends JPanel {

    private final BufferedImage image;

    public ScalablePane(BufferedImage image) {
        this.image = image;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null) {
            return;
        }
        double faktor = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
        int w = (int) (image.getWidth() * faktor);
        int h = (int) (image.getHeight() * faktor);
        g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, this);
    }
}
