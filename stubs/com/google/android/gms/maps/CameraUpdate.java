// Stand-in for Google Maps: a camera move; the real service is not rebuilt.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    /** zoom NaN keeps the current zoom; with bounds, the camera goes to their centre. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    CameraPosition applyTo(CameraPosition current) {
        LatLng newTarget = bounds != null ? bounds.getCenter() : target;
        return CameraPosition.fromLatLngZoom(newTarget, Float.isNaN(zoom) ? current.zoom : zoom);
    }
}
