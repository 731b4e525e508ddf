// Stand-in for the Google Maps SDK type (its renderer lives in Google Play services, not available here); empty: only android-maps-utils' PolygonManager passes it on.
package com.google.android.gms.maps.model;

public final class PolygonOptions {
}
