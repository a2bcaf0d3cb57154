// Stand-in for Google Maps' Marker: a marker kept on a GoogleMap stand-in. getPosition, setPosition; setIcon,
// setDraggable and showInfoWindow do nothing (nothing draws or reads them).
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng p) { position = p; }
    public void setIcon(BitmapDescriptor d) { }
    public void setDraggable(boolean draggable) { }
    public void showInfoWindow() { }
}
