/* Stand-in for Google Play services (not served here): only the members Taxitel Taxista calls. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/** Hands its listeners the platform LocationManager's GPS updates. */
public class LocationClient {

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		// Calls onConnected at once, synchronously and with a null hint. The real LocationClient
		// connects asynchronously and reports onConnected later.
		callbacks.onConnected(null);
	}

	public void disconnect() {
		for (android.location.LocationListener listener : listeners.values())
			locationManager().removeUpdates(listener);
		listeners.clear();
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		android.location.LocationListener platformListener = listeners.get(listener);
		if (platformListener == null) {
			platformListener = listener::onLocationChanged;
			listeners.put(listener, platformListener);
		}
		locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
				platformListener, Looper.getMainLooper());
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
