/*
 * Lets the driver send a message to the central, either as free text or through the Predeterminado
 * option. The radio buttons toggle the text field, and the Predeterminado one opens
 * DialogoMensajeEnvio. For free text, the send button stores the trimmed text in the static
 * mensaje_respuesta and posts it with the driver id loaded in onCreate. The activity closes only
 * when the server answers with success true.
 */
package com.renrirex.taxitel.taxista;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renrirex.taxitel.util.ConnectionUtil;
import com.renrirex.taxitel.util.DialogoMensajeEnvio;
import com.renrirex.taxitel.util.SPTaxista;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MensajeEnvio extends Activity implements View.OnClickListener{

    /** Views */
    private Button btn_enviar;
    private RadioGroup rgrp_opcion;
    private RadioButton rbtn_predeterminado, rbtn_personalizado;
    private EditText et_mensaje_personalizado;

    /**
     * Static, so it is shared by every instance; getParams reads it when Volley builds the body,
     * so it must still hold the text when the request is sent.
     */
    public static String mensaje_respuesta;
    /**
     * Loaded once in onCreate and sent as idConductor with every message.
     */
    private String idConductor;
    private ProgressDialog pDialog;


    /** Contenido del xml en esta actividad */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensaje_envio);
        idConductor = SPTaxista.getIdConductor(this);

        inicializarUI();
    }


    /** Inicializar las vistas xml */
    private void inicializarUI() {
        btn_enviar = (Button) findViewById(R.id.btn_enviar);
        // The activity itself listens to the send button and both radio buttons; onClick
        // dispatches on the view id.
        btn_enviar.setOnClickListener(this);

        et_mensaje_personalizado = (EditText) findViewById(R.id.et_mensaje_personalizado);

        rgrp_opcion = (RadioGroup) findViewById(R.id.rgrp_opcion);
        rbtn_predeterminado = (RadioButton) findViewById(R.id.rbtn_predeterminado);
        rbtn_predeterminado.setOnClickListener(this);
        rbtn_personalizado = (RadioButton) findViewById(R.id.rbtn_personalizado);
        rbtn_personalizado.setOnClickListener(this);
    }


    /** Listener de las vistas */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.rbtn_predeterminado:
                // Choosing this option disables the text field and opens the dialog at once,
                // before the send button is pressed.
                et_mensaje_personalizado.setEnabled(false);
                abrirDialogPredeEnvio();
                break;

            case R.id.rbtn_personalizado:
               et_mensaje_personalizado.setEnabled(true);
                break;

            case R.id.btn_enviar:

                // The checked button's visible text decides the path, so these literals must match
                // the layout labels exactly; any other text does nothing.
                int opcion = rgrp_opcion.getCheckedRadioButtonId();

                RadioButton rbtn = (RadioButton) findViewById(opcion);
                String txt = (String) rbtn.getText();

                if (txt.equals("Predeterminado")) {

                    abrirDialogPredeEnvio();

                } else if (txt.equals("Personalizado")) {

                    // Whitespace-only input trims to empty and only shows the toast; otherwise the
                    // text goes into the shared static before the request.
                    mensaje_respuesta = et_mensaje_personalizado.getText().toString().trim();

                    if (mensaje_respuesta.length()>0) {

                        enviarMensaje();
                    } else {
                        Toast.makeText(this, "Escriba la respuesta", Toast.LENGTH_LONG).show();
                    }

                }

                break;

            case R.id.btn_ok:
                finish();
                break;

            default:
                break;
        }
    }

    /* Envio de mensaje a central */
    public void enviarMensaje() {

        // A new non-cancelable dialog is created on each send, and either listener dismisses it
        // first.
        pDialog = new ProgressDialog(MensajeEnvio.this);
        pDialog.setMessage("Enviando mensaje...");
        pDialog.setCancelable(false);
        pDialog.show();

        RequestQueue queue = ConnectionUtil.getRequestQueue(MensajeEnvio.this);

        final String url = "https://www.ws-server.example/taxitel-nuevo/ws/ws_cond_enviarMensaje.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();

                Log.d("debugg", "ENVIO MENSAJE WS: " + response);

                try {
                    JSONObject jSon = new JSONObject(response);
                    // Only success true shows the toast and closes the screen. False leaves it
                    // open with no message, and a reply that is not JSON or lacks success is only
                    // printed.
                    Boolean success = jSon.getBoolean("success");
                    if (success) {
                        Toast.makeText(MensajeEnvio.this, "Mensaje enviado a la central", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure or timeout dismisses the dialog and logs; the screen stays
                // open so the driver can send again.
                pDialog.dismiss();
                Log.d("App", error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to message url
                Map<String, String> params = new HashMap<String, String>();

                // Both values are read when Volley builds the request body, not when enviarMensaje
                // is called.
                params.put("idConductor", idConductor);
                params.put("mensaje", mensaje_respuesta);

                return params;
            }
        };

        // Timeout of 45000 ms with one retry, whose timeout doubles to 90000 ms; replies are not
        // cached.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0f));
        stringRequest.setShouldCache(false);

        // Adding request to request queue
        queue.add(stringRequest);
    }

    private void abrirDialogPredeEnvio()
    {
        // The dialog receives this activity twice and is shown with a transparent window
        // background, so only its own layout is drawn.
        DialogoMensajeEnvio mPredeterminado = new DialogoMensajeEnvio(MensajeEnvio.this, MensajeEnvio.this);
        mPredeterminado.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPredeterminado.show();
    }


}
