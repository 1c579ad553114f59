/*
 * Gives every caller the same writable SQLite database. open creates the helper from the
 * application context and opens the database again if it was never opened or has been closed. The
 * helper creates the places and fares tables, and on a version change it drops both and rebuilds
 * them.
 */
package com.renrirex.taxitel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renrirex.taxitel.dao.DaoLugares;
import com.renrirex.taxitel.dao.DaoTarifario;
import com.renrirex.taxitel.util.Constantes;

/*
 * Una sola base de datos para todos los DAO
 */
public class DatabaseAdapter {

	private static SQLiteDatabase db;

	/**
	 * Synchronized so two threads calling first at once cannot each open their own helper.
	 */
	public static synchronized SQLiteDatabase open(Context context) {
		if (db == null || !db.isOpen()) {
			db = new DatabaseHelper(context.getApplicationContext()).getWritableDatabase();
		}
		return db;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, Constantes.DATABASE_NAME, null, Constantes.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each DAO supplies its own CREATE statement; a new table must be added both here and
			// in onUpgrade.
			db.execSQL(DaoLugares.TABLE_LUGARES);
			db.execSQL(DaoTarifario.TABLE_TARIFARIO);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade keeps no rows: both tables are dropped and recreated empty.
			db.execSQL(DaoLugares.DROP_TABLE);
			db.execSQL(DaoTarifario.DROP_TABLE);
			onCreate(db);
		}
	}
}
