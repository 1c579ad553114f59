/*
 * Builds shared dialogs and toasts. dialogoSalir returns an unshown AlertDialog.Builder, so the
 * caller can adjust it and must call show itself.
 */
package com.renrirex.taxitel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.renrirex.taxitel.taxista.R;

public class Dialogs {
	
	public AlertDialog.Builder dialogoSalir(final Context activity){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dia_salir_titulo);
		builder.setMessage(R.string.dia_salir_mensaje);
		// The positive button opens the system Wi-Fi settings; the negative one opens the data
		// roaming settings screen.
		builder.setPositiveButton(R.string.dia_salir_wifi, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
		builder.setNegativeButton(R.string.dia_salir_datosmoviles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
			}
		});
		return builder;
		
	}
	
	/**
	 * Takes a string resource id, not text, and shows it briefly.
	 */
	protected void showToast(Context activity, int message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

}
