/*
 * Robolectric tests of the trip and message history screens for a signed-in driver. Rows are
 * loaded from the server, so each test waits for the ListView to lay out its children before
 * reading their TextViews. A driver with no history gets a toast and is sent back to the menu.
 */
package com.renrirex.taxitel.taxista;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistorialTest {

	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void elHistorialListaLosViajesDelConductor() {
		telefono.entrar(SesionTest.JUAN, SesionTest.CLAVE_JUAN);
		telefono.tocar(R.id.btnHistorial);
		telefono.esperarPantalla(ViajesActivity.class);
		ListView lista = telefono.actual().findViewById(R.id.lvViajes);
		// The rows come from a network call, so the test waits until both have been laid out.
		telefono.esperar(() -> lista.getChildCount() == 2);

		// The first row joins hour and date with two spaces, as ViajesAdapter builds it.
		assertEquals("08:15  14/12/2026", texto(lista.getChildAt(0), R.id.lblHoraFecha));
		assertEquals("Ovalo Gutierrez", texto(lista.getChildAt(0), R.id.lblOrigen));
		assertEquals("Carlos Diaz", texto(lista.getChildAt(0), R.id.lblCliente));
		assertEquals("Ana Torres", texto(lista.getChildAt(1), R.id.lblCliente));
	}

	@Test
	public void losMensajesDeLaCentralYDelConductorSeDistinguen() {
		telefono.entrar(SesionTest.JUAN, SesionTest.CLAVE_JUAN);
		telefono.tocar(R.id.btnHistorialMensajes);
		telefono.esperarPantalla(HistorialMensajes.class);
		ListView lista = telefono.actual().findViewById(R.id.lv_mensajes);
		telefono.esperar(() -> lista.getChildCount() == 2);

		// The central message comes first and the driver's second; each kind gets its own
		// background color.
		View central = lista.getChildAt(0), conductor = lista.getChildAt(1);
		assertEquals("Buenos dias, hay mucho trafico en la Via Expresa", texto(central, R.id.lblMensaje));
		assertEquals("15/12/2026 07:30", texto(central, R.id.lblTiempo));
		assertEquals("Entendido, tomo otra ruta", texto(conductor, R.id.lblMensaje));
		assertEquals(telefono.app.getColor(R.color.fondo_central), fondo(central));
		assertEquals(telefono.app.getColor(R.color.fondo_conductor), fondo(conductor));
	}

	@Test
	public void sinViajesNiMensajesElConductorVuelveAlMenu() {
		// This driver has neither trips nor messages on the server, so each history screen shows
		// its toast and goes back to the menu.
		telefono.entrar("rosa.quispe@taxitel.example", "rosa2026");
		telefono.tocar(R.id.btnHistorial);
		telefono.esperar(() -> ShadowToast.showedToast("Sin historial de viajes"));
		telefono.esperarPantalla(MenuTaxista.class);

		telefono.tocar(R.id.btnHistorialMensajes);
		telefono.esperar(() -> ShadowToast.showedToast("No hay ninguna conversacion"));
		telefono.esperarPantalla(MenuTaxista.class);
	}

	private static String texto(View fila, int id) {
		return ((TextView) fila.findViewById(id)).getText().toString();
	}

	private static int fondo(View fila) {
		// Reads the color from the parent of lblMensaje, so both row layouts must give that parent
		// a plain color background; any other drawable fails the cast.
		return ((ColorDrawable) ((View) fila.findViewById(R.id.lblMensaje).getParent()).getBackground()).getColor();
	}
}
