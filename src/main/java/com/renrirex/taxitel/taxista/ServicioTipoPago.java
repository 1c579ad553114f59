/*
 * Screen where the taxi driver records how a finished ride was paid, while reporting the driver's
 * position in the background. A handler reposts a runnable every 15 seconds, and each tick sends
 * the current coordinates through an AsyncTask. The button reads the radio choice and POSTs the
 * payment type with Volley; if that succeeds, a second POST changes the request state to 0, which
 * clears the client preferences and opens ServicioEspera. Both requests and the position loop read
 * idConductor, loaded in onCreate, and the coordinates that onLocationChanged keeps updating.
 */
package com.renrirex.taxitel.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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

public class ServicioTipoPago extends BaseActivityServicios {
	
	/**
	 * Last parsed reply from either Volley request; each handler overwrites it on the main thread
	 * before reading success or mensaje.
	 */
	private JSONObject jsonObjectResponse = null;
	/**
	 * Written only by the position task's onPostExecute, so it never collides with the payment and
	 * state replies.
	 */
	private JSONObject jsonObjectResponsePosicion = null;
	
	private ProgressDialog pDialog;
	
	private EditText edtVale;
	private Button btnTipoPago;
	private RadioGroup radioGroup;
	
	/**
	 * Checked radio id from the last button press; RadioGroup gives -1 when nothing is checked,
	 * which falls to the default branch.
	 */
	private int checkRadioButton;
	
