/*
 * Robolectric tests of startup sync and local storage. One test launches the app and waits for the
 * registration id, the move to login, and the fares and active places written to SQLite. The other
 * stores two places directly, one of them with a null description. contar reads back two columns
 * as "a-b" so a count and a max can be checked together.
 */
package com.renrirex.taxitel.taxista;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.renrirex.taxitel.bean.LugaresBean;
import com.renrirex.taxitel.dao.DaoLugares;
import com.renrirex.taxitel.database.DatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void elLanzadorSincronizaYLlegaAlLogin() {
		telefono.encender();
		// Startup saves a registration_id in the "Splash" preferences; the 3-second advance then
		// moves the app on to Login.
		telefono.esperar(() -> telefono.app.getSharedPreferences("Splash", 0).contains("registration_id"));
		telefono.avanzar(3);
		telefono.esperarPantalla(Login.class);

		// La sincronizacion sigue por la red mientras tanto
		telefono.esperar(() -> contar("select count(*), max(tar_mod) from tarifa").equals("5-3"));
		// Five active places whose highest lug_mod is 3 give "5-3".
		assertEquals("5-3", contar("select count(*), max(lug_mod) from lugares where lug_estado = '1'"));
	}

	@Test
	public void unLugarConUnCampoVacioNoImpideGuardarLosDemas() {
		// The place with a null description must not stop the next one from being saved: both rows
		// count, and their lug_mod is 9.
		new DaoLugares(telefono.app).DAOinsertarRegistros(new ArrayList<>(List.of(
				new LugaresBean("90", null, "9", "1"), new LugaresBean("91", "Callao", "9", "1"))));
		assertEquals("2-9", contar("select count(*), max(lug_mod) from lugares where lug_id in ('90', '91')"));
	}

	private String contar(String sql) {
		Cursor cursor = DatabaseAdapter.open(telefono.app).rawQuery(sql, null);
		cursor.moveToFirst();
		// Joins the first two columns with a dash, so a count of 5 and a max of 3 read "5-3".
		return cursor.getString(0) + "-" + cursor.getString(1);
	}
}
