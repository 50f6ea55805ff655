// Stand-in for Google Maps' CameraUpdate (the real library cannot be had here): where
// GoogleMap.moveCamera puts the camera and at what zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
