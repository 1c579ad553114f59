/*
 * Drives the driver's screen from an accepted ride to its end. A map shows the driver and the
 * client's pickup point with a route between them. Two Handler loops run on the main thread: one
 * asks the server every 10 s whether the client cancelled, and one posts the driver's coordinates
 * every 15 s. The coordinates live in latitudVaria and longitudVaria; localizar seeds them in
 * onResume, onLocationChanged updates them once the location client connects, and every upload and
 * state-change request reads them at send time. The buttons follow the request state stored
 * through SPTaxista: start asks the server for state 5, finish asks for state 6 and then opens the
 * payment-type screen, and a client cancellation clears the client data and restarts the waiting
 * screen in a fresh task.
 */
package com.renrirex.taxitel.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renrirex.taxitel.util.ConnectionUtil;
import com.renrirex.taxitel.util.Dialogs;
import com.renrirex.taxitel.util.GetDirectionsAsyncTask;
import com.renrirex.taxitel.util.SPCliente;
import com.renrirex.taxitel.util.SPTaxista;
import com.renrirex.taxitel.webservices.WebServices;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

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

/**
 * The activity is both the directions target handed to GetDirectionsAsyncTask and the location
 * listener registered in onConnected.
 */
public class ServicioIniciarFinalizarMapa extends BaseActivityServicios {

	/**
	 * One progress dialog is shared by the start, finish and payment requests. Each caller sets
	 * its own message before showing it, and it is not cancelable, so the driver waits for the
	 * server's answer or an error.
	 */
	private ProgressDialog pDialog;

	private Button btnIniciarServicio, btnFinalizarServicio, btnVerInfoCliente;
	private TextView lblTituloIniciarFinalizar;
	private TextView lblNombreClienteIniciarFinalizar;
	private TextView lblReferenciaOrigenIniciarFinalizar;

	/**
	 * JSON keys read from the server replies: success is compared with the string "true", and
	 * mensaje holds the server's explanation when a request is refused.
	 */
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MENSAJE = "mensaje";

	/**
	 * Obtained once in setUpMapIfNeeded. localizar, camaraPuntos, crearMarcacorTaxistaYCliente and
	 * handleGetDirectionsResult all use it, which is why onResume sets it up before calling
	 * localizar.
	 */
	private GoogleMap mMap;
	/**
	 * Holds the route currently drawn, so that a new route replaces it instead of stacking on top
	 * of it.
	 */
	private Polyline newPolyline;

	/**
	 * Each marker is created at most once. After that, onLocationChanged moves the taxi marker,
	 * while the client marker stays on the pickup origin.
	 */
	private Marker taxista = null;
	private Marker cliente = null;
	private ImageView ivEnviarMensaje;

	/**
	 * Periods are in milliseconds. Positions are posted every 15000 ms, the first one 15000 ms
	 * after onCreate. The cancellation check runs at once and then every 10000 ms.
	 */
	private static final int INTERVAL = 15000;
	private static final int TIMEOUT_CANCELACION = 10000;

	/**
	 * Each field keeps the last parsed reply of one kind of request and is overwritten by the next
	 * reply.
	 */
	private JSONObject jsonObjectResponsePosicion = null;
	private JSONObject jsonObjectResponseIniciar = null;
	private JSONObject jsonObjectResponseFinalizar = null;
	private JSONObject jsonObjectResponseCancelar = null;

