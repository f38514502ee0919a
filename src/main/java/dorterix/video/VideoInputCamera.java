/*
 * Gives camera access on platforms other than macOS through JavaCV's VideoInput. listDevices loads
 * the native library and returns each device's name with its index as the id. open starts a
 * grabber for that index, which grabFrame needs before it runs. grabFrame mirrors each frame and
 * converts it to a BufferedImage, and close stops and releases the grabber.
 */
package dorterix.video;

import static org.bytedeco.javacpp.opencv_core.cvFlip;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacpp.videoInputLib;
import org.bytedeco.javacpp.videoInputLib.videoInput;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.javacv.VideoInputFrameGrabber;

import tmtemplate.tmUtils.TmLog;

/**
 * Kamera &uuml;ber VideoInput (JavaCV) - f&uuml;r alle Plattformen au&szlig;er macOS.
 * Auf macOS wird {@link MacKamera} verwendet.
 */
final class VideoInputCamera extends CameraDevice {

    /**
     * Holds the first load failure. Later calls rethrow it without trying to load again.
     */
    private static Exception loadError = null;

    private final int deviceIndex;
    private final OpenCVFrameConverter.ToIplImage iplToImg = new OpenCVFrameConverter.ToIplImage();
    private FrameGrabber grabber;

    VideoInputCamera(int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    /** Listet alle von VideoInput gefundenen Geraete auf. */
    static List<CameraInfo> listDevices() {
        loadLibrary();
        List<CameraInfo> result = new ArrayList<CameraInfo>();
        // Device ids are the index as text, so createCamera can parse them back into the int this
        // constructor takes.
        for (int i = 0; i < videoInput.listDevices(); i++) {
            result.add(new CameraInfo(videoInput.getDeviceName(i).getString(), "" + i));
        }
        return result;
    }

    @Override
    public void open() {
        try {
            grabber = new VideoInputFrameGrabber(deviceIndex);
            grabber.start();
        } catch (FrameGrabber.Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public BufferedImage grabFrame() {
        try {
            Frame frame = grabber.grab();
            IplImage iplImage = iplToImg.convert(frame);
            // Flip code 1 mirrors the image around the vertical axis, in place.
            cvFlip(iplImage, iplImage, 1);
            return toBufferedImage(iplImage);
        } catch (FrameGrabber.Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void close() {
        if (grabber == null) {
            return;
        }
        try {
            grabber.stop();
            grabber.release();
        } catch (Exception e) {
            TmLog.log(e.toString());
        }
        grabber = null;
    }

    private static BufferedImage toBufferedImage(IplImage image) {
        final OpenCVFrameConverter.ToIplImage iplTojava = new OpenCVFrameConverter.ToIplImage();
        final Java2DFrameConverter java2dConv = new Java2DFrameConverter();
        return java2dConv.getBufferedImage(iplTojava.convert(image), 1);
    }

    static void loadLibrary() {
        // Fails fast with the stored error. Otherwise each call asks Loader to load videoInputLib.
        if (loadError != null) {
            throw sneakyThrow(loadError);
        }
        try {
            Loader.load(videoInputLib.class);
        } catch (Throwable t) {
            loadError = new Exception("Failed to load " + VideoInputFrameGrabber.class, t);
            throw sneakyThrow(loadError);
        }
    }

    /** Wirft eine gepruefte Ausnahme, ohne sie zu deklarieren. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure lets the checked exception escape undeclared. The method always throws and
        // never returns.
        throw (T) thrown;
    }
}
