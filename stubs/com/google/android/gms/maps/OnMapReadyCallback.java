// Stand-in for Google Maps' map-ready callback (Play services are not here; see MapFragment).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
