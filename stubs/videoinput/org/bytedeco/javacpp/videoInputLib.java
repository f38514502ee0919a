/*
 * Stand-in for the Windows-only VideoInput library, for machines without a camera: only the tests
 * and the README's start command put it on the class path, ahead of the real one. Its cameras are
 * the sub-folders of the folder named by the system property "kamera.verz"; each grab returns the
 * folder's next image file, in name order, round and round.
 */
package org.bytedeco.javacpp;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bytedeco.javacpp.annotation.Properties;

/** Loader.load on this class loads the OpenCV natives, which the real grabber needs. */
@Properties(inherit = opencv_core.class)
public class videoInputLib {

    public static class videoInput {

        /** Per open device: its images as BGR, all of the first one's size, and the next one's index. */
        private final Map<Integer, BufferedImage[]> bilder = new HashMap<Integer, BufferedImage[]>();
        private final Map<Integer, Integer> naechstes = new HashMap<Integer, Integer>();

        private static File[] kameras() {
            File[] ordner = new File(System.getProperty("kamera.verz", "")).listFiles();
            if (ordner == null) {
                return new File[0];
            }
            ordner = Arrays.stream(ordner).filter(File::isDirectory).toArray(File[]::new);
            Arrays.sort(ordner);
            return ordner;
        }

        public static int listDevices() {
            return kameras().length;
        }

        public static BytePointer getDeviceName(int device) {
            return new BytePointer(kameras()[device].getName());
        }

        public boolean setupDevice(int device, int width, int height, int connection) {
            File[] kameras = kameras();
            if (device < 0 || device >= kameras.length) {
                return false;
            }
            File[] dateien = kameras[device].listFiles();
            if (dateien.length == 0) {
                return false;
            }
            Arrays.sort(dateien);
            BufferedImage[] bgr = new BufferedImage[dateien.length];
            try {
                BufferedImage erstes = ImageIO.read(dateien[0]);
                for (int i = 0; i < dateien.length; i++) {
                    bgr[i] = new BufferedImage(erstes.getWidth(), erstes.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                    bgr[i].getGraphics().drawImage(ImageIO.read(dateien[i]), 0, 0, bgr[i].getWidth(), bgr[i].getHeight(), null);
                }
            } catch (IOException e) {
                return false;
            }
            bilder.put(device, bgr);
            naechstes.put(device, 0);
            return true;
        }

        /**
         * This does nothing in this stub, while the real videoInput takes the value as the frame
         * rate to request from the device.
         */
        public void setIdealFramerate(int device, int fps) {
        }

        /**
         * This always returns true here, unlike the real videoInput, which reports whether the
         * format was accepted.
         */
        public boolean setFormat(int device, int format) {
            return true;
        }

        /** The size of the folder's first image. */
        public int getWidth(int device) {
            return bilder.get(device)[0].getWidth();
        }

        public int getHeight(int device) {
            return bilder.get(device)[0].getHeight();
        }

        /** Writes the next image as top-down BGR rows into the buffer. */
        public boolean getPixels(int device, BytePointer buffer, boolean flipRedAndBlue, boolean flipImage) {
            // Both flip arguments are ignored and rows always come top-down in BGR, whereas the
            // real videoInput swaps red and blue or flips the image when asked.
            BufferedImage[] bgr = bilder.get(device);
            if (bgr == null) {
                return false;
            }
            int nr = naechstes.get(device);
            naechstes.put(device, (nr + 1) % bgr.length);
            buffer.position(0).put(((DataBufferByte) bgr[nr].getRaster().getDataBuffer()).getData());
            return true;
        }

        public void stopDevice(int device) {
            bilder.remove(device);
        }
    }
}
