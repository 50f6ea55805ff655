// Stand-in for Google Maps' BitmapDescriptor (the real library cannot be had here): names the
// drawable resource a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Not in the real library: lets the stand-in map view load the icon.
     */
    public int getResourceId() {
        return resourceId;
    }
}
