/*
 * Base for the DAOs: the constructor keeps the Context and opens the database through
 * DatabaseAdapter into the protected db field.
 */
package com.renrirex.taxitel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BeanDB {

	protected SQLiteDatabase db;
	private Context context;

	public BeanDB(Context context) {
		this.context = context;
		db = DatabaseAdapter.open(context);
	}

	public Context getContext() {
		return context;
	}

}
