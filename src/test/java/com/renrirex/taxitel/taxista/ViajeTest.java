/*
 * Follows a trip through Telefono from acceptance to payment against the substitute server: the
 * route and position reports, starting and finishing, client details, the rate table and the
 * payment types. Server state is read with ws_cli_consultarServicio, whose estado goes from 5 when
 * started to 6 when finished and to 0 once paid. enViaje accepts the server's pending service 501;
 * later services come from pedirTaxi.
 */
package com.renrirex.taxitel.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViajeTest {

	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void elViajeTrazaLaRutaInformaLaPosicionSeIniciaYSeFinaliza() throws Exception {
		// Set before the trip so that the route's first point is this position.
		telefono.ubicar(-12.05, -77.04);
		ServicioIniciarFinalizarMapa viaje = telefono.enViaje();
		assertEquals("Cliente: Maria Lopez", telefono.texto(R.id.lblNombreClienteIniciarFinalizar));
		assertEquals("Origen: Av. Larco 345, Miraflores / Frente al parque Kennedy",
				telefono.texto(R.id.lblReferenciaOrigenIniciarFinalizar));
		assertEquals(telefono.app.getString(R.string.lbl_camino_servicio), telefono.texto(R.id.lblTituloIniciarFinalizar));

		GoogleMap mapa = telefono.mapa();
		// The route is drawn after the screen opens, so the test waits until the stub map holds
		// one polyline.
		telefono.esperar(() -> mapa.getPolylines().size() == 1);
		Polyline ruta = mapa.getPolylines().get(0);
		List<LatLng> puntos = ruta.getPoints();
		assertEquals(-12.05, puntos.get(0).latitude, 1e-9);
		assertEquals(-12.1211, puntos.get(puntos.size() - 1).latitude, 1e-9);
		assertEquals(-77.0297, puntos.get(puntos.size() - 1).longitude, 1e-9);
		assertEquals(telefono.app.getColor(R.color.verde_titulo), ruta.getColor());

		telefono.ubicar(-12.07, -77.035);
		telefono.avanzar(15);
		// The 15 seconds let the app report its new position. The server's copy is polled until it
		// shows -12.07.
		telefono.esperar(() -> "-12.07".equals(servicio("501").optString("latitud")));

		telefono.tocar(R.id.btnIniciarServicio);
		telefono.esperar(() -> telefono.visible(R.id.btnFinalizarServicio));
		assertFalse(telefono.visible(R.id.btnIniciarServicio));
		assertEquals(telefono.app.getString(R.string.lbl_en_servicio), telefono.texto(R.id.lblTituloIniciarFinalizar));
		assertEquals("5", servicio("501").getString("estado"));

		telefono.tocar(R.id.btnFinalizarServicio);
		telefono.esperarPantalla(ServicioTipoPago.class);
		// The map screen finished itself when the payment screen opened, and Telefono destroyed
		// it.
		assertTrue(viaje.isDestroyed());
		assertEquals("6", servicio("501").getString("estado"));
		pagar(R.id.rdEfectivo, "");
		assertEquals("0", servicio("501").getString("estado"));
		// Cash is pago tipo 0; a voucher is tipo 1 and carries its code.
		assertEquals("0", servicio("501").getJSONObject("pago").getString("tipo"));
		assertTrue(telefono.otroLado("ws_cond_historialViajes", "idConductor", "1").toString().contains("Maria Lopez"));
	}

	@Test
	public void laInformacionDelClienteMuestraSusReferencias() {
		telefono.enViaje();
		telefono.tocar(R.id.btnVerInfoCliente);
		telefono.esperarPantalla(ServicioInformacionCliente.class);
		assertEquals("Maria Lopez", telefono.texto(R.id.txtNombre));
		assertEquals("Av. Larco 345, Miraflores", telefono.texto(R.id.txtOrigen));
		assertEquals("Frente al parque Kennedy", telefono.texto(R.id.txtReferenciaOrigen));
		assertEquals("Puerta de salidas nacionales", telefono.texto(R.id.txtReferenciaDestino));
		telefono.tocar(R.id.btnRegresar);
		telefono.esperarPantalla(ServicioIniciarFinalizarMapa.class);
	}

	@Test
	public void elTarifarioSumaOMultiplicaElValorDelServicioYAvisaSinTarifa() throws Exception {
		telefono.enViaje();
		abrirTarifario();
		elegir(R.id.btnOrigen, "mira", "Miraflores");
		elegir(R.id.btnDestino, "aero", "Aeropuerto Jorge Chavez");
		assertEquals("S/. 40.0", telefono.texto(R.id.lblCostoServicio)); // 35 + 5
		elegir(R.id.btnOrigen, "barr", "Barranco");
		// Barranco to the airport has no rate, so a notice replaces the price.
		assertEquals(telefono.app.getString(R.string.lbl_no_registro), telefono.texto(R.id.lblCostoServicio));

		// Terminado este viaje, otro servicio, que multiplica
		telefono.actual().onBackPressed();
		// Goes back from the rate table to the client details, then btnRegresar returns to the map
		// screen, where finalizar can start the trip.
		telefono.seguir();
		telefono.tocar(R.id.btnRegresar);
		finalizar();
		pagar(R.id.rdEfectivo, "");
		telefono.pedirTaxi();
		telefono.solicitudEntrante();
		telefono.aceptar();
		abrirTarifario();
		elegir(R.id.btnOrigen, "mira", "Miraflores");
		elegir(R.id.btnDestino, "san i", "San Isidro");
		// This service comes from pedirTaxi, whose defaults tarifaValor 1.5 and tarifaOperacion M
		// make the price a product, not the sum used for service 501.
		assertEquals("S/. 15.0", telefono.texto(R.id.lblCostoServicio)); // 10 x 1.5
	}

	@Test
	public void elValePideSuCodigoYLaSiguienteSolicitudEsDeSuCliente() throws Exception {
		telefono.enViaje();
		finalizar();
		telefono.tocar(R.id.rdVale);
		telefono.tocar(R.id.btnTipoPago);
		// A voucher with no code is refused on the phone: the toast shows, the screen stays and
		// the server has no payment yet.
		assertEquals(telefono.app.getString(R.string.msj_codigo_vale), ShadowToast.getTextOfLatestToast());
		assertTrue(telefono.actual() instanceof ServicioTipoPago);
		assertFalse(servicio("501").has("pago"));
		pagar(R.id.rdVale, "V-2041");
		JSONObject servicio = servicio("501");
		assertEquals("0", servicio.getString("estado"));
		assertEquals("1", servicio.getJSONObject("pago").getString("tipo"));
		assertEquals("V-2041", servicio.getJSONObject("pago").getString("codVale"));

		// El siguiente cliente, que cancela ya aceptado
		String idServicio = telefono.pedirTaxi();
		telefono.solicitudEntrante();
		// The incoming screen shows pedirTaxi's default client and origin.
		assertEquals("Luis Ramos", telefono.texto(R.id.txtNombre));
		assertEquals("Av. Arequipa 2450, Lince", telefono.texto(R.id.txtOrigen));
		telefono.aceptar();
		telefono.otroLado("ws_cli_cancelarServicio", "idServicio", idServicio);
		// After the client cancels on the server, 10 seconds let the app find out and fall back to
		// the wait screen.
		telefono.avanzar(10);
		telefono.esperarPantalla(ServicioEspera.class);
		assertTrue(ShadowToast.showedToast(telefono.app.getString(R.string.msj_servicio_cancelado)));
		assertTrue(telefono.actual().findViewById(R.id.btnAceptarDialogo).isShown());
	}

	/** Inicia y finaliza el viaje aceptado: queda la pantalla del tipo de pago. */
	private void finalizar() {
		telefono.tocar(R.id.btnIniciarServicio);
		telefono.esperar(() -> telefono.visible(R.id.btnFinalizarServicio));
		telefono.tocar(R.id.btnFinalizarServicio);
		telefono.esperarPantalla(ServicioTipoPago.class);
	}

	/**
	 * Writes the code field every time, with an empty string for cash. It then waits for the wait
	 * screen, so it only fits a payment the app accepts.
	 */
	private void pagar(int tipo, String codigoVale) {
		telefono.tocar(tipo);
		telefono.escribir(R.id.edtVale, codigoVale);
		telefono.tocar(R.id.btnTipoPago);
		telefono.esperarPantalla(ServicioEspera.class);
	}

	private void abrirTarifario() {
		telefono.tocar(R.id.btnVerInfoCliente);
		telefono.esperarPantalla(ServicioInformacionCliente.class);
		telefono.tocar(R.id.btnTarifas);
		telefono.esperarPantalla(Tarifario.class);
	}

	/** Abre la lista de lugares, la filtra con el texto escrito y elige el unico lugar que queda. */
	private void elegir(int boton, String criterio, String lugar) {
		telefono.tocar(boton);
		ListView lista = telefono.dialogo().findViewById(R.id.listaUbicacion);
		// Unfiltered, the dialog lists five places.
		assertEquals(5, lista.getAdapter().getCount());
		((EditText) telefono.dialogo().findViewById(R.id.etCriterio)).setText(criterio);
		// The filter applies after the text changes, so the count is awaited instead of being read
		// at once.
		telefono.esperar(() -> lista.getAdapter().getCount() == 1);
		assertEquals(lugar, lista.getAdapter().getItem(0).toString());
		// Selects the only remaining row by position, passing no view.
		lista.performItemClick(null, 0, 0);
		telefono.seguir();
		assertEquals(lugar, telefono.texto(boton));
	}

	/**
	 * Checked exceptions become AssertionError so that the BooleanSupplier lambdas given to
	 * esperar can call this method.
	 */
	private JSONObject servicio(String idServicio) {
		try {
			return telefono.otroLado("ws_cli_consultarServicio", "idServicio", idServicio);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
