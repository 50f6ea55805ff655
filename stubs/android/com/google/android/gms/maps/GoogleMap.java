// Stand-in for Google Maps' GoogleMap (the real library cannot be had here): keeps the camera, the
// markers and the listeners that the SupportMapFragment's plain view draws and calls.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        /**
         * Returning false lets the map do its default: centre the camera on the marker.
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled;
    /**
     * Markers in the order added, each with its icon; later ones are drawn on top.
     */
    final Map<Marker, BitmapDescriptor> markers = new LinkedHashMap<>();
    LatLng cameraTarget = new LatLng(0, 0);
    float cameraZoom = 2;
    OnMarkerClickListener markerClickListener;
    OnMarkerDragListener markerDragListener;
    /**
     * The view showing this map, or null while the fragment has none.
     */
    View view;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        Marker marker = new Marker(options.getPosition(), options.isDraggable());
        markers.put(marker, options.getIcon());
        redraw();
        return marker;
    }

    void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }
}
