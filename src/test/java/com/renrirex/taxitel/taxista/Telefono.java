package com.renrirex.taxitel.taxista;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.renrirex.taxitel.database.DatabaseAdapter;
import com.renrirex.taxitel.servidor.ServidorTaxitel;
import com.renrirex.taxitel.webservices.WebServices;

import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * El telefono bajo Robolectric: abre la app desde su entrada en el lanzador y lleva cada pantalla
 * que la app abre, termina o limpia, como lo haria el sistema. Salvo que se indique un proxy, cada
 * prueba tiene su propio servidor sustituto, al que se llega por el proxy de la JVM.
 */
public class Telefono extends ExternalResource {

	public final Application app = RuntimeEnvironment.getApplication();
	private final Deque<ActivityController<? extends Activity>> pila = new ArrayDeque<>();
	private ServidorTaxitel servidor;

	@Override
	protected void before() throws Exception {
		if (System.getProperty("https.proxyHost") == null) {
			servidor = new ServidorTaxitel(0);
			servidor.usarComoProxy();
		}
		// El telefono confia en el certificado del servidor sustituto, como en uno que su dueno instalo
		KeyStore confianza = KeyStore.getInstance("PKCS12");
		confianza.load(null, null);
		confianza.setCertificateEntry("servidor", ServidorTaxitel.certificado().getCertificate("servidor"));
		TrustManagerFactory confiables = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		confiables.init(confianza);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, confiables.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		// El reproductor del telefono toca cualquier sonido: dura un segundo
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Una app instalada esta firmada
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] { new Signature(app.getPackageName().getBytes()) };
	}

	@Override
	protected void after() {
		DatabaseAdapter.open(app).close();
		if (servidor != null) {
			servidor.detener();
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	/** Toca el icono de la app en el lanzador. */
	public Activity encender() {
		return abrir(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Del lanzador al menu del conductor, entrando con el correo y la clave dados. */
	public MenuTaxista entrar(String correo, String clave) {
		encender();
		avanzar(3);
		esperarPantalla(Login.class);
		escribir(R.id.txtUsuario, correo);
		escribir(R.id.txtClave, clave);
		tocar(R.id.btnLogin);
		return esperarPantalla(MenuTaxista.class);
	}

	/** Juan, con su sesion, disponible y esperando solicitudes. */
	public ServicioEspera disponible() {
		entrar(SesionTest.JUAN, SesionTest.CLAVE_JUAN);
		tocar(R.id.btnCambiarDisponibilidad);
		return esperarPantalla(ServicioEspera.class);
	}

	/** La siguiente consulta de la espera trae la solicitud pendiente. */
	public ServicioEntrante solicitudEntrante() {
		avanzar(12);
		return esperarPantalla(ServicioEntrante.class);
	}

	/** Acepta la solicitud entrante (no una reserva) con cinco minutos. */
	public ServicioIniciarFinalizarMapa aceptar() {
		tocar(R.id.btnAceptar);
		tocarEnDialogo(R.id.radio0);
		tocarEnDialogo(R.id.btnAceptarSolicitud);
		return esperarPantalla(ServicioIniciarFinalizarMapa.class);
	}

	/** Aceptada la solicitud pendiente de los datos, en camino al cliente. */
	public ServicioIniciarFinalizarMapa enViaje() {
		disponible();
		solicitudEntrante();
		return aceptar();
	}

	/** Un cliente pide un taxi; los nombres y valores dados reemplazan a los de siempre. */
	public String pedirTaxi(String... cambios) throws Exception {
		List<String> pedido = new ArrayList<>(List.of("cliente", "Luis Ramos", "clienteCorreo", "luis@correo.example",
				"clienteCelular", "912345678", "origen", "Av. Arequipa 2450, Lince", "referencia", "Esquina con Javier Prado",
				"latOrigen", "-12.0905", "lonOrigen", "-77.0352", "destino", "Barranco", "refDestino", "Puente de los Suspiros",
				"latDestino", "-12.1490", "lonDestino", "-77.0219", "aireAcond", "0", "tipo", "1", "docpago", "boleta",
				"costo", "15", "reserva", "0", "tarifaValor", "1.5", "tarifaOperacion", "M"));
		for (int i = 0; i < cambios.length; i += 2)
			pedido.set(pedido.indexOf(cambios[i]) + 1, cambios[i + 1]);
		return otroLado("ws_cli_solicitarServicio", pedido.toArray(new String[0])).getString("idServicio");
	}

	/** Una posicion del GPS del telefono. */
	public void ubicar(double latitud, double longitud) {
		Location ubicacion = new Location(LocationManager.GPS_PROVIDER);
		ubicacion.setLatitude(latitud);
		ubicacion.setLongitude(longitud);
		ubicacion.setTime(System.currentTimeMillis());
		ubicacion.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(ubicacion);
		seguir();
	}

	/** La central le escribe a Juan; su push llega como lo entrega GCM, en un broadcast a la app. */
	public void pushDeLaCentral(String mensaje, String flagRespuesta) throws Exception {
		JSONObject push = otroLado("ws_central_enviarMensaje", "idConductor", "1", "mensaje", mensaje,
				"flag_respuesta", flagRespuesta).getJSONObject("push");
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		for (Iterator<String> claves = push.keys(); claves.hasNext();) {
			String clave = claves.next();
			intent.putExtra(clave, push.getString(clave));
		}
		app.sendBroadcast(intent);
		seguir();
	}

	/** Corre los servicios iniciados de la clase dada, como el sistema; los demas quedan fuera. */
	public <T extends IntentService> T correr(Class<T> clase) {
		T servicio = null;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(clase.getName()))
				servicio = Robolectric.buildIntentService(clase, intent).create().handleIntent().get();
		}
		seguir();
		return servicio;
	}

	/** Los hilos que Volley tiene abiertos para la red. */
	public static long hilosDeRed() {
		return Thread.getAllStackTraces().keySet().stream().filter(hilo -> hilo instanceof NetworkDispatcher).count();
	}

	public Activity actual() {
		return pila.getLast().get();
	}

	@SuppressWarnings("unchecked")
	public Activity abrir(Intent intent) {
		ActivityController<? extends Activity> anterior = pila.peekLast();
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && anterior != null
				&& anterior.get().getComponentName().equals(intent.getComponent()))
			return anterior.newIntent(intent).get();
		if (anterior != null)
			anterior.pause();
		Class<? extends Activity> clase;
		try {
			clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ActivityController<? extends Activity> nueva = Robolectric.buildActivity(clase, intent).setup();
		if (anterior != null)
			anterior.stop();
		boolean limpiar = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
		for (ActivityController<? extends Activity> c : new ArrayList<>(pila)) {
			if (limpiar || c.get().isFinishing()) {
				c.destroy();
				pila.remove(c);
			}
		}
		pila.addLast(nueva);
		return nueva.get();
	}

	/** Corre lo que toca en el looper principal y luego las pantallas que la app abrio o termino. */
	public void seguir() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent siguiente;
		while ((siguiente = shadowOf(app).getNextStartedActivity()) != null || arribaTermino()) {
			if (siguiente != null) {
				abrir(siguiente);
			} else {
				ActivityController<? extends Activity> terminada = pila.removeLast();
				terminada.pause();
				pila.getLast().restart().resume();
				terminada.stop().destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// La ultima pantalla que termina sale de la app: el sistema la destruye
		if (pila.size() == 1 && pila.getLast().get().isFinishing())
			pila.removeLast().pause().stop().destroy();
	}

	private boolean arribaTermino() {
		return pila.size() > 1 && pila.getLast().get().isFinishing();
	}

	/** Espera, con el reloj quieto, a que la red y la app cumplan la condicion. */
	public void esperar(BooleanSupplier condicion) {
		for (long fin = System.currentTimeMillis() + 20000; System.currentTimeMillis() < fin;) {
			seguir();
			if (condicion.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("la condicion no se cumplio a tiempo", condicion.getAsBoolean());
	}

	public <T extends Activity> T esperarPantalla(Class<T> clase) {
		esperar(() -> clase.isInstance(actual()));
		return clase.cast(actual());
	}

	/** Deja pasar los segundos dados en el reloj del telefono. */
	public void avanzar(int segundos) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
		seguir();
	}

	public void tocar(int id) {
		actual().findViewById(id).performClick();
		seguir();
	}

	public void escribir(int id, String texto) {
		((TextView) actual().findViewById(id)).setText(texto);
	}

	/** El mapa de la pantalla de arriba. */
	public GoogleMap mapa() {
		return ((SupportMapFragment) ((FragmentActivity) actual()).getSupportFragmentManager().findFragmentById(R.id.map))
				.getMap();
	}

	public Dialog dialogo() {
		return ShadowDialog.getLatestDialog();
	}

	public void tocarEnDialogo(int id) {
		dialogo().findViewById(id).performClick();
		seguir();
	}

	public String texto(int id) {
		return ((TextView) actual().findViewById(id)).getText().toString();
	}

	public boolean visible(int id) {
		return actual().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** El lado del cliente y de la central: un script del servicio web, llamado como ellos lo llaman. */
	public JSONObject otroLado(String script, String... nombresYValores) throws Exception {
		List<NameValuePair> parametros = new ArrayList<>();
		for (int i = 0; i < nombresYValores.length; i += 2)
			parametros.add(new BasicNameValuePair(nombresYValores[i], nombresYValores[i + 1]));
		return new JSONObject(
				WebServices.Servicio_http("https://www.servidor.example/taxitel-nuevo/ws/" + script + ".php", parametros, null));
	}
}
