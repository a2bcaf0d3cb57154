// Stand-in for Google Maps' BitmapDescriptor: what a marker or overlay image is made from (nothing reads it, so it
// keeps nothing).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
