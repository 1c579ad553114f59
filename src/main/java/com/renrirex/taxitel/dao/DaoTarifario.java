/*
 * Stores and looks up fares between an origin and a destination in the SQLite table "tarifa",
 * using the db handle opened by BeanDB. DAOinsertarRegistros upserts a batch of TarifaBean rows by
 * tar_id inside one transaction. DAOcargarTarifa returns the amount for one origin/destination
 * pair as text. DAOverificarRegistro returns the row count and the highest modification stamp
 * joined by "-". The schema and drop statements are public constants for the code that builds the
 * database.
 */
package com.renrirex.taxitel.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import com.renrirex.taxitel.bean.TarifaBean;
import com.renrirex.taxitel.database.BeanDB;

import java.util.ArrayList;

public class DaoTarifario extends BeanDB{
	
		public static final String KEY_ROWID = "tar_id";
		public static final String KEY_ORIGEN = "tar_origen";
		public static final String KEY_DESTINO = "tar_destino";
		public static final String KEY_MONTO = "tar_monto";
		public static final String KEY_MOD = "tar_mod";
		public static final String KEY_ESTADO = "tar_estado";
	    
	    public static final String DROP_TABLE = "DROP TABLE IF EXISTS tarifa";
		
	    private static final String DATABASE_TABLE = "tarifa";

	    /**
	     * tar_id is the only key, so INSERT OR REPLACE overwrites by id, while the same
	     * origin/destination pair may appear in several rows.
	     */
	    public static final String TABLE_TARIFARIO =
	    		"CREATE TABLE IF NOT EXISTS tarifa" + 
	    		" (  " + 
	    		 KEY_ROWID + "  TEXT PRIMARY KEY" + ",  " + 
	    		 KEY_ORIGEN + " TEXT" + ",  " +
	    		 KEY_DESTINO + " TEXT" + ",  " +
	    		 KEY_MONTO + "  TEXT, "+
	    		 KEY_MOD + "  TEXT, "+
	    		 KEY_ESTADO + " TEXT" +
	    		");";
	    

		 public DaoTarifario(Context context) {
			super(context);
		}

	    /*
	     * Cargamos el monto de la tarifa
	     */
	    public String DAOcargarTarifa(String idorigen, String iddestino){
	    	String valor = "";    	
	    	
	        // Origin and destination are bound as parameters. Rows whose tar_estado is '0' or NULL
	        // fail the <> test and are excluded. With no ORDER BY, the query does not fix which
	        // amount comes first when several rows match.
	        Cursor cursor = db.query( DATABASE_TABLE,
	            new String[] {
								KEY_MONTO
								},
	            		KEY_ORIGEN + "= ? AND " + KEY_DESTINO + "= ? AND " + KEY_ESTADO + " <> '0' ",
	            		new String[] { idorigen, iddestino },
	                    null, null, null, null );
	    
	        cursor.moveToFirst();
	        
	        // With no match the method returns the empty string. A matching row with a NULL amount
	        // returns null.
	        if(cursor.getCount() > 0)
	        	valor = cursor.getString(0);	 
	        cursor.close();
	    	
	    	return valor;
	    }

	 
	    /*
	     * Guardamos el arraylist de tarifas
	     */
		public void DAOinsertarRegistros(ArrayList<TarifaBean> listmTarifas) {
			
			db.beginTransaction();
		   
			try {
		    	
		    	String puttables = "INSERT OR REPLACE INTO "+DATABASE_TABLE+" " +
		    			"("+KEY_ROWID+", "+KEY_ORIGEN+", "+KEY_DESTINO+", "+KEY_MONTO+", "+KEY_MOD+", "+KEY_ESTADO+") " +
		    			"VALUES (?,?,?,?,?,?)";
		    	
		    	// Compiled once and rebound for each fare; clearBindings resets all six parameters
		    	// before the next row.
		    	SQLiteStatement statement = db.compileStatement(puttables);
		    	
		    	for(int i=0;i<listmTarifas.size();i++){
					statement.clearBindings();
					DatabaseUtils.bindObjectToProgram(statement, 1, listmTarifas.get(i).getTar_id() );
					DatabaseUtils.bindObjectToProgram(statement, 2, listmTarifas.get(i).getTar_origen() );
					DatabaseUtils.bindObjectToProgram(statement, 3, listmTarifas.get(i).getTar_destino() );
					DatabaseUtils.bindObjectToProgram(statement, 4, listmTarifas.get(i).getTar_monto() );
					DatabaseUtils.bindObjectToProgram(statement, 5, listmTarifas.get(i).getTar_mod() );
					DatabaseUtils.bindObjectToProgram(statement, 6, listmTarifas.get(i).getTar_estado() );
					statement.execute();				
				}
		    	
		    	// Skipped when any row throws, and the empty catch then lets endTransaction roll
		    	// back every row of the batch.
		    	db.setTransactionSuccessful();
		    }
			catch(Exception rollback) {}
		    finally {
		    	db.endTransaction();
		    }
		}
	    
	    /*
	     * Retornamos la cantidad y la ultima fecha de actualizacion de Tarifario
	     */
	    public String DAOverificarRegistro(){
	    	String cant_registro = "0";
	    	String ult_mod = "0";
	    	String resultado = "";
	    	
	        // count(*) always yields one row, and max() over the numeric cast is NULL only when
	        // the table is empty, which the check below turns into "0".
	        Cursor cursor = db.rawQuery("select count(*), max( CAST( tar_mod AS NUMBER) ) FROM tarifa", null);
	    
	        cursor.moveToFirst();
	        
	        cant_registro = cursor.getString(0);
	        ult_mod = cursor.getString(1);
	        if(ult_mod == null){
	        	ult_mod = "0";
	        }
	        
	        cursor.close();
	        // For example, 40 fares with a highest tar_mod of 1234 give "40-1234"; an empty table
	        // gives "0-0".
	        resultado = cant_registro+"-"+ult_mod;
	    	
	    	return resultado;
	    }
}
