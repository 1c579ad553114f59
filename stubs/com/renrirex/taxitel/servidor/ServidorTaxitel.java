/*
 * Sustituto del servicio web de Taxitel (los scripts PHP de taxitel-nuevo/ws, taxitel/ws-push y las demas
 * carpetas que nombra la app) y del servicio de direcciones, para ejecuciones y pruebas. Responde cada script
 * por su nombre de archivo, sea cual sea el host y la carpeta, con lo que calcula del pedido y de su propio
 * estado, que parte de stubs/taxitel-datos.json. La app llega a el por el proxy HTTPS de la JVM
 * (https.proxyHost, https.proxyPort): a cada CONNECT le abre un tunel hacia su servidor HTTPS, que presenta el
 * certificado de stubs/taxitel-tls.p12, hecho para los hosts que nombra la app; en claro no atiende. Ademas
 * de los scripts del conductor responde los del otro lado: los del cliente
 * ws_cli_solicitarServicio, ws_cli_cancelarServicio y ws_cli_consultarServicio, y el de la central
 * ws_central_enviarMensaje, cuya respuesta trae el token push del conductor y el push que GCM le entregaria.
 */
package com.renrirex.taxitel.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorTaxitel implements HttpHandler {

	public static final String DATOS = "stubs/taxitel-datos.json";
	public static final String CERTIFICADO = "stubs/taxitel-tls.p12";
	private static final char[] CLAVE_CERTIFICADO = "taxitel".toCharArray();

	private final JSONObject datos;
	private final HttpsServer https;
	private final ServerSocket proxy;
	private int siguienteId = 1000;

	public ServidorTaxitel(int puerto) throws IOException, JSONException, GeneralSecurityException {
		datos = new JSONObject(new String(Files.readAllBytes(Paths.get(DATOS)), StandardCharsets.UTF_8));
		KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		claves.init(certificado(), CLAVE_CERTIFICADO);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(claves.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", this);
		https.start();
		proxy = new ServerSocket(puerto, 50, InetAddress.getByName("127.0.0.1"));
		enHilo(() -> {
			try {
				while (true) {
					Socket cliente = proxy.accept();
					enHilo(() -> atender(cliente));
				}
			} catch (IOException cerrado) {
			}
		});
	}

	/** El certificado del servidor HTTPS, con su clave. */
	public static KeyStore certificado() throws IOException, GeneralSecurityException {
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		try (InputStream archivo = Files.newInputStream(Paths.get(CERTIFICADO))) {
			almacen.load(archivo, CLAVE_CERTIFICADO);
		}
		return almacen;
	}

	/** Inicia el servidor solo: java ... ServidorTaxitel [puerto], 8080 si no se da. */
	public static void main(String[] args) throws Exception {
		ServidorTaxitel servidor = new ServidorTaxitel(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Servidor Taxitel en 127.0.0.1:" + servidor.getPuerto());
	}

	public int getPuerto() {
		return proxy.getLocalPort();
	}

	/** Apunta el proxy HTTPS de esta JVM al servidor. */
	public void usarComoProxy() {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(getPuerto()));
	}

	public void detener() {
		try {
			proxy.close();
		} catch (IOException cerrado) {
		}
		https.stop(0);
	}

	/** Una conexion al proxy: un CONNECT va en tunel al servidor HTTPS; lo demas se cierra. */
	private void atender(Socket cliente) {
		try (cliente) {
			InputStream entrada = cliente.getInputStream();
			ByteArrayOutputStream cabecera = new ByteArrayOutputStream();
			while (!cabecera.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				int b = entrada.read();
				if (b < 0)
					return;
				cabecera.write(b);
			}
			// The host named in the CONNECT line is never read, unlike a standard proxy, which
			// opens its tunnel to that host.
			if (!cabecera.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT "))
				return;
			try (Socket servidor = new Socket("127.0.0.1", https.getAddress().getPort())) {
				cliente.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				enHilo(() -> {
					try {
						entrada.transferTo(servidor.getOutputStream());
						servidor.shutdownOutput();
					} catch (IOException cerrado) {
					}
				});
				servidor.getInputStream().transferTo(cliente.getOutputStream());
			}
		} catch (IOException cerrado) {
		}
	}

	private static void enHilo(Runnable tarea) {
		Thread hilo = new Thread(tarea);
		hilo.setDaemon(true);
		hilo.start();
	}

	@Override
	public void handle(HttpExchange intercambio) throws IOException {
		String ruta = intercambio.getRequestURI().getPath();
		String script = ruta.substring(ruta.lastIndexOf('/') + 1).replace(".php", "");
		Map<String, String> parametros = new HashMap<String, String>();
		leerFormulario(intercambio.getRequestURI().getRawQuery(), parametros);
		InputStream cuerpo = intercambio.getRequestBody();
		leerFormulario(new String(cuerpo.readAllBytes(), StandardCharsets.UTF_8), parametros);

		int codigo = 200;
		String respuesta;
		try {
			JSONObject json = responder(script, parametros);
			if (json == null) {
				codigo = 404;
				respuesta = "No existe " + script;
			} else {
				respuesta = json.toString();
			}
		} catch (JSONException | RuntimeException e) {
			codigo = 500;
			respuesta = String.valueOf(e);
		}
		byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
		intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		intercambio.sendResponseHeaders(codigo, bytes.length);
		OutputStream salida = intercambio.getResponseBody();
		salida.write(bytes);
		salida.close();
	}

	private static void leerFormulario(String texto, Map<String, String> parametros) {
		if (texto == null || texto.isEmpty())
			return;
		for (String par : texto.split("&")) {
			int igual = par.indexOf('=');
			String nombre = igual < 0 ? par : par.substring(0, igual);
			String valor = igual < 0 ? "" : par.substring(igual + 1);
			parametros.put(URLDecoder.decode(nombre, StandardCharsets.UTF_8),
					URLDecoder.decode(valor, StandardCharsets.UTF_8));
		}
	}

	/** La respuesta de un script al formulario dado, o null si no existe el script. */
	public synchronized JSONObject responder(String script, Map<String, String> p) throws JSONException {
		String idConductor = p.get("idConductor");
		JSONObject conductor = idConductor == null ? null : buscar("conductores", "idConductor", idConductor);
		if (conductor != null && p.containsKey("latitud")) {
			conductor.put("latitud", p.get("latitud"));
			conductor.put("longitud", p.get("longitud"));
		}

		switch (script) {
		case "ws_sincronizarLugares":
			return sincronizar("lugares", "Lugares", p.get("mod"), "No hay lugares nuevos");
		case "ws_sincronizarTarifas":
			return sincronizar("tarifas", "Tarifario", p.get("mod"), "No hay tarifas nuevas");
		case "ws_cond_loginTokenPush":
			return iniciarSesion(p.get("usuario"), p.get("password"), p.get("tokenpn"));
		case "ws_cond_verificarSesion":
			return conSesion(conductor, p) ? exito() : fallo("Sesion no encontrada");
		case "ws_cond_cerrarSesion":
			if (!conSesion(conductor, p))
				return fallo("Sesion no encontrada");
			conductor.remove("sesion");
			conductor.put("disponible", false);
			return exito();
		case "ws_cond_obtenerCalificacion":
			return conductor == null ? fallo("Conductor no encontrado")
					: exito().put("calificacion", conductor.getDouble("calificacion"));
		case "ws_cond_cambiarEstadoActivo":
		case "ws_cond_cambiarEstadoNoDisponible":
			if (conductor == null)
				return fallo("Conductor no encontrado");
			conductor.put("disponible", script.endsWith("Activo"));
			return exito();
		case "ws_cond_actualizarCoords":
			return conductor == null ? fallo("Conductor no encontrado") : exito();
		case "ws_cond_consultarSiHaySolicitud":
			return solicitudPara(conductor) != null ? exito() : fallo("No hay solicitudes");
		case "ws_cond_detalleServicio":
			return detalle(servicioDe(conductor, "pendiente"));
		case "ws_cond_aceptarSolicitudServicio":
			return aceptar(conductor, p.get("tiempoLlegada"));
		case "ws_cond_cambiarEstadoSolicitudServicio":
			return cambiarEstado(conductor, p.get("estadoSolicitud"));
		case "ws_cond_consultarSiClienteCancelo":
			JSONObject servicio = buscar("servicios", "idServicio", p.get("idServicio"));
			return servicio != null && servicio.getString("estado").equals("cancelado") ? exito() : fallo("Servicio vigente");
		case "ws_cond_registrarPago":
			return registrarPago(conductor, p.get("idServicio"), p.get("tipo"), p.get("codVale"));
		case "ws_cond_historialViajes":
			return exito().put("viajes", de("viajes", idConductor));
		case "ws_cond_historialMensajes":
			return exito().put("mensajes", de("mensajes", idConductor));
		case "ws_cond_enviarMensaje":
			return escribir(idConductor, "CO", p.get("mensaje"));
		case "ws_cli_solicitarServicio":
			return solicitar(p);
		case "ws_cli_cancelarServicio":
			JSONObject cancelado = buscar("servicios", "idServicio", p.get("idServicio"));
			if (cancelado == null)
				return fallo("Servicio no encontrado");
			JSONObject suConductor = buscar("conductores", "idConductor", cancelado.optString("conductor"));
			if (suConductor != null)
				suConductor.put("disponible", true);
			cancelado.put("estado", "cancelado");
			return exito();
		case "ws_cli_consultarServicio":
			return seguimiento(buscar("servicios", "idServicio", p.get("idServicio")));
		case "ws_central_enviarMensaje":
			return conductor == null ? fallo("Conductor no encontrado")
					: escribir(idConductor, "CP", p.get("mensaje")).put("tokenpn", conductor.optString("tokenpn"))
							.put("push", new JSONObject().put("op", "mensaje_recibido").put("mensaje", p.get("mensaje"))
									.put("flag_respuesta", p.get("flag_respuesta")));
		case "json":
			return ruta(p.get("origin"), p.get("destination"));
		default:
			return null;
		}
	}

	private JSONObject sincronizar(String tabla, String clave, String mod, String sinNovedad) throws JSONException {
		JSONArray nuevos = new JSONArray();
		JSONArray todos = datos.getJSONArray(tabla);
		for (int i = 0; i < todos.length(); i++) {
			if (todos.getJSONObject(i).getDouble("mod") > Double.parseDouble(mod))
				nuevos.put(todos.getJSONObject(i));
		}
		return nuevos.length() == 0 ? fallo(sinNovedad) : exito().put(clave, nuevos);
	}

	private JSONObject iniciarSesion(String usuario, String password, String tokenpn) throws JSONException {
		JSONObject conductor = buscar("conductores", "correo", usuario);
		if (conductor == null || !conductor.getString("password").equals(password))
			return fallo("Usuario o contrasena incorrectos");
		// Una sesion por conductor: la nueva reemplaza a la anterior
		JSONObject sesion = new JSONObject().put("idSesion", String.valueOf(++siguienteId))
				.put("token", UUID.randomUUID().toString());
		conductor.put("sesion", sesion).put("tokenpn", tokenpn);
		return exito().put("idSesion", sesion.get("idSesion")).put("idConductor", conductor.get("idConductor"))
				.put("token", sesion.get("token")).put("nombres", conductor.get("nombres"))
				.put("apellidos", conductor.get("apellidos"));
	}

	private static boolean conSesion(JSONObject conductor, Map<String, String> p) throws JSONException {
		JSONObject sesion = conductor == null ? null : conductor.optJSONObject("sesion");
		return sesion != null && sesion.getString("idSesion").equals(p.get("idSesion"))
				&& sesion.getString("token").equals(p.get("token"));
	}

	/** La solicitud pendiente ofrecida a este conductor disponible; se le ofrece si nadie la tiene. */
	private JSONObject solicitudPara(JSONObject conductor) throws JSONException {
		if (conductor == null || !conductor.optBoolean("disponible"))
			return null;
		String id = conductor.getString("idConductor");
		JSONArray servicios = datos.getJSONArray("servicios");
		for (int i = 0; i < servicios.length(); i++) {
			JSONObject servicio = servicios.getJSONObject(i);
			String ofrecidoA = servicio.optString("ofrecidoA", id);
			if (servicio.getString("estado").equals("pendiente") && ofrecidoA.equals(id) && !rechazo(servicio, id)) {
				servicio.put("ofrecidoA", id);
				return servicio;
			}
		}
		return null;
	}

	private static boolean rechazo(JSONObject servicio, String idConductor) throws JSONException {
		JSONArray rechazadoPor = servicio.getJSONArray("rechazadoPor");
		for (int i = 0; i < rechazadoPor.length(); i++) {
			if (rechazadoPor.getString(i).equals(idConductor))
				return true;
		}
		return false;
	}

	/** El servicio del conductor en uno de los estados dados: el que se le ofrece si esta pendiente, si no el suyo. */
	private JSONObject servicioDe(JSONObject conductor, String... estados) throws JSONException {
		if (conductor == null)
			return null;
		JSONArray servicios = datos.getJSONArray("servicios");
		for (int i = 0; i < servicios.length(); i++) {
			JSONObject servicio = servicios.getJSONObject(i);
			String estado = servicio.getString("estado");
			String suyo = estado.equals("pendiente") ? servicio.optString("ofrecidoA") : servicio.optString("conductor");
			if (suyo.equals(conductor.getString("idConductor")) && Arrays.asList(estados).contains(estado))
				return servicio;
		}
		return null;
	}

	private static final String[] DETALLE = { "idServicio", "origen", "latOrigen", "lonOrigen", "destino",
			"latDestino", "lonDestino", "refDestino", "aireAcond", "tipo", "docpago", "costo", "cliente",
			"clienteCorreo", "clienteCelular", "reserva", "tarifaValor", "tarifaOperacion" };

	private JSONObject detalle(JSONObject servicio) throws JSONException {
		if (servicio == null)
			return fallo("No tiene servicios asignados");
		JSONObject respuesta = exito();
		for (String clave : DETALLE)
			respuesta.put(clave, servicio.getString(clave));
		// Un servicio inmediato trae "origen / referencia"; una reserva, solo la referencia
		String referencia = servicio.getString("referencia");
		respuesta.put("refOrigen", servicio.getString("reserva").equals("0")
				? servicio.getString("origen") + " / " + referencia : referencia);
		return respuesta;
	}

	private JSONObject aceptar(JSONObject conductor, String tiempoLlegada) throws JSONException {
		JSONObject servicio = servicioDe(conductor, "pendiente");
		if (servicio == null)
			return fallo("La solicitud ya no esta disponible");
		servicio.put("estado", "2").put("conductor", conductor.get("idConductor")).put("tiempoLlegada", tiempoLlegada);
		conductor.put("disponible", false);
		return exito();
	}

	private JSONObject cambiarEstado(JSONObject conductor, String estado) throws JSONException {
		if (conductor == null)
			return fallo("Conductor no encontrado");
		JSONObject servicio;
		switch (estado) {
		case "3": // sin respuesta a tiempo
		case "4": // rechazada: se ofrece a otro conductor
			servicio = servicioDe(conductor, "pendiente");
			if (servicio == null)
				return fallo("No tiene solicitudes");
			servicio.remove("ofrecidoA");
			servicio.getJSONArray("rechazadoPor").put(conductor.getString("idConductor"));
			return exito();
		case "5":
		case "6":
			servicio = servicioDe(conductor, estado.equals("5") ? "2" : "5");
			if (servicio == null)
				return fallo("No tiene un servicio en ese estado");
			servicio.put("estado", estado);
			// Finalizado el viaje, el conductor queda libre
			conductor.put("disponible", estado.equals("6"));
			return exito();
		case "0": // terminado: el conductor queda libre
			servicio = servicioDe(conductor, "2", "5", "6");
			if (servicio != null)
				servicio.put("estado", "0");
			conductor.put("disponible", true);
			return exito();
		default:
			return fallo("Estado no valido");
		}
	}

	private JSONObject registrarPago(JSONObject conductor, String idServicio, String tipo, String codVale)
			throws JSONException {
		JSONObject servicio = buscar("servicios", "idServicio", idServicio);
		if (conductor == null || servicio == null
				|| !servicio.optString("conductor").equals(conductor.getString("idConductor")))
			return fallo("Servicio no encontrado");
		if (servicio.has("pago"))
			return fallo("El pago ya fue registrado");
		if (tipo.equals("1") && (codVale == null || codVale.trim().isEmpty()))
			return fallo("Falta el codigo del vale");
		servicio.put("pago", new JSONObject().put("tipo", tipo).put("codVale", codVale));
		Date ahora = new Date();
		datos.getJSONArray("viajes").put(new JSONObject().put("idConductor", conductor.get("idConductor"))
				.put("hora", new SimpleDateFormat("HH:mm").format(ahora))
				.put("fecha", new SimpleDateFormat("dd/MM/yyyy").format(ahora))
				.put("refOrigen", servicio.getString("referencia")).put("cliente", servicio.getString("cliente")));
		return exito();
	}

	/** Lo que el cliente ve de su pedido: su estado, el tiempo de llegada, donde esta su taxi y el pago. */
	private JSONObject seguimiento(JSONObject servicio) throws JSONException {
		if (servicio == null)
			return fallo("Servicio no encontrado");
		JSONObject conductor = buscar("conductores", "idConductor", servicio.optString("conductor"));
		return exito().put("estado", servicio.get("estado")).put("tiempoLlegada", servicio.opt("tiempoLlegada"))
				.put("latitud", conductor == null ? null : conductor.opt("latitud"))
				.put("longitud", conductor == null ? null : conductor.opt("longitud")).put("pago", servicio.opt("pago"));
	}

	private JSONObject escribir(String idConductor, String remite, String mensaje) throws JSONException {
		datos.getJSONArray("mensajes").put(new JSONObject().put("idConductor", idConductor).put("remite", remite)
				.put("mensaje", mensaje).put("diahora", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date())));
		return exito();
	}

	private static final String[] SOLICITUD = { "origen", "referencia", "latOrigen", "lonOrigen", "destino",
			"latDestino", "lonDestino", "refDestino", "aireAcond", "tipo", "docpago", "costo", "cliente",
			"clienteCorreo", "clienteCelular", "reserva", "tarifaValor", "tarifaOperacion" };

	private JSONObject solicitar(Map<String, String> p) throws JSONException {
		JSONObject servicio = new JSONObject().put("idServicio", String.valueOf(++siguienteId))
				.put("estado", "pendiente").put("rechazadoPor", new JSONArray());
		for (String clave : SOLICITUD) {
			if (p.get(clave) == null)
				return fallo("Falta " + clave);
			servicio.put(clave, p.get(clave));
		}
		datos.getJSONArray("servicios").put(servicio);
		return exito().put("idServicio", servicio.get("idServicio"));
	}

	/** Direcciones: el origen, la esquina en la latitud del origen y la longitud del destino, y el destino. */
	private static JSONObject ruta(String origen, String destino) throws JSONException {
		// Unlike the Google Directions API, which follows roads and also gives polylines,
		// distances and durations, this always answers status OK with two straight steps meeting
		// at one corner.
		String[] o = origen.split(","), d = destino.split(",");
		JSONObject esquina = punto(o[0], d[1]);
		JSONArray pasos = new JSONArray()
				.put(new JSONObject().put("start_location", punto(o[0], o[1])).put("end_location", esquina))
				.put(new JSONObject().put("start_location", esquina).put("end_location", punto(d[0], d[1])));
		return new JSONObject().put("status", "OK").put("routes",
				new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(new JSONObject().put("steps", pasos)))));
	}

	private static JSONObject punto(String lat, String lng) throws JSONException {
		return new JSONObject().put("lat", Double.parseDouble(lat)).put("lng", Double.parseDouble(lng));
	}

	private JSONArray de(String tabla, String idConductor) throws JSONException {
		JSONArray suyos = new JSONArray();
		JSONArray todos = datos.getJSONArray(tabla);
		for (int i = 0; i < todos.length(); i++) {
			if (todos.getJSONObject(i).getString("idConductor").equals(idConductor))
				suyos.put(todos.getJSONObject(i));
		}
		return suyos;
	}

	private JSONObject buscar(String tabla, String clave, String valor) throws JSONException {
		JSONArray todos = datos.getJSONArray(tabla);
		for (int i = 0; i < todos.length(); i++) {
			if (todos.getJSONObject(i).getString(clave).equals(valor))
				return todos.getJSONObject(i);
		}
		return null;
	}

	private static JSONObject exito() throws JSONException {
		return new JSONObject().put("success", "true");
	}

	private static JSONObject fallo(String mensaje) throws JSONException {
		return new JSONObject().put("success", "false").put("mensaje", mensaje);
	}
}
