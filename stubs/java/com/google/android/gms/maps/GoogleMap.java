// Stand-in for Google Maps' GoogleMap, without a renderer: keeps the markers and polylines added to it, the camera
// position, the UI settings and the listeners (getMarkers/getPolylines/getOnMapClickListener for tests).
// a(CameraUpdate) = moveCamera, b(CameraUpdate) = animateCamera (both immediate; the camera-change listener is told on
// the main looper, as the map does after a move), b() = clear, c() = getUiSettings, a(boolean) = setMyLocationEnabled,
// a(b_2) = setOnMapClickListener (b_2 = OnMapClickListener, a(LatLng) = onMapClick).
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
    private b_2 mapClickListener;
    private OnCameraChangeListener cameraChangeListener;

    public interface b_2 { void a(LatLng point); }

    /** a = onMarkerDragStart, c = onMarkerDrag, b = onMarkerDragEnd. */
    public interface OnMarkerDragListener {
        void a(Marker marker);
        void b(Marker marker);
        void c(Marker marker);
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

    public void b() { markers.clear(); polylines.clear(); }

    public void a(CameraUpdate update) {
        camera = update.change.apply(camera);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
        });
    }

    public void b(CameraUpdate update) { a(update); }

    public UiSettings c() { return uiSettings; }
    public void a(boolean enabled) { }
    public void a(b_2 listener) { mapClickListener = listener; }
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
    public b_2 getOnMapClickListener() { return mapClickListener; }
}
