// Stand-in for Google Maps' UiSettings: a(boolean) = setZoomControlsEnabled, b(boolean) = setAllGesturesEnabled; no
// controls or gestures here, so both do nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void a(boolean enabled) { }
    public void b(boolean enabled) { }
}
