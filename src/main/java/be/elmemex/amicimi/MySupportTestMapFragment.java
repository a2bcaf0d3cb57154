/*
 * Wraps the map view created by SupportMapFragment in a StartTouchLayout. The wrapper is returned
 * to the framework, while getView() still returns the inner map view.
 */
package be.elmemex.amicimi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class MySupportTestMapFragment extends SupportMapFragment {
    public StartTouchLayout testMapContainer;
    public View mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater,container,savedInstanceState);
        testMapContainer = new StartTouchLayout(getActivity());
        testMapContainer.addView(mapView);
        return testMapContainer;
    }

    /**
     * Returns the unwrapped map view, so callers reach the map rather than its wrapper; it is null
     * before onCreateView has run.
     */
    @Override
    public View getView() {
        return mapView;
    }
}
