/*
 * Draws bitmaps with rounded corners through a shader-filled paint, keeping the source's size and
 * leaving the cut-off corners transparent.
 */
package link.zhidou.zdlibrary.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class BitmapUtil {

    /**
     * The bitmap with rounded corners (radius a quarter of its shorter side), on transparency.
     */
    public static Bitmap toRoundRectBitmap(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP shaders map source pixels one to one onto the same-sized output, so only the
        // corner shape changes.
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // For example, 200x100 gives radius 100 / 4 = 25.
        float radius = Math.min(src.getWidth(), src.getHeight()) / 4f;
        new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        return out;
    }
}
