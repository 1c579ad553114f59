/*
 * Presents a title-less list of preset reply texts for a MensajeEnvio screen. On send, the label
 * of the checked radio button is copied into the activity's mensaje_respuesta field and the
 * activity's enviarMensaje is invoked. Without a selection, a toast asks the user to choose.
 */
package com.renrirex.taxitel.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renrirex.taxitel.taxista.MensajeEnvio;
import com.renrirex.taxitel.taxista.R;

public class DialogoMensajeEnvio extends Dialog {
	
	Context _context;
	MensajeEnvio mActivty;
	private RadioGroup rgrp_opc_pred;
	private Button btn_enviar;
	
	public DialogoMensajeEnvio(Context context, MensajeEnvio activity)
	{
		super(context);
		this._context = context;
		this.mActivty = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogo_mensaje_predeterminado);
		
		rgrp_opc_pred = (RadioGroup) findViewById(R.id.rgrp_opc_pred);
		btn_enviar = (Button) findViewById(R.id.btn_enviar);
		
		btn_enviar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				int opcion = rgrp_opc_pred.getCheckedRadioButtonId();
				Log.d("debugg", "" + opcion);
				// RadioGroup reports -1 when nothing is checked, so any positive id means a button
				// is selected.
				if(opcion > 0) {
					RadioButton rbtn = (RadioButton) findViewById(opcion);
					// The button's visible label is the message text itself, so editing the labels
					// in the layout changes what is sent.
					String txt = (String) rbtn.getText();
					mActivty.mensaje_respuesta = txt;
					mActivty.enviarMensaje();
				} else {
					Toast.makeText(_context, "Seleccione una opcion", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
}
