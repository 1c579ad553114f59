/*
 * Estimates a fare from locally stored data. The user picks an origin and a destination from
 * filterable dialogs listing the places loaded from DaoLugares. Once both ids are set,
 * calcularTarifa fetches the base amount for that pair from DaoTarifario and adjusts it with a
 * tariff value and operation read once from SPCliente. The result, or a no-record message, is
 * shown in lblCostoServicio.
 */
package com.renrirex.taxitel.taxista;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrirex.taxitel.adapter.DialogoOriDesAdapter;
import com.renrirex.taxitel.bean.LugaresBean;
import com.renrirex.taxitel.dao.DaoLugares;
import com.renrirex.taxitel.dao.DaoTarifario;
import com.renrirex.taxitel.util.SPCliente;

import java.util.ArrayList;

public class Tarifario extends BaseActivity {

	public DaoLugares dblugares;
	public DaoTarifario dbtarifario;
	/**
	 * Places loaded once in onCreate and given to both picker dialogs; it is not refreshed while
	 * the screen is open.
	 */
	public ArrayList<LugaresBean> mlugares = new ArrayList<LugaresBean>();

	private Button btnOrigen, btnDestino;
	private TextView lblCostoServicio;

	/**
	 * origen and destino hold selected place ids, and a calculation runs only once both are
	 * non-null. tarifaValor and tarifaOperacion come from cargarDatos.
	 */
	private String origen = null, destino = null, tarifaValor = null,
			tarifaOperacion = null;

	private final String TAG = this.getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tarifario);

		btnOrigen = (Button) findViewById(R.id.btnOrigen);
		btnDestino = (Button) findViewById(R.id.btnDestino);
		lblCostoServicio = (TextView) findViewById(R.id.lblCostoServicio);

		dblugares = new DaoLugares(getApplicationContext());
		dbtarifario = new DaoTarifario(getApplicationContext());

		// Loads the place list before any picker can be opened.
		mlugares = dblugares.DAOcargarLugares();

		cargarDatos();

		btnOrigen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cargarOrigenes();
			}
		});

		btnDestino.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cargarDestinos();
			}
		});

	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
	
	private void cargarDatos() {

		tarifaValor = SPCliente.getTarifaValor(Tarifario.this);
		tarifaOperacion = SPCliente.getTarifaOperacion(Tarifario.this);
	}

	/**
	 * Builds a new dialog and adapter on each click. Typed text filters the adapter, and choosing
	 * a row sets origen, updates the button label and recalculates if a destination is already
	 * chosen.
	 */
	private void cargarOrigenes() {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialogo_ori_des);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

		ListView listaOrigenes = (ListView) dialog
				.findViewById(R.id.listaUbicacion);
		final DialogoOriDesAdapter adapter = new DialogoOriDesAdapter(
				Tarifario.this);
		listaOrigenes.setAdapter(adapter);
		adapter.actualizarAdapter(mlugares);

		EditText etCriterio = (EditText) dialog.findViewById(R.id.etCriterio);
		etCriterio.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				// The filter runs on every keystroke.
				Filter mFilter = adapter.getFilter();
				mFilter.filter(cs);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		listaOrigenes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				hideSoftKeyboard();
				// The item is read through the adapter rather than from mlugares, since the
				// visible rows may be filtered.
				LugaresBean lugar = (LugaresBean) adapter.getItem(pos);
				origen = lugar.getLug_id();
				btnOrigen.setText(lugar.getLug_descripcion());

				// The fare is computed only when the other end is also set, so picking the first
				// endpoint only updates its button.
				if (destino != null) {
					calcularTarifa();
				}

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Mirror of cargarOrigenes for the destination, recalculating only when an origin is set.
	 */
	private void cargarDestinos() {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialogo_ori_des);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

		ListView listaDestinos = (ListView) dialog
				.findViewById(R.id.listaUbicacion);
		final DialogoOriDesAdapter adapter = new DialogoOriDesAdapter(
				Tarifario.this);
		listaDestinos.setAdapter(adapter);
		adapter.actualizarAdapter(mlugares);

		EditText etCriterio = (EditText) dialog.findViewById(R.id.etCriterio);
		etCriterio.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				Filter mFilter = adapter.getFilter();
				mFilter.filter(cs);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		listaDestinos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				hideSoftKeyboard();
				LugaresBean lugar = (LugaresBean) adapter.getItem(pos);
				destino = lugar.getLug_id();
				btnDestino.setText(lugar.getLug_descripcion());

				if (origen != null) {
					calcularTarifa();
				}

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Looks up the base amount for the pair, then adds tarifaValor for operation "S" or multiplies
	 * by it for "M". For example, a base of 10 with value 2 gives 12.0 with "S" and 20.0 with "M".
	 * Any other code leaves fin at 0 and shows "S/. 0.0".
	 */
	private void calcularTarifa() {
		String costo = dbtarifario.DAOcargarTarifa(origen, destino);

		// An empty string from the DAO means that the pair has no fare, so the no-record text is
		// shown instead.
		if (!costo.equals("")) {
			double cos = Double.parseDouble(costo);
			double val = Double.parseDouble(tarifaValor);
			double fin = 0;

			if (tarifaOperacion.equals("S")) {
				fin = cos + val;
			} else if (tarifaOperacion.equals("M")) {
				fin = cos * val;
			}

			lblCostoServicio.setText("S/. " + String.valueOf(fin));
		} else {
			lblCostoServicio.setText(R.string.lbl_no_registro);
		}

	}

	/**
	 * getCurrentFocus can be null when no view holds focus, so the keyboard is hidden only when
	 * one does.
	 */
	private void hideSoftKeyboard() {
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

}
