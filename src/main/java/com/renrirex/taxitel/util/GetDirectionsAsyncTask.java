/*
 * Asks the Google Directions web service for a route between two points on a background thread. It
 * turns the steps of the first route's first leg into LatLng points. onPostExecute hands those
 * points to the map activity on the main thread, and only when parsing succeeded.
 */
package com.renrirex.taxitel.util;

import android.os.AsyncTask;

import com.renrirex.taxitel.taxista.ServicioIniciarFinalizarMapa;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Pide al servicio de direcciones la ruta entre los dos puntos del mapa y se
 * la entrega a la actividad como lista de puntos
 */
public class GetDirectionsAsyncTask extends AsyncTask<Map<String, String>, Object, ArrayList<LatLng>> {

	private static final String URL_DIRECCIONES = "https://maps.googleapis.com/maps/api/directions/json";

	private final ServicioIniciarFinalizarMapa activity;

	public GetDirectionsAsyncTask(ServicioIniciarFinalizarMapa activity) {
		this.activity = activity;
	}

	@Override
	protected ArrayList<LatLng> doInBackground(Map<String, String>... params) {
		Map<String, String> puntos = params[0];
		// The map must carry the five keys used here; a missing key puts the text "null" into the
		// query string.
		String url = URL_DIRECCIONES + "?origin=" + puntos.get("user_current_lat") + ","
				+ puntos.get("user_current_long") + "&destination=" + puntos.get("destination_lat") + ","
				+ puntos.get("destination_long") + "&mode=" + puntos.get("directions_mode");

		try {
			// The "\\A" delimiter makes the whole response a single token, so next() returns the
			// entire body.
			Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
			String respuesta = scanner.next();
			scanner.close();

			// Only routes[0] and legs[0] are read; a reply with no routes throws JSONException and
			// the task yields null.
			JSONArray pasos = new JSONObject(respuesta).getJSONArray("routes").getJSONObject(0)
					.getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
			ArrayList<LatLng> ruta = new ArrayList<LatLng>();
			for (int i = 0; i < pasos.length(); i++) {
				JSONObject paso = pasos.getJSONObject(i);
				// The first step adds its start point and then every step adds its end point, so 3
				// steps give 4 points with no duplicates.
				if (i == 0)
					ruta.add(punto(paso.getJSONObject("start_location")));
				ruta.add(punto(paso.getJSONObject("end_location")));
			}
			return ruta;
		} catch (IOException e) {
			AppLogger.logException(e);
		} catch (JSONException e) {
			AppLogger.logException(e);
		}
		// Reached after a network or JSON failure, and onPostExecute then skips the activity.
		return null;
	}

	private static LatLng punto(JSONObject ubicacion) throws JSONException {
		return new LatLng(ubicacion.getDouble("lat"), ubicacion.getDouble("lng"));
	}

	@Override
	protected void onPostExecute(ArrayList<LatLng> ruta) {
		if (ruta != null)
			activity.handleGetDirectionsResult(ruta);
	}
}
