/*
 * Robolectric tests of messaging between the driver and the central. Pushes are fed in through
 * pushDeLaCentral and delivered by running GcmIntentService or GCMMessageHandler. The checks cover
 * the received-message screen, the posted notification, and the send and reply flows with a preset
 * option or typed text. Each outcome is read back from the server's conversation for driver 1
 * through otroLado.
 */
package com.renrirex.taxitel.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RadioGroup;

import com.renrirex.taxitel.gcm.GcmIntentService;
import com.renrirex.taxitel.receiver.GCMMessageHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MensajesTest {

	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void elPushDeLaCentralAbreElMensajeEnLaPantallaAbiertaYSuena() throws Exception {
		telefono.entrar(SesionTest.JUAN, SesionTest.CLAVE_JUAN);
		// With "1" as the second value the reply area is visible; with "0", as used further down,
		// it is hidden.
		telefono.pushDeLaCentral("Dirijase al aeropuerto", "1");
		telefono.correr(GcmIntentService.class);
		telefono.esperarPantalla(MensajeRecibido.class);
		assertEquals("Dirijase al aeropuerto", telefono.texto(R.id.tv_mensaje_recibido));
		assertTrue(telefono.visible(R.id.ll_respuesta));

		// Notification id 1 carries the sirena raw resource as its sound and has a small icon.
		Notification aviso = shadowOf((NotificationManager) telefono.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertEquals(Uri.parse("android.resource://com.renrirex.taxitel.taxista/" + R.raw.sirena), aviso.sound);
		assertNotNull(aviso.getSmallIcon());
	}

	@Test
	public void elAvisoDelPushAbreElHistorialDeMensajes() throws Exception {
		telefono.entrar(SesionTest.JUAN, SesionTest.CLAVE_JUAN);
		telefono.pushDeLaCentral("Revise su ruta", "0");
		// Running GCMMessageHandler posts its own notification, and firing its content intent
		// opens the message history.
		telefono.correr(GCMMessageHandler.class);

		Notification aviso = shadowOf((NotificationManager) telefono.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GCMMessageHandler.NOTIFICATION_ID);
		assertEquals("Mensaje para Taxista", aviso.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(aviso.extras.getString(Notification.EXTRA_TEXT).contains("mensaje=Revise su ruta"));
		aviso.contentIntent.send();
		telefono.esperarPantalla(HistorialMensajes.class);
	}

	@Test
	public void elConductorEscribeALaCentralDesdeLaEsperaYDesdeElMapa() throws Exception {
		telefono.disponible();
		telefono.tocar(R.id.ivEnviarMensaje);
		telefono.esperarPantalla(MensajeEnvio.class);
		// Preset option 0 is stored on the server as "Estoy en camino" with remite "CO".
		telefono.tocar(R.id.rbtn_predeterminado);
		elegirEnDialogo(0);
		telefono.tocarEnDialogo(R.id.btn_enviar);
		telefono.esperarPantalla(ServicioEspera.class);
		assertTrue(ShadowToast.showedToast("Mensaje enviado a la central"));

		telefono.tocar(R.id.btnVerMapa);
		telefono.esperarPantalla(ServicioEsperaMapa.class);
		telefono.tocar(R.id.ivEnviarMensaje);
		telefono.esperarPantalla(MensajeEnvio.class);
		// Typed text is sent from the map screen, and after sending the driver returns to that
		// map.
		telefono.escribir(R.id.et_mensaje_personalizado, "Llego en cinco minutos");
		telefono.tocar(R.id.btn_enviar);
		telefono.esperarPantalla(ServicioEsperaMapa.class);
		// Solo la pantalla de arriba recibe los mensajes, y una sola vez
		assertEquals(1, shadowOf(telefono.app).getReceiversForIntent(new Intent(GcmIntentService.MENSAJE_RECIBIDO)).size());

		String conversacion = telefono.otroLado("ws_cond_historialMensajes", "idConductor", "1").toString();
		assertTrue(conversacion.contains("{\"idConductor\":\"1\",\"remite\":\"CO\",\"mensaje\":\"Estoy en camino\""));
		assertTrue(conversacion.contains("\"remite\":\"CO\",\"mensaje\":\"Llego en cinco minutos\""));
	}

	@Test
	public void elConductorRespondeConUnMensajePredeterminadoOEscrito() throws Exception {
		telefono.entrar(SesionTest.JUAN, SesionTest.CLAVE_JUAN);
		telefono.pushDeLaCentral("Confirme su ubicacion", "1");
		telefono.correr(GcmIntentService.class);
		// Pressing back leaves MensajeRecibido open, so the driver must answer or dismiss it.
		telefono.esperarPantalla(MensajeRecibido.class).onBackPressed();
		telefono.seguir();
		assertTrue("atras no lo cierra", telefono.actual() instanceof MensajeRecibido);
		telefono.tocar(R.id.rbtn_predeterminado);
		// Preset option 1 is stored as "Ya llegué al punto de recojo".
		elegirEnDialogo(1);
		telefono.tocarEnDialogo(R.id.btn_enviar);
		telefono.esperarPantalla(MenuTaxista.class);
		assertTrue(ShadowToast.showedToast("Respuesta enviada a la Central"));

		telefono.pushDeLaCentral("Tiene pasajeros?", "1");
		telefono.correr(GcmIntentService.class);
		telefono.esperarPantalla(MensajeRecibido.class);
		telefono.escribir(R.id.et_mensaje_personalizado, "No, estoy libre");
		telefono.tocar(R.id.btn_responder);
		telefono.esperarPantalla(MenuTaxista.class);

		String conversacion = telefono.otroLado("ws_cond_historialMensajes", "idConductor", "1").toString();
		assertTrue(conversacion.contains("\"remite\":\"CO\",\"mensaje\":\"Ya llegué al punto de recojo\""));
		assertTrue(conversacion.contains("\"remite\":\"CO\",\"mensaje\":\"No, estoy libre\""));
	}

	@Test
	public void sinOpcionNiTextoNoSeEnviaYSinRespuestaSoloSeCierra() throws Exception {
		telefono.disponible();
		telefono.tocar(R.id.ivEnviarMensaje);
		telefono.esperarPantalla(MensajeEnvio.class);
		telefono.tocar(R.id.rbtn_predeterminado);
		// Sending with no preset chosen shows a toast and sends nothing; an empty typed message
		// then shows its own toast and stays on the screen.
		telefono.tocarEnDialogo(R.id.btn_enviar);
		assertEquals("Seleccione una opcion", ShadowToast.getTextOfLatestToast());
		telefono.dialogo().dismiss();
		telefono.tocar(R.id.rbtn_personalizado);
		telefono.tocar(R.id.btn_enviar);
		assertEquals("Escriba la respuesta", ShadowToast.getTextOfLatestToast());
		assertTrue(telefono.actual() instanceof MensajeEnvio);
		telefono.actual().onBackPressed();
		telefono.seguir();

		telefono.pushDeLaCentral("Buenas noches", "0");
		telefono.correr(GcmIntentService.class);
		telefono.esperarPantalla(MensajeRecibido.class);
		assertFalse(telefono.visible(R.id.ll_respuesta));
		// With no reply requested only btn_ok is offered, and it returns to the waiting screen.
		telefono.tocar(R.id.btn_ok);
		telefono.esperarPantalla(ServicioEspera.class);
		// Nada se envio: las dos de siempre y la de la central
		assertEquals(3, telefono.otroLado("ws_cond_historialMensajes", "idConductor", "1").getJSONArray("mensajes").length());
	}

	/**
	 * Clicks the radio button at the given index inside the dialog's preset group.
	 */
	private void elegirEnDialogo(int opcion) {
		((RadioGroup) telefono.dialogo().findViewById(R.id.rgrp_opc_pred)).getChildAt(opcion).performClick();
	}
}
