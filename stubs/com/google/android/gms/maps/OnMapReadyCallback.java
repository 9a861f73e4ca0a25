// Stand-in for Google Maps: told when a MapView's map is ready; the real service is not rebuilt.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
