/* Stand-in for Google Play services (not served here): only the members Taxitel Taxista calls. */
package com.google.android.gms.maps;

public final class UiSettings {

	/** There are no controls to show: nothing is rendered. */
	public void setZoomControlsEnabled(boolean enabled) {
	}
}
