// Stand-in for Google Maps' SupportMapFragment: an android.app.Fragment (the support-library stand-in's fragment manager
// is the framework one) whose view is a plain coloured FrameLayout, no renderer. getMap() answers this fragment's
// GoogleMap (kept markers, camera).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE5E3DF);
        return view;
    }

    public GoogleMap getMap() {
        if (map == null) map = new GoogleMap();
        return map;
    }
}
