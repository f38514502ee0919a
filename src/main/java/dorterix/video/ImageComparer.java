package dorterix.video;

import java.awt.image.BufferedImage;

/**
 * Werkzeug-Klasse, um zwei Bilder auf Abweichungen zu pr&uuml;fen.
 */
public class ImageComparer {

    /**
     * Z&auml;hlt die Pixel, deren Grauwerte sich in beiden Bildern um mehr als die Abweichung unterscheiden.
     *
     * @param erstesBild Image darf nicht null sein.
     * @param zweitesBild Image darf nicht null sein.
     * @param abweichung ab welcher Grauwertdifferenz ein Pixel als unterschiedlich gilt
     * @return die Anzahl der unterschiedlichen Pixel
     */
    public static int countDifferentPixels(final BufferedImage erstesBild, final BufferedImage zweitesBild, final int abweichung) {
        int differences = 0;
        // Only the first image's area is scanned, so the second image must be at least as large.
        for (int x = 0; x < erstesBild.getWidth(); x++) {
            for (int y = 0; y < erstesBild.getHeight(); y++) {
                int gray1 = getGrayValue(erstesBild, x, y);
                int gray2 = getGrayValue(zweitesBild, x, y);
                int diff = Math.abs(gray1 - gray2);
                // The test is strictly greater: with abweichung 0 any change counts, and a
                // difference equal to abweichung does not.
                if (diff > abweichung) {
                    differences++;
                }
            }
        }
        return differences;
    }

    /**
     * Bekommt den Farbwert von den Koordinaten x und y des uebergebenen BufferedImage.
     * Als Grauwert wird der Mittelwert der Farbwerte zurueck gegeben.
     */
    private static int getGrayValue(final BufferedImage image, final int x, final int y) {
        final int color = image.getRGB(x, y);
        final int red = (color >> 16) & 0xff;
        final int green = (color >> 8) & 0xff;
        final int blue = (color) & 0xff;
        // A plain average, not weighted. Example: pure red 255, 0, 0 gives 85.
        return (red + green + blue) / 3;
    }
}
