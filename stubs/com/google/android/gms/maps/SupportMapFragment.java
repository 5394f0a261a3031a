// Stand-in for Google Maps' SupportMapFragment: a plain surface (drag to pan) with the
// my-location button (id 2) beside the zoom controls (id 1), as the app looks them up.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private float lastX;
    private float lastY;

    public SupportMapFragment() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a plain coloured surface is made and no map tiles are drawn, unlike Google Maps.
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.rgb(229, 227, 223));
        // Only one-finger drags pan the camera; pinches and other gestures do nothing, unlike
        // Google Maps, which zooms on a pinch.
        root.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    map.scrollBy(event.getX() - lastX, event.getY() - lastY, v.getResources().getDisplayMetrics().density);
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    map.cameraIdle();
                    return true;
                default:
                    return true;
            }
        });

        RelativeLayout controls = new RelativeLayout(inflater.getContext());
        View zoomControls = new View(inflater.getContext());
        zoomControls.setId(1);
        zoomControls.setVisibility(View.GONE);
        controls.addView(zoomControls, new RelativeLayout.LayoutParams(0, 0));
        ImageView myLocationButton = new ImageView(inflater.getContext());
        myLocationButton.setId(2);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setVisibility(map.isMyLocationEnabled() ? View.VISIBLE : View.GONE);
        controls.addView(myLocationButton, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        map.myLocationButton = myLocationButton;
        root.addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }
}
