// Stand-in for Google Maps' CameraUpdate: a change to apply to a camera position (made by CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change { CameraPosition apply(CameraPosition from); }
    final Change change;
    CameraUpdate(Change change) { this.change = change; }
}
