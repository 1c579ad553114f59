/*
 * Shows the taxi driver's main menu and keeps the driver's server session checked while the screen
 * is alive. The session ids read from SPTaxista in onCreate feed every POST sent through the
 * shared Volley queue. A Handler re-runs the session check every INTERVAL milliseconds until the
 * screen leaves. A passing check chains into loading the rating, and a failing one clears stored
 * data and returns to Login. Toggling availability sends the last position taken in onResume, and
 * a receiver registered between onResume and onPause forwards incoming messages to
 * MensajeRecibido.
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
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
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
import com.renrirex.taxitel.util.SPTaxista;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuTaxista extends BaseActivity {
	
	private ProgressDialog pDialog;
	private TextView lblNombresApellidos;
	private Button btnCambiarDisponibilidad, btnCerrarSesion, btnHistorial;
	private RatingBar rtgBar;
	
	private Button btnHistorialMensajes;

	/* Tags para JSON */
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MENSAJE = "mensaje";
	/**
	 * JSON keys read from server replies; "success" is compared to the string "true", not a
	 * boolean.
	 */
	private static final String TAG_CALIFICACION = "calificacion";

	/* Variables para JSON */
	private JSONObject jsonObjectResponse = null;
	/**
	 * Filled from SPTaxista in cargarNombresYDatos and sent as POST parameters, so they must be
	 * loaded before any request is built.
	 */
	private String idSesion, idConductor, token;

	/* Datos para localizar al conductor */
	private double latitud = 0;
	/**
	 * Refreshed by obtenerPosicion on each onResume, so cambiarDisponibilidad sends the position
	 * from the latest resume.
	 */
	private double longitud = 0;

	/* Intervalo */
	private static final int INTERVAL = 15000; // 15 segundos

	/* Variables para loop y debug */
	private final String TAG = getClass().getSimpleName();
	/**
	 * Created with the activity on the main thread, so the posted loop and its UI work run on that
	 * thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_taxista_activity);

		pDialog = new ProgressDialog(this);
		pDialog.setMessage("...");
		pDialog.setCancelable(false);

		lblNombresApellidos = (TextView) findViewById(R.id.lblNombresApellidos);
		btnCambiarDisponibilidad = (Button) findViewById(R.id.btnCambiarDisponibilidad);
		btnCerrarSesion = (Button) findViewById(R.id.btnCerrarSesion);
		btnHistorial = (Button) findViewById(R.id.btnHistorial);
		rtgBar = (RatingBar) findViewById(R.id.rtgBarConductor);

		// Must come before validarSesion, whose request parameters read the ids this call loads.
		cargarNombresYDatos();
		validarSesion();

		/* On Click de los Button */
		btnCambiarDisponibilidad.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				cambiarDisponibilidad();
			}
		});
		btnCerrarSesion.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				cerrarSesion();
			}
		});
		btnHistorial.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				HistorialServicios();
			}
		});

		// The first repeated check runs 15000 ms after creation; the loop then reschedules itself.
		mHandler.postDelayed(loopValidarSesion, INTERVAL);
		
		// Boton Historial de Mensajes
		
		btnHistorialMensajes = (Button) findViewById(R.id.btnHistorialMensajes);
		
		btnHistorialMensajes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Intent hMensajes = new Intent(MenuTaxista.this, HistorialMensajes.class);
				startActivity(hMensajes);
				
			}
		});

	}
	
	// Registrar broadcast
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Paired with unregisterReceiver in onPause, so broadcasts are handled only while this
		// screen is in the foreground.
		registerReceiver(BR, new IntentFilter("MENSAJERE_RECIBIDO"));
		
		// Takes a fresh position on every return to the screen, since the availability request
		// sends whatever latitud and longitud hold.
		obtenerPosicion();

	} // onResume
	
	@Override
	protected void onRestart() {

		super.onRestart();
		// Revalidates when the user comes back from another screen, as the session may have been
		// closed meanwhile.
		validarSesion();

	}
	
	@Override
    protected void onPause() {
		
		super.onPause();
		// Must stay matched with the register call in onResume; Android throws if a receiver is
		// unregistered when it is not registered.
		unregisterReceiver(BR);
		
	}

	@Override
	protected void onDestroy() {
		// Stops the pending loop so validarSesion never fires after the activity is gone.
		mHandler.removeCallbacks(loopValidarSesion);
		super.onDestroy();
	}

	/* Cargar los nombres y obtener datos */
	private void cargarNombresYDatos() {
		String bienvenido = getResources().getString(R.string.lbl_bienvenido);

		lblNombresApellidos.setText(bienvenido + " " + SPTaxista.getConductorFullname(MenuTaxista.this));
		idSesion = SPTaxista.getIdSesion(MenuTaxista.this);
		idConductor = SPTaxista.getIdConductor(MenuTaxista.this);
		token = SPTaxista.getToken(MenuTaxista.this);

		Log.d("App", "idSesion: " + idSesion);
		Log.d("App", "idConductor: " + idConductor);
	}

	/* Obtener las coordenadas del conductor */
	private void obtenerPosicion() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);

		// Passing true limits the choice to enabled providers, so a null result means no usable
		// provider and the fallback branch below is taken.
		String provider = locationManager.getBestProvider(criteria, true);
		Location location = provider == null ? null : locationManager.getLastKnownLocation(provider);

		if (location != null) {

			latitud = location.getLatitude();
			longitud = location.getLongitude();
			Log.d(TAG, "Posicion encontrada");

		} else {
			// Fixed fallback values are sent when no last known location exists, so the request
			// still carries numeric coordinates.
			latitud = -12.123456789;
			longitud = -77.987654321;
			Log.d(TAG, "Posicion no encontrada");
		}
	}

	/* Cambiar disponibilidad */
	private void cambiarDisponibilidad() {
		if (hasInternetConnection()) {
			String mensaje = getResources().getString(R.string.msj_cambiando_disponibilidad);
			pDialog.setMessage(mensaje);
			showProgressDialog();

			RequestQueue queue = ConnectionUtil.getRequestQueue(this);

			String url = "https://www.servidor.example/taxitel-nuevo/ws/ws_cond_cambiarEstadoActivo.php";
			StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						jsonObjectResponse = new JSONObject(response);
						Log.d(TAG, response);

						// On success the loop is stopped before leaving, because finish() alone
						// would leave the pending Runnable posted.
						if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")) {
							mHandler.removeCallbacks(loopValidarSesion);
							startActivity(new Intent(MenuTaxista.this, ServicioEspera.class));
							Log.d(TAG, "Disponibilidad activada");
							finish();
						} else {
							String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
							showToastString(mensaje);
							Log.d(TAG, "Disponibilidad no activada");
						}
					} catch (JSONException e) {

					}
					hideProgressDialog();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					hideProgressDialog();
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					// Coordinates are sent as text by string concatenation, e.g. -77.987654321
					// becomes "-77.987654321".
					params.put("idConductor", idConductor);
					params.put("latitud", latitud + "");
					params.put("longitud", longitud + "");
					return params;
				}
			};
			// Allows 45000 ms per attempt with Volley's default retry count and backoff; caching
			// is turned off so each POST reaches the server.
			request.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			request.setShouldCache(false);
			queue.add(request);
		} else {
			// Without a connection no request is sent and a dialog from Dialogs is shown instead.
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(MenuTaxista.this);
			builder.show();
		}
	}

	/* Obtener la puntuacion del conductor */
	private void jsonObtenerPuntuacion() {
		if (hasInternetConnection()) {
			String mensaje = getResources().getString(R.string.msj_obteniendo_puntuacion);
			// Only the message is set here; this request is started from validarSesion and does
			// not show the dialog itself.
			pDialog.setMessage(mensaje);

			RequestQueue queue = ConnectionUtil.getRequestQueue(this);

			String url = "https://www.servidor.example/taxitel-nuevo/ws/ws_cond_obtenerCalificacion.php";
			StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						jsonObjectResponse = new JSONObject(response);
						Log.d(TAG, response);

						if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")) {
							
							// The rating arrives as a double and is narrowed to float for the
							// RatingBar, e.g. 4.5 stays 4.5.
							double punt = jsonObjectResponse.getDouble(TAG_CALIFICACION);
							llenarRatingBar((float)punt);

							Log.d(TAG, "Puntuacion obtenida");
						} else {
							String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
							showToastString(mensaje);
							Log.d(TAG, "Puntuacion no obtenida");
							// If the server refuses the rating, its message is shown and the menu
							// closes.
							finish();
						}
					} catch (JSONException e) {

					}
					// Runs after either branch; hideProgressDialog dismisses only when the dialog
					// is showing.
					hideProgressDialog();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					hideProgressDialog();
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("idConductor", idConductor);
					return params;
				}
			};
			request.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			request.setShouldCache(false);
			queue.add(request);
		} else {
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(MenuTaxista.this);
			builder.show();
		}
	}
	
	private void llenarRatingBar(float puntuacion) {
		
		rtgBar.setRating(puntuacion);
		
	}

	/* Cerrar sesion */
	private void cerrarSesion() {
		if (hasInternetConnection()) {
			String mensaje = getResources().getString(R.string.msj_cerrando_sesion);
			pDialog.setMessage(mensaje);
			showProgressDialog();

			RequestQueue queue = ConnectionUtil.getRequestQueue(this);

			String url = "https://www.servidor.example/taxitel-nuevo/ws/ws_cond_cerrarSesion.php";
			StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						jsonObjectResponse = new JSONObject(response);
						Log.d(TAG, response);

						if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")) {
							// The loop is stopped first so no session check fires between clearing
							// the data and leaving.
							mHandler.removeCallbacks(loopValidarSesion);
							eliminarSharedPreferences(R.string.msj_sesion_eliminada);
							Log.d(TAG, "Cierre de sesion correcto");
						} else {
							// On refusal the user stays on the menu and only the progress dialog
							// is dismissed.
							Log.d(TAG, "Cierre de sesion fallido");
						}
					} catch (JSONException e) {

					}
					hideProgressDialog();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					hideProgressDialog();
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("idSesion", idSesion);
					params.put("idConductor", idConductor);
					params.put("token", token);
					return params;
				}
			};
			request.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			request.setShouldCache(false);
			queue.add(request);
		} else {
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(MenuTaxista.this);
			builder.show();
		}
	}

	/* Eliminar SharedPreferences */
	private void eliminarSharedPreferences(int mensaje) {
		// Stored data is deleted before Login starts so the next screen sees no saved session.
		SPTaxista.deleteSharedPreferences(MenuTaxista.this);
		Log.d(TAG, "SP" + " eliminado");
		startActivity(new Intent(MenuTaxista.this, Login.class));
		Toast.makeText(MenuTaxista.this, mensaje, Toast.LENGTH_SHORT).show();
		finish();
	}

	/* Validar sesion */
	private void validarSesion() {
		Log.d("App", "validando sesion.....");
		// The request state is reset to "0" on every check, before and regardless of the network
		// result.
		SPTaxista.setEstadoSolicitud(MenuTaxista.this, "0");
		if (hasInternetConnection()) {

			RequestQueue queue = ConnectionUtil.getRequestQueue(this);

			String url = "https://www.servidor.example/taxitel-nuevo/ws/ws_cond_verificarSesion.php";
			StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						jsonObjectResponse = new JSONObject(response);
						Log.d(TAG, response);

						if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")) {
							Log.d(TAG, "Sesion encontrada");
							SPTaxista.setEstado(getApplicationContext(), "0");
							// A valid session chains straight into loading the rating, so the
							// rating is refreshed on every loop tick.
							jsonObtenerPuntuacion();
						} else {
							Log.d(TAG, "Sesion no encontrada");
							// An invalid session stops the loop and sends the user back to Login
							// with the not-found message.
							mHandler.removeCallbacks(loopValidarSesion);
							eliminarSharedPreferences(R.string.msj_sesion_no_encontrada);
						}
					} catch (JSONException e) {

					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					hideProgressDialog();
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("idSesion", idSesion);
					params.put("idConductor", idConductor);
					params.put("token", token);
					return params;
				}
			};
			request.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			request.setShouldCache(false);
			queue.add(request);
		} else {
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(MenuTaxista.this);
			builder.show();
		}
	}

	/* Loop para volver a validar sesion */
	private Runnable loopValidarSesion = new Runnable() {
		// Each run checks the session, then reschedules itself INTERVAL ms later; removing pending
		// copies first keeps at most one queued, so extra postDelayed calls cannot multiply
		// checks.
		@Override
		public void run() {
			validarSesion();
			mHandler.removeCallbacks(loopValidarSesion);
			mHandler.postDelayed(this, INTERVAL);
		}
	};

	/* Ir a historial de servicios */
	private void HistorialServicios() {
		// Stops the loop before leaving because this screen finishes and the Runnable would
		// otherwise still fire.
		mHandler.removeCallbacks(loopValidarSesion);
		Intent intent = new Intent(MenuTaxista.this, ViajesActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Only cambiarDisponibilidad and cerrarSesion call this; each sets the dialog message first.
	 */
	private void showProgressDialog() {
		pDialog.show();
	}

	/**
	 * The isShowing check lets callbacks call this whether or not their request showed the dialog.
	 */
	private void hideProgressDialog() {
		if (pDialog.isShowing())
			pDialog.dismiss();
	}
	
	// BroadcastReceiver
	
	BroadcastReceiver BR = new BroadcastReceiver() {

		// Forwards "mensaje" and "flag_respuesta" from a "MENSAJERE_RECIBIDO" broadcast to
		// MensajeRecibido; a missing extra is passed on as null.
		@Override
		public void onReceive(Context context, Intent intent) {

			String mensaje = intent.getStringExtra("mensaje");
			String flag_respuesta = intent.getStringExtra("flag_respuesta");

			Intent actv_recibido = new Intent(getApplicationContext(), MensajeRecibido.class);

			// NEW_TASK lets the launch use the application context, and SINGLE_TOP reuses an
			// instance already on top, delivering the new extras through onNewIntent instead of
			// stacking a copy.
			actv_recibido.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			actv_recibido.putExtra("mensaje", mensaje);
			actv_recibido.putExtra("flag_respuesta", flag_respuesta);
			startActivity(actv_recibido);

		}

	};
}
