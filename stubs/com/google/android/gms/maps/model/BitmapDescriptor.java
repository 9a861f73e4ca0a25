// Stand-in for Google Maps: a marker image, kept as its drawable resource id (0 for the default marker); the real service is not rebuilt.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
