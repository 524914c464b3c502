/*
 * Keeps a list of printer entries, each an id and one text value, in the impressoras table of
 * impressoras.sqlite, and converts rows to and from Impressoras objects. abrirBanco must run
 * before the other calls, because it sets the database handle they use; fecharBanco closes it. The
 * nested helper creates the table empty on first use and drops and recreates it on a version
 * change.
 */
package com.daldatec.Bancos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daldatec.Model.SendRequest.Impressoras;
import com.daldatec.Model.SendRequest.Itens;

import java.util.ArrayList;

public class DBImpressoras {
	private ImpressoraDAO dbHelper;
	private SQLiteDatabase database;

	public DBImpressoras(Context context){
		dbHelper = new ImpressoraDAO(context);
	}
	
	public void abrirBanco(){
		database = dbHelper.getWritableDatabase();
	}

	public void fecharBanco(){
		dbHelper.close();
	}

	/**
	 * Uses the object's id as the primary key, so a duplicate id makes insert return -1 instead of
	 * adding a row.
	 */
	public long inserir(Impressoras impressora){
		
		ContentValues cv = new ContentValues();
		
		cv.put(ImpressoraDAO._ID, impressora.getId());
		cv.put(ImpressoraDAO._IMPRESSORAS, impressora.getImpressora());
		
		return database.insert(ImpressoraDAO.TBL_IMPRESSORAS, null, cv);
	}

	/**
	 * Only the impressoras column is rewritten. The row is found by id, and the return value is
	 * the number of rows changed, which is 0 when the id is absent.
	 */
	public long alterar(Impressoras impressora){
		
		int id = impressora.getId();
		ContentValues cv = new ContentValues();
		
		cv.put(ImpressoraDAO._IMPRESSORAS, impressora.getImpressora());
		return database.update(ImpressoraDAO.TBL_IMPRESSORAS, cv, ImpressoraDAO._ID+"=?", new String[]{String.valueOf(id)});
		
	}

	/**
	 * Deletes the row whose id equals the argument's getId() value and returns how many rows were
	 * removed.
	 */
	public int excluir(Itens item){
		long id  = item.getId();
		return database.delete(ImpressoraDAO.TBL_IMPRESSORAS, ImpressoraDAO._ID +"=?", new String[]{String.valueOf(id)});
	}
	
	public boolean emptyTable() {
		return database.delete(ImpressoraDAO.TBL_IMPRESSORAS, null, null) > 0;
	}

	/**
	 * Returns every row ordered by id. An empty table gives an empty list, because isAfterLast is
	 * already true right after moveToFirst. Query errors are not caught here.
	 */
	public ArrayList<Impressoras> consultar(){
		ArrayList<Impressoras> listaImpressoras = new ArrayList<Impressoras>();

		Cursor cursor =
				database.query(ImpressoraDAO.TBL_IMPRESSORAS,
						ImpressoraDAO.TBL_COLUNAS,
						null,
						null,
						null,
						null,
						ImpressoraDAO._ID);

		cursor.moveToFirst();

		while(!cursor.isAfterLast()){
			
			Impressoras impressora = new Impressoras();
			impressora.setId(cursor.getInt(0));
			impressora.setImpressora(cursor.getString(1));
			
			cursor.moveToNext();
			listaImpressoras.add(impressora);
		}

		cursor.close();

		return listaImpressoras;
	}

	
	private static class ImpressoraDAO extends SQLiteOpenHelper{
		
		public static final String DATABASE_NAME = "impressoras.sqlite";
		/**
		 * Raising this drops the table and recreates it empty, since onCreate adds no rows.
		 */
		public static final int DATABASE_VERSION = 1;
		
		public static final String TBL_IMPRESSORAS = "impressoras";
		public static final String[] TBL_COLUNAS = new String[]{"id" ,"impressoras"};
		
		public static final String _ID ="id";
		public static final String _IMPRESSORAS ="impressoras";
		

		public static final String CREATE_IMPRESSORAS = 
				"create table " + TBL_IMPRESSORAS + "(" +_ID + " integer primary key , " +
              _IMPRESSORAS+ " text"+" );";	
		
		public static final String DROP_PRODUTO = "drop table if exists " + TBL_IMPRESSORAS;
		
		public ImpressoraDAO(Context context){
			super(context,DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_IMPRESSORAS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Database", "Atualizando da versão " + oldVersion + " para " + newVersion + ". Isto destruirá todos os dados.");
		    db.execSQL("DROP TABLE IF EXISTS " + TBL_IMPRESSORAS + ";");

		    onCreate(db);
		}
			
	}
}
