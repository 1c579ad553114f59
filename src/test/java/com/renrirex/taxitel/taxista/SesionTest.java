/*
 * Drives login and the session through Telefono against the substitute server: saving the session,
 * rejecting bad input, the menu's periodic session check and logout. Each test starts from the
 * launcher and waits on screens, toasts or stored preferences, because server replies come back on
 * network threads.
 */
package com.renrirex.taxitel.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.RatingBar;

import com.renrirex.taxitel.util.SPTaxista;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SesionTest {

	static final String JUAN = "juan.perez@taxitel.example", CLAVE_JUAN = "clave123";

	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void elConductorEntraYLaSesionQuedaGuardada() {
		telefono.entrar(JUAN, CLAVE_JUAN);
		// The stored driver id is the one the server gives Juan, "1", which is the idConductor the
		// scripts below are called with.
		assertEquals("1", SPTaxista.getIdConductor(telefono.app));
		assertEquals("Juan", SPTaxista.getNombres(telefono.app));

		// Con la sesion guardada, el login pasa directo al menu
		telefono.encender();
		// Three seconds on the phone clock get past the launcher screen. With a session stored,
		// that screen opens the menu instead of Login.
		telefono.avanzar(3);
		telefono.esperarPantalla(MenuTaxista.class);
	}

	@Test
	public void elLoginRechazaCamposVaciosCorreosMalFormadosYClavesErradas() {
		telefono.encender();
		telefono.avanzar(3);
		telefono.esperarPantalla(Login.class);

		// The toast is already there after the tap, so it is read without waiting.
		telefono.tocar(R.id.btnLogin);
		assertEquals(telefono.app.getString(R.string.msg_credenciales), ShadowToast.getTextOfLatestToast());

		telefono.escribir(R.id.txtUsuario, "juan.perez");
		telefono.escribir(R.id.txtClave, CLAVE_JUAN);
		telefono.tocar(R.id.btnLogin);
		assertEquals(telefono.app.getString(R.string.msg_email_incorrecto), ShadowToast.getTextOfLatestToast());

		telefono.escribir(R.id.txtUsuario, JUAN);
		telefono.escribir(R.id.txtClave, "otra");
		telefono.tocar(R.id.btnLogin);
		// A wrong password is only known from the server reply, so the toast is polled for with
		// esperar instead of being read at once.
		telefono.esperar(() -> ShadowToast.showedToast("Usuario o contrasena incorrectos"));
		assertTrue(telefono.actual() instanceof Login);
		assertNull(SPTaxista.getIdSesion(telefono.app));
	}

	@Test
	public void elMenuSaludaMuestraLaCalificacionYCierraLaSesionQueElServidorOlvido() throws Exception {
		telefono.entrar(JUAN, CLAVE_JUAN);
		assertEquals("Bienvenido Juan Perez Rojas", telefono.texto(R.id.lblNombresApellidos));
		RatingBar calificacion = telefono.actual().findViewById(R.id.rtgBarConductor);
		// The rating arrives from the server after the menu opens.
		telefono.esperar(() -> calificacion.getRating() == 4.5f);
		telefono.avanzar(15);
		telefono.avanzar(15);
		// Two 15-second steps run two session checks. The bound of four Volley dispatcher threads
		// fails if each check leaves its own threads behind.
		assertTrue("cada verificacion abre hilos", Telefono.hilosDeRed() <= 4);

		// El conductor entra desde otro telefono: esta sesion deja de valer
		telefono.otroLado("ws_cond_loginTokenPush", "usuario", JUAN, "password", CLAVE_JUAN, "tokenpn", "otro");
		// Logging in from another phone replaces the session on the server. The next 15-second
		// check then fails and sends the menu back to Login with the session cleared.
		telefono.avanzar(15);
		telefono.esperarPantalla(Login.class);
		assertEquals(telefono.app.getString(R.string.msj_sesion_no_encontrada), ShadowToast.getTextOfLatestToast());
		assertNull(SPTaxista.getIdSesion(telefono.app));
	}

	@Test
	public void alSalirDelMenuConAtrasSuVerificacionDeSesionSeDetiene() {
		telefono.entrar(JUAN, CLAVE_JUAN);
		telefono.actual().onBackPressed();
		// seguir destroys the menu, now the only screen and finishing after back.
		telefono.seguir();
		// Cada verificacion vuelve a 0 el estado de la solicitud: el de un viaje en curso debe quedar
		SPTaxista.setEstadoSolicitud(telefono.app, "2");
		telefono.avanzar(15);
		// The value is still "2" after a full period, so no check from the closed menu ran.
		assertEquals("2", SPTaxista.getEstadoSolicitud(telefono.app));
	}

	@Test
	public void elConductorSePoneDisponible() throws Exception {
		telefono.entrar(JUAN, CLAVE_JUAN);
		telefono.tocar(R.id.btnCambiarDisponibilidad);
		telefono.esperarPantalla(ServicioEspera.class);

		// Disponible, el servidor le ofrece la solicitud pendiente
		assertEquals("true", telefono.otroLado("ws_cond_consultarSiHaySolicitud", "idConductor", "1").getString("success"));
	}

	@Test
	public void elConductorCierraSuSesion() throws Exception {
		telefono.entrar(JUAN, CLAVE_JUAN);
		// Read before logout, which clears the stored session.
		String idSesion = SPTaxista.getIdSesion(telefono.app), token = SPTaxista.getToken(telefono.app);
		telefono.tocar(R.id.btnCerrarSesion);
		telefono.esperarPantalla(Login.class);

		assertNull(SPTaxista.getIdSesion(telefono.app));
		// The server now answers false for the old session, so logout reached the server and not
		// only the phone.
		assertEquals("false", telefono.otroLado("ws_cond_verificarSesion", "idSesion", idSesion, "idConductor", "1",
				"token", token).getString("success"));
	}
}
