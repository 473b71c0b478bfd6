// Stand-in for a marker on a Google Map (Play services are not here; see GoogleMap). Equal only
// to itself, so it works as a map key.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final MarkerOptions options;

    /** Made by GoogleMap.addMarker. */
    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getTitle() { return options.getTitle(); }

    public String getSnippet() { return options.getSnippet(); }

    public LatLng getPosition() { return options.getPosition(); }

    @Override
    public String toString() { return "Marker " + id + " " + getTitle(); }
}
