/*
 * Stores and reads place records in the SQLite table "lugares" through the db handle opened by the
 * BeanDB superclass. The public CREATE and DROP strings define the schema for whoever builds the
 * database. DAOinsertarRegistros upserts a batch of beans by lug_id in one transaction.
 * DAOcargarLugares returns only the active rows. DAOverificarRegistro reports the row count and
 * the highest modification stamp as a single "count-max" string.
 */
package com.renrirex.taxitel.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import com.renrirex.taxitel.bean.LugaresBean;
import com.renrirex.taxitel.database.BeanDB;

import java.util.ArrayList;

public class DaoLugares extends BeanDB{
	
		public static final String KEY_ID = "lug_id";
		public static final String KEY_DESCRIPCION = "lug_descripcion";
		public static final String KEY_MOD = "lug_mod";
		public static final String KEY_ESTADO = "lug_estado";
		
		public static final String DROP_TABLE = "DROP TABLE IF EXISTS lugares";
		
	    private static final String DATABASE_TABLE = "lugares";
	    
	    /**
	     * Every column is TEXT and lug_id is the primary key, so INSERT OR REPLACE overwrites a
	     * place that has the same id instead of adding a second row.
	     */
	    public static final String TABLE_LUGARES =
	    		"CREATE TABLE IF NOT EXISTS lugares" + 
	    		" (" + 
	    		 KEY_ID + " TEXT PRIMARY KEY" + ", " + 
	    		 KEY_DESCRIPCION + "  TEXT" + "," +
	    		 KEY_MOD + " TEXT, " +
	    		 KEY_ESTADO + " TEXT" +
	    		");";


	    public DaoLugares(Context context) {
			super(context);
		}

		/*
	     * Cargamos el listado de lugares
	     */
	    public ArrayList<LugaresBean> DAOcargarLugares(){
	    	
	    	ArrayList<LugaresBean> lugar = new ArrayList<LugaresBean>();    	
	    	
	        // Only rows whose lug_estado is the string '1' are read, sorted by lug_descripcion,
	        // and the order of this projection fixes the indexes 0 to 3 used below.
	        Cursor cursor = db.query( DATABASE_TABLE,
	            new String[] {
								KEY_ID,
								KEY_DESCRIPCION,
								KEY_MOD,
								KEY_ESTADO
								},
	                    KEY_ESTADO + " = '1' ",
	                    null, null, null, KEY_DESCRIPCION );
	    
	        // An empty table gives an empty list, not null.
	        while ( cursor.moveToNext() ) {
	        	LugaresBean mlugar = new LugaresBean();
	        	
	        	mlugar.setLug_id( cursor.getString(0) );
	        	mlugar.setLug_descripcion( cursor.getString(1) );
	        	mlugar.setLug_mod( cursor.getString(2) );
	        	mlugar.setLug_estado( cursor.getString(3) );
	        	
	            lugar.add( mlugar );
	        }
	    	cursor.close();
	    	
	    	return lugar;
	    }
	    
	 
	    /*
	     * Guardamos el arraylist de lugares
	     */
		public void DAOinsertarRegistros(ArrayList<LugaresBean> mLugares) {
			
			db.beginTransaction();
		   
			try {
		    	
		    	String puttables = "INSERT OR REPLACE INTO "+DATABASE_TABLE+" " +
		    			"("+KEY_ID+", "+KEY_DESCRIPCION+", "+KEY_MOD+", "+KEY_ESTADO+") " +
		    			"VALUES (?,?,?,?)";
		    	
		    	// The statement is compiled once and reused for every bean, and clearBindings
		    	// resets its four parameters before each row is bound.
		    	SQLiteStatement statement = db.compileStatement(puttables);
		    	
		    	for(int i=0;i<mLugares.size();i++){
					statement.clearBindings();
					DatabaseUtils.bindObjectToProgram(statement, 1, mLugares.get(i).getLug_id() );
					DatabaseUtils.bindObjectToProgram(statement, 2, mLugares.get(i).getLug_descripcion() );
					DatabaseUtils.bindObjectToProgram(statement, 3, mLugares.get(i).getLug_mod() );
					DatabaseUtils.bindObjectToProgram(statement, 4, mLugares.get(i).getLug_estado() );
					statement.execute();					
				}
		    	
		    	// Reached only after every row has executed. If any exception is thrown, the catch
		    	// absorbs it and this line is skipped, so endTransaction rolls the whole batch
		    	// back and either all beans are stored or none.
		    	db.setTransactionSuccessful();
		    }
			catch(Exception rollback) {}
		    finally {
		    	db.endTransaction();
		    }
		}
		
	    /*
	     * Retornamos la cantidad y la ultima fecha de actualizacion de lugares
	     */
	    public String DAOverificarRegistro(){
	    	String cant_registro = "0";
	    	String ult_mod = "0";
	    	String resultado = "";
	    	
	        // count(*) always returns one row, even on an empty table, so moveToFirst succeeds.
	        // The CAST compares stamps as numbers, so 10 ranks above 9.
	        Cursor cursor = db.rawQuery("select count(*), max( CAST (lug_mod AS NUMBER)) FROM lugares", null);
	    
	        cursor.moveToFirst();
	        
	        cant_registro = cursor.getString(0);
	        ult_mod = cursor.getString(1);
	        // max() is NULL when the table is empty, so the stamp falls back to "0".
	        if(ult_mod == null){
	        	ult_mod = "0";
	        }
	        
	        cursor.close();
	        // For example, 25 rows whose largest lug_mod is 1700 give "25-1700", and an empty
	        // table gives "0-0".
	        resultado = cant_registro+"-"+ult_mod;
	    	
	    	return resultado;
	    }
}
