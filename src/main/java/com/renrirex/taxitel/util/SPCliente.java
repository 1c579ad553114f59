/*
 * Stores the details of one client service request as string values in the private
 * SharedPreferences file named "cliente": service id, origin and destination names, coordinates
 * and references, extras, payment, fare and client contact data. Each getter reads one key and
 * returns null when it was never saved. Each setter writes one key through setString, and
 * deleteSharedPreferences wipes the whole file. The class keeps no state of its own, so every call
 * goes back to the preferences for the given Context.
 */
package com.renrirex.taxitel.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPCliente
{
	/**
	 * File name shared by getPrefs and deleteSharedPreferences; renaming it leaves earlier saved
	 * data unreachable under the old name.
	 */
	private static final String SHARED_PREF_NAME = "cliente";

	private static final String PREF_ID_SERVICIO = "idServicio";
	/**
	 * These key strings are what is persisted, so changing one makes values saved under the old
	 * key invisible to the getters.
	 */
	private static final String PREF_ORIGEN_NOMBRE = "origen", PREF_ORIGEN_LAT = "latOrigen", PREF_ORIGEN_LON = "lonOrigen", PREF_ORIGEN_REFERENCIA = "refOrigen";
	private static final String PREF_DESTINO_NOMBRE = "destino", PREF_DESTINO_LAT = "latDestino", PREF_DESTINO_LON = "lonDestino", PREF_DESTINO_REFERENCIA = "refDestino";

	private static final String PREF_ADICIONAL_AIRE = "aireAcond";
	private static final String PREF_TIPO_SERVICIO = "tipoServicio";
	private static final String PREF_DOC_PAGO = "docpago";
	private static final String PREF_TARIFA = "tarifa";

	private static final String PREF_CORREO = "clienteCorreo";
	private static final String PREF_NOMBRE = "clienteNombre";
	private static final String PREF_CELULAR = "clienteCelular";
	private static final String PREF_RESERVA = "reserva";
	private static final String PREF_TARIFA_VALOR = "tarifaValor";
	private static final String PREF_TARIFA_OPERACION = "tarifaOperacion";

	/**
	 * Looks up the same named file on each call; Android returns one shared instance per name
	 * within the process, so reads see earlier commits.
	 */
	private static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Null until setIdServicio has stored a value, and again after deleteSharedPreferences.
	 */
	public static String getIdServicio(Context context)
	{
		return getPrefs(context).getString(PREF_ID_SERVICIO, null);
	}

	public static void setIdServicio(Context context, String value)
	{
		setString(context, PREF_ID_SERVICIO, value);
	}
	
	public static String getOrigen(Context context)
	{
		return getPrefs(context).getString(PREF_ORIGEN_NOMBRE, null);
	}

	public static void setOrigen(Context context, String value)
	{
		setString(context, PREF_ORIGEN_NOMBRE, value);
	}

	/**
	 * Coordinates are kept as text, so callers must parse them, for example with
	 * Double.parseDouble, and handle null when unset.
	 */
	public static String getOrigenLat(Context context)
	{
		return getPrefs(context).getString(PREF_ORIGEN_LAT, null);
	}

	public static void setOrigenLat(Context context, String value)
	{
		setString(context, PREF_ORIGEN_LAT, value);
	}

	public static String getOrigenLon(Context context)
	{
		return getPrefs(context).getString(PREF_ORIGEN_LON, null);
	}

	public static void setOrigenLon(Context context, String value)
	{
		setString(context, PREF_ORIGEN_LON, value);
	}

	public static String getOrigenRef(Context context)
	{
		return getPrefs(context).getString(PREF_ORIGEN_REFERENCIA, null);
	}

	public static void setOrigenRef(Context context, String value)
	{
		setString(context, PREF_ORIGEN_REFERENCIA, value);
	}

	public static String getDestino(Context context)
	{
		return getPrefs(context).getString(PREF_DESTINO_NOMBRE, null);
	}

	public static void setDestino(Context context, String value)
	{
		setString(context, PREF_DESTINO_NOMBRE, value);
	}

	public static String getDestinoLat(Context context)
	{
		return getPrefs(context).getString(PREF_DESTINO_LAT, null);
	}

	public static void setDestinoLat(Context context, String value)
	{
		setString(context, PREF_DESTINO_LAT, value);
	}

	public static String getDestinoLon(Context context)
	{
		return getPrefs(context).getString(PREF_DESTINO_LON, null);
	}

	public static void setDestinoLon(Context context, String value)
	{
		setString(context, PREF_DESTINO_LON, value);
	}

	public static String getDestinoRef(Context context)
	{
		return getPrefs(context).getString(PREF_DESTINO_REFERENCIA, null);
	}

	public static void setDestinoRef(Context context, String value)
	{
		setString(context, PREF_DESTINO_REFERENCIA, value);
	}

	public static String getAdicionalAire(Context context)
	{
		return getPrefs(context).getString(PREF_ADICIONAL_AIRE, null);
	}

	public static void setAdicionalAire(Context context, String value)
	{
		setString(context, PREF_ADICIONAL_AIRE, value);
	}

	public static String getTipoServicio(Context context)
	{
		return getPrefs(context).getString(PREF_TIPO_SERVICIO, null);
	}

	public static void setTipoServicio(Context context, String value)
	{
		setString(context, PREF_TIPO_SERVICIO, value);
	}

	public static String getDocPago(Context context)
	{
		return getPrefs(context).getString(PREF_DOC_PAGO, null);
	}

	public static void setDocPago(Context context, String value)
	{
		setString(context, PREF_DOC_PAGO, value);
	}

	public static String getTarifa(Context context)
	{
		return getPrefs(context).getString(PREF_TARIFA, null);
	}

	public static void setTarifa(Context context, String value)
	{
		setString(context, PREF_TARIFA, value);
	}
	
	/**
	 * Client contact fields share this file with the trip fields, so they are cleared together.
	 */
	public static String getCorreo(Context context)
	{
		return getPrefs(context).getString(PREF_CORREO, null);
	}

	public static void setCorreo(Context context, String value)
	{
		setString(context, PREF_CORREO, value);
	}

	public static String getNombre(Context context)
	{
		return getPrefs(context).getString(PREF_NOMBRE, null);
	}

	public static void setNombre(Context context, String value)
	{
		setString(context, PREF_NOMBRE, value);
	}

	public static String getCelular(Context context)
	{
		return getPrefs(context).getString(PREF_CELULAR, null);
	}

	public static void setCelular(Context context, String value)
	{
		setString(context, PREF_CELULAR, value);
	}
	
	public static String getReserva(Context context)
	{
		return getPrefs(context).getString(PREF_RESERVA, null);
	}

	public static void setReserva(Context context, String value)
	{
		setString(context, PREF_RESERVA, value);
	}
	
	/**
	 * Fare value and fare operation are separate keys from tarifa, each written and read
	 * independently.
	 */
	public static String getTarifaValor(Context context)
	{
		return getPrefs(context).getString(PREF_TARIFA_VALOR, null);
	}

	public static void setTarifaValor(Context context, String value)
	{
		setString(context, PREF_TARIFA_VALOR, value);
	}
	
	public static String getTarifaOperacion(Context context)
	{
		return getPrefs(context).getString(PREF_TARIFA_OPERACION, null);
	}

	public static void setTarifaOperacion(Context context, String value)
	{
		setString(context, PREF_TARIFA_OPERACION, value);
	}
	
	/**
	 * commit writes synchronously and its boolean result is dropped. Each setter commits on its
	 * own, so related values such as origin latitude and longitude are saved in separate writes.
	 * Passing null removes the key, after which the getter returns null again.
	 */
	private static void setString(Context context, String key, String value)
	{
		getPrefs(context).edit().putString(key, value).commit();
	}
	
	/**
	 * Clears every key in "cliente" in one commit; the data SPTaxista keeps in its "conductor"
	 * file is untouched.
	 */
	public static void deleteSharedPreferences(Context context)
	{
		context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
