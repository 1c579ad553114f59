/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread. Only regular messages
 * are acted on, and only while SPTaxista holds a driver id. When the "op" extra is
 * "mensaje_recibido", all extras are re-sent as an ordered broadcast with action MENSAJE_RECIBIDO,
 * and a notification with the sirena sound is posted. Send-error and deleted types do nothing, and
 * neither does an intent with empty extras.
 */
package com.renrirex.taxitel.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renrirex.taxitel.taxista.R;
import com.renrirex.taxitel.util.SPTaxista;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	/**
	 * The action that receivers register for to get forwarded messages; the broadcast carries
	 * every extra of the incoming message.
	 */
	public static final String MENSAJE_RECIBIDO = "MENSAJERE_RECIBIDO";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			// Filtrando los mensajes actuales
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// A stored driver id is the precondition: without one, messages are dropped with
				// no broadcast and no notification.
				if (SPTaxista.getIdConductor(this) != null) {

					Log.d("debugg", "Notificacion recibida: " + extras.toString());

					// Only the op value "mensaje_recibido" is handled; any other op is ignored.
					if (extras.getString("op").equals("mensaje_recibido")) {
						// Creando intent que sera mandada a traves de un
						// broadcast
						Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(MENSAJE_RECIBIDO);
						broadCastIntent.putExtras(extras);

						// Enviando la notificacion para que los componentes de
						// la aplicacion lo reciban
						sendOrderedBroadcast(broadCastIntent, null,
								new BroadcastReceiver() {

									@Override
									public void onReceive(Context context,
											Intent intent) {

										if (getResultCode() != Activity.RESULT_OK) {
										}

									}
								}, null, Activity.RESULT_OK, null, null);

						// The notification sets only a small icon and a sound, with no title or
						// text.
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
								this);
						mBuilder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm);
						// The sound URI is built from the package name plus the raw resource id of
						// sirena.
						mBuilder.setSound(Uri.parse("android.resource://com.renrirex.taxitel.taxista/"+R.raw.sirena));
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						// The fixed id 1 means each new message replaces the previous notification
						// instead of adding another.
						mNotificationManager.notify(1, mBuilder.build());
					}
				}
			}

		}

	}
}
