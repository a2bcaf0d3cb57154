// Stand-in for Google Maps' Marker: a marker kept on a GoogleMap stand-in. a() / getPosition, setPosition, setIcon,
// a(boolean) = setDraggable, b() = showInfoWindow (one info window at a time on a map); getters for tests.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mapMarkers;
    private LatLng position;
    private BitmapDescriptor icon;
    private final String title, snippet;
    private boolean draggable, infoWindowShown;

    public Marker(MarkerOptions o, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        position = o.position; icon = o.icon; title = o.title; snippet = o.snippet;
    }

    public LatLng a() { return position; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng p) { position = p; }
    public void setIcon(BitmapDescriptor d) { icon = d; }
    public void a(boolean draggable) { this.draggable = draggable; }
    public void b() {
        for (Marker m : mapMarkers) m.infoWindowShown = false;
        infoWindowShown = true;
    }

    public BitmapDescriptor getIcon() { return icon; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public boolean isDraggable() { return draggable; }
    public boolean isInfoWindowShown() { return infoWindowShown; }
}
