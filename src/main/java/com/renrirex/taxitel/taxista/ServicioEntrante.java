/*
 * Shows a driver an incoming service request and drives its three possible outcomes: accept,
 * reject, or timeout. onCreate wakes the screen, plays the default ringtone and fills the views
 * from SPCliente preferences. It then starts two handler loops: one polls the server every 6 s for
 * a client cancellation, the other fires once after 80 s to report a timeout. Accept, reject and
 * timeout each POST the driver id and the latest coordinates from onLocationChanged through
 * Volley. On success the activity replaces itself with the next screen using a cleared task, and
 * onDestroy stops both loops and the ringtone.
 */
package com.renrirex.taxitel.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renrirex.taxitel.util.ConnectionUtil;
import com.renrirex.taxitel.util.DialogoAceptarSolicitud;
import com.renrirex.taxitel.util.Dialogs;
import com.renrirex.taxitel.util.SPCliente;
import com.renrirex.taxitel.util.SPTaxista;
import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicioEntrante extends BaseActivityServicios {
	private TextView lblTipoServicioEntrante;
	private TextView txtNombre;
	private TextView txtOrigen;
	private TextView txtReferenciaOrigen;
	private Ringtone ringtone;
	private Uri notification;
	private Button btnAceptar;
	private Button btnRechazar;
	private Button btnVerMapaEntrante;
	/**
	 * Holds the last parsed reply from the accept and state-change calls; the cancellation poll
	 * parses into its own field, so its replies never overwrite these.
	 */
	private JSONObject jsonObjectResponse = null;
	private JSONObject jsonObjectResponseCancelar = null;
	private ProgressDialog pDialog;
	private String idConductor;
	/**
	 * Acceptance window in milliseconds: 80 s after onCreate, tiempoaceptacion reports state 3.
	 */
	private static final int TIMEOUT = 80000;
	/**
	 * Pause in milliseconds between cancellation polls, so a poll starts every 6 s whether or not
	 * the previous reply has arrived.
	 */
	private static final int TIMEOUT_CANCELACION = 6000;
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MENSAJE = "mensaje";
	private Handler mHandler = new Handler();
	private Handler mHandlerCancelacion = new Handler();
	/**
	 * Kept so the repeating poll shows at most one no-connection dialog while offline, instead of
	 * a new one every 6 s.
	 */
	private AlertDialog dialogoSinConexion;
	private final String TAG = getClass().getSimpleName();

	/**
	 * Forwards each MENSAJERE_RECIBIDO broadcast to MensajeRecibido with its mensaje and
	 * flag_respuesta extras; it only receives between onResume and onPause.
	 */
	BroadcastReceiver BR = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent received) {
			String mensaje = received.getStringExtra("mensaje");
			String flag_respuesta = received.getStringExtra("flag_respuesta");

			Intent intent = new Intent(getApplicationContext(),
					MensajeRecibido.class);
			// NEW_TASK is required because the start comes from the application context, and
			// SINGLE_TOP reuses an instance already on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("mensaje", mensaje);
			intent.putExtra("flag_respuesta", flag_respuesta);
			startActivity(intent);
		}
	};

	// Cuando cancele cliente
	private Runnable cancelacion = new Runnable() {
		@Override
		public void run() {
			consultarCancelacion();
			// Clearing pending copies before reposting keeps exactly one scheduled poll, so the
			// loop cannot multiply if run is posted from elsewhere. It repeats until onDestroy
			// removes it.
			mHandlerCancelacion.removeCallbacks(cancelacion);
			mHandlerCancelacion.postDelayed(cancelacion, TIMEOUT_CANCELACION);
		}
	};

	// Cuando agote tiempo de aceptación
	private Runnable tiempoaceptacion = new Runnable() {
		@Override
		public void run() {
			// State 3 is the timeout case, which shows msj_tiempo_agotado; the runnable is never
			// reposted, so it acts once.
			cambiarEstadoSolicitud(3);
			mHandler.removeCallbacks(tiempoaceptacion);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servicio_entrante);
		Log.d(TAG, "onCreate");
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("...");
		pDialog.setCancelable(false);

		btnAceptar = (Button) findViewById(R.id.btnAceptar);
		btnRechazar = (Button) findViewById(R.id.btnRechazar);
		btnVerMapaEntrante = (Button) findViewById(R.id.btnVerMapaEntrante);
		txtNombre = (TextView) findViewById(R.id.txtNombre);
		txtOrigen = (TextView) findViewById(R.id.txtOrigen);
		txtReferenciaOrigen = (TextView) findViewById(R.id.txtReferenciaOrigen);
		lblTipoServicioEntrante = (TextView) findViewById(R.id.lblTipoServicioEntrante);

		unLockScreenCPU();
		// cargarDatos must run before any request because getParams reads idConductor.
		cargarDatos();
		cargarDatosWidgets();
		sonarRingtone();

		// A zero delay makes the first cancellation poll run as soon as the main looper is free,
		// before the first 6 s pause.
		mHandlerCancelacion.postDelayed(cancelacion, 0);
		mHandler.postDelayed(tiempoaceptacion, TIMEOUT);

		btnAceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For a reservation ("1") the request is accepted at once with an arrival time of
				// 5. Otherwise DialogoAceptarSolicitud is shown and receives this activity.
				if (SPCliente.getReserva(getApplicationContext()).equals("1")) {
					aceptarSolicitud(5);
				} else {

					DialogoAceptarSolicitud enviarMensaje = new DialogoAceptarSolicitud(
							ServicioEntrante.this, ServicioEntrante.this);
					enviarMensaje.getWindow().setBackgroundDrawable(
							new ColorDrawable(android.graphics.Color.TRANSPARENT));
					enviarMensaje.show();

					Log.d(TAG, "Tiempo de llegada...");
				}
			}
		});

		btnRechazar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// State 4 is the driver's rejection.
				cambiarEstadoSolicitud(4);
			}
		});

		btnVerMapaEntrante.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(R.string.msj_abriendo_mapa);
				Intent intent = new Intent(getApplicationContext(),
						ServicioEntranteMapa.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// From API 33, runtime receivers must declare export status; NOT_EXPORTED limits BR to
		// broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(BR, new IntentFilter("MENSAJERE_RECIBIDO"),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(BR, new IntentFilter("MENSAJERE_RECIBIDO"));
		}
		Log.d(TAG, "onResume");
		// The location client reconnects on each resume, and onConnected then subscribes to
		// updates.
		setUpLocationClientIfNeeded();
		mLocationClient.connect();
		localizar(TAG);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the views after the activity was stopped, since the client preferences may have
		// changed meanwhile.
		cargarDatosWidgets();
		Log.d(TAG, "onRestart");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so BR is never registered twice.
		unregisterReceiver(BR);
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Removing both runnables keeps polls and the timeout report from firing after the
		// activity is gone.
		mHandlerCancelacion.removeCallbacks(cancelacion);
		mHandler.removeCallbacks(tiempoaceptacion);
		stopRingtone();
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		super.onDestroy();
	}

	private void cargarDatos() {
		// Recuperamos las preferencias de usuario
		idConductor = SPTaxista.getIdConductor(this);
	}

	private void sonarRingtone() {
		this.notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALL);
		this.ringtone = RingtoneManager.getRingtone(getApplicationContext(),
				this.notification);

		if (!this.ringtone.isPlaying()) {
			this.ringtone.play();
		}

	}

	private void stopRingtone() {
		// Relies on sonarRingtone having set ringtone in onCreate.
		if (this.ringtone.isPlaying()) {
			this.ringtone.stop();
		}
	}

	private void cargarDatosWidgets() {
		txtNombre.setText(SPCliente.getNombre(getApplicationContext()));
		txtOrigen.setText(SPCliente.getOrigen(getApplicationContext()));
		txtReferenciaOrigen.setText(SPCliente
				.getOrigenRef(getApplicationContext()));

		// Reservations cannot be rejected, so the reject button is disabled for them.
		if (SPCliente.getReserva(getApplicationContext()).equals("1")) {
			lblTipoServicioEntrante.setText(R.string.lbl_reserva_entrante);
			btnRechazar.setEnabled(false);
		} else {
			lblTipoServicioEntrante.setText(R.string.lbl_servicio_entrante);
			btnRechazar.setEnabled(true);
		}

		Log.d("App", "cargarDatosWidgets");

		// For normal services the stored reference holds "origin / reference", for example "Av.
		// Central 12 / frente al parque". That value gives origin "Av. Central 12" and reference
		// "frente al parque". Text with no separator becomes the whole origin and leaves the
		// reference empty. Rerunning this from onRestart is harmless because the reference is
		// reloaded from preferences first.
		if (SPCliente.getReserva(getApplicationContext()).equals("0")) {
			// La referencia trae "origen / referencia"
			final String[] SplitWords = txtReferenciaOrigen.getText().toString()
					.split(" / ");

			// split drops trailing empty strings, so the length is 0 only when the text consists
			// solely of separators, such as " / ".
			if (SplitWords.length > 0) {
				txtOrigen.setText(SplitWords[0]);
			} else {
				txtOrigen.setText("");
				Log.v("ERROR  INDEX 0 OF BOUND ",
						"__________________________________________________________________________");
			}
			if (SplitWords.length > 1) {
				txtReferenciaOrigen.setText(SplitWords[1]);
			} else {
				txtReferenciaOrigen.setText("");
				Log.v("ERROR  INDEX 1 OF BOUND ",
						"__________________________________________________________________________");
			}
		}

	}

	@Override
	public void onLocationChanged(Location location) {
		// Keeps the last known fix in the inherited fields that the accept and state-change
		// requests send.
		if (location != null) {
			latitudVaria = location.getLatitude();
			longitudVaria = location.getLongitude();
			Log.d(TAG, latitudVaria + " " + longitudVaria);
		}
	}

	@Override
	public void onConnected(Bundle dataBundle) {

		// REQUEST is the location request defined in the base activity.
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	private void showProgressDialog() {
		pDialog.show();
	}

	private void hideProgressDialog() {
		if (pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	/**
	 * Sends the new request state (3 timeout, 4 reject). Any other value leaves the dialog message
	 * unchanged. When offline, only the exit dialog is shown. A "true" success clears the client
	 * preferences and opens ServicioEspera in a cleared task, so this screen cannot be returned
	 * to. Otherwise the server's mensaje is shown. Unparsable replies and network errors both give
	 * a connection-error toast.
	 */
	public void cambiarEstadoSolicitud(final int estado) {
		if (hasInternetConnection()) {
			if (estado == 3) {
				pDialog.setMessage(getResources().getString(
						R.string.msj_tiempo_agotado));
				showToast(R.string.msj_tiempo_agotado);
			} else if (estado == 4) {
				pDialog.setMessage(getResources().getString(
						R.string.msj_rechazando_solicitud));
			}

			showProgressDialog();
			String cambiarEstadoSolicitudUrl = "https://ws.example/taxitel-nuevo/ws/ws_cond_cambiarEstadoSolicitudServicio.php";
			RequestQueue queue = ConnectionUtil.getRequestQueue(this);
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					cambiarEstadoSolicitudUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							hideProgressDialog();
							try {
								jsonObjectResponse = new JSONObject(response);
								if (jsonObjectResponse.getString(TAG_SUCCESS)
										.equals("true")) {
									SPCliente
											.deleteSharedPreferences(ServicioEntrante.this);

									Intent intent = new Intent(
											getApplicationContext(),
											ServicioEspera.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
											| Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									Log.d(TAG,
											"Solicitud rechazada por timeout/conductor");
								} else {
									String mensaje = jsonObjectResponse
											.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG,
											"Solicitud no rechazada por timeout/conductor");
								}
								Log.d(TAG, response);
							} catch (JSONException e) {
								showToast(R.string.msj_error_conexion);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
							showToast(R.string.msj_error_conexion);
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("idConductor", idConductor);
					// Coordinates are sent as strings built by concatenation; they hold whatever
					// the base class had before the first fix.
					params.put("latitud", latitudVaria + "");
					params.put("longitud", longitudVaria + "");
					params.put("estadoSolicitud", "" + estado);
					return params;
				}
			};

			// A 45 s timeout with one retry; with multiplier 1.0, Volley doubles the timeout so
			// the retry may wait 90 s.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000,
					1, 1.0f));
			stringRequest.setShouldCache(false);
			queue.add(stringRequest);
		} else {
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
			builder.show();
		}
	}

	/**
	 * Asks whether the client cancelled the current service, identified by the stored idServicio.
	 * Parse and network errors are ignored, because the next poll follows 6 s later. On "true" it
	 * clears the client preferences and opens ServicioEspera with extra cancelar "0" in a cleared
	 * task.
	 */
	public void consultarCancelacion() {
		if (hasInternetConnection()) {
			String consultarCancelacionUrl = "https://ws.example/taxitel-nuevo/ws/ws_cond_consultarSiClienteCancelo.php";
			RequestQueue queue = ConnectionUtil.getRequestQueue(this);
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					consultarCancelacionUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								jsonObjectResponseCancelar = new JSONObject(
										response);
								if (jsonObjectResponseCancelar.getString(
										TAG_SUCCESS).equals("true")) {
									showToast(R.string.msj_servicio_cancelado);

									SPCliente.deleteSharedPreferences(ServicioEntrante.this);

									Intent intent = new Intent(
											getApplicationContext(),
											ServicioEspera.class);

									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
											| Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("cancelar", "0");
									startActivity(intent);

									Log.d(TAG, "Solicitud cancelada por cliente");
								} else {
									Log.d(TAG,
											"Solicitud no cancelada por cliente");
								}
								Log.d(TAG, response);
							} catch (JSONException e) {
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("idServicio",
							SPCliente.getIdServicio(ServicioEntrante.this));
					return params;
				}
			};

			// With a 45 s timeout and default retries while polling every 6 s, several polls can
			// be in flight at once.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			stringRequest.setShouldCache(false);
			queue.add(stringRequest);
		}else if (dialogoSinConexion == null || !dialogoSinConexion.isShowing()) {
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
			dialogoSinConexion = builder.show();
		}
	}

	/**
	 * Accepts the request with the given arrival time. On success it stores driver state "2"
	 * before opening ServicioIniciarFinalizarMapa in a cleared task. On failure the server's
	 * mensaje is shown, and network or parse errors give a connection-error toast.
	 */
	public void aceptarSolicitud(final int tiempo) {
		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(
					R.string.msj_aceptando_servicio));
			showProgressDialog();

			String aceptarSolicitudUrl = "https://ws.example/taxitel-nuevo/ws/ws_cond_aceptarSolicitudServicio.php";
			RequestQueue queue = ConnectionUtil.getRequestQueue(this);
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
					aceptarSolicitudUrl,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							hideProgressDialog();
							try {
								jsonObjectResponse = new JSONObject(response);
								if (jsonObjectResponse.getString(TAG_SUCCESS)
										.equals("true")) {
									Log.d(TAG, "Solicitud aceptada");
									SPTaxista.setEstadoSolicitud(
											ServicioEntrante.this, "2");
									Intent intent = new Intent(
											getApplicationContext(),
											ServicioIniciarFinalizarMapa.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
											| Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								} else {
									String mensaje = jsonObjectResponse
											.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Solicitud no aceptada");
								}
								Log.d(TAG, response);
							} catch (JSONException e) {
								showToast(R.string.msj_error_conexion);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
							showToast(R.string.msj_error_conexion);
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("idConductor", idConductor);
					params.put("latitud", latitudVaria + "");
					params.put("longitud", longitudVaria + "");
					params.put("tiempoLlegada", "" + tiempo);
					return params;
				}
			};

			stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000,
					1, 1.0f));
			stringRequest.setShouldCache(false);
			queue.add(stringRequest);
		} else {
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
			builder.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Consumes the first back press, so the driver cannot leave this screen with back;
			// only repeated key events reach super.
			if (event.getRepeatCount() == 0) {
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
