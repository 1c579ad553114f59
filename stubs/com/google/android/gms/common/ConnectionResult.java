/* Stand-in for Google Play services (not served here): only the members Taxitel Taxista calls. */
package com.google.android.gms.common;

public class ConnectionResult {
}
