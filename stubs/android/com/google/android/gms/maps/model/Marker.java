// Stand-in for Google Maps' Marker (the real library cannot be had here): a marker on the map
// whose position changes when the user drags it.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final boolean draggable;

    /**
     * Made by GoogleMap.addMarker; the real library hides its constructor.
     */
    public Marker(LatLng position, boolean draggable) {
        this.position = position;
        this.draggable = draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isDraggable() {
        return draggable;
    }
}
