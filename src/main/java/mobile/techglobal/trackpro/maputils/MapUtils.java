/*
 * Chooses marker drawables and rotation for tracked devices and animates marker moves on the map.
 * Icon selection builds a drawable name from the product's gp_icon and the device state, then
 * resolves it through getResourceByName, which falls back to vehicle_static when no drawable
 * matches. Both animate methods keep the latest runnable per marker in _animateMarkers: a new call
 * sets the previous runnable's CancelFlag, and each runnable reposts itself on a Handler every 16
 * ms until the fraction reaches 1. The Handler is created with no arguments, so callers must run
 * on a thread with a Looper.
 */
package mobile.techglobal.trackpro.maputils;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.HashMap;
import java.util.List;

import mobile.techglobal.trackpro.business.TrackerStatus;
import mobile.techglobal.trackpro.business.TrackerStatusProcessor;
import mobile.techglobal.trackpro.helpers.RunnableWithCancelFlag;
import mobile.techglobal.trackpro.models.DataItemViewModel;
import mobile.techglobal.trackpro.models.GpsReport;
import mobile.techglobal.trackpro.models.Product;

public class MapUtils {
    private Context _context;
    /**
     * Latest animation runnable per marker, looked up only to cancel it when a newer move for the
     * same marker starts.
     */
    private HashMap<Marker, RunnableWithCancelFlag> _animateMarkers = new HashMap<>();

    public static final int DefaultMarkerIconWidth = 120;
    public static final int DefaultMarkerIconHeight = 120;
    public static final int DefaultMarkerIconWidth2 = 80;
    public static final int DefaultMarkerIconHeight2 = 80;

    public MapUtils(Context context) {
        _context = context;
    }

    /**
     * A null product shows vehicle_static. Otherwise checks run in priority order: expiry, alarm
     * (Cmd > 0), then movement status. Alarm uses one shared drawable for all products. %1s sets a
     * minimum width of one.
     */
    public int getTrackerResourceId(DataItemViewModel terminal) {
        GpsReport gpsReport = terminal.GpsReport;
        Product product = terminal.Product;

        //UNKNOWN
        if (product == null)
            return getResourceByName(String.format("%s_static", "vehicle"));

        //EXPIRED
        if (terminal.Tracker.Expired)
            return getResourceByName(String.format("%1s_exprired", product.gp_icon));

        //ALARM
        if (gpsReport.Cmd > 0)
            return getResourceByName("alarm");

        //STATIC / MOVING
        TrackerStatusProcessor statusProcessor = new TrackerStatusProcessor(terminal);
        // Reached only for an unexpired device whose Cmd is 0 or less. For example, gp_icon
        // "truck" with status MOVING resolves "truck_moving", or vehicle_static if that drawable
        // is absent.
        TrackerStatus trackerStatus = statusProcessor.getTrackerStatus();

        switch (trackerStatus){
            case STATIC:
                return getResourceByName(String.format("%1s_static", product.gp_icon));
            case MOVING:
                return getResourceByName(String.format("%1s_moving", product.gp_icon));
            case NOSIGNAL:
                return getResourceByName(String.format("%1s_nosignal", product.gp_icon));
            default:
                // Any other status uses the avatar drawable.
                return getResourceByName(String.format("%1s_avatar", product.gp_icon));
        }
    }

    /**
     * Builds the marker rotation from the report's Ori heading. An identity matrix keeps the icon
     * upright when gp_icon is missing, is one of the three listed names, or starts with norotate.
     */
    public Matrix getMatrix(DataItemViewModel dataItem){
        Matrix matrix = new Matrix();

        if (dataItem.Product == null || dataItem.Product.gp_icon == null)
            return matrix;
        if ("mayxuc".equals(dataItem.Product.gp_icon) || "ship".equals(dataItem.Product.gp_icon) || "device".equals(dataItem.Product.gp_icon))
            return matrix;
        if (dataItem.Product.gp_icon.startsWith("norotate"))
            return matrix;

        // Ori is used directly as degrees, rotating about the origin.
        matrix.postRotate(dataItem.GpsReport.Ori);
        return matrix;
    }

