// Stand-in for Google Maps' SupportMapFragment: shows a blank view in place of the rendered map
// and gives the GoogleMap stand-in that keeps what the app puts on it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        if (mMap == null) {
            mMap = new GoogleMap(getActivity());
        } else {
            mMap.resume();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (mMap != null) {
            mMap.stopMyLocation();
        }
        super.onDestroyView();
    }

    /**
     * Null until the fragment's view has been created.
     */
    public GoogleMap getMap() {
        return mMap;
    }
}
