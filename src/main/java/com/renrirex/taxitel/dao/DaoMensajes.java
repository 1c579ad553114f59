/*
 * Declares only the column names of a message table; the constructor opens the shared database
 * through BeanDB, and no queries are defined here.
 */
package com.renrirex.taxitel.dao;

import android.content.Context;

import com.renrirex.taxitel.database.BeanDB;

public class DaoMensajes extends BeanDB {
	
	public static final String KEY_ROWID = "me_id";
	public static final String KEY_REMITE = "me_remite";
	public static final String KEY_DESINATARIO = "me_destinatario";
	public static final String KEY_MENSAJE = "me_mensaje";

	public DaoMensajes(Context context) {
		super(context);
	}

}
