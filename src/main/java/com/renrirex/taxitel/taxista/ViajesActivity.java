/*
 * Displays the signed-in driver's trip history. The driver id comes from SPTaxista, and a single
 * POST fetches the trips while a non-cancelable progress dialog is shown. Each returned trip
 * becomes a ViajesBean appended to the list the adapter already holds, followed by one refresh. An
 * empty history shows a toast and returns to MenuTaxista, and leaving with back also goes to that
 * menu.
 */
package com.renrirex.taxitel.taxista;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renrirex.taxitel.util.ConnectionUtil;
import com.renrirex.taxitel.adapter.ViajesAdapter;
import com.renrirex.taxitel.bean.ViajesBean;
import com.renrirex.taxitel.util.SPTaxista;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViajesActivity extends Activity {

	private ListView listaViajes;
	/**
	 * The same list instance is handed to ViajesAdapter, so adding to it and calling
	 * notifyDataSetChanged updates the ListView.
	 */
	private List<ViajesBean> viajes = new ArrayList<ViajesBean>();
	private ViajesAdapter adapter;
	private ProgressDialog pDialog;
	String idConductor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historial);

		listaViajes = (ListView) findViewById(R.id.lvViajes);
		adapter = new ViajesAdapter(this, viajes);
		listaViajes.setAdapter(adapter);

		idConductor = SPTaxista.getIdConductor(ViajesActivity.this);
		consultarViajes();

	}

	/**
	 * The dialog cannot be cancelled, so it stays until one of the listeners dismisses it.
	 */
	private void consultarViajes() {

		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Cargando historial de viajes...");
		pDialog.setCancelable(false);
		pDialog.show();

		RequestQueue mRequestQueue = ConnectionUtil.getRequestQueue(this);
		StringRequest postRequest = new StringRequest(Request.Method.POST,
				"https://www.taxi-ws.example/taxitel-nuevo/ws/ws_cond_historialViajes.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						try {

							// Dismissed before parsing, so a JSONException below does not leave
							// the dialog on screen.
							pDialog.dismiss();
							JSONObject myJson = new JSONObject(response);
							// Reading viajes as a string and parsing it again works whether the
							// field holds a JSON array or a string containing one.
							String strViajes = myJson.getString("viajes");

							JSONArray jsonArray = new JSONArray(strViajes);

							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray
											.getJSONObject(i);
									ViajesBean viajesBean = new ViajesBean();

									viajesBean
											.setHora(jsonObject.getString("hora"));
									viajesBean.setFecha(jsonObject
											.getString("fecha"));
									viajesBean.setOrigen(jsonObject
											.getString("refOrigen"));
									viajesBean.setCliente(jsonObject
											.getString("cliente"));

									viajes.add(viajesBean);
								}

								adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(getApplicationContext(),
										"Sin historial de viajes",
										Toast.LENGTH_LONG).show();
								// With no trips, the screen closes and the driver is sent back to
								// the menu.
								regresarAlMenu();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network or server error, the dialog is dismissed and the list stays
						// empty.
						pDialog.dismiss();
						Log.d("App", error.toString());
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				params.put("idConductor", idConductor);

				return params;
			}
		};
		// Allows 45000 ms per attempt, with Volley's default retry count and backoff.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(45000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		postRequest.setShouldCache(false);
		mRequestQueue.add(postRequest);
	}
	
	private void regresarAlMenu() {
		Intent intent = new Intent(this, MenuTaxista.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		regresarAlMenu();
	}

}
