/*
 * Holds the app-wide constants: the local database name and version, a timeout value, and the
 * web-service endpoint URLs the app calls. Nearly every endpoint is built by appending a script
 * name to SERVICIO, which is itself DOMINIO plus "ws/", so changing DOMINIO moves them all at
 * once.
 */
package com.renrirex.taxitel.util;

public class Constantes
{
	/**
	 * Base of the derived URLs below; it has to end with a slash because the concatenations add
	 * none.
	 */
	public static final String DOMINIO = "https://www.servidor.example/taxitel-nuevo/";
	
	//constante base de datos
	public static final int DATABASE_VERSION = 1;
	/**
	 * Name of the local database, separate from the SharedPreferences file names used by SPCliente
	 * and SPTaxista.
	 */
	public static final String DATABASE_NAME = "taxitaxitel";
	
	//constantes de sincronizacion
	public static final String SERVICIO = DOMINIO + "ws/";
	/**
	 * Only the number is stored here; the unit depends on the code that reads it.
	 */
	public static final int TIMEOUT = 45;
	
	//Constantes de inicio de sesion y cerrar sesion
	public static final String INICIAR_SESION_TAXISTA = SERVICIO + "ws_cond_login.php";
	public static final String INICIAR_SESION_TAXISTA_TOKEN = SERVICIO + "ws_cond_loginTokenPush.php";
	public static final String VALIDAR_SESION_TAXISTA = SERVICIO + "ws_cond_verificarSesion.php";
	public static final String CERRAR_SESION_TAXISTA = SERVICIO + "ws_cond_cerrarSesion.php";
	public static final String CONSULTA_ACTIVAR_TAXISTA = SERVICIO + "ws_cond_cambiarEstadoActivo.php";
	public static final String CONSULTA_DESACTIVAR_TAXISTA = SERVICIO + "ws_cond_cambiarEstadoNoDisponible.php";
	
	//Constantes para Historial de Viajes
	public static final String URL_HISTORIAL_VIAJES = SERVICIO + "ws_cond_historialViajes.php";
	
	//Constantes para Historial u Enviar Mensajes
	public static final String URL_ENVIAR_MENSAJE = SERVICIO + "ws_cond_enviarMensaje.php";
	public static final String URL_HISTORIAL_MENSAJES = SERVICIO + "ws_cond_historialMensajes.php";
	public static final String URL_RESPONDER_MENSAJE = SERVICIO + "ws_cond_responderMensaje.php";
	
	//Constantes para el servicio
	public static final String ACEPTAR_SOLICITUD = SERVICIO + "ws_cond_aceptarSolicitudServicio.php";
	public static final String ACTUALIZAR_POSICION = SERVICIO + "ws_cond_actualizarCoords.php";
	public static final String CAMBIAR_ESTADO_SOLICITUD = SERVICIO + "ws_cond_cambiarEstadoSolicitudServicio.php";
	/**
	 * Written out in full rather than derived from SERVICIO, so it does not follow changes to
	 * DOMINIO and points to a different path from CAMBIAR_ESTADO_SOLICITUD.
	 */
	public static final String CAMBIAR_ESTADO_SOLICITUD_PUSH = "https://www.servidor.example/taxitel/ws-push/ws_cond_cambiarEstadoSolicitudServicio.php";
	public static final String CONSULTAR_CANCELACION = SERVICIO + "ws_cond_consultarSiClienteCancelo.php";
	public static final String CONSULTAR_PUNTUACION = SERVICIO + "ws_cond_obtenerCalificacion.php";
	public static final String REGISTRAR_TIPO_PAGO = SERVICIO + "ws_cond_registrarPago.php";
	
	//Constantes de motrar detalle viaje
	public static final String CONSULTAR_DETALLE_SERVICIO = SERVICIO + "ws_cond_detalleServicio.php";
	
	//Constantes para consultar si hay solicitudes
	public static final String CONSULTA_SOLICITUD = SERVICIO + "ws_cond_consultarSiHaySolicitud.php";
	
	//Constantes para sincronizar tarifas y lugares
	public static final String SINCRONIZAR_TARIFAS = SERVICIO + "ws_sincronizarTarifas.php";
	public static final String SINCRONIZAR_LUGARES = SERVICIO + "ws_sincronizarLugares.php";
	
	/**
	 * Unlike the other endpoint constants, this one is not built from SERVICIO, and it is separate
	 * from URL_ENVIAR_MENSAJE.
	 */
	public static final String ENVIAR_MENSAJE = "some url";
}
