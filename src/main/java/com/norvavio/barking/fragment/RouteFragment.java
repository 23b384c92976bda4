/*
 * Shows a bar, given by name, latitude and longitude in the arguments, as a marker on a map and
 * routes the device's location to it. Each location fix asks RouteUtil for a route to the bar;
 * onSuccess clears the map, draws the route, puts the marker back and fits the camera to the
 * route, while onFailure shows a toast.
 */
package com.norvavio.barking.fragment;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

import com.norvavio.barking.R;
import com.norvavio.barking.utils.DebugUtil;
import com.norvavio.barking.utils.GeneralUtil;
import com.norvavio.barking.utils.RouteUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class RouteFragment extends SupportMapFragment implements GoogleMap.OnMyLocationChangeListener, RouteUtil.ResponseCallback {

	/**
	 * One RouteUtil per fragment; each location change sends it a new request.
	 */
	private RouteUtil mRouteUtil = new RouteUtil();
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getArguments().getString("name"));
		
		GoogleMap map = getMap();
		// If no map is available, nothing is drawn and no location listener is set, so no route is
		// ever requested.
		if (map != null) {
			map.setMyLocationEnabled(true); 
			map.setOnMyLocationChangeListener(this);
			
			LatLng location = getBarLocation();
		    map.addMarker(getMark(location));
		    
	        map.moveCamera(CameraUpdateFactory.newLatLng(location));
	        // The camera is first centred on the bar, then zoomed to level 15.
	        map.animateCamera(CameraUpdateFactory.zoomTo(15));
		}
		GeneralUtil.sendTrack(getActivity(), R.string.tr_map);
	}
	
	public static RouteFragment newInstance(String name, double latitude, double longitude) {
		RouteFragment fragment = new RouteFragment();
		Bundle b = new Bundle();
		b.putString("name", name);
		b.putDouble("lat", latitude);
		b.putDouble("lng", longitude);
		fragment.setArguments(b);
		return fragment;
	}
	
	private static MarkerOptions getMark(LatLng location) {
		MarkerOptions mark = new MarkerOptions();
		mark.position(location);
		return mark;
	}

	private LatLng getBarLocation() {
		return new LatLng(getArguments().getDouble("lat"), getArguments().getDouble("lng"));
	}
	
	@Override
	public void onMyLocationChange(Location location) {
		// Any failure while starting a route request is logged, so a bad fix does not stop later
		// updates.
		try {
			LatLng userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			LatLng barLatLng = getBarLocation();
			
			mRouteUtil.traceRoute(userLatLng, barLatLng, this);
		} catch (Exception e) {
			DebugUtil.log(e);
		}
	}
	
	/**
	 * Centers the camera on the bounds of the given points.
	 */
	private void centerCamera(List<LatLng> points) {
		LatLngBounds.Builder b = new LatLngBounds.Builder();
		for (LatLng l : points) {
			b.include(l);
		}
		// Keeps 100 px of padding around the route's bounds; an empty point list makes build()
		// throw, and onSuccess's catch logs it.
		getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 100));
	}

    @Override
    public void onSuccess(List<LatLng> points) {
        try {
            PolylineOptions poly = new PolylineOptions();
            poly.addAll(points);
            poly.color(Color.BLUE); 
            poly.width(5);
            poly.geodesic(true);
            
            // Clearing also removes the bar marker, so the marker is added again after the new
            // line.
            getMap().clear();
            getMap().addPolyline(poly);
            getMap().addMarker(getMark(getBarLocation()));
            centerCamera(points);
        } catch (Exception e) {
            DebugUtil.log(e);
        }
    }

    @Override
    public void onFailure() {
		// The route can fail after the screen has gone.
		if (!isAdded()) return;
		Toast.makeText(getActivity(), getString(R.string.error_text), Toast.LENGTH_LONG).show();
    }
}
