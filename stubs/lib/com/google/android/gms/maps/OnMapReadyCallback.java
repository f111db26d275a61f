// Stand-in for play-services-maps (Google Play services / Firebase can't run here): called once the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
