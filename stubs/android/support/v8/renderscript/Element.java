// Stand-in for the support RenderScript library: only the 4 x 8-bit (ARGB_8888) element exists.
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    /**
     * A new Element is returned on each call, while the real library caches one per context.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
