/*
 * Platzhalter fuer das tmtemplate-Framework (von keiner Registry angeboten): nur die Teile, die das
 * Programm aufruft.
 */
package tmtemplate.databox.images;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/** Bildhilfen. */
public class TmImage {

    /** Das Bild auf die Groesse des Panels skaliert, Seitenverhaeltnis bleibt. */
    public static BufferedImage resize(BufferedImage image, JPanel panel) {
        if (panel.getWidth() <= 0 || panel.getHeight() <= 0) {
            return image;
        }
        double faktor = Math.min((double) panel.getWidth() / image.getWidth(),
                (double) panel.getHeight() / image.getHeight());
        int w = Math.max(1, (int) (image.getWidth() * faktor));
        int h = Math.max(1, (int) (image.getHeight() * faktor));
        BufferedImage neu = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = neu.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return neu;
    }
}
