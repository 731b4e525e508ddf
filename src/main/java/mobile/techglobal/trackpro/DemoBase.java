/*
 * Shared base for chart screens: a default label typeface, and a helper that draws any view into a
 * bitmap, inserts it into the device's image store and reports the outcome in a toast.
 */
package mobile.techglobal.trackpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the chart screens: the label typeface and saving a chart's picture to the gallery.
 */
public abstract class DemoBase extends AppCompatActivity {

    protected Typeface tfRegular = Typeface.DEFAULT;

    protected abstract void saveToGallery();

    protected void saveToGallery(View chart, String name) {
        // Both sizes are clamped to at least 1 because createBitmap throws on a zero width or
        // height, which a view that has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(chart.getWidth(), 1), Math.max(chart.getHeight(), 1), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        String saved = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, name + "_" + System.currentTimeMillis(), "");
        Toast.makeText(this, saved != null ? "Đã lưu ảnh biểu đồ" : "Không lưu được ảnh biểu đồ", Toast.LENGTH_SHORT).show();
    }
}
