/*
 * Decodes a barcode from a row-major luminance frame, trying the enabled 1D formats first and QR
 * second. For 1D, decode1D samples up to 13 rows and 13 columns around the centre, turns each into
 * dark flags with blackRow and passes them to LinearCodeReader. A 1D read is accepted only when it
 * repeats within the frame or matches the candidate kept from the previous frame. For QR, the
 * frame is blurred, binarized and passed to QRCodeReader. Scratch buffers, the frame counter and
 * the candidate persist between calls.
 */
package pl.solnelix.gonetdroid.scanner;

import java.util.HashMap;

public final class CodeReader {

    /**
     * Each format is one bit, and its bit position is its index into NAMES and KEYS, so 1 << i
     * maps between them.
     */
    public static final int EAN13   = 1;
    public static final int EAN8    = 2;
    public static final int UPCA    = 4;
    public static final int CODE128 = 8;
    public static final int CODE39  = 16;
    public static final int ITF     = 32;
    public static final int QR      = 64;
    public static final int ALL_1D  = EAN13 | EAN8 | UPCA | CODE128 | CODE39 | ITF;
    public static final int ALL     = ALL_1D | QR;

    private static final String[] NAMES = { "EAN-13", "EAN-8", "UPC-A", "Code 128", "Code 39", "ITF", "QR" };
    private static final String[] KEYS  = { "ean13", "ean8", "upca", "code128", "code39", "itf", "qr" };

    /**
     * Only a single flag matches: CODE128 (8 = 1 << 3) gives "Code 128", while EAN13 | EAN8 = 3
     * gives an empty string.
     */
    public static String formatName(int format) {
        for (int i = 0; i < NAMES.length; i++) if (format == 1 << i) return NAMES[i];
        return "";
    }

    public static String formatKey(int format) {
        for (int i = 0; i < KEYS.length; i++) if (format == 1 << i) return KEYS[i];
        return "";
    }

    /**
     * Null gives ALL. Tokens are lower-cased and stripped of hyphens and underscores, so
     * "Code-128" becomes code128, and unknown tokens are ignored. For example, "ean, qr" gives
     * 1|2|4 plus 64 = 71. If nothing matches, even for an empty string, the result is ALL rather
     * than 0.
     */
    public static int parseFormats(String list) {
        if (list == null) return ALL;
        int result = 0;
        String[] parts = list.toLowerCase().split("[,;| ]+");
        for (int p = 0; p < parts.length; p++) {
            String k = parts[p].replace("-", "").replace("_", "");
            if (k.equals("all") || k.equals("wszystkie")) {
                result |= ALL;
            } else if (k.equals("1d") || k.equals("kreskowe")) {
                result |= ALL_1D;
            } else if (k.equals("2d") || k.equals("qrcode")) {
                result |= QR;
            } else if (k.equals("ean")) {
                result |= EAN13 | EAN8 | UPCA;
            } else {
                for (int i = 0; i < KEYS.length; i++) {
                    if (KEYS[i].equals(k)) result |= 1 << i;
                }
            }
        }
        return result == 0 ? ALL : result;
    }

    public static final class Result {
        public final String text;
        public final int format;
        Result(String text, int format) { this.text = text; this.format = format; }
    }

    private final int formats;
    private final int[] buckets = new int[32];
    private boolean[] line;
    private byte[] lineLum;
    private byte[] smooth;
    private byte[] bin;
    private int[] rowSum;
    private int frame;
    /**
     * The format:text key of the first unconfirmed 1D read of the previous frame, or null; one
     * matching read in the next frame then suffices.
     */
    private String last1D;

    public CodeReader(int formats) { this.formats = formats == 0 ? ALL : formats; }

    public Result decode(byte[] lum, int width, int height) {
        frame++;
        if ((formats & ALL_1D) != 0) {
            Result r = decode1D(lum, width, height);
            if (r != null) return r;
        }
        if ((formats & QR) != 0) {
            int total = width * height;
            if (bin == null || bin.length < total) {
                bin = new byte[total];
                smooth = new byte[total];
            }
            if (rowSum == null || rowSum.length < width) rowSum = new int[width];
            boxBlur(lum, width, height, smooth);
            QRCodeReader.binarize(smooth, width, height, bin);
            String text = QRCodeReader.decode(bin, width, height);
            // When the plain image yields nothing, every third frame flips bit 0 of each binarized
            // pixel and decodes again, so the extra pass costs one frame in three.
            if (text == null && frame % 3 == 0) {
                for (int i = 0; i < total; i++) bin[i] ^= 1;
                text = QRCodeReader.decode(bin, width, height);
            }
            if (text != null) return new Result(text, QR);
        }
        return null;
    }

