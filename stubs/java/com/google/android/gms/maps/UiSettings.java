// Stand-in for Google Maps' UiSettings: flags kept as set; a(boolean) = setZoomControlsEnabled,
// b(boolean) = setAllGesturesEnabled.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls = true, gestures = true;

    public void a(boolean enabled) { zoomControls = enabled; }
    public void b(boolean enabled) { gestures = enabled; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
    public boolean isScrollGesturesEnabled() { return gestures; }
}