	private String idConductor;
	
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MENSAJE = "mensaje";
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Milliseconds between position reports; also the first delay, so the first report goes out 15
	 * s after onCreate.
	 */
	private static final int INTERVAL = 15000; //15 segundos
    private Handler mHandler = new Handler();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servicio_tipo_pago);
		
		Log.d(TAG  , "onCreate");
		
		// One dialog is reused by both requests, and its message is reset before each show; not
		// cancelable, so it stays up until a handler hides it.
		pDialog = new ProgressDialog(this); 
		pDialog.setMessage("...");
		pDialog.setCancelable(false); 
		
         
        btnTipoPago = (Button) findViewById(R.id.btnTipoPago);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        edtVale=(EditText)findViewById(R.id.edtVale);
        
        unLockScreenCPU();
        
        // Must run before the timer and before any request can fire, since every one of them sends
        // idConductor.
        cargarDatos();
        
        //pedir dejar el rastro del taxista
        mHandler.postDelayed(actualizacionposicion, INTERVAL);
        
        btnTipoPago.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				elegirTarifa();
				
			}
		});
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    
	    Log.d(TAG, "onResume");
	    
	    setUpLocationClientIfNeeded();
	    mLocationClient.connect();
	    
	    localizar(TAG);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG , "onRestart");
	}
	
	@Override
    public void onPause() {
        super.onPause();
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
		// Removing the pending callback ends the self-reposting loop; without it ticks would keep
		// running after the activity is gone.
		mHandler.removeCallbacks(actualizacionposicion);
		
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		
		super.onDestroy();
	}
	
	private void cargarDatos() {
        idConductor = SPTaxista.getIdConductor(ServicioTipoPago.this);
    }

    @Override
    public void onLocationChanged(Location location) {
    	// A null location is ignored, so the last known coordinates stay in use.
    	if (location != null) {
    		
    		latitudVaria = location.getLatitude();
    		
    		longitudVaria = location.getLongitude();
    		
    		Log.d(TAG, latitudVaria + " " + longitudVaria);
		}
    }
    
    @Override
    public void onConnected(Bundle bundle) {
        // Once connected, updates flow into onLocationChanged, which feeds latitudVaria and
        // longitudVaria.
        mLocationClient.requestLocationUpdates(REQUEST, this);
    }

    /*
     * Called by Location Services if the connection to the
     * location client drops because of an error.
     */
    @Override
    public void onDisconnected() {
        
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    	
    }

	private void showProgressDialog() {
		pDialog.show();
	}

	/**
	 * Checked first because handlers can call this when the dialog is already closed.
	 */
	private void hideProgressDialog() {
		if(pDialog.isShowing()){
			pDialog.dismiss();
		}
	}
	
	//actualizar posicion
	private Runnable actualizacionposicion = new Runnable(){
	    public void run() {
	    	
	    	// A report is sent only when both coordinates are nonzero; until then the driver sees
	    	// a searching-for-location toast and the tick is skipped.
	    	if (latitudVaria != 0.0 && longitudVaria != 0.0) {
	    		new actualizarPosicion().execute("");
		    } else {
		    	Toast.makeText(getApplicationContext(), R.string.msj_buscando_ubicacion, Toast.LENGTH_LONG).show();
		    }

	        // Clearing before reposting keeps at most one pending copy, so the loop fires once per
	        // interval.
	        mHandler.removeCallbacks(actualizacionposicion);
	        mHandler.postDelayed(this, INTERVAL);
	    }
	};
	
	//actualizar la posicion
	private class actualizarPosicion extends 
						AsyncTask<String, Void, String>{
			/**
			 * The reply is kept in this field; doInBackground returns null, so onPostExecute reads
			 * this field rather than its result argument.
			 */
			String response;
			
			@Override
			protected String doInBackground(String... params) {
				response = enviarPosicion();
				
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				try {
					// Null when enviarPosicion caught an IO error; malformed JSON is swallowed
					// too, and in every case the loop simply tries again on the next tick.
					if (response != null) {
						jsonObjectResponsePosicion = new JSONObject(response);
						
						Log.d(TAG, response);
						
						String success = jsonObjectResponsePosicion.getString(TAG_SUCCESS);
						
						if (success.equals("true")) {
							Log.d(TAG, "Posicion actualizada");
						} else if (success.equals("false")) {
							Log.d(TAG, "Posicion no actualizada");
						}
					}
				}catch (JSONException e) {

				}
			}
		}
	
	
	private String enviarPosicion(){
		
		// Doubles become strings by concatenation, e.g. -12.05 is sent as "-12.05".
		List<NameValuePair> parametros = new ArrayList<NameValuePair>(3);
	    parametros.add(new BasicNameValuePair("idConductor",idConductor));
	    parametros.add(new BasicNameValuePair("latitud", ""+latitudVaria));
	    parametros.add(new BasicNameValuePair("longitud", ""+longitudVaria));
	    
	    String response = null;
	    
	    try {
			// Blocking HTTP call, which is why it is only reached from doInBackground and not from
			// the main thread.
			response = WebServices.Servicio_http("https://www.servidor.example/taxitel-nuevo/ws/ws_cond_actualizarCoords.php",
					parametros, null);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    return response;
	}

	/**
	 * Maps the radio choice to a type: vale gives 1 and needs a code, efectivo gives 0 and sends
	 * the code "0"; with nothing checked tipovale stays -1 and no request is made.
	 */
	private void elegirTarifa()
	{
		int tipovale = -1;
		
		checkRadioButton=radioGroup.getCheckedRadioButtonId();
		
		switch (checkRadioButton) {
		case R.id.rdVale:
			tipovale = 1;

			break;
		case R.id.rdEfectivo:
			tipovale = 0;
			break;


		default:
			break;
		}

		if (tipovale == 0) {
			registrarTipoPago(tipovale, "0");
		} else if (tipovale == 1) {

			// Trimmed first, so a code of only spaces counts as empty and shows a prompt instead
			// of sending.
			if (edtVale.getText().toString().trim().equals("")) {
				showToast(R.string.msj_codigo_vale);

			} else {
				registrarTipoPago(tipovale, edtVale.getText().toString().trim());
			}
		}
	}
	
	private void registrarTipoPago(final int tipoVale, final String codVale) {
		hideSoftKeyboard();
		
		// Without a connection a dialog from Dialogs is shown and nothing is sent.
		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(R.string.msj_tipo_pago));
			showProgressDialog();

			RequestQueue requestQueue = ConnectionUtil.getRequestQueue(this);
			StringRequest stringRequest = new StringRequest(Request.Method.POST,"https://www.servidor.example/taxitel-nuevo/ws/ws_cond_registrarPago.php",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							hideProgressDialog();
							try {
								jsonObjectResponse = new JSONObject(response);

								if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")) {
									// Success chains the state change with 0; the screen is left
									// only when that second request also succeeds.
									cambiarEstadoSolicitud(0);
									
									Log.d(TAG, "Tipo de pago enviado");
									
								} else {
									String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
									showToastString(mensaje);
									
									Log.d(TAG, "Tipo de pago no enviado");
								}
								
								Log.d(TAG, response);
								
							} catch (JSONException e) {
								// A reply that is not JSON or lacks success or mensaje is reported
								// as a connection error.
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
					Map<String, String> parametros = new HashMap<String, String>();
					parametros.put("idConductor", idConductor);
					parametros.put("tipo", "" + tipoVale);
					parametros.put("codVale", codVale);
					parametros.put("idServicio", SPCliente.getIdServicio(getApplicationContext()));
					return parametros;
				}
			};
			// Each attempt may wait 45 s, and Volley's default retry count and backoff multiplier
			// apply on top of that.
			stringRequest.setRetryPolicy(
					new DefaultRetryPolicy(45000,
								DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					 				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			stringRequest.setShouldCache(false);
			requestQueue.add(stringRequest);
			
		} else {
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(ServicioTipoPago.this);
			builder.show();
		}
	}

	public void cambiarEstadoSolicitud(final int estado) {
		
		// Same flow as registrarTipoPago: check the connection, show the dialog, then POST, here
		// with the driver's coordinates and the new state.
		if (hasInternetConnection()) {
			pDialog.setMessage(getResources().getString(R.string.msj_cambiando_estado));
			showProgressDialog();

			RequestQueue requestQueue = ConnectionUtil.getRequestQueue(this);
			StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.servidor.example/taxitel-nuevo/ws/ws_cond_cambiarEstadoSolicitudServicio.php",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							
							try {
								jsonObjectResponse = new JSONObject(response);
								
								if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")) {
									// Client preferences, including the idServicio sent with the
									// payment, are cleared before moving to ServicioEspera; finish
									// removes this screen from the back stack.
									SPCliente.deleteSharedPreferences(getApplicationContext());
									startActivity(new Intent(getApplicationContext(), ServicioEspera.class));
									finish();
									
									Log.d(TAG, "Estado servicio cambiado");
									
								} else {
									String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
									showToastString(mensaje);
									
									Log.d(TAG, "Estado servicio no cambiado");
								}
								
								Log.d(TAG, response);
								
							} catch (JSONException e) {
								showToast(R.string.msj_error_conexion);

							}
							
							// Here the dialog is hidden after the reply is handled, including
							// after finish on success, whereas the payment handler hides it first.
							hideProgressDialog();
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideProgressDialog();
							showToast(R.string.msj_error_conexion);
						}
					}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> parametros = new HashMap<String, String>();
					parametros.put("idConductor", idConductor);
					// These may still be 0.0 if no location has arrived yet.
					parametros.put("latitud", "" + latitudVaria);
					parametros.put("longitud", "" + longitudVaria);
					parametros.put("estadoSolicitud", "" + estado);
					return parametros;
				}
			};
			stringRequest.setRetryPolicy(
					new DefaultRetryPolicy(45000,
								DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					 				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			stringRequest.setShouldCache(false);
			requestQueue.add(stringRequest);
			
		} else {
			AlertDialog.Builder dialog = new Dialogs().dialogoSalir(ServicioTipoPago.this);
			dialog.show();
		}
	}
	
	//sobreescribir boton atras
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The first back press is consumed, so the driver cannot leave without registering the
		// payment; repeated key events pass to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void hideSoftKeyboard() {
	    // With no focused view there is no window token to hide the keyboard from, so nothing is
	    // done.
	    if(getCurrentFocus()!=null) {
	        InputMethodManager inputMethodManager = 
	        		(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        	inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	        }
	    }
}
