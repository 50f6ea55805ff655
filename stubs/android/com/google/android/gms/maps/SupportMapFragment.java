// Stand-in for Google Maps' SupportMapFragment (the real library cannot be had here): a support
// Fragment whose view is a plain MapCanvasView showing its GoogleMap's markers, not a map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    public SupportMapFragment() {
    }

    /**
     * Calls back once the fragment's view exists: right away if it already does, otherwise when
     * it is created.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            callback.onMapReady(map);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapCanvasView view = new MapCanvasView(inflater.getContext(), map);
        map.view = view;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Copied first, as a callback may ask for the map again.
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }

    @Override
    public void onDestroyView() {
        map.view = null;
        super.onDestroyView();
    }
}
