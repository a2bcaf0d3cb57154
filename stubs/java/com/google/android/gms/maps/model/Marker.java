// Stand-in for Google Maps' Marker: a marker kept on a GoogleMap stand-in. a() / getPosition, setPosition; setIcon,
// a(boolean) = setDraggable and b() = showInfoWindow do nothing (nothing draws or reads them).
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;

    public Marker(MarkerOptions o) {
        position = o.position;
    }

    public LatLng a() { return position; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng p) { position = p; }
    public void setIcon(BitmapDescriptor d) { }
    public void a(boolean draggable) { }
    public void b() { }
}
