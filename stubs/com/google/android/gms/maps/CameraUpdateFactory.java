/* Stand-in for Google Play services (not served here): only the members Taxitel Taxista calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position);
	}

	/** Centred on the bounds; with no renderer there is no zoom that fits them. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(new CameraPosition(bounds.getCenter(), 0));
	}
}
