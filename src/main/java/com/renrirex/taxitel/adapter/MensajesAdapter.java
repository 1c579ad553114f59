/*
 * Backs a chat list with two row kinds. Driver messages come in through addItem and central
 * messages through addSeparatorItem, and the latter also records the index it landed at.
 * getItemViewType checks those recorded positions, getView inflates the matching layout, and
 * because getViewTypeCount reports 2 the ListView recycles rows only within a kind. The adapter
 * appends straight to the list handed to the constructor and calls notifyDataSetChanged after each
 * append.
 */
package com.renrirex.taxitel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrirex.taxitel.bean.MensajesBean;
import com.renrirex.taxitel.taxista.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Conversacion con la central: los mensajes del conductor (addItem) y los de
 * la central (addSeparatorItem) se muestran con filas distintas.
 */
public class MensajesAdapter extends BaseAdapter {

	private static final int TIPO_CONDUCTOR = 0;
	private static final int TIPO_CENTRAL = 1;

	private final LayoutInflater inflater;
	private final List<MensajesBean> mensajes;
	/**
	 * Indexes of central messages in mensajes. They line up only because the adapter appends, so
	 * each index is fixed at the moment of the add.
	 */
	private final Set<Integer> centrales = new HashSet<Integer>();

	public MensajesAdapter(Context context, List<MensajesBean> mensajes) {
		this.inflater = LayoutInflater.from(context);
		this.mensajes = mensajes;
	}

	public void addItem(MensajesBean mensaje) {
		mensajes.add(mensaje);
		notifyDataSetChanged();
	}

	public void addSeparatorItem(MensajesBean mensaje) {
		mensajes.add(mensaje);
		// The new message sits at size - 1, so the third message added is recorded as position 2.
		centrales.add(mensajes.size() - 1);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return centrales.contains(position) ? TIPO_CENTRAL : TIPO_CONDUCTOR;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		return mensajes.size();
	}

	@Override
	public MensajesBean getItem(int position) {
		return mensajes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View fila = convertView;
		// A recycled row already has the right layout, since the ListView only passes back a view
		// of the same type; it is inflated only when there is none.
		if (fila == null) {
			int layout = getItemViewType(position) == TIPO_CENTRAL ? R.layout.fila_mensaje_central
					: R.layout.fila_mensaje_conductor;
			fila = inflater.inflate(layout, parent, false);
		}

		// Both texts are set on every call because a recycled row still shows the message it held
		// before.
		MensajesBean mensaje = getItem(position);
		((TextView) fila.findViewById(R.id.lblMensaje)).setText(mensaje.getMensaje());
		((TextView) fila.findViewById(R.id.lblTiempo)).setText(mensaje.getTiempo());
		return fila;
	}
}
