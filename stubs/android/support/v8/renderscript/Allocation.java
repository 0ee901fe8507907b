// Stand-in for android.support.v8.renderscript.Allocation (RenderScript support library, not served).
// An allocation is the bitmap it was made from.
package android.support.v8.renderscript;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class Allocation {
    final Bitmap bitmap;

    private Allocation(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        return new Allocation(b);
    }

    public void copyTo(Bitmap b) {
        // This stub scales the source to fill a target of any size, while RenderScript rejects a
        // bitmap whose size differs from the allocation.
        draw(bitmap, b);
    }

    static void draw(Bitmap from, Bitmap to) {
        if (from != to) {
            new Canvas(to).drawBitmap(from, null, new Rect(0, 0, to.getWidth(), to.getHeight()), null);
        }
    }
}
