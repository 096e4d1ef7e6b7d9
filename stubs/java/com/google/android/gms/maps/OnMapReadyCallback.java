/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which no registry serves here:
 * the callback of MapView.getMapAsync.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
