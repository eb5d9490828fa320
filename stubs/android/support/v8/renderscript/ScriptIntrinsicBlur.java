// Stand-in for the support RenderScript library: a separable Gaussian blur in plain Java over all
// four channels, edge pixels clamped, with the real intrinsic's sigma (0.4 * radius + 0.6).
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float[] weights;
    private Allocation input;

    private ScriptIntrinsicBlur() {
        setRadius(5f);
    }

    /**
     * The element is ignored here, while the real create rejects any element other than U8 or
     * U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (!(radius > 0 && radius <= 25)) {
            // The real library throws RSIllegalArgumentException here, which is a RuntimeException
            // but not an IllegalArgumentException.
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        weights = new float[2 * r + 1];
        float sum = 0;
        for (int k = -r; k <= r; k++) {
            weights[k + r] = (float) Math.exp(-(k * k) / (2.0 * sigma * sigma));
            sum += weights[k + r];
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= sum;
        }
    }

    public void setInput(Allocation in) {
        input = in;
    }

    public void forEach(Allocation out) {
        int w = input.type.width;
        int h = input.type.height;
        int[] rows = new int[w * h];
        pass(input.pixels, rows, w, h, 1, w);
        pass(rows, out.pixels, h, w, w, 1);
    }

    /** Blurs each of {@code lines} lines of {@code len} pixels ({@code step} apart) from src into dst. */
    private void pass(int[] src, int[] dst, int len, int lines, int step, int lineStep) {
        int r = weights.length / 2;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < len; i++) {
                float a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    int p = src[base + Math.min(len - 1, Math.max(0, i + k)) * step];
                    float wt = weights[k + r];
                    a += wt * (p >>> 24);
                    red += wt * ((p >> 16) & 0xff);
                    g += wt * ((p >> 8) & 0xff);
                    b += wt * (p & 0xff);
                }
                dst[base + i * step] = clamp(a) << 24 | clamp(red) << 16 | clamp(g) << 8 | clamp(b);
            }
        }
    }

    private static int clamp(float v) {
        return Math.min(255, Math.max(0, Math.round(v)));
    }
}
