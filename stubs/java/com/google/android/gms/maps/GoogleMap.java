/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which no registry serves here:
 * it draws nothing; it keeps where its camera points and the shapes put on it, so that they
 * can be read back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final UiSettings mUiSettings = new UiSettings();
    private final List<List<LatLng>> mShapes = new ArrayList<>();
    private CameraPosition mCameraPosition;

    GoogleMap() {
    }

    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** The shapes on the map, each a list of its points. */
    public List<List<LatLng>> getShapes() {
        return mShapes;
    }

    public void clear() {
        mShapes.clear();
    }
}
