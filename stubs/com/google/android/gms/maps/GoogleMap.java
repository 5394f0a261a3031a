// Stand-in for Google Maps' GoogleMap: nothing is drawn; it keeps the camera, markers and
// listeners, and reports camera moves (calls and drags on the map view) to the idle listener.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayList<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private OnCameraIdleListener onCameraIdleListener;
    View myLocationButton;

    GoogleMap() {
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target != null ? update.target : cameraPosition.target,
                Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom);
        main.post(this::cameraIdle);
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps straight to the target with no animation, unlike Google Maps, which moves the
        // camera there over time.
        moveCamera(update);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked here, unlike Google Maps, which throws a
        // SecurityException when it is missing.
        myLocationEnabled = enabled;
        if (myLocationButton != null) myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** A drag on the map view by (dx, dy) pixels moves the camera target the other way. */
    void scrollBy(float dx, float dy, float density) {
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, cameraPosition.zoom) * density);
        LatLng t = cameraPosition.target;
        double latitude = Math.max(-85.0, Math.min(85.0, t.latitude + dy * degreesPerPixel));
        cameraPosition = new CameraPosition(new LatLng(latitude, t.longitude - dx * degreesPerPixel), cameraPosition.zoom);
    }

    void cameraIdle() {
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }
}
