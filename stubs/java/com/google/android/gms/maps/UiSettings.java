/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which no registry serves here:
 * the map's controls, which the stand-in does not draw.
 */
package com.google.android.gms.maps;

public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
