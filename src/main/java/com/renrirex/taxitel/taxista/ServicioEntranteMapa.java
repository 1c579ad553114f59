/*
 * Screen shown to a driver when a service or booking request arrives: it maps the driver and the
 * pickup point and lets the driver accept or reject over HTTP POST. The pickup coordinates and
 * booking flag come from SPCliente, the driver id from SPTaxista, and the driver's live position
 * is kept in latitudVaria/longitudVaria, which both requests send. onCreate loads stored data and
 * wires buttons, and onResume builds the map, connects the location client and frames both points.
 * A successful reply clears the task and opens either ServicioIniciarFinalizarMapa (accepted) or
 * ServicioEspera (rejected), so this screen cannot be returned to.
 */
package com.renrirex.taxitel.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renrirex.taxitel.util.ConnectionUtil;
import com.renrirex.taxitel.util.DialogoAceptarSolicitudMapa;
import com.renrirex.taxitel.util.Dialogs;
import com.renrirex.taxitel.util.SPCliente;
import com.renrirex.taxitel.util.SPTaxista;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicioEntranteMapa extends BaseActivityServicios {
	private GoogleMap mMap;
	private Button btnAceptar, btnRechazar, btnVerInformacionCliente;
	private ProgressDialog pDialog;
	private TextView lblTituloEntranteMapa;
	private String idConductor;
	private double latitudCliente, longitudCliente;
	/**
	 * Both markers stay null until localizar first creates them, and each is added at most once.
	 */
	private Marker taxista = null, cliente = null;
	/**
	 * Holds the last parsed reply of whichever request answered last, since both requests write
	 * it.
	 */
	private JSONObject jsonObjectResponse = null;
	private final String TAG = getClass().getSimpleName();
	private final static String TAG_SUCCESS = "success";
	private final static String TAG_MENSAJE = "mensaje";
	private ImageView ivEnviarMensaje;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servicio_entrante_mapa);
		Log.d(TAG, "onCreate");
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("...");
		pDialog.setCancelable(false);
		btnAceptar = (Button) findViewById(R.id.btnAceptarMapa);
		btnRechazar = (Button) findViewById(R.id.btnRechazarMapa);
		btnVerInformacionCliente = (Button) findViewById(R.id.btnVerInformacionCliente);
		lblTituloEntranteMapa = (TextView) findViewById(R.id.lblTituloEntranteMapa);
		
		// cargarDatos must fill the pickup coordinates here, before onResume, because localizar
		// places the client marker from them.
		unLockScreenCPU();
		cargarDatos();
		cargarDatosWidgets();
		btnAceptar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A booking (reserva "1") is accepted at once with 5 as the arrival time, and no
				// dialog is shown.
				if(SPCliente.getReserva(getApplicationContext()).equals("1")){
					aceptarSolicitud(5);	
				} else {
					// Otherwise a dialog with a transparent background is shown, receiving this
					// activity as both arguments; aceptarSolicitud is public so it can be reached
					// from outside this class.
					DialogoAceptarSolicitudMapa enviarMensaje = new DialogoAceptarSolicitudMapa(ServicioEntranteMapa.this, ServicioEntranteMapa.this);
					enviarMensaje.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					enviarMensaje.show();
					Log.d(TAG, "Tiempo de llegada...");
				}
			}
		});

		btnRechazar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// State 4 is sent to the status service; the button is disabled for bookings by
				// cargarDatosWidgets.
				cambiarEstadoSolicitud(4);	
			}
		});

		btnVerInformacionCliente.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only closes this screen, returning to whatever activity is below it in the back
				// stack.
				finish();
			}
		});
		ivEnviarMensaje = (ImageView) findViewById(R.id.ivEnviarMensaje);
		ivEnviarMensaje.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View view) {
				Intent i = new Intent(ServicioEntranteMapa.this, MensajeEnvio.class);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume and unregistered in onPause, so the pair stays balanced and
		// messages only open MensajeRecibido while this screen is in the foreground.
		registerReceiver(BR, new IntentFilter("MENSAJERE_RECIBIDO"));
		Log.d(TAG, "onResume");
		// The map must exist before localizar runs, because camaraPuntos and the markers use mMap.
		setUpMapIfNeeded();
		setUpLocationClientIfNeeded();
		// Once connected, onConnected subscribes this activity to location updates, which then
		// drive onLocationChanged.
		mLocationClient.connect();
		localizar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The booking flag may change while the screen is stopped, so the title and reject button
		// are refreshed on return.
		cargarDatosWidgets();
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
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		super.onDestroy();
	}

	private void localizar() {
		// Runs only while either coordinate is still zero, so the map is framed and the markers
		// created once, on the first resume with no position.
		if (latitudVaria == 0 || longitudVaria == 0) {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			// The best enabled provider meeting fine accuracy and altitude is chosen; if none
			// qualifies provider is null and the last known location is skipped.
			String provider = lm.getBestProvider(criteria, true);
			Location location = provider == null ? null : lm.getLastKnownLocation(provider);
			if (location != null) {
				latitudVaria = location.getLatitude();
				longitudVaria = location.getLongitude();
				Log.d(TAG, "Posicion encontrada");
			} else {
				// Without any last known position these fixed coordinates are used so the map and
				// markers can still be built.
				latitudVaria = -12.0123456789;
				longitudVaria = -77.0987654321;
				Log.d(TAG, "Posicion no encontrada");
			}
			LatLng TaxistaLatLan = new LatLng(latitudVaria, longitudVaria);
			LatLng ClienteLatLan = new LatLng(latitudCliente, longitudCliente);
			camaraPuntos(TaxistaLatLan, ClienteLatLan);
			crearMarcacorTaxistaYCliente(latitudVaria, longitudVaria);
		}
	}

	private void camaraPuntos(LatLng Taxista, LatLng Cliente){
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(Taxista);
		builder.include(Cliente);
		final LatLngBounds bounds = builder.build();
		// The bounds move waits for the first camera change, because newLatLngBounds with padding
		// needs the map to have its size; the listener then removes itself so later pans are not
		// reset.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition arg0) {
				// 100 is the padding in pixels kept between the two points and the map edge.
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
				mMap.setOnCameraChangeListener(null);
			}
		});
	}

	private void cargarDatos() {
		idConductor = SPTaxista.getIdConductor(this);
		// The stored strings are parsed as decimal degrees; a value that is not a number makes
		// parseDouble throw inside onCreate.
		latitudCliente = Double.parseDouble(SPCliente.getOrigenLat(this));
		longitudCliente = Double.parseDouble(SPCliente.getOrigenLon(this));
	}

	private void cargarDatosWidgets(){
		if(SPCliente.getReserva(getApplicationContext()).equals("1")){
			lblTituloEntranteMapa.setText(R.string.lbl_reserva_entrante);
			// A booking can only be accepted, so rejecting is disabled for it.
			btnRechazar.setEnabled(false);
		} else {
			lblTituloEntranteMapa.setText(R.string.lbl_servicio_entrante);
			btnRechazar.setEnabled(true);
		}

	}

	private void setUpMapIfNeeded() {
		if (mMap == null) {
			// getMap can return null, in which case mMap stays null and this lookup is retried on
			// the next resume.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				mMap.setMyLocationEnabled(false);
				mMap.getUiSettings().setZoomControlsEnabled(false);
			}
		}
	}

	private void crearMarcacorTaxistaYCliente(double lat, double lon) {
		if (taxista == null) {
			taxista = mMap.addMarker(new MarkerOptions()
			.position(new LatLng(lat, lon))
			.title(getResources().getString(R.string.msj_usted_aqui))
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.geocoche)));
		}
		if (cliente == null){
			cliente = mMap.addMarker(new MarkerOptions()
			.position(new LatLng(latitudCliente, longitudCliente))
			.title(getResources().getString(R.string.msj_cliente))
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.user)));
		}


	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			latitudVaria = location.getLatitude();
			longitudVaria = location.getLongitude();
			// Only the driver marker follows updates; the client marker stays at the pickup point.
			taxista.setPosition(new LatLng(latitudVaria, longitudVaria));
			Log.d(TAG, latitudVaria + " " + longitudVaria);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// REQUEST holds the update settings, and this activity receives the resulting fixes in
		// onLocationChanged.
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
		// The dialog may already be hidden, because the response handlers can call this more than
		// once.
		if(pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	public void cambiarEstadoSolicitud(final int estado){
		// Without a connection no request is queued and dialogoSalir is shown instead.
		if(hasInternetConnection()){
			pDialog.setMessage(getResources().getString(R.string.msj_rechazando_solicitud));
			showProgressDialog();
			RequestQueue queue = ConnectionUtil.getRequestQueue(this);
			StringRequest myReq = new StringRequest(Request.Method.POST,
					"https://www.servidor.example/taxitel-nuevo/ws/ws_cond_cambiarEstadoSolicitudServicio.php",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								jsonObjectResponse = new JSONObject(response);
								if(jsonObjectResponse.getString(TAG_SUCCESS).equals("true")){
									// On success the stored client data is deleted and the task is
									// cleared, so the driver goes back to waiting with no request
									// held.
									SPCliente.deleteSharedPreferences(ServicioEntranteMapa.this);
									Intent intent = new Intent(getApplicationContext(), ServicioEspera.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									Log.d(TAG, "Solicitud rechazada por conductor");
								} else {
									// A reply with success other than "true" carries a text from
									// the server, shown as is.
									String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Solicitud no rechazada por conductor");
								}
								Log.d(TAG, response);
							} catch (JSONException e) {
								showToast(R.string.msj_error_conexion);
							}
							hideProgressDialog();
						}
					},
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
							showToast(R.string.msj_error_conexion);
						}
					})
					{ 
				@Override
				protected Map<String, String> getParams(){ 
					// Volley calls getParams when it builds the request body, so the coordinates
					// sent are those current at send time.
					Map<String, String> map = new HashMap<String, String>(); 
					map.put("idConductor", idConductor); 
					map.put("latitud", latitudVaria + "");
					map.put("longitud", longitudVaria + "");
					map.put("estadoSolicitud", estado + "");
					return map; 
				} };
				// Waits 45000 ms per attempt with one retry and a backoff multiplier of 1.0, so
				// the timeout stays 45000 ms on the retry.
				myReq.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0f));
				// Caching is turned off so each POST reaches the server.
				myReq.setShouldCache(false);
				queue.add(myReq);
		}else{
			AlertDialog.Builder alertDialogBuilder = new Dialogs().dialogoSalir(this);
			alertDialogBuilder.show();
		}

	}

	public void aceptarSolicitud(final int tiempo){
		if(hasInternetConnection()){
			pDialog.setMessage(getResources().getString(R.string.msj_aceptando_servicio));
			showProgressDialog();
			RequestQueue queue = ConnectionUtil.getRequestQueue(this);
			StringRequest myReq = new StringRequest(Request.Method.POST,
					"https://www.servidor.example/taxitel-nuevo/ws/ws_cond_aceptarSolicitudServicio.php",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								jsonObjectResponse = new JSONObject(response);
								if(jsonObjectResponse.getString(TAG_SUCCESS).equals("true")){
									Log.d(TAG, "Solicitud aceptada");
									// Status "2" is stored before leaving, so later screens read
									// the request as accepted.
									SPTaxista.setEstadoSolicitud(ServicioEntranteMapa.this, "2");
									Intent intent = new Intent(getApplicationContext(), ServicioIniciarFinalizarMapa.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
								} else {
									// On failure the progress dialog closes before the server
									// message is shown, leaving the driver on this screen to try
									// again.
									hideProgressDialog();
									String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Solicitud no aceptada");
								}
								Log.d(TAG, response);
							} catch (JSONException e) {
								showToast(R.string.msj_error_conexion);
							}
							hideProgressDialog();
						}
					},
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
							showToast(R.string.msj_error_conexion);

						}
					})
					{ 
				@Override
				protected Map<String, String> getParams(){ 
					Map<String, String> map = new HashMap<String, String>(); 
					map.put("idConductor", idConductor); 
					map.put("latitud", latitudVaria + "");
					map.put("longitud", longitudVaria + "");
					// The arrival time is sent as its decimal text, for example 5 becomes "5".
					map.put("tiempoLlegada", tiempo + "");

					return map; 
				} };
				myReq.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0f));
				myReq.setShouldCache(false);
				queue.add(myReq);
		}else{
			AlertDialog.Builder alertDialogBuilder = new Dialogs().dialogoSalir(this);
			alertDialogBuilder.show();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back key press is consumed, so the driver cannot leave without accepting or
		// rejecting; held-key repeats go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
			return true; 
		}
		return super.onKeyDown(keyCode, event);	    
	}
	// Broadcast receiver MENSAJERE_RECIBIDO 
	BroadcastReceiver BR = new BroadcastReceiver() { 
		@Override 
		public void onReceive(Context context, Intent intent) { 
			// The message text and response flag are copied unchanged into the intent that opens
			// MensajeRecibido.
			String mensaje = intent.getStringExtra("mensaje");
			String flag_respuesta = intent.getStringExtra("flag_respuesta");
			Intent i = new Intent(getApplicationContext(), MensajeRecibido.class);
			// SINGLE_TOP reuses a MensajeRecibido already on top instead of stacking a second
			// copy, and NEW_TASK is needed because the application context starts it.
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("mensaje", mensaje);
			i.putExtra("flag_respuesta", flag_respuesta);
			startActivity(i);
		}
	};

}
