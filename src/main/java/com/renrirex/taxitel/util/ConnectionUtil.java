package com.renrirex.taxitel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class ConnectionUtil {

	private static RequestQueue requestQueue;

	public static boolean isOnline(ConnectivityManager cm) {
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/* Una sola cola para toda la app: cada cola nueva arranca sus propios hilos, que nadie detiene */
	public static synchronized RequestQueue getRequestQueue(Context context) {
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		return requestQueue;
	}
}
