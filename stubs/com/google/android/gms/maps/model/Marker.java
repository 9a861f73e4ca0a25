// Stand-in for Google Maps: a marker on the map; its info window is the View the map's InfoWindowAdapter gives, kept but not drawn; the real service is not rebuilt.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private Object tag;
    private boolean visible = true;
    private View infoWindowView;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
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

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        hideInfoWindow();
        map.getMarkers().remove(this);
    }

    /**
     * As on Google Maps: one info window at a time; the adapter's getInfoWindow first, then its
     * getInfoContents; with neither, the default window, which needs a title.
     */
    public void showInfoWindow() {
        for (Marker other : map.getMarkers()) {
            if (other != this) other.hideInfoWindow();
        }
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View view = adapter == null ? null : adapter.getInfoWindow(this);
        if (view == null && adapter != null) view = adapter.getInfoContents(this);
        infoWindowView = view;
        infoWindowShown = view != null || title != null;
    }

    public void hideInfoWindow() {
        infoWindowView = null;
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** The View the InfoWindowAdapter gave for the shown info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}
