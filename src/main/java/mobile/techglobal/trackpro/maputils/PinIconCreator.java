/*
 * Decodes the device_detail_power drawable into a new mutable bitmap and paints a solid blue bar
 * over it. The bar's right edge scales with percentage, and the result is returned as a
 * BitmapDrawable.
 */
package mobile.techglobal.trackpro.maputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import mobile.techglobal.trackpro.R;

public class PinIconCreator {
    public static BitmapDrawable drawPinIcon(Context context, double percentage) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the file's pixel size, so the fixed rectangle coordinates below
        // fall in the same place on every screen density. inMutable lets the Canvas draw into the
        // bitmap.
        options.inScaled = false;
        options.inMutable = true;
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.device_detail_power, options);
        Canvas canvas = new Canvas(bm);

        // Right edge in pixels: a 110-pixel-wide image at 50 percent gives (110-10)*50/100 = 50.
        int pixelLength = (int) ((bm.getWidth() - 10) * percentage) / 100;
        Paint paint = new Paint();
        Rect rect = new Rect(3, 20, pixelLength, 47);
        paint.setStyle(Paint.Style.FILL);
        int pointColorR = 62, pointColorG = 153, pointColorB = 255;
        paint.setColor(Color.argb(255, pointColorR, pointColorG, pointColorB));
        canvas.drawRect(rect, paint);

        return new BitmapDrawable(context.getResources(), bm);
    }
}
