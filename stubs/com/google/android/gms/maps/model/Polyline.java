/* Stand-in for Google Play services (not served here): only the members Taxitel Taxista calls. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

	private final List<Polyline> map;
	private final PolylineOptions options;

	/** Drawn on the map whose polylines are given; remove() takes it off. */
	public Polyline(List<Polyline> map, PolylineOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		map.remove(this);
	}

	public List<LatLng> getPoints() {
		return options.points;
	}

	public int getColor() {
		return options.color;
	}
}
