/*
 * Shows the trip history, filling one fila_viaje row per ViajesBean from the list given to the
 * ArrayAdapter.
 */
package com.renrirex.taxitel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renrirex.taxitel.bean.ViajesBean;
import com.renrirex.taxitel.taxista.R;

import java.util.List;

public class ViajesAdapter extends ArrayAdapter<ViajesBean> {

	public ViajesAdapter(Context context, List<ViajesBean> viajes) {
		super(context, R.layout.fila_viaje, viajes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View fila = convertView;
		if (fila == null) {
			// Inflates only when the ListView has no row to reuse; otherwise the old row is
			// refilled.
			fila = LayoutInflater.from(getContext()).inflate(R.layout.fila_viaje, parent, false);
		}

		ViajesBean viaje = getItem(position);
		((TextView) fila.findViewById(R.id.lblHoraFecha)).setText(viaje.getHora() + "  " + viaje.getFecha());
		((TextView) fila.findViewById(R.id.lblOrigen)).setText(viaje.getOrigen());
		((TextView) fila.findViewById(R.id.lblCliente)).setText(viaje.getCliente());
		return fila;
	}
}