    /**
     * 3x3 mean filter in which rowSum first holds each column's vertical three-pixel sum, then
     * three neighbouring sums are divided by 9; nine pixels of 90 give 810 / 9 = 90. Border rows
     * and columns are copied unchanged, and rowSum must be at least w long.
     */
    private void boxBlur(byte[] src, int w, int h, byte[] dst) {
        System.arraycopy(src, 0, dst, 0, w);
        System.arraycopy(src, (h - 1) * w, dst, (h - 1) * w, w);
        for (int y = 1; y < h - 1; y++) {
            int o = y * w;
            for (int x = 0; x < w; x++) {
                rowSum[x] = (src[o - w + x] & 0xFF) + (src[o + x] & 0xFF) + (src[o + w + x] & 0xFF);
            }
            dst[o] = src[o];
            dst[o + w - 1] = src[o + w - 1];
            for (int x = 1; x < w - 1; x++) {
                dst[o + x] = (byte) ((rowSum[x - 1] + rowSum[x] + rowSum[x + 1]) / 9);
            }
        }
    }

    private Result decode1D(byte[] y, int w, int h) {
        int max = Math.max(w, h);
        if (line == null || line.length < max) {
            line = new boolean[max];
            lineLum = new byte[max];
        }
        HashMap<String, Integer> votes = new HashMap<String, Integer>();
        Result first1d = null;
        for (int dir = 0; dir < 2; dir++) {
            boolean horizontal = dir == 0;
            int len = horizontal ? w : h;
            int perp = horizontal ? h : w;
            // Lines go from the centre outwards, alternating sides in steps of perp/24. For perp =
            // 480 they fall at 240, 220, 260, 200 and so on to 360, covering the middle half.
            for (int k = 0; k <= 12; k++) {
                int step = (k + 1) / 2;
                int sign = (k & 1) == 0 ? 1 : -1;
                int pos = perp / 2 + sign * step * perp / 24;
                if (pos < 0 || pos >= perp) continue;
                if (horizontal) {
                    System.arraycopy(y, pos * w, lineLum, 0, w);
                } else {
                    for (int row = 0; row < h; row++) lineLum[row] = y[row * w + pos];
                }
                if (!blackRow(lineLum, len, line)) continue;
                Result r = LinearCodeReader.decode(line, len, formats);
                if (r == null) continue;
                // Votes key on format and text together. A second vote in this frame, or a match
                // with last frame's candidate, is returned and clears the candidate.
                String vote = r.format + ":" + r.text;
                Integer count = votes.get(vote);
                int c = count == null ? 1 : count + 1;
                votes.put(vote, c);
                if (c >= 2 || vote.equals(last1D)) {
                    last1D = null;
                    return r;
                }
                if (first1d == null) first1d = r;
            }
        }
        last1D = first1d == null ? null : first1d.format + ":" + first1d.text;
        return null;
    }

    /**
     * Marks dark pixels true, using a 32-bucket histogram of value / 8. The second peak maximises
     * count times squared distance from the tallest bucket, and peaks at most two buckets apart
     * reject the line. The split favours a low bucket far from the dark peak, and threshold is
     * split * 8, so split 15 gives 120. Needs w of at least 2.
     */
    private boolean blackRow(byte[] row, int w, boolean[] out) {
        for (int i = 0; i < 32; i++) buckets[i] = 0;
        for (int i = 0; i < w; i++) buckets[(row[i] & 0xFF) >> 3]++;
        int hMax = 0, hMax1 = 0;
        for (int i = 0; i < 32; i++) {
            if (buckets[i] > hMax) { hMax = buckets[i]; hMax1 = i; }
        }
        int hMax2 = 0, best2 = 0;
        for (int i = 0; i < 32; i++) {
            int d = i - hMax1;
            int score = buckets[i] * d * d;
            if (score > best2) { best2 = score; hMax2 = i; }
        }
        int a = Math.min(hMax1, hMax2), b = Math.max(hMax1, hMax2);
        if (b - a <= 2) return false;
        int split = b - 1, bestScore = -1;
        for (int i = b - 1; i > a; i--) {
            int d = i - a;
            int score = d * d * (b - i) * (hMax - buckets[i]);
            if (score > bestScore) { bestScore = score; split = i; }
        }
        int threshold = split << 3;
        out[0] = (row[0] & 0xFF) < threshold;
        out[w - 1] = (row[w - 1] & 0xFF) < threshold;
        int prev = row[0] & 0xFF, cur = row[1] & 0xFF;
        for (int i = 1; i < w - 1; i++) {
            int next = row[i + 1] & 0xFF;
            // Inner pixels are sharpened before the test: equal neighbours keep the value, since
            // (4c - 2c) / 2 = c, while 100 between two 60s becomes (400 - 120) / 2 = 140.
            out[i] = (cur * 4 - prev - next) / 2 < threshold;
            prev = cur;
            cur = next;
        }
        return true;
    }
}
