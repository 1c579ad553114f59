/*
 * Shows a driver's message history in a list. onCreate attaches a MensajesAdapter to the ListView,
 * reads the driver id from SPTaxista, and then posts that id to a web service through Volley. The
 * response callback parses the JSON and adds each message to the adapter. A non-cancelable
 * progress dialog stays up from the request until either the response or the error callback
 * dismisses it.
 */
package com.renrirex.taxitel.taxista;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.renrirex.taxitel.adapter.MensajesAdapter;
import com.renrirex.taxitel.bean.MensajesBean;
import com.renrirex.taxitel.util.SPTaxista;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistorialMensajes extends Activity {

    private ListView lv_mensajes;

    private MensajesAdapter adapter;
    private List<MensajesBean> mensajes = new ArrayList<>();
    private ProgressDialog pDialog;
    String idConductor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_mensajes);

        lv_mensajes = (ListView) findViewById(R.id.lv_mensajes);
        adapter = new MensajesAdapter(this, mensajes);
        lv_mensajes.setAdapter(adapter);

        // Read before cargarHistorialMensajes, because getParams sends this field when the request
        // runs.
        idConductor = SPTaxista.getIdConductor(this);

        cargarHistorialMensajes();
    }

    private void cargarHistorialMensajes() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Cargando mensajes...");
        // The user cannot dismiss the dialog, so it closes only when one of the two callbacks
        // runs.
        pDialog.setCancelable(false);
        pDialog.show();
        RequestQueue queue = ConnectionUtil.getRequestQueue(this);

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.servidor.example/app-nuevo/ws/ws_cond_historialMensajes.php",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        pDialog.dismiss();
                        Log.d("debugg", "HISTORIAL MENSAJES: " + response);

                        try{
                            JSONObject json = new JSONObject(response);
                            // A missing "success" key throws a JSONException, which is caught
                            // below. When success is false, nothing is shown and the list stays
                            // empty.
                            Boolean success = json.getBoolean("success");
                            if(success){
                                // Reading "mensajes" as a string and parsing it again accepts
                                // either a nested JSON array or a string that contains one.
                                JSONArray mensajes = new JSONArray(json.getString("mensajes"));
                                if( mensajes.length()>0 ) {
                                    for (int i = 0; i < mensajes.length(); i++) {
                                        JSONObject jsonObject = mensajes.getJSONObject(i);
                                        String remite = jsonObject.getString("remite");

                                        MensajesBean txtMensaje = new MensajesBean();
                                        txtMensaje.setMensaje(jsonObject.getString("mensaje"));
                                        txtMensaje.setTiempo(jsonObject.getString("diahora"));

                                        // "CP" entries go through addSeparatorItem and "CO"
                                        // entries through addItem, so the adapter gets two kinds
                                        // of row; any other remite value is skipped.
                                        if (remite.equals("CP")) {
                                            adapter.addSeparatorItem(txtMensaje);
                                        } else if(remite.equals("CO")){
                                            adapter.addItem(txtMensaje);
                                        }
                                    }
                                    // The list is refreshed once, after every message has been
                                    // added.
                                    adapter.notifyDataSetChanged();
                                }else{
                                    // An empty array shows a toast and closes the activity instead
                                    // of leaving an empty list.
                                    Toast.makeText(HistorialMensajes.this, "No hay ninguna conversacion", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        pDialog.dismiss();
                        Log.d("App", error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                // The driver id is sent as a form parameter of the POST body.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("idConductor", idConductor);
                return params;
            }
        };

        // Each attempt may wait up to 45000 ms, with Volley's default retry count and backoff.
        // With caching off, every opening fetches fresh data.
        postRequest.setRetryPolicy( new DefaultRetryPolicy(45000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        postRequest.setShouldCache(false);

        // Add the request to the RequestQueue.
        queue.add(postRequest);
    }
}
