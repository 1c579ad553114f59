/*
 * Persists session data in the private SharedPreferences file "conductor": session and conductor
 * ids, token, nombres and apellidos, and two state strings. Getters return null for keys never
 * written, and setters commit one key at a time through setString. deleteSharedPreferences empties
 * the file, after which getConductorFullname returns "null null".
 */
package com.renrirex.taxitel.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPTaxista
{
	private static final String SHARED_PREF_NAME = "conductor";

	private static final String PREF_ID_SESION = "idSesion";
	private static final String PREF_ID_CONDUCTOR = "idConductor";
	private static final String PREF_TOKEN = "token";
	private static final String PREF_NOMBRES = "nombres";
	private static final String PREF_APELLIDOS = "apellidos";
	/**
	 * Two separate state keys: estadoSolicitud and estado are stored and read independently.
	 */
	private static final String PREF_ESTADO_SOLICITUD = "estadoSolicitud";
	private static final String PREF_ESTADO = "estado";

	private static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getIdSesion(Context context)
	{
		return getPrefs(context).getString(PREF_ID_SESION, null);
	}

	public static void setIdSesion(Context context, String value)
	{
		setString(context, PREF_ID_SESION, value);
	}

	public static String getIdConductor(Context context)
	{
		return getPrefs(context).getString(PREF_ID_CONDUCTOR, null);
	}

	public static void setIdConductor(Context context, String value)
	{
		setString(context, PREF_ID_CONDUCTOR, value);
	}

	public static String getToken(Context context)
	{
		return getPrefs(context).getString(PREF_TOKEN, null);
	}

	public static void setToken(Context context, String value)
	{
		setString(context, PREF_TOKEN, value);
	}

	public static String getNombres(Context context)
	{
		return getPrefs(context).getString(PREF_NOMBRES, null);
	}

	public static void setNombres(Context context, String value)
	{
		setString(context, PREF_NOMBRES, value);
	}

	public static String getApellidos(Context context)
	{
		return getPrefs(context).getString(PREF_APELLIDOS, null);
	}

	public static void setApellidos(Context context, String value)
	{
		setString(context, PREF_APELLIDOS, value);
	}

	public static String getEstadoSolicitud(Context context)
	{
		return getPrefs(context).getString(PREF_ESTADO_SOLICITUD, null);
	}

	public static void setEstadoSolicitud(Context context, String value)
	{
		setString(context, PREF_ESTADO_SOLICITUD, value);
	}

	public static String getEstado(Context context)
	{
		return getPrefs(context).getString(PREF_ESTADO, null);
	}

	public static void setEstado(Context context, String value)
	{
		setString(context, PREF_ESTADO, value);
	}
	
	/**
	 * Joins the two stored parts with a space; a missing part appears as the text null, so nombres
	 * "A" with no apellidos gives "A null".
	 */
	public static String getConductorFullname(Context context) {
		return getNombres(context) + " " + getApellidos(context);
	}

	/**
	 * Same synchronous commit as in SPCliente, with the result ignored; a null value removes the
	 * key.
	 */
	private static void setString(Context context, String key, String value)
	{
		getPrefs(context).edit().putString(key, value).commit();
	}

	/**
	 * Clears only this file; the SPCliente data in "cliente" stays until its own delete method
	 * runs.
	 */
	public static void deleteSharedPreferences(Context context)
	{
		context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
