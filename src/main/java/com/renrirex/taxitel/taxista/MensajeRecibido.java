/*
 * Shows a message received from the central and, depending on an intent flag, offers either only
 * an OK button or a reply area. The intent must carry the extras mensaje and flag_respuesta.
 * Replies go through the Predeterminado option, which opens DialogoMensajePredeterminado, or as
 * trimmed free text stored in the static mensaje_respuesta. Free text is posted with the driver id
 * to the same service MensajeEnvio uses. The back button is disabled, so the screen closes only
 * through OK or a successful reply.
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renrirex.taxitel.util.ConnectionUtil;
import com.renrirex.taxitel.util.DialogoMensajePredeterminado;
import com.renrirex.taxitel.util.SPTaxista;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MensajeRecibido extends Activity implements View.OnClickListener {

    /** Views */
    private TextView tv_mensaje_recibido;
    private Button btn_responder, btn_ok;
    private RadioGroup rgrp_opcion;
    private RadioButton rbtn_predeterminado, rbtn_personalizado;
    private EditText et_mensaje_personalizado;
    private LinearLayout ll_respuesta;

    /**
     * Static and shared by every instance; it is read when Volley builds the request body, so it
     * must still hold the reply text at that moment.
     */
    public static String mensaje_respuesta;
    private String idConductor;
    private ProgressDialog pDialog;


    /** Contenido del xml en esta actividad */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensaje_recibido);
        idConductor = SPTaxista.getIdConductor(this);

        // Must run before the flag check below, because that check uses ll_respuesta and btn_ok,
        // which inicializarUI looks up.
        inicializarUI();

        // With "0" the reply area is hidden and OK is shown; with "1" it is the reverse; any other
        // value keeps the visibility set in the layout.
        String flag_respuesta = getIntent().getExtras().getString("flag_respuesta");
        if (flag_respuesta.equals("0")) {
            ll_respuesta.setVisibility(View.GONE);
            btn_ok.setVisibility(View.VISIBLE);
        } else if (flag_respuesta.equals("1")) {
            ll_respuesta.setVisibility(View.VISIBLE);
            btn_ok.setVisibility(View.GONE);
        }
    }


    /** Inicializar las vistas xml */
    private void inicializarUI()
    {
        // The received text comes from the mensaje extra and is shown as is.
        String mensaje = getIntent().getExtras().getString("mensaje");

        tv_mensaje_recibido = (TextView) findViewById(R.id.tv_mensaje_recibido);
        tv_mensaje_recibido.setText(mensaje);

        btn_responder = (Button) findViewById(R.id.btn_responder);
        btn_responder.setOnClickListener(this);

        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);

        et_mensaje_personalizado = (EditText) findViewById(R.id.et_mensaje_personalizado);
        ll_respuesta = (LinearLayout) findViewById(R.id.ll_respuesta);

        rgrp_opcion = (RadioGroup) findViewById(R.id.rgrp_opcion);
        rbtn_predeterminado = (RadioButton) findViewById(R.id.rbtn_predeterminado);
        rbtn_predeterminado.setOnClickListener(this);
        rbtn_personalizado = (RadioButton) findViewById(R.id.rbtn_personalizado);
        rbtn_personalizado.setOnClickListener(this);
    }


    /** Listener de las vistas */
    @Override
    public void onClick(View v) {

        // Dispatches like MensajeEnvio, except that btn_responder sends the reply and btn_ok
        // closes the screen.
        switch (v.getId()) {

            case R.id.rbtn_predeterminado:
                et_mensaje_personalizado.setEnabled(false);
                abrirDialogPredeterminado();
                break;

            case R.id.rbtn_personalizado:
                et_mensaje_personalizado.setEnabled(true);
                break;

            case R.id.btn_responder:

                int opcion = rgrp_opcion.getCheckedRadioButtonId();

                RadioButton rbtn = (RadioButton) findViewById(opcion);
                // The checked button's text decides the path, so these literals must match the
                // layout labels exactly.
                String txt = (String) rbtn.getText();

                if (txt.equals("Predeterminado")) {

                    abrirDialogPredeterminado();

                } else if (txt.equals("Personalizado")) {

                    // Whitespace-only input trims to empty and only shows the toast; otherwise the
                    // text goes into the shared static before the request.
                    mensaje_respuesta = et_mensaje_personalizado.getText().toString().trim();

                    if (mensaje_respuesta.length()>0) {

                        enviarRespuesta();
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

    /* dialog predeterminado */
    private void abrirDialogPredeterminado() {

        // The dialog receives this activity twice, and its window background is made transparent
        // before it is shown.
        DialogoMensajePredeterminado mPredeterminado = new DialogoMensajePredeterminado(MensajeRecibido.this, MensajeRecibido.this);
        mPredeterminado.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPredeterminado.show();
    }

    /* Envio de mensaje a central */
    public void enviarRespuesta() {

        // A fresh non-cancelable dialog is created for each send, and both listeners dismiss it
        // first.
        pDialog = new ProgressDialog(MensajeRecibido.this);
        pDialog.setMessage("Enviando respuesta...");
        pDialog.setCancelable(false);
        pDialog.show();

        RequestQueue queue = ConnectionUtil.getRequestQueue(MensajeRecibido.this);

        final String url = "https://www.ws-server.example/taxitel-nuevo/ws/ws_cond_enviarMensaje.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();

                Log.d("debugg", "RESPONDER MENSAJE WS: " + response);

                try {
                    JSONObject jSon = new JSONObject(response);
                    // Only success true shows the toast and closes the screen; false keeps it open
                    // with no message, and malformed JSON is only printed.
                    Boolean success = jSon.getBoolean("success");
                    if (success) {
                        Toast.makeText(MensajeRecibido.this, "Respuesta enviada a la Central", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error or timeout the dialog closes and the screen stays open for
                // another try.
                pDialog.dismiss();
                Log.d("App", error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to message url
                Map<String, String> params = new HashMap<String, String>();

                // Read when Volley builds the body, so the values current at send time are used.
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

    /**
     * Not calling super keeps the default finish from running, so only btn_ok or a successful
     * reply closes the screen.
     */
    @Override
    public void onBackPressed()
    {
        // El botón atrás no cierra esta pantalla
    }

}
