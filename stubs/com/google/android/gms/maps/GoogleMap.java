// Stand-in for Google Maps' map object, which needs Play services to draw. Nothing is drawn: it
// keeps markers, camera, my-location flag, info-window adapter and click listener, and lets a test
// tap a marker's info window with clickInfoWindow.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private int nextMarkerId;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private boolean myLocationEnabled;
    private LatLng cameraTarget;
    private float cameraZoom;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker("m" + nextMarkerId++, options);
        markers.add(m);
        return m;
    }

    /** Removes every marker. */
    public void clear() { markers.clear(); }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.getTarget();
        cameraZoom = update.getZoom();
    }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    // Test hooks below.

    /** Copy of the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    public LatLng getCameraTarget() { return cameraTarget; }

    public float getCameraZoom() { return cameraZoom; }

    /**
     * Opens the marker's info window (the adapter's getInfoWindow, or getInfoContents when that
     * gives null) and taps it (the OnInfoWindowClickListener). Returns the window's view, null
     * without an adapter. Throws if the marker is not on the map.
     */
    public View clickInfoWindow(Marker marker) {
        if (!markers.contains(marker)) throw new IllegalArgumentException("Marker not on the map: " + marker);
        View shown = null;
        if (infoWindowAdapter != null) {
            shown = infoWindowAdapter.getInfoWindow(marker);
            if (shown == null) shown = infoWindowAdapter.getInfoContents(marker);
        }
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        return shown;
    }
}
