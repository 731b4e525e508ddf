/*
 * Builds map marker bitmaps that stack the library's rendered bubble on top of a supplied icon
 * bitmap. The constructor reads IconGenerator's private container by reflection and tightens the
 * text padding. makeIcon then measures and lays out that container, allocates a transparent bitmap
 * big enough for both pieces, draws the bubble at the top-left and centres the icon beneath it. If
 * the reflective lookup fails, the exception is only printed and _container stays null.
 */
package mobile.techglobal.trackpro.maputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.RotationLayout;

import java.lang.reflect.Field;

public class CustomIconGenerator extends IconGenerator {

    private Context _context;
    private RotationLayout _rotationLayout;
    /**
     * Root view that holds the bubble; makeIcon measures, lays out and draws it.
     */
    private ViewGroup _container;
    /**
     * Drawn below the bubble; its size is added to the output bitmap's size.
     */
    private Bitmap _icon;

    public CustomIconGenerator(Context context, Bitmap icon){
        super(context);
        _context = context;
        _icon = icon;

        // IconGenerator does not expose its container, so it is read by reflection.
        try{
            Field mContainer = IconGenerator.class.getDeclaredField("mContainer");
            mContainer.setAccessible(true);
            _container = (ViewGroup) mContainer.get(this);
            // Expects the container's first child to be the RotationLayout and that layout's first
            // child to be the TextView; any other structure throws inside this try.
            _rotationLayout = (RotationLayout) _container.getChildAt(0);
            TextView textView = (TextView) _rotationLayout.getChildAt(0);
            textView.setPadding(2, 2, 2, 2);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public Bitmap makeIcon() {
        // UNSPECIFIED lets the container take its natural size with no parent limit.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        _container.measure(measureSpec, measureSpec);

        int measuredWidth = _container.getMeasuredWidth();
        int measuredHeight = _container.getMeasuredHeight();

        _container.layout(0, 0, measuredWidth, measuredHeight);

        int width = _icon.getWidth();
        int height = _icon.getHeight();

        // Both dimensions add the icon's size: a 100x40 bubble with a 30x30 icon gives a 130x70
        // bitmap.
        Bitmap result = Bitmap.createBitmap(measuredWidth + width, measuredHeight + height,
                Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(result);
        _container.draw(canvas);
        // For that example the icon's left edge is at (100-30)/2 = 35 and its top is at y = 40. An
        // icon wider than the bubble gets a negative offset and is clipped on the left.
        canvas.drawBitmap(_icon, (measuredWidth - width) / 2, measuredHeight, null);

        return result;
    }
}
