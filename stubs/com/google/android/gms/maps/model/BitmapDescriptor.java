// Stand-in for Google Maps' marker image handle (Play services are not here); it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
