/*
 * Stores rows with hora, pedido, resposta and data in their own SQLite file, historico.sqlite, and
 * maps them to and from Historico objects. abrirBanco must be called first, because it sets the
 * database handle that every insert, update, delete and query uses; fecharBanco closes it. Reads
 * return the matching rows as a list ordered by id. The nested helper creates the table on first
 * use and drops it on a version change.
 */
package com.daldatec.Bancos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daldatec.Model.SendRequest.Historico;

import java.util.ArrayList;

public class DBHistorico {
	
	private HistoricoDAO dbHelper;
	private SQLiteDatabase database;

	public DBHistorico(Context context){
		dbHelper = new HistoricoDAO(context);
	}

	public void abrirBanco(){
		database = dbHelper.getWritableDatabase();
	}

	public void fecharBanco(){
		dbHelper.close();
	}

	/**
	 * The id comes from the Historico object rather than being generated, so an id already in the
	 * table makes insert return -1 instead of adding a row.
	 */
	public long inserir(Historico historico){
		
		ContentValues cv = new ContentValues();
		
		cv.put(HistoricoDAO._ID, historico.getId());
		cv.put(HistoricoDAO._HORA, historico.getHora());
		cv.put(HistoricoDAO._PEDIDO, historico.getPedido());
		cv.put(HistoricoDAO._RESPOSTA, historico.getResposta());
		cv.put(HistoricoDAO._DATA, historico.getData());
		
		return database.insert(HistoricoDAO.TBL_HISTORICO, null, cv);
	}

	/**
	 * Finds the row by id through a bound argument and rewrites the other four columns. Returns
	 * the number of rows changed, which is 0 when no row has that id.
	 */
	public long alterar(Historico historico){
		
		long id = historico.getId();
		ContentValues cv = new ContentValues();
		
		cv.put(HistoricoDAO._HORA, historico.getHora());
		cv.put(HistoricoDAO._PEDIDO, historico.getPedido());
		cv.put(HistoricoDAO._RESPOSTA, historico.getResposta());
		cv.put(HistoricoDAO._DATA, historico.getData());
		
		return database.update(HistoricoDAO.TBL_HISTORICO, cv, HistoricoDAO._ID+"=?", new String[]{String.valueOf(id)});
		
	}

	/**
	 * Returns the number of rows deleted, so 0 means no row had that id.
	 */
	public int excluir(long id){
		return database.delete(HistoricoDAO.TBL_HISTORICO, HistoricoDAO._ID +"=?", new String[]{String.valueOf(id)});
	}
	
	public boolean emptyTable() {
		return database.delete(HistoricoDAO.TBL_HISTORICO, null, null) > 0;
	}

	/**
	 * Returns all rows ordered by id. Any exception or out-of-memory error is only printed, and
	 * the rows collected so far are returned, so a failure yields a partial or empty list rather
	 * than an error.
	 */
	public ArrayList<Historico> consultar(){
		ArrayList<Historico> lista = new ArrayList<Historico>();
		
		try
		{
		Cursor cursor =
				database.query(HistoricoDAO.TBL_HISTORICO,
						HistoricoDAO.TBL_COLUNAS,
						null,
						null,
						null,
						null,
						HistoricoDAO._ID);

		cursor.moveToFirst();

		while(!cursor.isAfterLast()){
			
			Historico historico = new Historico();
			// Indexes follow the order of TBL_COLUNAS: id, hora, pedido, resposta, data.
			historico.setId(cursor.getLong(0));
			historico.setHora(cursor.getString(1));
			historico.setPedido(cursor.getString(2));
			historico.setResposta(cursor.getString(3));
			// data is a text column but is read with getLong, so SQLite converts the stored text;
			// for example, "12345" reads back as 12345.
			historico.setData(cursor.getLong(4));

			cursor.moveToNext();
			
			lista.add(historico);
		}

		cursor.close();
		
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return lista;
	}

	/**
	 * valor is passed unchanged as the SQL where clause, for example "hora='10:00'", and null
	 * returns every row as consultar does. Unlike consultar, query errors are not caught and reach
	 * the caller.
	 */
	public ArrayList<Historico> filtrar(String valor){
		ArrayList<Historico> lista = new ArrayList<Historico>();

		Cursor cursor =
				database.query(HistoricoDAO.TBL_HISTORICO,
						HistoricoDAO.TBL_COLUNAS,
						valor,
						null,
						null,
						null,
						HistoricoDAO._ID);

		cursor.moveToFirst();

		while(!cursor.isAfterLast()){

			Historico historico = new Historico();
			historico.setId(cursor.getLong(0));
			historico.setHora(cursor.getString(1));
			historico.setPedido(cursor.getString(2));
			historico.setResposta(cursor.getString(3));
			historico.setData(cursor.getLong(4));

			cursor.moveToNext();

			lista.add(historico);
		}

		cursor.close();

		return lista;
	}
	
	private static class HistoricoDAO extends SQLiteOpenHelper{
		
		public static final String DATABASE_NAME = "historico.sqlite";
		/**
		 * Raising this makes onUpgrade drop and recreate the table, losing every stored row.
		 */
		public static final int DATABASE_VERSION = 2;
		
		public static final String TBL_HISTORICO = "historico";
		public static final String[] TBL_COLUNAS = new String[]{"id" ,"hora","pedido","resposta", "data" };
		
		public static final String _ID ="id";
		public static final String _HORA ="hora";
		public static final String _PEDIDO ="pedido";
		public static final String _RESPOSTA ="resposta";
		public static final String _DATA ="data";

		/**
		 * id is an integer primary key without autoincrement, so SQLite assigns one only when no
		 * id is supplied, whereas inserir always supplies one.
		 */
		public static final String CREATE_HISTORICO = 
				"create table " + TBL_HISTORICO + "(" +_ID + " integer primary key , " +
              _HORA+ " text,"+_PEDIDO+" text,"+_RESPOSTA+" text,"+_DATA+" text" +" );";	
		
		public static final String DROP_PRODUTO = "drop table if exists " + TBL_HISTORICO;
		
		public HistoricoDAO(Context context){
			super(context,DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_HISTORICO);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Database", "Atualizando da versão " + oldVersion + " para " + newVersion + ". Isto destruirá todos os dados.");
		    db.execSQL("DROP TABLE IF EXISTS " + TBL_HISTORICO + ";");

		    onCreate(db);
		}
			
	}
}
