/*
 * Robolectric tests of the driver's waiting and incoming-request flow, driven through the Telefono
 * rule. Each test makes the driver available, then moves the fake clock, taps views and dialogs,
 * or sets the location or network. The outcome is checked on the screen that ends up on top, in
 * SPCliente, and in server state read back through otroLado.
 */
package com.renrirex.taxitel.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.renrirex.taxitel.util.DialogoAceptarSolicitud;
import com.renrirex.taxitel.util.SPCliente;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EsperaTest {

	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void laEsperaConsultaCadaDoceSegundosYAbreLaSolicitud() {
		telefono.disponible();
		// At 11 seconds the first poll has not run yet; one more second reaches 12, which opens
		// ServicioEntrante with the request stored.
		telefono.avanzar(11);
		assertTrue(telefono.actual() instanceof ServicioEspera);
		telefono.avanzar(1);
		telefono.esperarPantalla(ServicioEntrante.class);
		assertEquals("501", SPCliente.getIdServicio(telefono.app));
		assertEquals("Maria Lopez", SPCliente.getNombre(telefono.app));
	}

	@Test
	public void noDisponibleDesdeLaEsperaYDesdeElMapaVuelveAlMenu() throws Exception {
		telefono.disponible();
		telefono.tocar(R.id.btnNoDisponible);
		telefono.esperarPantalla(MenuTaxista.class);
		// The server's query for driver 1 answers success "false", showing that becoming
		// unavailable took the driver out of the offers.
		assertEquals("false", telefono.otroLado("ws_cond_consultarSiHaySolicitud", "idConductor", "1").getString("success"));

		// The same unavailability is then checked from the waiting map screen.
		telefono.tocar(R.id.btnCambiarDisponibilidad);
		telefono.esperarPantalla(ServicioEspera.class);
		telefono.tocar(R.id.btnVerMapa);
		telefono.esperarPantalla(ServicioEsperaMapa.class);
		telefono.tocar(R.id.btnNoDisponibleMapa);
		telefono.esperarPantalla(MenuTaxista.class);
		assertEquals("false", telefono.otroLado("ws_cond_consultarSiHaySolicitud", "idConductor", "1").getString("success"));
	}

	@Test
	public void elMapaDeEsperaSigueAlConductorYTambienRecibeLaSolicitud() {
		// The location is set before going available so the map has a position to place its first
		// marker.
		telefono.ubicar(-12.05, -77.04);
		telefono.disponible();
		telefono.tocar(R.id.btnVerMapa);
		telefono.esperarPantalla(ServicioEsperaMapa.class);
		// The map is hidden and shown again so the marker checks below run on a map screen that
		// was reopened.
		telefono.tocar(R.id.btnOcultarMapa);
		telefono.esperarPantalla(ServicioEspera.class);
		telefono.tocar(R.id.btnVerMapa);
		telefono.esperarPantalla(ServicioEsperaMapa.class);

		// Marker 0 is the driver. Moving the location to -12.06 must move this same Marker object
		// instead of adding a new one.
		Marker conductor = telefono.mapa().getMarkers().get(0);
		assertEquals(-12.05, conductor.getPosition().latitude, 1e-9);
		assertEquals(telefono.app.getString(R.string.msj_usted_aqui), conductor.getTitle());
		telefono.ubicar(-12.06, -77.03);
		assertEquals(-12.06, conductor.getPosition().latitude, 1e-9);

		// Shows that a request still arrives while the waiting map is the open screen.
		telefono.solicitudEntrante();
	}

	@Test
	public void laSolicitudMuestraAlClienteYSeAceptaConElTiempoElegido() throws Exception {
		telefono.disponible();
		telefono.solicitudEntrante();
		assertEquals(telefono.app.getString(R.string.lbl_servicio_entrante), telefono.texto(R.id.lblTipoServicioEntrante));
		assertEquals("Maria Lopez", telefono.texto(R.id.txtNombre));
		assertEquals("Av. Larco 345, Miraflores", telefono.texto(R.id.txtOrigen));
		assertEquals("Frente al parque Kennedy", telefono.texto(R.id.txtReferenciaOrigen));
		// Two 6-second steps run two cancellation polls, and the network thread count must stay at
		// 4 or fewer through them.
		telefono.avanzar(6);
		telefono.avanzar(6);
		assertTrue("cada consulta de cancelacion abre hilos", Telefono.hilosDeRed() <= 4);

		telefono.tocar(R.id.btnAceptar);
		// Accepting before choosing a time leaves the time dialog open.
		telefono.tocarEnDialogo(R.id.btnAceptarSolicitud);
		Dialog tiempo = telefono.dialogo();
		assertTrue("sin tiempo elegido no acepta", tiempo.isShowing());
		// With radio1 chosen the accept goes through, and the server then stores tiempoLlegada
		// "10" for request 501.
		telefono.tocarEnDialogo(R.id.radio1);
		telefono.tocarEnDialogo(R.id.btnAceptarSolicitud);
		assertFalse(tiempo.isShowing());
		telefono.esperarPantalla(ServicioIniciarFinalizarMapa.class);
		assertEquals("10", telefono.otroLado("ws_cli_consultarServicio", "idServicio", "501").getString("tiempoLlegada"));
	}

	@Test
	public void elMapaEntranteMarcaConductorYClienteYAcepta() {
		telefono.ubicar(-12.05, -77.04);
		telefono.disponible();
		telefono.solicitudEntrante();
		telefono.tocar(R.id.btnVerMapaEntrante);
		telefono.esperarPantalla(ServicioEntranteMapa.class);

		// The incoming map shows exactly two markers: the driver at index 0 and the client at
		// index 1, placed at the request's origin latitude -12.1211.
		assertEquals(2, telefono.mapa().getMarkers().size());
		Marker cliente = telefono.mapa().getMarkers().get(1);
		assertEquals(telefono.app.getString(R.string.msj_cliente), cliente.getTitle());
		assertEquals(-12.1211, cliente.getPosition().latitude, 1e-9);
		assertEquals(-12.05, telefono.mapa().getMarkers().get(0).getPosition().latitude, 1e-9);

		telefono.tocar(R.id.btnAceptarMapa);
		telefono.tocarEnDialogo(R.id.radio2);
		telefono.tocarEnDialogo(R.id.btnAceptarSolicitud);
		telefono.esperarPantalla(ServicioIniciarFinalizarMapa.class);
	}

	@Test
	public void sinProveedorDeUbicacionLasPantallasUsanLaPosicionPorDefecto() {
		// With every location provider disabled, the waiting map falls back to its default
		// latitude. The incoming map and the accept must still work.
		LocationManager ubicacion = (LocationManager) telefono.app.getSystemService(Context.LOCATION_SERVICE);
		for (String proveedor : ubicacion.getAllProviders())
			shadowOf(ubicacion).setProviderEnabled(proveedor, false);
		telefono.disponible();
		telefono.tocar(R.id.btnVerMapa);
		telefono.esperarPantalla(ServicioEsperaMapa.class);
		assertEquals(-12.0123456789, telefono.mapa().getMarkers().get(0).getPosition().latitude, 1e-9);
		telefono.solicitudEntrante();
		telefono.tocar(R.id.btnVerMapaEntrante);
		telefono.esperarPantalla(ServicioEntranteMapa.class);
		telefono.tocar(R.id.btnAceptarMapa);
		telefono.tocarEnDialogo(R.id.radio0);
		telefono.tocarEnDialogo(R.id.btnAceptarSolicitud);
		telefono.esperarPantalla(ServicioIniciarFinalizarMapa.class);
	}

	@Test
	public void sinConexionLaSolicitudEntranteAvisaUnaSolaVez() {
		telefono.disponible();
		telefono.solicitudEntrante();
		// Removing the active network makes each of the three following polls fail, yet only one
		// dialog may be showing at the end.
		shadowOf((ConnectivityManager) telefono.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		telefono.avanzar(6);
		telefono.avanzar(6);
		telefono.avanzar(6);
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
	}

	@Test
	public void rechazoTiempoAgotadoCancelacionDelClienteYReserva() throws Exception {
		telefono.disponible();
		telefono.solicitudEntrante();
		// Rejecting returns to waiting and clears the stored request id, and the server no longer
		// offers that request to driver 1.
		telefono.tocar(R.id.btnRechazar);
		telefono.esperarPantalla(ServicioEspera.class);
		assertNull(SPCliente.getIdServicio(telefono.app));
		// Rechazada, no se le vuelve a ofrecer
		assertEquals("false", telefono.otroLado("ws_cond_consultarSiHaySolicitud", "idConductor", "1").getString("success"));

		// pedirTaxi creates a fresh request so the next case starts from a new offer; here the
		// rejection is made from the incoming map.
		telefono.pedirTaxi();
		telefono.solicitudEntrante();
		telefono.tocar(R.id.btnVerMapaEntrante);
		telefono.esperarPantalla(ServicioEntranteMapa.class);
		telefono.tocar(R.id.btnRechazarMapa);
		telefono.esperarPantalla(ServicioEspera.class);

		telefono.pedirTaxi();
		telefono.solicitudEntrante();
		// Letting 80 seconds pass with no answer sends the driver back to waiting and shows the
		// timeout toast.
		telefono.avanzar(80);
		telefono.esperarPantalla(ServicioEspera.class);
		assertTrue(ShadowToast.showedToast(telefono.app.getString(R.string.msj_tiempo_agotado)));

		// The client cancels while the offer is open. The next 6-second poll returns to waiting
		// with a notice shown and the player sounding, and tapping the notice's button hides it
		// and stops the sound.
		String cancelado = telefono.pedirTaxi();
		telefono.solicitudEntrante();
		telefono.otroLado("ws_cli_cancelarServicio", "idServicio", cancelado);
		telefono.avanzar(6);
		ServicioEspera espera = telefono.esperarPantalla(ServicioEspera.class);
		View aviso = (View) espera.findViewById(R.id.btnAceptarDialogo).getParent();
		assertTrue(aviso.isShown());
		assertTrue(espera.player.isPlaying());
		telefono.tocar(R.id.btnAceptarDialogo);
		assertFalse(aviso.isShown());
		assertFalse(espera.player.isPlaying());

		// A reservation changes the label and shows its own origin, and reject is disabled.
		// Accepting skips the time dialog, and the server records tiempoLlegada "5".
		String reserva = telefono.pedirTaxi("reserva", "1");
		telefono.solicitudEntrante();
		assertEquals(telefono.app.getString(R.string.lbl_reserva_entrante), telefono.texto(R.id.lblTipoServicioEntrante));
		assertEquals("Av. Arequipa 2450, Lince", telefono.texto(R.id.txtOrigen));
		assertEquals("Esquina con Javier Prado", telefono.texto(R.id.txtReferenciaOrigen));
		assertFalse(telefono.actual().findViewById(R.id.btnRechazar).isEnabled());
		telefono.tocar(R.id.btnAceptar);
		telefono.esperarPantalla(ServicioIniciarFinalizarMapa.class);
		for (Dialog dialogo : ShadowDialog.getShownDialogs())
			assertFalse("una reserva se acepta sin pedir el tiempo", dialogo instanceof DialogoAceptarSolicitud);
		assertEquals("5", telefono.otroLado("ws_cli_consultarServicio", "idServicio", reserva).getString("tiempoLlegada"));
	}
}
