/*
 * Signs a driver in. If a session id is already stored, the screen skips straight to MenuTaxista.
 * Otherwise a click on the login button checks connectivity, trims and validates both fields, and
 * posts them with the stored push registration id. A successful JSON reply is written into
 * SPTaxista before MenuTaxista is started and this activity is finished; a failed one shows the
 * server message or a connection error. The progress dialog built in onCreate is shown before the
 * request and hidden on every reply path, so onCreate must run before any login call.
 */
package com.renrirex.taxitel.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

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

public class Login extends BaseActivity {
	// Objeto que almacena la respuesta del servicio de login
	private JSONObject jsonObjectResponse = null;
	private final String TAG = getClass().getSimpleName();
	private ProgressDialog pDialog;
	private Button btnChat;
	private Button btnLogin;

	// Lista de llaves de respuesta del Webservice
	private static final String TAG_SUCCESS = "success";
	/**
	 * Each key is fetched with getString, which throws JSONException when the key is missing from
	 * the reply.
	 */
	private static final String TAG_ID_SESION = "idSesion";
	private static final String TAG_ID_CONDUCTOR = "idConductor";
	private static final String TAG_TOKEN = "token";
	private static final String TAG_NOMBRES = "nombres";
	private static final String TAG_APELLIDOS = "apellidos";
	private static final String TAG_MENSAJE = "mensaje";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		/** Progress Dialog */
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getResources().getString(R.string.msj_verificando_datos));
		// Not cancelable, so the user cannot dismiss it while a request is pending; only
		// hideProgressDialog closes it.
		pDialog.setCancelable(false);

		btnLogin = (Button) findViewById(R.id.btnLogin);
		
		// With a stored session the activity jumps to the menu, but finish() does not return, so
		// the rest of onCreate still runs for the finishing activity.
		hayPersistenciaDatos();
		
		// Being offline at start-up shows the exit dialog from Dialogs; the login listener below
		// is still attached.
		if (! hasInternetConnection()) {
			Dialogs mDialogs = new Dialogs();
			AlertDialog.Builder dialogSalir = mDialogs.dialogoSalir(this);
			dialogSalir.show();
		}
		
		/** Boton iniciar sesion */
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickLoginButton();
			};
		});
	}

	/**
	 * Any non-null session id counts as a prior login, so as long as SPTaxista returns one this
	 * screen keeps forwarding to MenuTaxista.
	 */
	private void hayPersistenciaDatos() {
        String id_sesion = SPTaxista.getIdSesion(this);

        if (id_sesion != null) {
            startActivity(new Intent(this, MenuTaxista.class));
            finish();
        }
    }
	
	/** Metodo que activa el boton de logear al taxista en su cuenta */
	private void clickLoginButton() {

		// Connectivity is checked again on each click, because it can change after onCreate; when
		// offline, the same exit dialog is shown.
		if (hasInternetConnection()) {

			EditText idusuario = (EditText) findViewById(R.id.txtUsuario);
			EditText idpass = (EditText) findViewById(R.id.txtClave);

			final String usuario = idusuario.getText().toString().trim();
			final String password = idpass.getText().toString().trim();


			// Both values are trimmed first, so input made only of spaces counts as empty and gets
			// the credentials toast.
			boolean filledFields = (usuario.length() > 0 && password.length() > 0)? true : false;
			
			if (filledFields) {
				
				boolean isEmailFormat = Patterns.EMAIL_ADDRESS.matcher(usuario).matches();
				
				if (isEmailFormat) 
					jsonLogin(usuario, password);
				else
					showToast(R.string.msg_email_incorrecto);
				
			} else
				showToast(R.string.msg_credenciales);

		} else {

			Dialogs mDialogs = new Dialogs();
			AlertDialog.Builder dialogSalir = mDialogs.dialogoSalir(this);
			dialogSalir.show();
		}
	}
	
	/**
	 * Agrega valores al SharedPreferences.xml
	 */
	private void setupTaxistaSharedPreferences(final String idSesion, final String idConductor, final String token, final String nombres,
			final String apellidos) {
		
		// The session id stored here is what hayPersistenciaDatos checks on the next launch.
		SPTaxista.setIdSesion(this, idSesion);
		SPTaxista.setIdConductor(this, idConductor);
		SPTaxista.setToken(this, token);
		SPTaxista.setNombres(this, nombres);
		SPTaxista.setApellidos(this, apellidos);
	}

	/**
	 * Setea el inicio de sesión del taxista
	 */
	private void jsonLogin(final String usuario, final String password) {

		// Hides the keyboard and shows the blocking progress dialog before the request is queued;
		// every reply path later calls hideProgressDialog.
		hideSoftKeyboard();
		
		showProgressDialog();

		// Read once here and captured by getParams; when no id is stored, the request carries an
		// empty tokenpn value.
		final String regid = getRegistrationid();

		RequestQueue queue = ConnectionUtil.getRequestQueue(this);

		final String url = "https://www.ws-server.example/taxitel-nuevo/ws/ws_cond_loginTokenPush.php";

		// Volley delivers both listeners on the main thread, so the UI calls inside them are
		// allowed.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				try {
					jsonObjectResponse = new JSONObject(response);

					// success is read as a string, so a JSON boolean true and the text "true" both
					// pass; anything else takes the failure branch.
					if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")) {

						// All five fields are read before anything is stored, so a reply missing
						// any of them throws into the catch and leaves the preferences untouched.
						final String idSesion = jsonObjectResponse.getString(TAG_ID_SESION);
						final String idConductor = jsonObjectResponse.getString(TAG_ID_CONDUCTOR);
						final String token= jsonObjectResponse.getString(TAG_TOKEN);
						final String nombres= jsonObjectResponse.getString(TAG_NOMBRES);
						final String apellidos= jsonObjectResponse.getString(TAG_APELLIDOS);

						setupTaxistaSharedPreferences(idSesion, idConductor, token, nombres, apellidos);

						startActivity(new Intent(Login.this, MenuTaxista.class));
						finish();

						Log.d(TAG, "Acceso Correcto");
					}
					else
					{
						// A failed login must carry mensaje; without it the JSONException path
						// shows the connection error instead.
						final String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
						showToastString(mensaje);

						Log.d(TAG, "Acceso Fallido");
					}

				} catch (JSONException e) 
				{ 
					showToast(R.string.msj_error_conexion);
				}

				// Runs after the success branch, the failure branch and the catch alike, so the
				// dialog never stays up once a reply arrives.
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

				// Volley calls getParams when it builds the POST body and sends these three values
				// form-encoded.
				Map<String, String> params = new HashMap<String, String>();
				params.put("usuario", usuario);
				params.put("password", password);
				params.put("tokenpn", regid);
				return params;
			}
		};

		// Timeout of 45000 ms with one retry; a multiplier of 1.0 adds the current timeout to
		// itself for that retry, so the second try may wait 90000 ms before onErrorResponse.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0f));
		// No cached reply is reused or stored, so each attempt reaches the server.
		stringRequest.setShouldCache(false);

		// Adding request to request queue
		queue.add(stringRequest);
	}
	
	// Obtiene el id del PushNotification
	private String getRegistrationid()
	{
		SharedPreferences prefs = getGCMPreferences(getApplicationContext());
		String registrationId = prefs.getString("registration_id", "");

		// A missing key yields the default empty string, which is returned after a debug log.
		if (registrationId.isEmpty()) {
			Log.d("debugg", "Registration not found.");
			return "";
		}

		return registrationId;
	}

	// Get the Shared Preferences.
	private SharedPreferences getGCMPreferences(Context context) 
	{
		// The file name is the simple name of Splash, so the registration id is found only if it
		// was saved in that file under the key registration_id.
		return getSharedPreferences(Splash.class.getSimpleName(), MODE_PRIVATE);
	}

	/**
	 * Muestra la carga del servicio jsonLogin
	 */
	private void showProgressDialog() 
	{
		pDialog.show();
	}

	/**
	 * Oculta la carga del servicio jsonLogin
	 */
	private void hideProgressDialog()
	{
		// Checking isShowing lets any reply path call this without knowing whether the dialog is
		// open.
		if (pDialog.isShowing())
			pDialog.dismiss();
	}

	/* Oculta el teclado cuando se realice click en algún otro elemento de la vista */
	private void hideSoftKeyboard()
	{
		// With no focused view there is no window token to pass, so nothing is hidden.
		if ( getCurrentFocus() == null )
			return;

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}
}
