// Stand-in for android.support.v8.renderscript.RenderScript (RenderScript support library, ships with
// the SDK build-tools, not served). Computes nothing; see ScriptIntrinsicBlur.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
