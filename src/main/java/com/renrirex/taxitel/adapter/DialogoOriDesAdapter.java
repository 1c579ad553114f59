package com.renrirex.taxitel.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.renrirex.taxitel.bean.LugaresBean;

import java.util.ArrayList;

/* Lugares de origen o destino; su filtro deja los que tienen una palabra que empieza con el texto escrito */
public class DialogoOriDesAdapter extends ArrayAdapter<LugaresBean> {

	public DialogoOriDesAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
	}

	public void actualizarAdapter(ArrayList<LugaresBean> lugares) {
		clear();
		addAll(lugares);
	}
}
