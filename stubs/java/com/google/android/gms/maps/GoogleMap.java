// Stand-in for Google Maps' GoogleMap: draws nothing; keeps the markers and the camera target it is
// given, and whether my-location is on, so they can be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public void clear() {
        markers.clear();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<MarkerOptions>(markers));
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }
}
