/*
 * Draws each single tracker on a clustered Google Map as a marker made of a rotated device icon
 * and the tracker's name, placed at its reported GPS position. Once the library has created the
 * marker, the renderer stores it back on the item.
 */
package mobile.techglobal.trackpro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import mobile.techglobal.trackpro.maputils.CustomIconGenerator;
import mobile.techglobal.trackpro.maputils.MapUtils;
import mobile.techglobal.trackpro.models.DataItemViewModel;

public class DataItemClusterRenderer extends DefaultClusterRenderer<DataItemViewModel> {

    private Context _context;
    private Resources _resources;

    public DataItemClusterRenderer(Context context, GoogleMap map, ClusterManager clusterManager, Resources resources){
        super(context, map, clusterManager);
        this._context = context;
        this._resources = resources;
    }

    @Override
    protected void onBeforeClusterItemRendered(final DataItemViewModel item, MarkerOptions markerOptions) {
        Matrix rotationMatrix = new MapUtils(_context).getMatrix(item);
        int drawableId = new MapUtils(_context).getTrackerResourceId2(item);
        // The icon is scaled to the default marker size before rotating; rotation by a non-right
        // angle returns a larger bitmap that fits the turned image, and filtering smooths its
        // edges.
        Bitmap bitmap = BitmapFactory.decodeResource(_resources, drawableId);
        bitmap = Bitmap.createScaledBitmap(bitmap, MapUtils.DefaultMarkerIconWidth, MapUtils.DefaultMarkerIconHeight, false);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
        IconGenerator iconFactory = new CustomIconGenerator(_context,bitmap);
        // The snippet holds the tracker's Uin, and the anchor is the generator's own anchor
        // shifted by -0.18 across and -0.25 down, in fractions of the icon size.
        markerOptions.snippet(item.Tracker.Uin)
                .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(item.Tracker.Name)))
                .position(new LatLng(item.GpsReport.Lat,item.GpsReport.Lng))
                .anchor(iconFactory.getAnchorU() -0.18f,iconFactory.getAnchorV()  -0.25f);
    }

    @Override
    protected void onClusterItemRendered(DataItemViewModel clusterItem, Marker marker) {
        // Keeps the rendered marker on its item.
        clusterItem.Marker = marker;
    }
}
