/*
 * Provides Reed-Solomon arithmetic over GF(256) from log and antilog tables of the QR field
 * polynomial 0x11D. correct fixes a block in place, returning false when it cannot. It finds
 * syndromes, gets the error locator by Berlekamp-Massey, finds positions by Chien search and sizes
 * errors by Forney's formula.
 */
package pl.solnelix.gonetdroid.scanner;

final class ReedSolomon {

    /**
     * EXP repeats its 255-cycle up to index 511, so sums such as LOG[a] + LOG[b], at most 508,
     * need no modulo.
     */
    private static final int[] EXP = new int[512];
    private static final int[] LOG = new int[256];

    static {
        int x = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = x;
            LOG[x] = i;
            x <<= 1;
            // Overflow past 8 bits is reduced by the polynomial: 128 doubled is 256, and 256 ^
            // 0x11D gives 29, so EXP[8] = 29.
            if ((x & 256) != 0) x ^= 0x11D;
        }
        for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
    }

    private ReedSolomon() {}

    static int mul(int a, int b) {
        return (a == 0 || b == 0) ? 0 : EXP[LOG[a] + LOG[b]];
    }

    /**
     * b must be non-zero; adding 255 keeps the index positive.
     */
    private static int div(int a, int b) {
        if (a == 0) return 0;
        return EXP[LOG[a] + 255 - LOG[b]];
    }

    private static int pow(int a, int p) {
        return p == 0 ? 1 : a == 0 ? 0 : EXP[(LOG[a] * p) % 255];
    }

    static int alphaPow(int i) {
        return EXP[i % 255];
    }

    static boolean correct(int[] cw, int ecCount) {
        int n = cw.length;
        int[] s = new int[ecCount];
        boolean clean = true;
        // Syndrome i is the block evaluated at alpha^i by Horner's rule, with cw[0] as the highest
        // power; all zero means no error.
        for (int i = 0; i < ecCount; i++) {
            int a = EXP[i];
            int v = 0;
            for (int k = 0; k < n; k++) v = mul(v, a) ^ cw[k];
            s[i] = v;
            if (v != 0) clean = false;
        }
        if (clean) return true;

        int[] c = new int[ecCount + 1];
        int[] b = new int[ecCount + 1];
        c[0] = 1; b[0] = 1;
        int len = 0, m = 1, bb = 1;
        for (int r = 0; r < ecCount; r++) {
            int d = s[r];
            for (int i = 1; i <= len; i++) d ^= mul(c[i], s[r - i]);
            if (d == 0) {
                m++;
                continue;
            }
            int coef = div(d, bb);
            if (len * 2 <= r) {
                int[] t = c.clone();
                for (int i = 0; i + m <= ecCount; i++) c[i + m] ^= mul(coef, b[i]);
                len = r + 1 - len;
                b = t; bb = d; m = 1;
            } else {
                for (int i = 0; i + m <= ecCount; i++) c[i + m] ^= mul(coef, b[i]);
                m++;
            }
        }
        // A locator of degree above ecCount / 2 means more errors than can be fixed.
        if (len * 2 > ecCount) return false;

        int[] pos = new int[len];
        int found = 0;
        for (int p = 0; p < n; p++) {
            // Position p stands for power n - 1 - p, and a root at its inverse marks an error
            // there; the root count must equal the locator degree.
            int xinv = EXP[(255 - ((n - 1 - p) % 255)) % 255];
            int v = 0;
            for (int i = len; i >= 0; i--) v = mul(v, xinv) ^ c[i];
            if (v == 0) {
                if (found == len) return false;
                pos[found++] = p;
            }
        }
        if (found != len) return false;

        int[] omega = new int[ecCount];
        for (int i = 0; i < ecCount; i++) {
            int v = 0;
            for (int j = 0; j <= Math.min(i, len); j++) v ^= mul(c[j], s[i - j]);
            omega[i] = v;
        }
        for (int k = 0; k < found; k++) {
            int p = pos[k];
            int x = EXP[(n - 1 - p) % 255];
            int xinv = div(1, x);
            int om = 0;
            for (int i = ecCount - 1; i >= 0; i--) om = mul(om, xinv) ^ omega[i];
            int dl = 0;
            // In characteristic 2 the derivative keeps only odd terms, so the sum runs over odd i
            // with powers i - 1.
            for (int i = 1; i <= len; i += 2) dl ^= mul(c[i], pow(xinv, i - 1));
            if (dl == 0) return false;
            cw[p] ^= mul(x, div(om, dl));
        }
        return true;
    }
}
