/*
 * Has no assertions. It starts the app, waits out the splash screen, then reports the screen it
 * reached by printing its visible texts and writing a PNG of it.
 */
package com.renrirex.taxitel.taxista;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Abre la app como un telefono (mvn -q test -Dtest=StartApp): la actividad del lanzador, con el reloj
 * al paso del tiempo real; luego imprime la pantalla a la que llego y la guarda en target/pantalla.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Rule
	public Telefono telefono = new Telefono();

	@Test
	public void start() throws Exception {
		telefono.encender();
		// Each turn advances the main looper 50 ms and then sleeps 50 ms of real time, so timers
		// and network replies keep a real pace. The loop stops on leaving Splash or after 15 real
		// seconds.
		for (long fin = System.currentTimeMillis() + 15000; telefono.actual() instanceof Splash
				&& System.currentTimeMillis() < fin; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			telefono.seguir();
		}

		Activity pantalla = telefono.actual();
		View raiz = pantalla.getWindow().getDecorView();
		System.out.println("Pantalla: " + pantalla.getClass().getSimpleName());
		imprimirTextos(raiz);

		// Sized from the decor view after layout. Drawing into the bitmap relies on the native
		// graphics mode set on the class.
		Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
		raiz.draw(new Canvas(imagen));
		try (FileOutputStream archivo = new FileOutputStream("target/pantalla.png")) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, archivo);
		}
	}

	/**
	 * An invisible view is skipped together with its whole subtree. An empty TextView prints its
	 * hint instead.
	 */
	private static void imprimirTextos(View vista) {
		if (vista.getVisibility() != View.VISIBLE)
			return;
		if (vista instanceof TextView) {
			TextView texto = (TextView) vista;
			System.out.println("  " + (texto.length() > 0 ? texto.getText() : texto.getHint()));
		}
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
				imprimirTextos(((ViewGroup) vista).getChildAt(i));
		}
	}
}
