// Stand-in for the Google Maps SDK type (its renderer lives in Google Play services, not available here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(p -> cameraPosition);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(p -> new CameraPosition(latLng, p.camera.zoom, p.camera.tilt, p.camera.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(p -> new CameraPosition(latLng, zoom, p.camera.tilt, p.camera.bearing));
    }

    // The largest zoom that fits the bounds inside the view less the padding, north up, no tilt.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(p -> {
            double lngSpan = ((bounds.northeast.longitude - bounds.southwest.longitude) % 360.0 + 360.0) % 360.0 / 360.0;
            double north = Projection.mercatorY(bounds.northeast.latitude), south = Projection.mercatorY(bounds.southwest.latitude);
            double tile = 256.0 * p.density;
            double scale = Math.min(Math.max(1, p.width - 2 * padding) / (lngSpan * tile), Math.max(1, p.height - 2 * padding) / ((south - north) * tile));
            LatLng center = new LatLng(Projection.latitude((north + south) / 2.0), bounds.southwest.longitude + lngSpan * 180.0);
            return new CameraPosition(center, (float) (Math.log(scale) / Math.log(2.0)), 0f, 0f);
        });
    }
}
