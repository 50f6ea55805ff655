// Stand-in for Google Maps' OnMapReadyCallback (the real library cannot be had here): told when a
// SupportMapFragment's map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