	/**
	 * Loaded once in cargarDatos. The client origin is the fixed end of the route and the position
	 * of the client marker.
	 */
	private String idConductor;
	private double latitudCliente;
	private double longitudCliente;
	/**
	 * Both handlers are created along with the activity on the main thread, so their runnables,
	 * and the AsyncTasks those runnables launch, start from there.
	 */
	private Handler mHandler = new Handler();
	private Handler mHandlerCancelacion = new Handler();
	private final String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servicio_iniciar_finalizar_mapa);

		Log.d(TAG, "onCreate");

		pDialog = new ProgressDialog(this);
		pDialog.setMessage("...");
		pDialog.setCancelable(false);

		btnIniciarServicio = (Button) findViewById(R.id.btnIniciarServicio);
		btnFinalizarServicio = (Button) findViewById(R.id.btnFinalizarServicio);
		btnVerInfoCliente = (Button) findViewById(R.id.btnVerInfoCliente);

		lblTituloIniciarFinalizar = (TextView) findViewById(R.id.lblTituloIniciarFinalizar);

		lblNombreClienteIniciarFinalizar = (TextView) findViewById(R.id.lblNombreClienteIniciarFinalizar);
		lblReferenciaOrigenIniciarFinalizar = (TextView) findViewById(R.id.lblReferenciaOrigenIniciarFinalizar);

		unLockScreenCPU();
		// Must run before onResume calls localizar, which reads the client coordinates set here.
		cargarDatos();
		// After the buttons are set, the cancellation loop is scheduled with no delay and the
		// position loop with a full interval.
		estadosBotones(SPTaxista.getEstadoSolicitud(this));

		// Iniciar ciclo de consulta si el cliente cancelo
		mHandlerCancelacion.postDelayed(cancelacion, 0);

		// Iniciar ciclo de actualizacion de posicion del taxista
		mHandler.postDelayed(actualizacionposicion, INTERVAL);

		btnIniciarServicio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cambiar estado de la solicitud a 5 (servicio iniciado)
				cambiarEstadoSolicitud(5);
			}
		});

		btnFinalizarServicio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cambiar estado de la solicitud a 6 (servicio finalizado)
				cambiarEstadoSolicitudFinalizar(6);
			}
		});

		btnVerInfoCliente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						ServicioInformacionCliente.class));
				Log.d(TAG, "Informacion del cliente...");
			}
		});

		// Icono para enviar mensaje al cliente
		ivEnviarMensaje = (ImageView) findViewById(R.id.ivEnviarMensaje);
		ivEnviarMensaje.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(ServicioIniciarFinalizarMapa.this,
						MensajeEnvio.class);
				startActivity(i);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered here and unregistered in onPause, so incoming messages open MensajeRecibido
		// only while this screen is in the foreground. The two calls must stay paired, because
		// unregistering a receiver that is not registered throws.
		registerReceiver(BR, new IntentFilter("MENSAJERE_RECIBIDO"));

		Log.d(TAG, "onResume");
		// The map must exist before localizar places the markers and the camera listener. The
		// location client is then created if needed and connected, and its onConnected callback
		// starts the location updates.
		setUpMapIfNeeded();
		setUpLocationClientIfNeeded();
		mLocationClient.connect();
		localizar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-reads the stored state when the activity comes back into view, so the buttons match
		// it.
		estadosBotones(SPTaxista.getEstadoSolicitud(this));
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
		// Detener metodos de cancelacion y de posicion del taxista
		mHandlerCancelacion.removeCallbacks(cancelacion);
		// Removing both runnables is what stops the loops. Without it they would keep reposting
		// themselves and starting requests after the screen is gone.
		mHandler.removeCallbacks(actualizacionposicion);
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		super.onDestroy();
	}

	private void cargarDatos() {
		idConductor = SPTaxista.getIdConductor(this);

		// The stored origin strings must parse as numbers; otherwise parseDouble throws and
		// onCreate fails.
		latitudCliente = Double.parseDouble(SPCliente.getOrigenLat(this));
		longitudCliente = Double.parseDouble(SPCliente.getOrigenLon(this));
	}

	/**
	 * Each run starts one background check, then removes any pending copy of itself before
	 * reposting, so at most one run is queued at a time. It does not wait for the previous check
	 * to finish, so on a slow network several checks can be in flight at once.
	 */
	private Runnable cancelacion = new Runnable() {
		@Override
		public void run() {
			// Consulta al servidor del estado de cancelacion del cliente
			new consultarCancelacion().execute("");
			// Detener este metodo
			mHandlerCancelacion.removeCallbacks(cancelacion);
			// Volver a llamar este metodo
			mHandlerCancelacion.postDelayed(cancelacion, TIMEOUT_CANCELACION);
		}
	};

	/**
	 * Runs on the background thread. It posts the stored service id and returns the raw reply, or
	 * null when the HTTP call throws, which the caller treats as no answer.
	 */
	private String consultarCancelacionParametros() {
		String URL = "https://backend.example/taxitel-nuevo/ws/ws_cond_consultarSiClienteCancelo.php";
		String response = null;
		List<NameValuePair> parametros = new ArrayList<NameValuePair>(1);
		// Se agregan los atributos que seran enviados
		parametros.add(new BasicNameValuePair("idServicio", SPCliente
				.getIdServicio(this)));

		try {
			response = WebServices.Servicio_http(URL, parametros, null);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * doInBackground keeps the reply in a field and returns null. onPostExecute then reads that
	 * field on the main thread, which works because it runs only after doInBackground has
	 * completed.
	 */
	private class consultarCancelacion extends AsyncTask<String, Void, String> {

		private String response;

		@Override
		protected String doInBackground(String... params) {
			response = consultarCancelacionParametros();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// A null reply is ignored and the next loop run tries again. A malformed reply
				// ends in the empty catch and is dropped without any message.
				if (response != null) {
					jsonObjectResponseCancelar = new JSONObject(response);
					String success = jsonObjectResponseCancelar
							.getString(TAG_SUCCESS);
					if (success.equals("true")) {
						showToast(R.string.msj_servicio_cancelado);
						// Only the string "true" counts as a cancellation. The client data is
						// cleared and the waiting screen starts with NEW_TASK and CLEAR_TASK,
						// which clears this task's activities, so this one is destroyed and
						// onDestroy stops both loops.
						SPCliente.deleteSharedPreferences(ServicioIniciarFinalizarMapa.this);
						Intent intent = new Intent(getApplicationContext(),
								ServicioEspera.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("cancelar", "0");
						startActivity(intent);
						Log.d(TAG, "Solicitud cancelada por cliente");
					} else {
						Log.d(TAG, "Solicitud no cancelada por cliente");
					}
					Log.d(TAG, response);
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Uploads the position only when both coordinates are nonzero and shows the toast while either
	 * one is zero. localizar, run from onResume, fills them with a device fix or a fixed fallback
	 * pair. Like the cancellation loop, it removes its pending copy before reposting itself every
	 * INTERVAL.
	 */
	private Runnable actualizacionposicion = new Runnable() {
		@Override
		public void run() {
			if (latitudVaria != 0 && longitudVaria != 0) {
				// Envia la actualizacion
				new actualizarPosicion().execute("");
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.msj_buscando_ubicacion, Toast.LENGTH_LONG)
						.show();
			}
			// Detiene el metodo para luego volver a llamarlo
			mHandler.removeCallbacks(actualizacionposicion);
			// Vuelve a llamarlo luego de 15 segundos
			mHandler.postDelayed(this, INTERVAL);
		}
	};

	/**
	 * Does its work only while either coordinate is zero, so later resumes with a known position
	 * do not set up the camera, markers and route again. The fix is the last known location of the
	 * best enabled provider that meets fine accuracy with altitude.
	 */
	private void localizar() {
		// Para obtener la posicion del taxista
		if (latitudVaria == 0 || longitudVaria == 0) {
			// Obteniendo el objeto LocationManager
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Obteniendo el criterio para la localizacion
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			// Obteniendo el mejor proveedor de localizacion
			String provider = lm.getBestProvider(criteria, true);
			// Obteniendo la ubicacion basada en el proveedor
			Location location = provider == null ? null : lm.getLastKnownLocation(provider);

			if (location != null) {
				latitudVaria = location.getLatitude();
				longitudVaria = location.getLongitude();
				Log.d(TAG, "Posicion encontrada");
			} else {
				// Fallback pair used when there is no provider or no stored fix, so the map still
				// gets a starting point. The next upload sends these values unless
				// onLocationChanged has replaced them.
				latitudVaria = -12.0123456789;
				longitudVaria = -77.0987654321;
				Log.d(TAG, "Posicion no encontrada");
			}

			// Colocar posicion en el mapa

			LatLng TaxistaLatLan = new LatLng(latitudVaria, longitudVaria);

			LatLng ClienteLatLan = new LatLng(latitudCliente, longitudCliente);

			// All three calls use the map from setUpMapIfNeeded. The route is requested
			// asynchronously in driving mode, so it appears after the markers.
			camaraPuntos(TaxistaLatLan, ClienteLatLan);

			// Crear marcador para el taxista y para el cliente
			crearMarcacorTaxistaYCliente(latitudVaria, longitudVaria);

			// Crear y pintar ruta en el mapa desde el taxista hasta el cliente
			findDirections(latitudVaria, longitudVaria, latitudCliente,
					longitudCliente, "driving");

		}

	}

	/**
	 * The bounds are applied from the first camera-change callback rather than at once, because
	 * moving to LatLngBounds with padding needs the map to have been laid out. The listener then
	 * removes itself, so later pans and zooms by the driver are not snapped back. For example, the
	 * taxi and client points form the box, with 100 px of padding on each side.
	 */
	private void camaraPuntos(LatLng Taxista, LatLng Cliente) {
		/* Crear cuadro delimitador dependiendo de la posicion del taxista y la posicion del cliente */
		final LatLngBounds bounds = new LatLngBounds.Builder().include(Taxista)
				.include(Cliente).build();

		/* Ajustar la camara al cuadro en el primer cambio de camara */
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition arg0) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
				mMap.setOnCameraChangeListener(null);
			}
		});
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				// The map's own location layer and zoom buttons are turned off; the taxi marker
				// shows the driver's position instead.
				mMap.setMyLocationEnabled(false);
				mMap.getUiSettings().setZoomControlsEnabled(false);
			}
		}
	}

	private void crearMarcacorTaxistaYCliente(double lat, double lon) {
		if (taxista == null) {
			taxista = mMap
					.addMarker(new MarkerOptions()
							.position(new LatLng(lat, lon))
							.title(getResources().getString(R.string.msj_usted_aqui))
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.geocoche)));
		}
		if (cliente == null) {
			cliente = mMap.addMarker(new MarkerOptions()
					.position(new LatLng(latitudCliente, longitudCliente))
					.title(getResources().getString(R.string.msj_cliente))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.user)));
		}
	}

	/**
	 * Builds a 5 px line in the verde_titulo color through the points in order, removes the
	 * previous route and draws the new one. An empty list adds a polyline with no points.
	 */
	public void handleGetDirectionsResult(
			ArrayList<LatLng> directionPoints) {
		PolylineOptions rectLine = new PolylineOptions().width(5).color(
				getResources().getColor(R.color.verde_titulo));

		for (int i = 0; i < directionPoints.size(); i++) {
			rectLine.add(directionPoints.get(i));
		}
		if (newPolyline != null) {
			newPolyline.remove();
		}
		newPolyline = mMap.addPolyline(rectLine);
	}

	/**
	 * Packs both endpoints as strings, plus the travel mode, into the map given to
	 * GetDirectionsAsyncTask, and starts that task with this activity.
	 */
	public void findDirections(double fromPositionDoubleLat,
			double fromPositionDoubleLong, double toPositionDoubleLat,
			double toPositionDoubleLong, String mode) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("user_current_lat",
				String.valueOf(fromPositionDoubleLat));
		map.put("user_current_long",
				String.valueOf(fromPositionDoubleLong));
		map.put("destination_lat",
				String.valueOf(toPositionDoubleLat));
		map.put("destination_long",
				String.valueOf(toPositionDoubleLong));
		map.put("directions_mode", mode);

		GetDirectionsAsyncTask asyncTask = new GetDirectionsAsyncTask(this);
		asyncTask.execute(map);
	}

	/**
	 * Follows the same pattern as consultarCancelacion. A null or malformed reply is skipped, and
	 * a success value other than "true" or "false" is not logged.
	 */
	private class actualizarPosicion extends AsyncTask<String, Void, String> {

		private String response;

		@Override
		protected String doInBackground(String... params) {
			response = enviarPosicion();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (response != null) {
					jsonObjectResponsePosicion = new JSONObject(response);
					Log.d(TAG, response);
					String success = jsonObjectResponsePosicion
							.getString(TAG_SUCCESS);
					if (success.equals("true")) {
						Log.d(TAG, "Posicion actualizada");
					} else if (success.equals("false")) {
						Log.d(TAG, "Posicion no actualizada");
					}
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Only "2" and "5" change visibility. "2" shows the start and client-info buttons, "5" hides
	 * start and shows finish, and any other value leaves the buttons as they were. The client name
	 * and origin labels are refreshed every time. estado must not be null, since equals is called
	 * on it.
	 */
	private void estadosBotones(String estado) {
		if (estado.equals("2")) {
			btnIniciarServicio.setVisibility(View.VISIBLE);
			btnVerInfoCliente.setVisibility(View.VISIBLE);
			btnFinalizarServicio.setVisibility(View.GONE);
			lblTituloIniciarFinalizar.setText(R.string.lbl_camino_servicio);
		} else if (estado.equals("5")) {
			btnIniciarServicio.setVisibility(View.GONE);
			btnVerInfoCliente.setVisibility(View.VISIBLE);
			btnFinalizarServicio.setVisibility(View.VISIBLE);
			lblTituloIniciarFinalizar.setText(R.string.lbl_en_servicio);
		}

		lblNombreClienteIniciarFinalizar.setText("Cliente: "
				+ SPCliente.getNombre(getApplicationContext()));
		lblReferenciaOrigenIniciarFinalizar.setText("Origen: "
				+ SPCliente.getOrigenRef(getApplicationContext()).toString());
	}

	/**
	 * Llama al web service para enviar las coordenadas del taxista y retorna
	 * la respuesta del servicio
	 */
	private String enviarPosicion() {
		// Called from actualizarPosicion on the background thread. It reads the shared coordinates
		// at the moment of sending and returns null if the HTTP call throws.
		String response = null;
		String URL = "https://backend.example/taxitel-nuevo/ws/ws_cond_actualizarCoords.php";
		// Lista de parametros que seran enviados al servicio
		List<NameValuePair> parametros = new ArrayList<NameValuePair>(3);
		// Se agregan los atributos que seran enviados
		parametros.add(new BasicNameValuePair("idConductor", idConductor));
		parametros.add(new BasicNameValuePair("latitud", "" + latitudVaria));
		parametros.add(new BasicNameValuePair("longitud", "" + longitudVaria));

		try {
			// Se llama a la capa WebServices pasando los parametros necesarios
			// para
			// enviar las coordenadas
			response = WebServices.Servicio_http(URL, parametros, null);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Retorna la respuesta del servicio web
		return response;

	}

	/**
	 * implementa el metodo del listener LocationListener, el cual es llamado
	 * cada vez que hay una actualizacion de ubicacion.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Updates the shared coordinates used by the next upload and by any state-change request,
		// and moves the taxi marker to the new point.
		if (location != null) {
			latitudVaria = location.getLatitude();
			longitudVaria = location.getLongitude();
			taxista.setPosition(new LatLng(latitudVaria, longitudVaria));
			Log.d(TAG, latitudVaria + " " + longitudVaria);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Location updates begin only after the client connects; they use the REQUEST settings and
		// are delivered to onLocationChanged.
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	/**
	 * Left empty, so a disconnect changes nothing on screen and the last stored coordinates keep
	 * being used.
	 */
	@Override
	public void onDisconnected() {

	}

	/**
	 * Left empty as well; a failed connection leaves the coordinates from localizar in use.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	/** Mostrar ventana de progreso */
	private void showProgressDialog() {
		pDialog.show();
	}

	/** Esconder ventana de progreso */
	private void hideProgressDialog() {
		if (pDialog.isShowing())
			pDialog.dismiss();
	}

	/**
	 * Sends the new state and the current coordinates by POST through the shared Volley queue. On
	 * "true", the state "5" is written to SPTaxista and read back to refresh the buttons;
	 * otherwise the server's mensaje is shown. A missing key or a non-JSON body ends in the catch,
	 * which shows the connection-error toast. The dialog is hidden in every case. With no
	 * connection nothing is sent, and the dialog from Dialogs.dialogoSalir is shown instead.
	 */
	private void cambiarEstadoSolicitud(final int estado) {
		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(
					R.string.msj_iniciando_servicio));
			showProgressDialog();

			RequestQueue queue = ConnectionUtil
					.getRequestQueue(ServicioIniciarFinalizarMapa.this);

			StringRequest request = new StringRequest(Request.Method.POST,
					"https://backend.example/taxitel/ws-push/ws_cond_cambiarEstadoSolicitudServicio.php",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								jsonObjectResponseIniciar = new JSONObject(
										response);
								String success = jsonObjectResponseIniciar
										.getString(TAG_SUCCESS);
								if (success.equals("true")) {
									SPTaxista.setEstadoSolicitud(
											ServicioIniciarFinalizarMapa.this,
											"5");
									estadosBotones(SPTaxista
											.getEstadoSolicitud(ServicioIniciarFinalizarMapa.this));
									Log.d(TAG, "Servicio iniciado");
								} else {
									String mensaje = jsonObjectResponseIniciar
											.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Servicio no iniciado");
								}
								Log.d(TAG, response);
							} catch (JSONException e) {
								showToast(R.string.msj_error_conexion);
							}
							hideProgressDialog();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
							showToast(R.string.msj_error_conexion);
						}
					}) {

				// Volley calls getParams when it builds the POST body, so the coordinates sent are
				// those current at send time, not at the moment of the click.
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("idConductor", idConductor);
					params.put("latitud", "" + latitudVaria);
					params.put("longitud", "" + longitudVaria);
					params.put("estadoSolicitud", "" + estado);
					return params;
				}
			};

			// Each attempt gets 45000 ms, with the library's default retry count and backoff.
			// Caching is off, so every state change reaches the server.
			request.setRetryPolicy(new DefaultRetryPolicy(45000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			request.setShouldCache(false);
			queue.add(request);
		} else {
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
			builder.show();
		}
	}

	/**
	 * Builds the same request as cambiarEstadoSolicitud but shows the finishing message. On "true"
	 * it opens ServicioTipoPago and finishes this activity, which leads to onDestroy and stops
	 * both loops. The stored request state is not changed here.
	 */
	private void cambiarEstadoSolicitudFinalizar(final int estado) {
		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(
					R.string.msj_finalizando_servicio));
			showProgressDialog();
			RequestQueue queue = ConnectionUtil
					.getRequestQueue(ServicioIniciarFinalizarMapa.this);

			StringRequest request = new StringRequest(Request.Method.POST,
					"https://backend.example/taxitel/ws-push/ws_cond_cambiarEstadoSolicitudServicio.php",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								jsonObjectResponseFinalizar = new JSONObject(
										response);
								String success = jsonObjectResponseFinalizar
										.getString(TAG_SUCCESS);
								if (success.equals("true")) {
									startActivity(new Intent(getApplicationContext(),
											ServicioTipoPago.class));
									finish();
									Log.d(TAG, "Servicio finalizado");
								} else {
									String mensaje = jsonObjectResponseFinalizar
											.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Servicio no finalizado");
								}
								Log.d(TAG, response);
							} catch (JSONException e) {
								showToast(R.string.msj_error_conexion);
							}
							hideProgressDialog();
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
					params.put("latitud", "" + latitudVaria);
					params.put("longitud", "" + longitudVaria);
					params.put("estadoSolicitud", "" + estado);
					return params;
				}
			};

			request.setRetryPolicy(new DefaultRetryPolicy(45000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			request.setShouldCache(false);

			queue.add(request);
		} else {
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
			builder.show();
		}
	}

	/**
	 * Posts the payment type, the voucher code and the stored service id. On "true", the stored
	 * client data is cleared, the waiting screen opens and this activity finishes. A refusal shows
	 * the server's mensaje, and a bad body shows the connection-error toast.
	 */
	private void registrarTipoPago(final int tipoVale, final String codVale) {
		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(R.string.msj_tipo_pago));
			showProgressDialog();
			RequestQueue queue = ConnectionUtil
					.getRequestQueue(ServicioIniciarFinalizarMapa.this);

			StringRequest request = new StringRequest(Request.Method.POST,
					"https://backend.example/taxitel-nuevo/ws/ws_cond_registrarPago.php",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject jsonObjectResponse = new JSONObject(
										response);
								String success = jsonObjectResponse
										.getString(TAG_SUCCESS);
								if (success.equals("true")) {
									Log.d(TAG, "Tipo de pago enviado");
									// Elimina los datos del cliente al
									// finalizar la solicitud
									SPCliente
											.deleteSharedPreferences(getApplicationContext());
									// Vuelve a la pantalla de espera de
									// servicios
									startActivity(new Intent(
											getApplicationContext(),
											ServicioEspera.class));
									finish();
									Toast.makeText(getApplicationContext(),
											"Pago registrado", Toast.LENGTH_SHORT)
											.show();
								} else {
									String mensaje = jsonObjectResponse
											.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Tipo de pago no enviado");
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
					params.put("tipo", "" + tipoVale);
					params.put("codVale", codVale);
					// The service id is read when the body is built, which happens before the
					// success branch clears the stored client data.
					params.put("idServicio",
							SPCliente
									.getIdServicio(getApplicationContext()));
					return params;
				}
			};

			request.setRetryPolicy(new DefaultRetryPolicy(45000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			request.setShouldCache(false);
			queue.add(request);
		} else {
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(this);
			builder.show();
		}

	}

	/**
	 * Consumes the first press of back, so back does not leave the screen during a ride. Repeats
	 * from a held key, and all other keys, get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Evitar boton atras
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Forwards the message text and reply flag of each MENSAJERE_RECIBIDO broadcast to
	 * MensajeRecibido. SINGLE_TOP reuses that screen if it is already on top instead of stacking
	 * another copy.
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
