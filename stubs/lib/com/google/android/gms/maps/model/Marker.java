// Stand-in for the Google Maps SDK type (its renderer lives in Google Play services, not available here).
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    // Transient, like the real Marker that only wraps a handle: models holding one stay plain JSON to Gson.
    private transient final GoogleMap map;
    private transient LatLng position;
    private transient String title;
    private transient String snippet;
    private transient BitmapDescriptor icon;
    private transient final float anchorU, anchorV;
    private transient float zIndex;
    private transient boolean visible = true;
    private transient boolean infoWindowShown;
    private transient View infoWindowView;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) hideInfoWindow();
    }

    // One info window at a time; an adapter supplies the view, otherwise a title or snippet is needed.
    public void showInfoWindow() {
        if (!visible || !map.getMarkers().contains(this)) return;
        for (Marker other : map.getMarkers()) other.hideInfoWindow();
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View view = adapter == null ? null : adapter.getInfoWindow(this);
        if (view == null && adapter != null) view = adapter.getInfoContents(this);
        infoWindowView = view;
        infoWindowShown = view != null || title != null || snippet != null;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindowView = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    // The view the InfoWindowAdapter gave for the shown info window (null for the default window).
    public View getInfoWindowView() {
        return infoWindowView;
    }

    public void remove() {
        hideInfoWindow();
        map.getMarkers().remove(this);
    }
}
