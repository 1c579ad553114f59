/*
 * When the device is online, this splash screen syncs the local places and fares tables with the
 * web service, makes sure a GCM registration id is stored, and opens Login after three seconds.
 * sincronizacion reads a "cantidad-mod" marker from each DAO and posts the places marker first.
 * The places callbacks, on success or error, then start the fares request, so the two requests run
 * one after the other. Returned rows are parsed into beans and handed to the matching DAO for
 * insertion. The registration id is cached in private preferences together with the app version
 * code, and a cached id is treated as absent after a version change. Without a connection, only an
 * exit dialog is shown.
 */
package com.renrirex.taxitel.taxista;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Window;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renrirex.taxitel.util.ConnectionUtil;
import com.renrirex.taxitel.bean.LugaresBean;
import com.renrirex.taxitel.bean.TarifaBean;
import com.renrirex.taxitel.dao.DaoLugares;
import com.renrirex.taxitel.dao.DaoTarifario;
import com.renrirex.taxitel.util.Dialogs;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends BaseActivity{
	
GoogleCloudMessaging gcm; 
/**
 * Sender id passed to gcm.register in registerInBackground.
 */
String SENDER_ID="YOUR_GCM_SENDER_ID";
String regid;
AtomicInteger msgId=new AtomicInteger();
Context context;
SharedPreferences prefs;
/**
 * Preference key for the version code saved next to the registration id; getRegistrationid
 * compares it with the running version.
 */
private static final String PROPERTY_APP_VERSION="appVersion";
private static final int PLAY_SERVICES_RESOLUTION_REQUEST=9000;
public static final String PROPERTY_REG_ID = "registration_id";

private DaoLugares dbLugares;
private DaoTarifario dbTarifa;

/**
 * Markers read from the DAOs in sincronizacion; each getParams splits one at the first "-",
 * sending the left part as cantidad and the right part as mod.
 */
private String modLugares;
private String modTarifas;
/**
 * JSON keys shared by both sync responses; the keys below it name the array and the per-row fields
 * read by the llenarArrayList methods.
 */
private static final String TAG_SUCCESS = "success";
private static final String TAG_MENSAJE = "mensaje";
private static final String TAG_LUGARES = "Lugares";
private static final String TAG_ID_LUGAR = "idLugar";
private static final String TAG_LUGAR = "lugar";
private static final String TAG_MOD = "mod";
private static final String TAG_ESTADO = "estado";

private static final String TAG_TARIFAS = "Tarifario";
private static final String TAG_ID_TARIFA = "idTarifa";
private static final String TAG_ORIGEN = "origen";
private static final String TAG_DESTINO = "destino";
private static final String TAG_MONTO = "monto";

private ArrayList<LugaresBean> mlistaLugares = new ArrayList<LugaresBean>();
private ArrayList<TarifaBean> mlistaTarifas = new ArrayList<TarifaBean>();

/**
 * The last parsed response and its data array for each sync request, written only by the Volley
 * listeners.
 */
private JSONObject jsonObjectResponseLugares = null;
private JSONArray jsonArrayResponseLugares = null;

private JSONObject jsonObjectResponseTarifas = null;
private JSONArray jsonArrayResponseTarifas = null;


private final String TAG = this.getClass().getSimpleName();

@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		context = getApplicationContext();

		// Sync, GCM setup and the delayed jump to Login all happen only in the online branch, so
		// an offline start stays on this screen with the exit dialog.
		if (hasInternetConnection()) { 
			sincronizacion();
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationid(context);

			// An empty id means that nothing is stored yet or that the app version changed, and in
			// both cases a new registration runs off the main thread.
			if (regid.isEmpty()) {
				Log.d("debugg", "regId vacio...");
				registerInBackground();
			} else {
				Log.d("debugg", "ya esta guardado el regid: " + regid);
			}
		}else{
			AlertDialog.Builder builder = new Dialogs().dialogoSalir(Splash.this);
			builder.show();
		}
		
	}

	/**
	 * Creates both DAOs and reads their markers before any request is queued, because the
	 * getParams overrides read modLugares and modTarifas when Volley sends the request. Login is
	 * scheduled regardless of whether the sync requests have answered.
	 */
	private void sincronizacion(){
		
		Handler handler = new Handler();

		dbTarifa = new DaoTarifario(getApplicationContext());
		dbLugares = new DaoLugares(getApplicationContext());
		
		modLugares = dbLugares.DAOverificarRegistro();
		modTarifas = dbTarifa.DAOverificarRegistro();
		
		// Starts only the places request; the fares request is started from its listeners.
		sincronizarLugares();
		
		// Logs the hash of the signing certificate
		try {
		    // Computes a SHA-1 digest of each signing certificate and logs it Base64-encoded.
		    // Lookup or digest failures are swallowed and do not affect the rest of the flow.
		    PackageInfo info = getPackageManager().getPackageInfo(
		            getPackageName(), 
		            PackageManager.GET_SIGNATURES);
		    for (Signature signature : info.signatures) {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        Log.d("KeyHash: ", Base64.encodeToString(md.digest(), Base64.DEFAULT));
		        }
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}

		// Login opens 3000 ms after this point, whatever state the sync requests are in.
		handler.postDelayed(getRunnableStartApp1(), 3000);
		
	}
	
	/**
	 * The runnable starts Login, finishes the splash so back does not return to it, and applies
	 * the fade transition.
	 */
	private Runnable getRunnableStartApp1(){  
		Runnable runnable = new Runnable(){
		   public void run() {
			   Intent i = new Intent(getApplicationContext(), Login.class);  
				startActivity(i);
				finish(); 
				overridePendingTransition(R.anim.anim_in_fade, R.anim.anim_out_fade);  
		   }
		 };
		 return runnable;
	}

	//--------------------Lugares-----------------------------
		private void sincronizarLugares(){
			
			// Posts the places marker and, on a "true" success flag, parses the Lugares array and
			// inserts it through dbLugares. Otherwise the server's mensaje is shown as a toast.
			RequestQueue mRequestQueue = ConnectionUtil.getRequestQueue(this);
			StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.taxi-ws.example/taxitel-nuevo/ws/ws_sincronizarLugares.php",
				    new Response.Listener<String>() {
				        @Override
				        public void onResponse(String response) {
				        	try {
				        		jsonObjectResponseLugares = new JSONObject(response);
								
				        		String success = jsonObjectResponseLugares.getString(TAG_SUCCESS);
								// Android's getString coerces values, so a JSON boolean true and
								// the string "true" both pass this check.
								if(success.equals("true")){
									jsonArrayResponseLugares = jsonObjectResponseLugares.getJSONArray(TAG_LUGARES);
									// A row missing any of the four keys throws JSONException,
									// which skips the insert and is caught below.
									mlistaLugares = llenarArrayListLugares(jsonArrayResponseLugares);
									sincronizarDBLugares();
									Log.d(TAG, "Lugares recibidos");
								}else{
									String mensaje = jsonObjectResponseLugares.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Lugares no recibidos");
									Log.d(TAG, "Lugares no sincronizados");
								}
				        	} catch (JSONException e) {

							}	
				        	
				        	// Runs after the try block, so the fares sync starts whether the
				        	// places reply succeeded, failed or could not be parsed.
				        	sincronizarTarifas();
				        	Log.d(TAG, response);
				        }
				    }, 
				    new Response.ErrorListener() {
				        @Override
				        public void onErrorResponse(VolleyError error) {
				        	// A network or server error on places still moves on to the fares
				        	// sync.
				        	sincronizarTarifas();
				        }
				    }
				) {@Override
		         protected Map<String, String> getParams() { 
					Map<String, String>  params = new HashMap<String, String>();  
					// With a marker such as "12-5", cantidad is "12" and mod is "5". A marker
					// without "-" would make index 1 throw inside getParams.
					params.put("cantidad", modLugares.split("-")[0].toString());
					params.put("mod", modLugares.split("-")[1].toString());
					return params;  
					}
				};
				// Allows 180000 ms per attempt, with Volley's default retry count and backoff
				// multiplier.
				postRequest.setRetryPolicy(new DefaultRetryPolicy(180000,
				        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				// Disables Volley's response cache, so every launch asks the server again.
				postRequest.setShouldCache(false);
				mRequestQueue.add(postRequest);  
		}
		
		/**
		 * Same pattern as the places request, using the fares marker and the Tarifario array. It
		 * is the last step of the chain.
		 */
		private void sincronizarTarifas(){
			
			RequestQueue mRequestQueue = ConnectionUtil.getRequestQueue(this);
			StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.taxi-ws.example/taxitel-nuevo/ws/ws_sincronizarTarifas.php",
				    new Response.Listener<String>() {
				        @Override
				        public void onResponse(String response) {
				   
				        	try {
				        		jsonObjectResponseTarifas = new JSONObject(response);
								
				        		String success = jsonObjectResponseTarifas.getString(TAG_SUCCESS);
								if(success.equals("true")){
									jsonArrayResponseTarifas = jsonObjectResponseTarifas.getJSONArray(TAG_TARIFAS);
									mlistaTarifas = llenarArrayListTarifas(jsonArrayResponseTarifas);
									sincronizarDBTarifas();
									Log.d(TAG, "Tarifas recibidas");
								}else{
									String mensaje = jsonObjectResponseTarifas.getString(TAG_MENSAJE);
									showToastString(mensaje);
									Log.d(TAG, "Tarifas no sincronizados");
								}
				        	} catch (JSONException e) {

							}	
				        	
				        	Log.d(TAG, response);
				        }
				    }, 
				    new Response.ErrorListener() {
				        // A fares error is dropped; apart from Volley's retry policy there is no
				        // further attempt until the next launch.
				        @Override
				        public void onErrorResponse(VolleyError error) {

				        }
				    }
				) {@Override
		         protected Map<String, String> getParams() { 
					Map<String, String>  params = new HashMap<String, String>();  
					params.put("cantidad", modTarifas.split("-")[0].toString());
					params.put("mod", modTarifas.split("-")[1].toString());
					return params;  
					}
				};
				postRequest.setRetryPolicy(new DefaultRetryPolicy(180000,
				        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				postRequest.setShouldCache(false);
				mRequestQueue.add(postRequest);  
		}
		
		/**
		 * Converts each JSON object into a LugaresBean in array order. Any missing key aborts the
		 * whole conversion with JSONException.
		 */
		private ArrayList<LugaresBean> llenarArrayListLugares(JSONArray actividadList)
				throws JSONException {

			ArrayList<LugaresBean> lugares = new ArrayList<LugaresBean>();

			for (int i = 0; i < actividadList.length(); i++) {
				JSONObject c = actividadList.getJSONObject(i);

				String id = c.getString(TAG_ID_LUGAR);
				String descripcion = c.getString(TAG_LUGAR);
				String mod = c.getString(TAG_MOD);
				String estado = c.getString(TAG_ESTADO);

				LugaresBean bean = new LugaresBean(id, descripcion, mod, estado);
				lugares.add(bean);
			}

			return lugares;
		}
		
		/**
		 * Same as the places conversion, with six required keys per fare row.
		 */
		private ArrayList<TarifaBean> llenarArrayListTarifas(JSONArray actividadList)
				throws JSONException {

			ArrayList<TarifaBean> tarifas = new ArrayList<TarifaBean>();

			for (int i = 0; i < actividadList.length(); i++) {
				JSONObject c = actividadList.getJSONObject(i);

				String id = c.getString(TAG_ID_TARIFA);
				String origen = c.getString(TAG_ORIGEN);
				String destino = c.getString(TAG_DESTINO);
				String monto = c.getString(TAG_MONTO);
				String mod = c.getString(TAG_MOD);
				String estado = c.getString(TAG_ESTADO);

				TarifaBean bean = new TarifaBean(id, origen, destino, monto, mod, estado);
				tarifas.add(bean);
			}

			return tarifas;
		}

		private void sincronizarDBLugares(){
			
			// An empty or null list skips the DAO call, but the "sincronizados" log line is still
			// written.
			if (mlistaLugares != null && mlistaLugares.size() != 0) {
				dbLugares.DAOinsertarRegistros(mlistaLugares);
			}
			Log.d(TAG, "Lugares sincronizados");
		}
		
		private void sincronizarDBTarifas(){
			
			if (mlistaTarifas != null && mlistaTarifas.size() != 0) {
				dbTarifa.DAOinsertarRegistros(mlistaTarifas);
			}
			Log.d(TAG, "Tarifas sincronizados");
		}
		
		
/**
 * gcm.register blocks on the network, so it runs in doInBackground. The id is stored only if
 * registration succeeds; after an IOException nothing is saved and the next launch tries again.
 */
private void registerInBackground(){
	new AsyncTask<Void, Void, String>(){

		@Override
		protected String doInBackground(Void... params) {
			String msg="";
			try {
				// Creates the GCM instance if the field is still null.
				if(gcm==null){
					gcm=GoogleCloudMessaging.getInstance(context);
				}
				regid=gcm.register(SENDER_ID);
				msg="Device registered, registration ID="+regid;
				
				storeRegistrationId(context, regid);
				
			} catch (IOException ex) {
				msg="Error :"+ex.getMessage();
			}
			return msg;
		}
		
		protected void onPostExecute(String msg) {
	        Log.d("debugg", "msg del asyntack: "+ msg);
	    }
		
	}.execute(null, null, null);
}
	
/**
 * Saves the id together with the current version code. commit writes synchronously, which is
 * acceptable here because the caller is the background thread.
 */
private void storeRegistrationId(Context context,String regId){
	final SharedPreferences prefs=getGCMPreferences(context);
	int appVersion=getAppVersion(context);
	Log.i(TAG, "Saving regId on app version "+ appVersion);
	SharedPreferences.Editor editor=prefs.edit();
	editor.putString(PROPERTY_REG_ID, regId);
	editor.putInt(PROPERTY_APP_VERSION, appVersion);
	editor.commit();
}

	/**
	 * Returns "" when no id is stored or when the stored version code differs from the running
	 * one. For example, stored 3 and current 4 gives "".
	 */
	private String getRegistrationid(Context context){
		final SharedPreferences prefs= getGCMPreferences(context);
		
		String registrationId=prefs.getString(PROPERTY_REG_ID, "");
		if(registrationId.isEmpty()){
			Log.i(TAG, "Registration not found.");
			return "";
		}
		
		// Integer.MIN_VALUE as the default means a missing version is treated as different from
		// the current one.
		int registeredVersion=prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion=getAppVersion(context);
		if(registeredVersion!=currentVersion){
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

/**
 * Uses a private preferences file named after this class's simple name, shared by the store and
 * read methods.
 */
private SharedPreferences getGCMPreferences(Context context) {

	return getSharedPreferences(Splash.class.getSimpleName(),Context.MODE_PRIVATE);
}


	/**
	 * Looking up its own package should always succeed; if it does not, the checked exception is
	 * rethrown as a RuntimeException.
	 */
	private static int getAppVersion(Context context){
		try {
			PackageInfo packageInfo=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
			
		}catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: "+ e);
		}
	}

}
