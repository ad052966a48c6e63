// Stand-in for Google Maps' CameraUpdate: a change of the camera's target (null for a zoom alone,
// which leaves the target as it is).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
