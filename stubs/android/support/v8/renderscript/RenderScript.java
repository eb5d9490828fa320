// Stand-in for the support RenderScript library: a context object with nothing behind it; the
// blur in ScriptIntrinsicBlur runs in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    /**
     * The context is ignored here, while the real create starts a native RenderScript context.
     */
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Nothing native to release here; the real library frees the context and its objects. */
    public void destroy() {
    }
}
