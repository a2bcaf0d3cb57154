// Stand-in for Google Maps' GoogleMap, without a renderer: keeps the markers and polylines added to it, the camera
// position, the UI settings and the listeners (getMarkers/getPolylines/getOnMapClickListener for tests).
// moveCamera, animateCamera (both immediate; the camera-change listener is told on the main looper, as the map does
// after a move), clear, getUiSettings, setMyLocationEnabled, setOnMapClickListener (OnMapClickListener.onMapClick).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0));
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;

    public interface OnMapClickListener { void onMapClick(LatLng point); }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDragEnd(Marker marker);
        void onMarkerDrag(Marker marker);
    }

    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options);
        polylines.add(p);
        return p;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) { return new GroundOverlay(); }

    public void clear() { markers.clear(); polylines.clear(); }

    public void moveCamera(CameraUpdate update) {
        camera = update.change.apply(camera);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
        });
    }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public UiSettings getUiSettings() { return uiSettings; }
    public void setMyLocationEnabled(boolean enabled) { }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { }

    /** Also tells a new listener the current position once, on the main looper, as the map does once it is laid out. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraChangeListener == listener) listener.onCameraChange(camera);
        });
    }

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public OnMapClickListener getOnMapClickListener() { return mapClickListener; }
}
