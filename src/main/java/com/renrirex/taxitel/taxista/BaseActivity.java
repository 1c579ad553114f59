/*
 * Shared helpers for FragmentActivity screens: unlocking and waking the screen, checking
 * connectivity through ConnectionUtil, and showing short toasts from a resource id or a string.
 * The class holds no state.
 */
package com.renrirex.taxitel.taxista;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.renrirex.taxitel.util.ConnectionUtil;

public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Evita que se bloque el dispositivo, apagando la pantalla
	 * */
    protected void preventLockScreen(){
        KeyguardManager.KeyguardLock kl;
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("My_App");
        // The KeyguardLock is held only in a local variable, so nothing in this class re-enables
        // the keyguard afterwards.
        kl.disableKeyguard();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. Releasing at once makes this a
        // one-time wake and does not keep the screen on.
        PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK), "My_App");
        wl.acquire();
        wl.release();
    }

    protected boolean hasInternetConnection(){
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	return ConnectionUtil.isOnline(cm);
    }
    
    protected void showToast(int resId){
    	Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
    
    protected void showToastString(String message){
    	Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

}
