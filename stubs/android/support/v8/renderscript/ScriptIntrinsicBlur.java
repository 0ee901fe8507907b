// Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur (RenderScript support library, not
// served). A renderer stand-in: forEach copies the input to the output without blurring.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * The radius is ignored here, while the library throws unless it is above 0 and at most 25.
     */
    public void setRadius(float radius) {
    }

    public void setInput(Allocation ain) {
        input = ain;
    }

    public void forEach(Allocation aout) {
        Allocation.draw(input.bitmap, aout.bitmap);
    }
}
