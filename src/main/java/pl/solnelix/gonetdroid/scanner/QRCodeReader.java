package pl.solnelix.gonetdroid.scanner;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;

/**
 * QR step of CodeReader, done by ZXing: binarize turns a luminance frame into 0/1 pixels (1 =
 * dark), decode finds and reads a QR symbol in such a bit image.
 */
final class QRCodeReader {

    private QRCodeReader() {
    }

    /**
     * Local-threshold binarization of the w*h bytes of src into dst, one 0 or 1 per pixel.
     */
    static void binarize(byte[] src, int w, int h, byte[] dst) {
        BitMatrix m;
        try {
            m = new HybridBinarizer(new PlanarYUVLuminanceSource(src, w, h, 0, 0, w, h, false)).getBlackMatrix();
        } catch (ReaderException e) {
            // no contrast at all: everything light
            java.util.Arrays.fill(dst, 0, w * h, (byte) 0);
            return;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) dst[y * w + x] = (byte) (m.get(x, y) ? 1 : 0);
        }
    }

    /**
     * Text of the QR symbol in the bit image, or null when none is found or it cannot be read.
     */
    static String decode(byte[] bin, int w, int h) {
        BitMatrix m = new BitMatrix(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) if (bin[y * w + x] != 0) m.set(x, y);
        }
        try {
            DetectorResult found = new Detector(m).detect(null);
            return new Decoder().decode(found.getBits()).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
