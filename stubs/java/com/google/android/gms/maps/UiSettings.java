// Stand-in for Google Maps' UiSettings: setZoomControlsEnabled, setAllGesturesEnabled; no controls or gestures here, so
// both do nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) { }
    public void setAllGesturesEnabled(boolean enabled) { }
}
