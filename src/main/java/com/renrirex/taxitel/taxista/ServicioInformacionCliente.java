/*
 * Shows the client name, origin and references of the current service from SPCliente preferences
 * and reloads them on each restart; one button closes the screen and the other opens Tarifario.
 */
package com.renrirex.taxitel.taxista;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renrirex.taxitel.util.SPCliente;

public class ServicioInformacionCliente extends BaseActivity {

    private TextView txtNombre,txtOrigen,txtReferenciaOrigen,txtReferenciaDestino;
    private Button btnTarifas,btnRegresar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.servicio_informacion_cliente);

        txtNombre=(TextView)findViewById(R.id.txtNombre);
        txtOrigen=(TextView)findViewById(R.id.txtOrigen);
        txtReferenciaOrigen=(TextView)findViewById(R.id.txtReferenciaOrigen);
        txtReferenciaDestino=(TextView)findViewById(R.id.txtReferenciaDestino);

        btnTarifas=(Button)findViewById(R.id.btnTarifas);
        btnRegresar=(Button)findViewById(R.id.btnRegresar);

        cargarDatosWidgets();

        btnRegresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnTarifas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(),Tarifario.class));
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Registered while resumed and released in onPause, so messages reach MensajeRecibido only
        // while this screen is in the foreground.
        registerReceiver(BR, new IntentFilter("MENSAJERE_RECIBIDO"));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads because the preferences may have changed while another screen was on top.
        cargarDatosWidgets();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(BR);
        super.onPause();
    }

    private void cargarDatosWidgets(){

        txtNombre.setText(SPCliente.getNombre(getApplicationContext()));
        txtOrigen.setText(SPCliente.getOrigen(getApplicationContext()));
        txtReferenciaOrigen.setText(SPCliente.getOrigenRef(getApplicationContext()));
        txtReferenciaDestino.setText(SPCliente.getDestinoRef(getApplicationContext()));

        // When reserva is "0", the origin reference holds the origin and its reference joined by "
        // / ": "A / B" puts A in txtOrigen, replacing the stored origin, and B in the reference
        // field. It relies on the separator being present, and parts after the second are dropped.
        if(SPCliente.getReserva(getApplicationContext()).equals("0")){

            String[] origen=txtReferenciaOrigen.getText().toString().split(" / ");
            txtOrigen.setText(origen[0]);
            txtReferenciaOrigen.setText(origen[1]);
        }
    }

    BroadcastReceiver BR=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Both extras are passed on unchanged to MensajeRecibido, with NEW_TASK and SINGLE_TOP
            // flags.
            String mensaje=intent.getStringExtra("mensaje");
            String flag_respuesta=intent.getStringExtra("flag_respuesta");

            Intent i=new Intent(getApplicationContext(),MensajeRecibido.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("mensaje",mensaje);
            i.putExtra("flag_respuesta", flag_respuesta);

            startActivity(i);
        }
    };
}
