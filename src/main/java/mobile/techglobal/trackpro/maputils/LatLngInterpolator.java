/*
 * Computes the point a given fraction of the way between two coordinates, for stepping a position
 * between fixes. Linear blends latitude and longitude separately. LinearFixed does the same but
 * wraps the longitude gap so the path crosses the 180th meridian when that is shorter. Spherical
 * follows the great circle using spherical linear interpolation. In each, fraction 0 gives a and 1
 * gives b, except that Spherical returns the start point when the two points coincide or are
 * antipodal.
 */
package mobile.techglobal.trackpro.maputils;

import com.google.android.gms.maps.model.LatLng;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

public interface LatLngInterpolator {
    /**
     * fraction runs from 0 at a to 1 at b; in the linear variants, values outside that range
     * extrapolate along the same line.
     */
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    public class Linear implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // Per-axis blend. For longitudes 170 and -170 this travels the long way, through 0.
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    public class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;

            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180) {
                // Example: a = 170 and b = -170 give a delta of -340, which shifts to +20.
                // Fraction 0.5 then yields 180 rather than 0, and fraction 1 yields 190, which
                // LatLng normalises to -170.
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    public class Spherical implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            double fromLat = toRadians(from.latitude);
            double fromLng = toRadians(from.longitude);
            double toLat = toRadians(to.latitude);
            double toLng = toRadians(to.longitude);

            double cosFromLat = cos(fromLat);
            double cosToLat = cos(toLat);
            // Central angle in radians between the points on a unit sphere.
            double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
            double sinAngle = sin(angle);
            // A near-zero sine means the points coincide or are antipodal. The weights below
            // divide by this sine, and antipodal points have no single great circle, so the start
            // point is returned.
            if (sinAngle < 1E-6) {
                return from;
            }

            // Slerp weights: fraction 0 gives a = 1 and b = 0, and fraction 0.5 gives both as
            // sin(angle/2)/sin(angle).
            double a = sin((1 - fraction) * angle) / sinAngle;
            double b = sin(fraction * angle) / sinAngle;

            // Weighted sum of the two points as 3D unit vectors; atan2 turns the result back into
            // latitude and longitude.
            double x = a * cosFromLat * cos(fromLng) + b * cosToLat * cos(toLng);
            double y = a * cosFromLat * sin(fromLng) + b * cosToLat * sin(toLng);
            double z = a * sin(fromLat) + b * sin(toLat);

            double lat = atan2(z, sqrt(x * x + y * y));
            double lng = atan2(y, x);
            return new LatLng(toDegrees(lat), toDegrees(lng));
        }

        /**
         * Haversine form, 2*asin(sqrt(sin²(dLat/2) + cos·cos·sin²(dLng/2))), giving the angle in
         * radians.
         */
        private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
            double dLat = fromLat - toLat;
            double dLng = fromLng - toLng;
            return 2 * asin(sqrt(pow(sin(dLat / 2), 2) + cos(fromLat) * cos(toLat) * pow(sin(dLng / 2), 2)));
        }
    }
}
