/*
 * Base for activities that track location with the Play services LocationClient, passing itself as
 * the location listener and the connection callbacks. Subclasses call setUpLocationClientIfNeeded
 * to create the client once and use REQUEST for the update settings. localizar fills
 * latitudVaria/longitudVaria from the last known position. The class also shares connectivity,
 * keep-screen-on and toast helpers.
 */
package com.renrirex.taxitel.taxista;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.renrirex.taxitel.util.ConnectionUtil;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public abstract class BaseActivityServicios extends FragmentActivity
implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	protected LocationClient mLocationClient;
	/**
	 * Zero stands for "no position yet": localizar looks a position up only while either
	 * coordinate is still 0.
	 */
	protected double latitudVaria = 0;
	protected double longitudVaria = 0;
	
	protected void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			// Built from the application context and created only on the first call; later calls
			// reuse it.
			mLocationClient = new LocationClient(getApplicationContext(), this, this);
		}
	}
	
	protected void localizar( String TAG ) {
		if (latitudVaria == 0 || longitudVaria == 0) {
		 	// Get the location manager
		    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
	    	Criteria criteria = new Criteria();
		    criteria.setAccuracy(Criteria.ACCURACY_FINE);
		    criteria.setAltitudeRequired(true);
		    //Here you can set other criterial if you refine the GPS accuracy
		    String provider = lm.getBestProvider(criteria, true);
		    Location location = provider == null ? null : lm.getLastKnownLocation(provider);

		    if ( location != null ) {
		    	latitudVaria = location.getLatitude();
		    	longitudVaria = location.getLongitude();
		    	Log.d(TAG, "Posicion encontrada");
		    }
		    else {
		    	// Without a last known fix, fixed nonzero fallback coordinates are stored, so
		    	// later calls to localizar skip the lookup.
		    	latitudVaria = -12.0123456789;
		    	longitudVaria = -77.0987654321;
		    	Log.d(TAG, "Posicion no encontrada");
		    }
		}
	}
    
    protected boolean hasInternetConnection(){
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	return ConnectionUtil.isOnline(cm);
    }

    /**
     * Evita que se bloque el dispositivo, apagando la pantalla
     * */
    protected void unLockScreenCPU(){
        // FLAG_KEEP_SCREEN_ON keeps the screen on while this window is showing; the wake lock
        // below only wakes it once.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK), "My_App");
        wl.acquire();
        wl.release();
    }

    protected void showToast(int resId){
    	Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
    
    protected void showToastString(String message){
    	Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Shared by all subclasses: updates every 10000 ms, never faster than 6000 ms, at
	 * high-accuracy priority.
	 */
	protected static final LocationRequest REQUEST = LocationRequest.create().setInterval(10000)
			.setFastestInterval(6000)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
}
