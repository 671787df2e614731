package pl.solnelix.gonetdroid.scanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.MultiFormatOneDReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 1D step of CodeReader, done by ZXing: reads EAN-13, EAN-8, UPC-A, Code 128, Code 39 or ITF from
 * one line of dark (true) and light pixels, in either direction.
 */
final class LinearCodeReader {

    /**
     * ZXing formats in the order of the CodeReader flags (index i is flag 1 << i).
     */
    private static final BarcodeFormat[] FORMATS = { BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.ITF };

    private static int readerFormats = -1;
    private static MultiFormatOneDReader reader;
    private static Map<DecodeHintType, Object> hints;

    private LinearCodeReader() {
    }

    /**
     * Reads the first len entries of line. formats is the CodeReader mask; the result carries the
     * single flag of the format read, or is null.
     */
    static synchronized CodeReader.Result decode(boolean[] line, int len, int formats) {
        if (readerFormats != formats) {
            List<BarcodeFormat> wanted = new ArrayList<BarcodeFormat>();
            for (int i = 0; i < FORMATS.length; i++) if ((formats & (1 << i)) != 0) wanted.add(FORMATS[i]);
            if (wanted.isEmpty()) return null;
            hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
            reader = new MultiFormatOneDReader(hints);
            readerFormats = formats;
        }
        BitArray row = new BitArray(len);
        for (int i = 0; i < len; i++) if (line[i]) row.set(i);
        for (int pass = 0; pass < 2; pass++) {
            try {
                Result r = reader.decodeRow(0, row, hints);
                for (int i = 0; i < FORMATS.length; i++) {
                    // An EAN-13 read when only UPC-A was asked for is not wanted.
                    if (FORMATS[i] == r.getBarcodeFormat() && (formats & (1 << i)) != 0) return new CodeReader.Result(r.getText(), 1 << i);
                }
                return null;
            } catch (ReaderException e) {
                // second pass: the code may lie upside down
                row.reverse();
            }
        }
        return null;
    }
}
