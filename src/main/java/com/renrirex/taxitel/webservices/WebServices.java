/*
 * Sends a form-encoded POST with optional extra headers and returns the response body as text. The
 * body is built first, then the connection is configured, written, checked for HTTP 200 and read.
 * The connection is closed in every case.
 */
package com.renrirex.taxitel.webservices;

import com.renrirex.taxitel.util.AppLogger;
import com.renrirex.taxitel.util.Constantes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

public class WebServices {

	private static final String CHARSET = "UTF-8";

	/**
	 * Envia los parametros por POST como formulario, con las cabeceras dadas
	 * (puede ser null), y retorna el cuerpo de la respuesta
	 */
	public static String Servicio_http(String url, List<NameValuePair> parametros, List<NameValuePair> cabeceras)
			throws ClientProtocolException, IOException {
		StringBuilder formulario = new StringBuilder();
		for (NameValuePair parametro : parametros) {
			// An ampersand goes before every pair except the first, giving a=1&b=2.
			if (formulario.length() > 0)
				formulario.append('&');
			formulario.append(URLEncoder.encode(parametro.getName(), CHARSET));
			// A pair with a null value is sent as the bare encoded name without '='.
			if (parametro.getValue() != null)
				formulario.append('=').append(URLEncoder.encode(parametro.getValue(), CHARSET));
		}

		HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Constantes.TIMEOUT is in seconds; a value of 30 gives 30000 ms for both connecting
			// and reading.
			conexion.setConnectTimeout(Constantes.TIMEOUT * 1000);
			conexion.setReadTimeout(Constantes.TIMEOUT * 1000);
			conexion.setDoOutput(true);
			conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			if (cabeceras != null) {
				for (NameValuePair cabecera : cabeceras)
					conexion.setRequestProperty(cabecera.getName(), cabecera.getValue());
			}

			// Writing the body is what sends the request, so every header must be set before this
			// line.
			OutputStream salida = conexion.getOutputStream();
			salida.write(formulario.toString().getBytes(CHARSET));
			salida.close();

			int codigo = conexion.getResponseCode();
			// Any status other than 200 becomes a ClientProtocolException, which is an
			// IOException, so callers handle it along with network errors.
			if (codigo != HttpURLConnection.HTTP_OK)
				throw new ClientProtocolException("HTTP " + codigo + " en " + url);

			InputStream entrada = conexion.getInputStream();
			Scanner scanner = new Scanner(entrada, CHARSET).useDelimiter("\\A");
			// An empty body has no token, so the result is "" instead of an exception from next().
			String respuesta = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
			AppLogger.logWebService(respuesta);
			return respuesta;
		} finally {
			// Runs after a return or a throw, so no path leaves the connection open.
			conexion.disconnect();
		}
	}
}
