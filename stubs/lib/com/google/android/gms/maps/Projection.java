// Stand-in for the Google Maps SDK type (its renderer lives in Google Play services, not available here).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

// Web-Mercator maths for one camera and view size: the world is 256dp * 2^zoom wide, the target sits
// at the view's centre and the bearing turns the map about it (tilt is ignored).
public final class Projection {
    final CameraPosition camera;
    final int width, height;
    final float density;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
        worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = (location.longitude - camera.target.longitude) / 360.0 * worldSize;
        double dy = (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * worldSize;
        dx -= worldSize * Math.rint(dx / worldSize);
        double b = Math.toRadians(camera.bearing), c = Math.cos(b), s = Math.sin(b);
        return new Point((int) Math.round(width / 2.0 + dx * c + dy * s), (int) Math.round(height / 2.0 - dx * s + dy * c));
    }

    public LatLng fromScreenLocation(Point point) {
        double px = point.x - width / 2.0, py = point.y - height / 2.0;
        double b = Math.toRadians(camera.bearing), c = Math.cos(b), s = Math.sin(b);
        double dx = px * c - py * s, dy = px * s + py * c;
        return new LatLng(latitude(mercatorY(camera.target.latitude) + dy / worldSize), camera.target.longitude + dx / worldSize * 360.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height)), nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0)), farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = LatLngBounds.builder().include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
        if (Math.hypot(width, height) >= worldSize) {
            bounds = new LatLngBounds(new LatLng(bounds.southwest.latitude, -180.0), new LatLng(bounds.northeast.latitude, Math.nextDown(180.0)));
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    // 0 at the north edge of the world, 1 at the south edge.
    static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }
}
