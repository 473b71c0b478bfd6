// Stand-in for Google Maps' marker image factory (Play services are not here); nothing is decoded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(); }
}