    /**
     * Follows the same priority order as getTrackerResourceId but uses the _2_ drawable family.
     * The alarm icon is per product, and expired devices use the nosignal icon.
     */
    public int getTrackerResourceId2(DataItemViewModel terminal) {
        GpsReport gpsReport = terminal.GpsReport;
        Product product = terminal.Product;

        //UNKNOWN
        if (product == null)
            return getResourceByName(String.format("%s_2_static", "vehicle"));

        //EXPIRED
        if (terminal.Tracker.Expired)
            return getResourceByName(String.format("%1s_2_nosignal", product.gp_icon));

        //ALARM
        if (gpsReport.Cmd > 0)
            return getResourceByName(String.format("%1s_2_alarm", product.gp_icon));

        //STATIC / MOVING
        TrackerStatusProcessor statusProcessor = new TrackerStatusProcessor(terminal);
        TrackerStatus trackerStatus = statusProcessor.getTrackerStatus();

        switch (trackerStatus) {
            case STATIC:
                return getResourceByName(String.format("%1s_2_static", product.gp_icon));
            case MOVING:
                return getResourceByName(String.format("%1s_2_moving", product.gp_icon));
            case NOSIGNAL:
                return getResourceByName(String.format("%1s_2_nosignal", product.gp_icon));
            default:
                return getResourceByName(String.format("%1s_2_avatar", product.gp_icon));
        }
    }

    public int getResourceByName(String name) {
        // getIdentifier returns 0 when no drawable has this name; vehicle_static then stands in,
        // so callers get a usable id as long as that drawable exists.
        int resourceId = _context.getResources().getIdentifier(name, "drawable", _context.getPackageName());
        if (resourceId == 0)
            resourceId = _context.getResources().getIdentifier("vehicle_static", "drawable", _context.getPackageName());
        return resourceId;
    }

    /**
     * Moves the marker from its current position to toPosition over duration milliseconds, with
     * latitude and longitude interpolated linearly.
     */
    public void animateMarker(final GoogleMap map, final Marker marker, final LatLng toPosition,
                              final long duration) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final LatLng startLatLng = marker.getPosition();
        final Interpolator interpolator = new LinearInterpolator();

        // Cancel animating current marker
        if (_animateMarkers.containsKey(marker)) {
            // On its next frame the older runnable sees this flag, snaps its marker to its own
            // target and stops reposting.
            _animateMarkers.get(marker).CancelFlag = true;
        }

        // Cancellation has already happened, so a null or NaN position leaves the marker with no
        // running animation.
        if (startLatLng == null || toPosition == null
                || Double.isNaN(startLatLng.latitude) || Double.isNaN(startLatLng.longitude)
                || Double.isNaN(toPosition.latitude) || Double.isNaN(toPosition.longitude))
            return;

        RunnableWithCancelFlag action = new RunnableWithCancelFlag() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Example: with duration 1000 and 250 ms elapsed, t is 0.25, a quarter of the way.
                // LinearInterpolator passes the ratio through unchanged.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                // Each axis is blended separately, with no wrapping across the 180th meridian.
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;

                if (Double.isNaN(lat) || Double.isNaN(lng)){
                    Log.w("RealTime", "invalid lat lng");
                    // Ends this animation without reposting; the marker keeps its last position.
                    return;
                }

                marker.setPosition(new LatLng(lat, lng));
                // A cancelled runnable jumps to its own target and posts no further frame.
                if (CancelFlag) {
                    marker.setPosition(toPosition);
                }
                else {
                    // The first frame with t of 1 or more is the last one.
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    }
                }
            }
        };

        // Registered before the first post so that a later call can cancel it.
        _animateMarkers.put(marker, action);
        handler.post(action);
    }

    /**
     * Runs the same animation as animateMarker and also appends each interpolated position to
     * polyline, so the line follows the marker.
     */
    public void animateMarkerAndLine(final GoogleMap map, final Marker marker, final LatLng toPosition,
                                     final long duration, final Polyline polyline) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final LatLng startLatLng = marker.getPosition();
        final Interpolator interpolator = new LinearInterpolator();

        // Cancel animating current marker
        if (_animateMarkers.containsKey(marker)) {
            _animateMarkers.get(marker).CancelFlag = true;
        }

        RunnableWithCancelFlag action = new RunnableWithCancelFlag() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;

                marker.setPosition(new LatLng(lat, lng));

                if (polyline != null) {
                    // The point list is extended and passed back to setPoints. Because frames post
                    // every 16 ms, the line gains about 60 vertices per second of animation.
                    List<LatLng> points = polyline.getPoints();
                    points.add(new LatLng(lat, lng));
                    Log.v("PointsSize", "" + points.size());
                    polyline.setPoints(points);
                }

                if (CancelFlag) {
                    marker.setPosition(toPosition);
                } else {
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    }
                }
            }
        };

        _animateMarkers.put(marker, action);
        handler.post(action);
    }
}
