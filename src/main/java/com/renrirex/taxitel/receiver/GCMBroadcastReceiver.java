package com.renrirex.taxitel.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.renrirex.taxitel.gcm.GcmIntentService;

/*
 * Recibe los push de GCM: GCMMessageHandler publica la notificacion (y libera
 * el wake lock) y GcmIntentService avisa a la pantalla abierta
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, new Intent(intent).setClass(context, GCMMessageHandler.class));
		context.startService(new Intent(intent).setClass(context, GcmIntentService.class));
	}
}
