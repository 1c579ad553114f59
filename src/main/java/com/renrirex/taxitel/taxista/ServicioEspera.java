/*
 * Holds a driver on a waiting screen and polls a web service every 12 seconds with the driver id
 * and current coordinates to ask whether a ride request is pending. When a poll answers "true", a
 * second POST fetches the ride details, writes them into the SPCliente preferences and opens
 * ServicioEntrante, finishing this screen. The inherited fields latitudVaria and longitudVaria are
 * filled by onLocationChanged and read both by the poll and by the "not available" request, which
 * returns to MenuTaxista on success. While the screen is resumed, broadcast messages are forwarded
 * to MensajeRecibido. A launch with a "cancelar" extra overlays a notice and loops a sound until
 * the driver accepts it.
 */
package com.renrirex.taxitel.taxista;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renrirex.taxitel.util.ConnectionUtil;
import com.renrirex.taxitel.util.Dialogs;
import com.renrirex.taxitel.util.SPCliente;
import com.renrirex.taxitel.util.SPTaxista;
import com.renrirex.taxitel.webservices.WebServices;
import com.google.android.gms.common.ConnectionResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicioEspera extends BaseActivityServicios {

    /**
     * Poll period in milliseconds, 12 * 1000 = 12000; used for the first delay in onCreate and for
     * every reschedule in loop12segundos.
     */
    private static final int INTERVAL = 12 * 1000;
    /**
     * Volley timeout per attempt; with DefaultRetryPolicy(TIME_OUT, 1, 1.0f) the single retry
     * waits 45000 + 45000 * 1.0 = 90000 ms.
     */
    private static final int TIME_OUT = 45000;
    private static final String URL_WS_SOLICITUD = "https://api.example/ws/ws_cond_consultarSiHaySolicitud.php";
    private static final String URL_WS_DETALLE_SOLICITUD = "https://api.example/ws/ws_cond_detalleServicio.php";
    private static final String URL_WS_CAMBIAR_DISPONIBILIDAD = "https://api.example/ws/ws_cond_cambiarEstadoNoDisponible.php";
    private ProgressDialog pDialog;
    private ImageView ivEnviarMensaje;
    private Button btnNoDisponible, btnVerMapa;
    /**
     * Read from SPTaxista in cargarDatosYBorrarSPCliente and sent as "idConductor" by all three
     * requests, so it must be loaded before the first poll fires.
     */
    private String idConductor;

    /**
     * Last parsed response of each request; each callback overwrites only its own field on the
     * main thread.
     */
    private JSONObject jsonObjectResponse = null;
    private JSONObject jsonObjectResponseSolicitud = null,
            jsonObjectResponseDetalleServicio = null;

    /**
     * Created during field initialisation on the UI thread, so loop12segundos runs on that thread
     * and may touch views and start tasks.
     */
    private Handler mHandler = new Handler();

    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MENSAJE = "mensaje";
    private static final String TAG_ID_SERVICIO = "idServicio",
            TAG_ORIGEN_NOMBRE = "origen", TAG_ORIGEN_LAT = "latOrigen",
            TAG_ORIGEN_LON = "lonOrigen", TAG_ORIGEN_REFERENCIA = "refOrigen",
            TAG_DESTINO_NOMBRE = "destino", TAG_DESTINO_LAT = "latDestino",
            TAG_DESTINO_LON = "lonDestino",
            TAG_DESTINO_REFERENCIA = "refDestino",
            TAG_ADICIONAL_AIRE = "aireAcond", TAG_TIPO = "tipo",
            TAG_DOC_PAGO = "docpago", TAG_COSTO = "costo",
            TAG_CORREO = "clienteCorreo", TAG_NOMBRE = "cliente",
            TAG_CELULAR = "clienteCelular", TAG_RESERVA = "reserva",
            TAG_TARIFA_VALOR = "tarifaValor",
            TAG_TARIFA_OPERACION = "tarifaOperacion";

    /**
     * Replaced by a fresh instance in stopSonido, so code must read the field each time rather
     * than keep a reference.
     */
    public MediaPlayer player = new MediaPlayer();
    private final String TAG = this.getClass().getSimpleName();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.servicio_espera);

	/*Establecer estado CONECTADO(1)*/
	SPTaxista.setEstado(getApplicationContext(), "1");
	
	Log.d(TAG, "onCreate");
	// One dialog shared by the detail and availability requests; its message is reset before each
	// show, and because it is not cancelable the driver waits until a response or error handler
	// hides it.
	pDialog = new ProgressDialog(this);
	pDialog.setMessage("...");
	pDialog.setCancelable(false);
	btnNoDisponible = (Button) findViewById(R.id.btnNoDisponible);
	btnVerMapa = (Button) findViewById(R.id.btnVerMapa);
	ivEnviarMensaje = (ImageView) findViewById(R.id.ivEnviarMensaje);

	unLockScreenCPU();
	// Must run before the first poll so idConductor is set; clearing SPCliente discards ride data
	// from an earlier service before new details are stored.
	cargarDatosYBorrarSPCliente();
	mostrarAvisoCancelado();
	// The first check runs 12 s after creation; until a location arrives each tick only shows a
	// toast.
	mHandler.postDelayed(loop12segundos, INTERVAL);
	btnNoDisponible.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		desactivarDisponibilidad();
	    }
	});
	btnVerMapa.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		showToast(R.string.msj_abriendo_mapa);
		startActivity(new Intent(getApplicationContext(),
			ServicioEsperaMapa.class));
		// Finishing replaces the waiting screen with the map screen instead of stacking both.
		finish();
	    }
	});
	ivEnviarMensaje.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View view) {
		Intent i = new Intent(ServicioEspera.this, MensajeEnvio.class);
		startActivity(i);
	    }
	});
    }

    @Override
    protected void onResume() {
	super.onResume();
	// Registered here and unregistered in onPause, so messages are only forwarded while this
	// screen is in front; the pair must stay balanced or unregisterReceiver throws
	// IllegalArgumentException.
	registerReceiver(BR, new IntentFilter("MENSAJERE_RECIBIDO"));
	Log.d(TAG, "onResume");
	setUpLocationClientIfNeeded();
	// Connected on every resume; location updates are requested only later, in onConnected.
	mLocationClient.connect();
	localizar(this.TAG);
    }

    @Override
    protected void onRestart() {
	super.onRestart();
	Log.d(TAG, "onRestart");
    }

    @Override
    public void onPause() {
	super.onPause();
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
	// Removing the pending runnable ends the polling loop; without it the handler would keep
	// rescheduling and polling after the activity is gone.
	mHandler.removeCallbacks(loop12segundos);
	if (mLocationClient != null) {
	    mLocationClient.disconnect();
	}
	// stopSonido stops and swaps the player only if it is playing; the release below then frees
	// whichever instance is current.
	stopSonido();
	player.release();
	super.onDestroy();
    }

    private void cargarDatosYBorrarSPCliente() {
	idConductor = SPTaxista.getIdConductor(this);
	SPCliente.deleteSharedPreferences(getApplicationContext());
    }

    @Override
    public void onLocationChanged(Location location) {
	// On a null location the previous coordinates stay; 0.0 in either one is read by the loop as
	// "no fix yet".
	if (location != null) {
	    latitudVaria = location.getLatitude();
	    longitudVaria = location.getLongitude();
	    Log.d(TAG, latitudVaria + " " + longitudVaria);
	}
    }

    @Override
    public void onConnected(Bundle connectionHint) {
	// Updates can only be requested once the client reports a connection.
	mLocationClient.requestLocationUpdates(REQUEST, this);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    private void showProgressDialog() {
	pDialog.show();
    }

    private void hideProgressDialog() {
	// The guard makes repeated calls harmless; the detail response handler can call this twice for
	// one response.
	if (pDialog.isShowing()) {
	    pDialog.dismiss();
	}
    }

    /**
     * Blocking HTTP call, run from consultarSolicitud.doInBackground. Doubles are sent as their
     * string form, e.g. "" + -12.05 gives "-12.05". On ClientProtocolException or IOException it
     * returns null, onPostExecute then skips parsing, and the next tick simply tries again.
     */
    private String consultarSolicitudWS() {
	List<NameValuePair> parametros = new ArrayList<NameValuePair>(3);
	parametros.add(new BasicNameValuePair("idConductor", idConductor));
	parametros.add(new BasicNameValuePair("latitud", "" + latitudVaria));
	parametros.add(new BasicNameValuePair("longitud", "" + longitudVaria));
	String resultado = null;
	try {
	    resultado = WebServices.Servicio_http(URL_WS_SOLICITUD, parametros,
		    null);
	} catch (ClientProtocolException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return resultado;
    }

    private void consultarDetallesServicio() {
	// Without connectivity no request is sent and the exit dialog from Dialogs is shown instead.
	if (hasInternetConnection()) {
	    pDialog.setMessage(getResources().getString(
		    R.string.msj_detalles_servicio));
	    showProgressDialog();
	    RequestQueue queue = ConnectionUtil.getRequestQueue(this);
	    StringRequest request = new StringRequest(Method.POST,
		    URL_WS_DETALLE_SOLICITUD, new Listener<String>() {

			@Override
			public void onResponse(String response) {
			    try {
				jsonObjectResponseDetalleServicio = new JSONObject(
					response);
				String success = jsonObjectResponseDetalleServicio
					.getString(TAG_SUCCESS);
				// Compared as text: any value other than "true" takes the message branch, which
				// itself needs a "mensaje" key.
				if (success.equals("true")) {
				    // getString throws JSONException if any of these keys is missing; then nothing
				    // is stored, the connection-error toast shows, and the screen stays with
				    // polling still running.
				    String idServicio = jsonObjectResponseDetalleServicio
					    .getString(TAG_ID_SERVICIO), origen = jsonObjectResponseDetalleServicio
					    .getString(TAG_ORIGEN_NOMBRE), origenLat = jsonObjectResponseDetalleServicio
					    .getString(TAG_ORIGEN_LAT), origenLon = jsonObjectResponseDetalleServicio
					    .getString(TAG_ORIGEN_LON), origenRef = jsonObjectResponseDetalleServicio
					    .getString(TAG_ORIGEN_REFERENCIA), destino = jsonObjectResponseDetalleServicio
					    .getString(TAG_DESTINO_NOMBRE), destinoLat = jsonObjectResponseDetalleServicio
					    .getString(TAG_DESTINO_LAT), destinoLon = jsonObjectResponseDetalleServicio
					    .getString(TAG_DESTINO_LON), destinoRef = jsonObjectResponseDetalleServicio
					    .getString(TAG_DESTINO_REFERENCIA), adicionalAire = jsonObjectResponseDetalleServicio
					    .getString(TAG_ADICIONAL_AIRE), tipo = jsonObjectResponseDetalleServicio
					    .getString(TAG_TIPO), docPago = jsonObjectResponseDetalleServicio
					    .getString(TAG_DOC_PAGO), costo = jsonObjectResponseDetalleServicio
					    .getString(TAG_COSTO), correo = jsonObjectResponseDetalleServicio
					    .getString(TAG_CORREO), nombre = jsonObjectResponseDetalleServicio
					    .getString(TAG_NOMBRE), celular = jsonObjectResponseDetalleServicio
					    .getString(TAG_CELULAR), reserva = jsonObjectResponseDetalleServicio
					    .getString(TAG_RESERVA), tarifaValor = jsonObjectResponseDetalleServicio
					    .getString(TAG_TARIFA_VALOR), tarifaOperacion = jsonObjectResponseDetalleServicio
					    .getString(TAG_TARIFA_OPERACION);
				    // Details are persisted before launching ServicioEntrante so they outlive this
				    // activity, which finishes right after.
				    SPCliente(idServicio, origen, origenLat,
					    origenLon, origenRef, destino,
					    destinoLat, destinoLon, destinoRef,
					    adicionalAire, tipo, docPago, costo,
					    correo, nombre, celular, reserva,
					    tarifaValor, tarifaOperacion);
				    Intent intent = new Intent(
					    getApplicationContext(),
					    ServicioEntrante.class);
				    // NEW_TASK is required because the start goes through the application context
				    // rather than the activity.
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    getApplicationContext().startActivity(
					    intent);
				    // Finishing triggers onDestroy, which removes the polling runnable.
				    finish();
				    Log.d(TAG, "Detalles consultados");
				} else {
				    String mensaje = jsonObjectResponseDetalleServicio
					    .getString(TAG_MENSAJE);
				    showToastString(mensaje);

				    Log.d(TAG, "Detalles no consultados");
				}
				hideProgressDialog();
			    } catch (JSONException e) {
				showToast(R.string.msj_error_conexion);
			    }
			    Log.d(TAG, response);
			    // Second hide covers the JSONException path, where the hide inside the try is
			    // skipped.
			    hideProgressDialog();
			}
		    }, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			    hideProgressDialog();
			    showToast(R.string.msj_error_conexion);
			}
		    }) {
		@Override
		protected Map<String, String> getParams() {
		    // POST form body: only the driver id; the server identifies the ride from it.
		    Map<String, String> params = new HashMap<String, String>();
		    params.put("idConductor", idConductor);
		    return params;
		};
	    };
	    // One retry with backoff multiplier 1.0; see TIME_OUT for the resulting waits.
	    request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, 1, 1.0f));
	    // Caching off so every request reaches the server rather than reusing a stored answer.
	    request.setShouldCache(false);
	    queue.add(request);
	} else {
	    AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
	    builder.show();
	}
    }

    /**
     * Copies each detail into its own SPCliente setter; note that the "costo" value is stored
     * through setTarifa.
     */
    private void SPCliente(String idServicio, String origen,
	    String origenLat, String origenLon, String origenRef,
	    String destino, String destinoLat, String destinoLon,
	    String destinoRef, String adicionalAire, String tipo,
	    String docPago, String costo, String correo, String nombre,
	    String celular, String reserva, String tarifaValor,
	    String tarifaOperacion) {
	SPCliente.setIdServicio(this, idServicio);
	SPCliente.setOrigen(this, origen);
	SPCliente.setOrigenLat(this, origenLat);
	SPCliente.setOrigenLon(this, origenLon);
	SPCliente.setOrigenRef(this, origenRef);
	SPCliente.setDestino(this, destino);
	SPCliente.setDestinoLat(this, destinoLat);
	SPCliente.setDestinoLon(this, destinoLon);
	SPCliente.setDestinoRef(this, destinoRef);
	SPCliente.setAdicionalAire(this, adicionalAire);
	SPCliente.setTipoServicio(this, tipo);
	SPCliente.setDocPago(this, docPago);
	SPCliente.setTarifa(this, costo);
	SPCliente.setCorreo(this, correo);
	SPCliente.setNombre(this, nombre);
	SPCliente.setCelular(this, celular);
	SPCliente.setReserva(this, reserva);
	SPCliente.setTarifaValor(this, tarifaValor);
	SPCliente.setTarifaOperacion(this, tarifaOperacion);
    }

    /**
     * Same request shape as consultarDetallesServicio, but success leads back to MenuTaxista
     * instead of the incoming-ride screen.
     */
    private void desactivarDisponibilidad() {
	if (hasInternetConnection()) {
	    pDialog.setMessage(getResources().getString(
		    R.string.msj_cambiando_disponibilidad));
	    showProgressDialog();
	    RequestQueue queue = ConnectionUtil.getRequestQueue(this);
	    StringRequest request = new StringRequest(Method.POST,
		    URL_WS_CAMBIAR_DISPONIBILIDAD, new Listener<String>() {

			@Override
			public void onResponse(String response) {
			    try {
				jsonObjectResponse = new JSONObject(response);
				Log.d(TAG, response);
				String success = jsonObjectResponse
					.getString(TAG_SUCCESS);
				if (success.equals("true")) {
				    startActivity(new Intent(
					    ServicioEspera.this,
					    MenuTaxista.class));
				    Log.d(TAG, "Disponibilidad desactivada");
				    // Finishing here also stops the polling loop through onDestroy.
				    finish();
				} else {
				    String mensaje = jsonObjectResponse
					    .getString(TAG_MENSAJE);
				    showToastString(mensaje);
				    Log.d(TAG, "Disponibilidad no desactivada");
				}
			    } catch (JSONException e) {
				showToast(R.string.msj_error_conexion);
			    }
			    hideProgressDialog();
			}
		    }, new ErrorListener() {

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
		    // Last known coordinates; they are still 0.0 if no location has arrived yet.
		    params.put("latitud", "" + latitudVaria);
		    params.put("longitud", "" + longitudVaria);
		    return params;
		};
	    };
	    request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, 1, 1.0f));
	    request.setShouldCache(false);
	    queue.add(request);
	} else {
	    AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
	    builder.show();
	}
    }

    /*
     * Dialogo cancelado
     */
    @SuppressLint("InflateParams")
    private void mostrarAvisoCancelado() {
	// Any non-null "cancelar" extra triggers the notice; its value is not read.
	if (getIntent().getStringExtra("cancelar") != null) {
	    // Sound starts before the view is added, and stops only through the accept button or
	    // onDestroy.
	    playSonido();
	    final LayoutInflater inflater = (LayoutInflater) getApplicationContext()
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    final View v = inflater.inflate(R.layout.dialogo_servicio_cancelado,
		    null);
	    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		    FrameLayout.LayoutParams.FILL_PARENT,
		    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
	    Button btnAceptarDialogo = (Button) v
		    .findViewById(R.id.btnAceptarDialogo);
	    btnAceptarDialogo.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View arg0) {
		    v.setVisibility(View.GONE);
		    stopSonido();
		}
	    });
	    // Adds the notice over the existing layout; accepting hides it with GONE but leaves it
	    // attached.
	    getWindow().addContentView(v, params);
	}
    }

    /**
     * setDataSource needs an idle player, which is why stopSonido installs a new instance. An
     * IOException is swallowed, so the notice still appears without sound.
     */
    public void playSonido() {
	try {
	    AssetFileDescriptor descriptor = getAssets().openFd("cancel.mp3");
	    player.setDataSource(descriptor.getFileDescriptor(),
		    descriptor.getStartOffset(), descriptor.getLength());
	    descriptor.close();
	    player.prepare();
	    player.setVolume(1f, 1f);
	    player.setLooping(true);
	    player.start();
	} catch (IOException e) {
	}
    }

    public void stopSonido() {
	// Only a playing player is stopped, released and replaced, leaving an idle instance for a
	// later playSonido.
	if (player.isPlaying()) {
	    player.stop();
	    player.release();
	    player = new MediaPlayer();
	}
    }

    private Runnable loop12segundos = new Runnable() {

	public void run() {
	    // Polls only when both coordinates are non-zero; an exact 0.0 in either means no fix and
	    // shows a toast instead.
	    if (latitudVaria != 0.0 && longitudVaria != 0.0) {
		new consultarSolicitud().execute("");
	    } else {
		Toast.makeText(getApplicationContext(),
			R.string.msj_buscando_ubicacion, Toast.LENGTH_LONG)
			.show();
	    }
	    // Removing before posting keeps at most one pending copy of this runnable in the handler.
	    mHandler.removeCallbacks(loop12segundos);
	    mHandler.postDelayed(this, INTERVAL);
	}
    };

    /**
     * Runs the blocking poll off the UI thread and parses on it; the body reaches onPostExecute
     * through the response field, and the task result is unused.
     */
    private class consultarSolicitud extends AsyncTask<String, Void, String> {
	private String response;

	@Override
	protected String doInBackground(String... params) {
	    response = consultarSolicitudWS();
	    return null;
	}

	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);
	    // Malformed JSON or a missing "success" key is dropped silently; the next tick polls
	    // again.
	    try {
		if (response != null) {
		    jsonObjectResponseSolicitud = new JSONObject(response);
		    Log.d(TAG, response);
		    Log.d("debugg", "CONSULTA SOLICITUD: " + response);
		    String success = jsonObjectResponseSolicitud
			    .getString(TAG_SUCCESS);
		    // Each "true" answer starts a separate detail request; "false" is only logged and
		    // other values are ignored.
		    if (success.equals("true")) {
			consultarDetallesServicio();
			Log.d(TAG, "Solicitud existente");
		    } else if (success.equals("false")) {
			Log.d(TAG, "Solicitud no existente");
		    }
		}
	    } catch (JSONException e) {
	    }
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// The first back press is consumed so the driver cannot leave the waiting screen with it;
	// repeat events of a held key still go to the superclass.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }

    /**
     * Forwards the "mensaje" and "flag_respuesta" extras unchanged; SINGLE_TOP reuses a
     * MensajeRecibido already on top instead of stacking another.
     */
    BroadcastReceiver BR = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
	    String mensaje = intent.getStringExtra("mensaje");
	    String flag_respuesta = intent.getStringExtra("flag_respuesta");
	    Intent i = new Intent(getApplicationContext(),
		    MensajeRecibido.class);
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    i.putExtra("mensaje", mensaje);
	    i.putExtra("flag_respuesta", flag_respuesta);
	    startActivity(i);
	}
    };
}
