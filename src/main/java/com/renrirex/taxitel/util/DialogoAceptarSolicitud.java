/*
 * Shows a title-less dialog in which the user picks one of four radio options and confirms. The
 * choice becomes 5, 10, 15 or 20 and is passed to the owning ServicioEntrante's aceptarSolicitud,
 * after which the dialog closes.
 */
package com.renrirex.taxitel.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import com.renrirex.taxitel.taxista.R;
import com.renrirex.taxitel.taxista.ServicioEntrante;

public class DialogoAceptarSolicitud extends Dialog
{
	Context _context;
	ServicioEntrante mactivty;
	Button btnAceptarSolicitud;
	RadioGroup radioGroup;
	int checkRadioButton;
	int tiempo = 0;

	public DialogoAceptarSolicitud(Context context, ServicioEntrante activity)
	{
		super(context);
		this._context = context;
		this.mactivty = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogo_tiempo_llegada);

		btnAceptarSolicitud = (Button) findViewById(R.id.btnAceptarSolicitud);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		btnAceptarSolicitud.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				checkRadioButton = radioGroup.getCheckedRadioButtonId();

				// With nothing checked the id is -1, no case matches and tiempo keeps its previous
				// value; radio2, for example, gives 15.
				switch (checkRadioButton)
				{
				case R.id.radio0:
					tiempo = 5;
					break;
				case R.id.radio1:
					tiempo = 10;
					break;
				case R.id.radio2:
					tiempo = 15;
					break;
				case R.id.radio3:
					tiempo = 20;
					break;
				}

				// Zero means no option has been chosen yet, so the click is ignored and the dialog
				// stays open.
				if (tiempo != 0)
				{
					mactivty.aceptarSolicitud(tiempo);
					dismiss();
				}
			}
		});
	}

}
