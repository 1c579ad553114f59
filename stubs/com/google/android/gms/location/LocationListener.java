/* Stand-in for Google Play services (not served here): only the members Taxitel Taxista calls. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
