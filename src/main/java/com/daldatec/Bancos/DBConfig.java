/*
 * Keeps the app's settings in one row of a SQLite table and mirrors that row in the public Fields
 * object. open() must run first: it opens the database and loads row 1 into Fields through getId,
 * getWhere and getFields, and the query and write methods all use the db handle it sets. A change
 * is saved by editing Fields and calling update with the row id, which turns Fields into column
 * values through getArgs. The column-name constants tie together the create statement, the seed
 * row, getArgs, the query projection and the positional reads in getFields, so a new setting must
 * be added in all five places.
 */
package com.daldatec.Bancos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBConfig {

	/**
	 * Each column name is used by creation, seeding, writing and reading, so renaming one here
	 * renames it throughout this class, but an existing database keeps the old column until
	 * DATABASE_VERSION changes and the table is rebuilt.
	 */
	private static final String _ID = "Id";	
	private static final String _IP_SERVIDOR = "IpServidor";
	private static final String _DADOS = "Dados";
	private static final String _ATALHO_ATIVO = "AtalhoAtivo";
	private static final String _CURSOR_ATIVO = "CursorAtivo";
	private static final String _ETAPA_OBS = "EtapaObs";
	private static final String _IMPRESSORA = "Impressora";
	private static final String _SETOR = "Setor";
	private static final String _ATENDENTE = "Atendente";
	private static final String _MODO_OPERACAO = "ModoOperacao";	
	private static final String _ID_TOKEN = "IdToken";          
	private static final String _TOTEM = "Totem";               
	private static final String _BALCAO = "Balcao";             
	private static final String _TEF_IP = "TEFIp";              
	private static final String _TEF_LOJA = "TEFLoja";          
	private static final String _TEF_PARAMS = "TEFParams";      
	private static final String _TERMINAL = "Terminal";
	private static final String _TEF_MESSAGE = "TEFMessage";
	private static final String _EXTRACT = "Extract";
	private static final String _ATALHO_LATERAL = "AtalhoLateral";
	private static final String _MENU_LATERAL = "MenuLateral";
	private static final String _AUTHKEY = "Authkey";
	private static final String _ID_LOJA = "IdLoja";
	private static final String _PAREADO = "Pareado";
	private static final String _PIX = "Pix";
	private static final String _REFRESH = "Refresh";
	private static final String _INTERNO = "Interno";
	private static final String _ORIENTACAO = "Orientacao";
	private static final String _MODO_PAGAMENTO = "ModoPagamento";
	private static final String _MAC_ADDRESS = "MacAddress";
	private static final String _PRODUTO_BALANCA = "ProdutoBalanca";
	private static final String _ULTIMO_ENVIO_BALANCA = "UltimoEnvioBalanca";

	/**
	 * Holds one member per column of the row last read by getFields and supplies every insert and
	 * update. Any getWhere, getId or getAll call refills it, so reading another row replaces the
	 * values held here.
	 */
	public final Struc Fields = new Struc();


	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	private final Context context;

	private static final String DATABASE_NAME = "bitbarconfig.sqb";
	private static final String DATABASE_TABLE = "bitbarconfig";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops the
	 * table and recreates it with seed values. A column added to DATABASE_CREATE only reaches
	 * existing installs after such a raise, because onCreate runs only when the database file is
	 * new.
	 */
	private static final int DATABASE_VERSION = 22;

	/**
	 * Column order here matches the getWhere projection and the getFields indexes. Pix, Interno
	 * and Orientacao are the only boolean columns, while the seed fills several text columns with
	 * "true" or "false". Impressora, Setor and Atendente are text columns that receive ints, so
	 * SQLite stores 0 as the text "0" and getInt reads it back as 0.
	 */
	private static final String DATABASE_CREATE = 
			"create table " + DATABASE_TABLE + " (" + _ID + " integer primary key autoincrement, "
					+ _IP_SERVIDOR + " text, "
					+ _DADOS + " text, "
					+ _ATALHO_ATIVO + " text, "
					+ _CURSOR_ATIVO + " text, "
					+ _ETAPA_OBS + " text, "
					+ _IMPRESSORA + " text, "
					+ _SETOR + " text, "
					+ _ATENDENTE + " text, "
					+ _MODO_OPERACAO + " text, "
					+ _ID_TOKEN + " text, "
					+ _TOTEM + " text ,"
					+ _BALCAO + " text ,"
					+ _TEF_IP + " text ,"
					+ _TEF_LOJA + " text ,"
					+ _TEF_PARAMS + " text ,"
					+ _TERMINAL + " text, "
					+ _TEF_MESSAGE + " text, "
					+ _EXTRACT + " text, "
					+ _ATALHO_LATERAL + " text, "
					+ _MENU_LATERAL + " text, "
					+ _AUTHKEY + " text, "
					+ _ID_LOJA + " text, "
					+ _PAREADO + " text, "
					+ _PIX + " boolean, "
					+ _REFRESH + " text, "
					+ _INTERNO + " boolean, "
					+ _ORIENTACAO + " boolean, "
					+ _MODO_PAGAMENTO + " text, "
					+ _MAC_ADDRESS + " text, "
					+ _PRODUTO_BALANCA + " text, "
					+ _ULTIMO_ENVIO_BALANCA + " text "
					+ ");";

	/**
	 * Only builds the helper and opens no database, so db stays null and any query or write made
	 * before open() throws a NullPointerException.
	 */
	public DBConfig(Context ctx){
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);

	}

	/**
	 * Deletes every row, including the seeded row 1, after which open() finds no row and Fields
	 * keep their earlier values. Returns true only if at least one row was removed.
	 */
	public boolean emptyTable() {
		return db.delete(DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * Creates bitbarconfig.sqb on first use and rebuilds its table whenever DATABASE_VERSION is
	 * raised.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// On a fresh database the table is seeded with exactly one row, Id 1, so open() and
			// update(1) have a row to work with.
			db.execSQL(DATABASE_CREATE);

			ContentValues iregistro = new ContentValues();

			// Seed defaults differ from the Struc defaults. For example, CursorAtivo starts as
			// "prod" here but "" in Struc, and ModoPagamento starts as "Nenhum" here but "" in
			// Struc.
			iregistro.put(_ID, 1);		
			iregistro.put(_IP_SERVIDOR, "");
			iregistro.put(_DADOS, "");
			iregistro.put(_ATALHO_ATIVO, "false");
			iregistro.put(_CURSOR_ATIVO, "prod");
			iregistro.put(_ETAPA_OBS, "false");
			iregistro.put(_IMPRESSORA, 0);
			iregistro.put(_SETOR, 0);
			iregistro.put(_ATENDENTE, 0);
			iregistro.put(_MODO_OPERACAO, "");
			iregistro.put(_ID_TOKEN, "");
			iregistro.put(_TOTEM, "false");
			iregistro.put(_BALCAO, "false");
			iregistro.put(_TEF_IP, "");
			iregistro.put(_TEF_LOJA, "");
			iregistro.put(_TEF_PARAMS, "");
			iregistro.put(_TERMINAL, "");
			iregistro.put(_TEF_MESSAGE, "");
			iregistro.put(_EXTRACT, "true");
			iregistro.put(_ATALHO_LATERAL, "true");
			iregistro.put(_MENU_LATERAL, "false");
			iregistro.put(_AUTHKEY, "");
			iregistro.put(_ID_LOJA, "");
			iregistro.put(_PAREADO, "");
			iregistro.put(_PIX, 0);
			iregistro.put(_REFRESH, "");
			iregistro.put(_INTERNO, 0);
			iregistro.put(_ORIENTACAO, 0);
			iregistro.put(_MODO_PAGAMENTO, "Nenhum");
			iregistro.put(_MAC_ADDRESS, "");
			iregistro.put(_PRODUTO_BALANCA, "");
			iregistro.put(_ULTIMO_ENVIO_BALANCA, "");

			// Unlike insert, insertOrThrow raises an exception on failure, so a failed seed makes
			// opening fail instead of leaving the table without row 1.
			db.insertOrThrow(DATABASE_TABLE, null, iregistro);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Database", "Atualizando da versão " + oldVersion + " para " + newVersion + ". Isto destruirá todos os dados.");
			// Any version increase discards every stored setting, and onCreate then restores only
			// the seed row.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE + ";");
			onCreate(db);
		}

	}    

	/**
	 * getId(1) runs for its side effect of filling Fields from row 1, and its cursor is closed at
	 * once. If that row is missing, Fields keep their previous values.
	 */
	public void open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		getId(1).close();
	}

	/**
	 * Closes the helper's database, but db still refers to it, so open() must run again before any
	 * further query or write.
	 */
	public void close() {
		DBHelper.close();
	}

	/**
	 * Copies every Fields member, Id included. As a result update also rewrites the Id column, and
	 * insert tries to use Fields.Id as the primary key.
	 */
	private ContentValues getArgs() {
		ContentValues values = new ContentValues();

		values.put(_ID, Fields.Id);
		values.put(_IP_SERVIDOR, Fields.IpServidor);
		values.put(_DADOS, Fields.Dados);
		values.put(_ATALHO_ATIVO, Fields.AtalhoAtivo);
		values.put(_CURSOR_ATIVO, Fields.CursorAtivo);
		values.put(_ETAPA_OBS, Fields.EtapaObs);
		values.put(_IMPRESSORA, Fields.Impressora);
		values.put(_SETOR, Fields.Setor);
		values.put(_ATENDENTE, Fields.Atendente);
		values.put(_MODO_OPERACAO, Fields.ModoOperacao);
		values.put(_ID_TOKEN, Fields.IdToken);
		values.put(_TOTEM, Fields.Totem);
		values.put(_BALCAO, Fields.Balcao);
		values.put(_TEF_IP, Fields.TEFIp);
		values.put(_TEF_LOJA, Fields.TEFLoja);
		values.put(_TEF_PARAMS, Fields.TEFParams);
		values.put(_TERMINAL, Fields.Terminal);
		values.put(_TEF_MESSAGE, Fields.TEFMessage);
		values.put(_EXTRACT, Fields.Extract);		
		values.put(_ATALHO_LATERAL, Fields.AtalhoLateral);
		values.put(_MENU_LATERAL, Fields.MenuLateral);
		values.put(_AUTHKEY, Fields.Authkey);
		values.put(_ID_LOJA, Fields.IdLoja);
		values.put(_PAREADO, Fields.Pareado);
		values.put(_PIX, Fields.Pix);
		values.put(_REFRESH, Fields.Refresh);
		values.put(_INTERNO, Fields.Interno);
		values.put(_ORIENTACAO, Fields.Orientacao);
		values.put(_MODO_PAGAMENTO, Fields.ModoPagamento);
		values.put(_MAC_ADDRESS, Fields.MacAddress);
		values.put(_PRODUTO_BALANCA, Fields.ProdutoBalanca);
		values.put(_ULTIMO_ENVIO_BALANCA, Fields.UltimoEnvioBalanca);

		return values;
	}

	/**
	 * Reads by position, not by name: index 0 is Id, 1 is IpServidor, and so on up to 31 for
	 * UltimoEnvioBalanca. It therefore only works with a cursor whose columns follow getWhere's
	 * projection. When the cursor has no current row, as after moveToFirst on an empty result,
	 * Fields are left unchanged.
	 */
	public void getFields(Cursor c){
		try{
			if (!(c.isAfterLast() || c.isBeforeFirst())) {
				int i = 0;
				Fields.Id = c.getInt(i);i++;
				Fields.IpServidor = c.getString(i);i++;
				Fields.Dados = c.getString(i);i++;
				Fields.AtalhoAtivo = c.getString(i);i++;
				Fields.CursorAtivo = c.getString(i);i++;
				Fields.EtapaObs = c.getString(i);i++;
				Fields.Impressora = c.getInt(i);i++;
				Fields.Setor = c.getInt(i);i++;
				Fields.Atendente = c.getInt(i);i++;
				Fields.ModoOperacao = c.getString(i);i++;
				Fields.IdToken = c.getString(i);i++;
				Fields.Totem = c.getString(i);i++;
				Fields.Balcao = c.getString(i);i++;
				Fields.TEFIp = c.getString(i);i++;
				Fields.TEFLoja = c.getString(i);i++;
				Fields.TEFParams = c.getString(i);i++;
				Fields.Terminal = c.getString(i);i++;
				Fields.TEFMessage = c.getString(i);i++;
				Fields.Extract = c.getString(i);i++;
				Fields.AtalhoLateral = c.getString(i);i++;
				Fields.MenuLateral = c.getString(i);i++;
				Fields.Authkey = c.getString(i);i++;
				Fields.IdLoja = c.getString(i);i++;
				Fields.Pareado = c.getString(i);i++;
				// Booleans come back as integers and only 1 maps to true, so the seed's 0 gives
				// false.
				Fields.Pix = (c.getInt(i)==1);i++;
				Fields.Refresh = c.getString(i);i++;
				Fields.Interno = (c.getInt(i)==1);i++;
				Fields.Orientacao = (c.getInt(i)==1);i++;
				Fields.ModoPagamento = c.getString(i);i++;
				Fields.MacAddress = c.getString(i);i++;
				Fields.ProdutoBalanca = c.getString(i);i++;
				Fields.UltimoEnvioBalanca = c.getString(i);i++;
			}
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the row. For example, inserting with
	 * Fields.Id 1 clashes with the seeded row. Returns 0 if some other exception was swallowed.
	 */
	public long insert() {
		long ret = 0;
		try{
			ret = db.insert(DATABASE_TABLE, null, getArgs());
		}catch(Exception e){}
		return ret;

	}

	/**
	 * Matches on Id through a concatenated where clause; for example, update(1) builds "Id=1".
	 * Returns true only when at least one row changed, and any exception becomes false.
	 */
	public boolean update(long Id) {
		boolean ret = false;

		try{
			int i = db.update(DATABASE_TABLE, getArgs(), _ID + "=" + Id, null);
			if (i > 0)
				ret = true;
		}catch(Exception e){}

		return ret;
	}

	public boolean delete(long index) {
		return db.delete(DATABASE_TABLE, _ID + "=" + index, null) > 0;
	}


	public Cursor getAll() {
		return getWhere(null);
	}

	public Cursor getId(long index) throws SQLException {
		return getWhere(_ID + "=" + index);
	}

	/**
	 * The where string is used as raw SQL, null selects all rows, and rows come back ordered by
	 * Id. The returned cursor already sits on its first row, which has been copied into Fields;
	 * the caller owns the cursor and must close it.
	 */
	public Cursor getWhere(String where) throws SQLException { 
		Cursor mCursor = db.query(DATABASE_TABLE, new String[] { _ID,  _IP_SERVIDOR,
				_DADOS, _ATALHO_ATIVO, _CURSOR_ATIVO, _ETAPA_OBS, _IMPRESSORA, _SETOR,
				_ATENDENTE, _MODO_OPERACAO, _ID_TOKEN, _TOTEM,
				_BALCAO, _TEF_IP, _TEF_LOJA, _TEF_PARAMS, _TERMINAL, _TEF_MESSAGE, _EXTRACT, _ATALHO_LATERAL, _MENU_LATERAL, _AUTHKEY,_ID_LOJA,_PAREADO,_PIX,
				_REFRESH, _INTERNO, _ORIENTACAO, _MODO_PAGAMENTO, _MAC_ADDRESS, _PRODUTO_BALANCA, _ULTIMO_ENVIO_BALANCA}, where, null, null, null, _ID);	

		if (mCursor != null) {
			mCursor.moveToFirst();
			getFields(mCursor);
		}

		return mCursor;
	}

	/**
	 * These defaults, with Id 1, are what Fields holds until the first successful read.
	 */
	public class Struc {

		public int Id = 1;
		public String IpServidor = "";
		public String Dados = "";
		public String AtalhoAtivo = "";
		public String CursorAtivo = "";
		public String EtapaObs = "";
		public int Impressora = 0;
		public int Setor = 0;
		public int Atendente = 0;
		public String ModoOperacao = "";
		public String IdToken = "";
		public String Totem = "";
		public String Balcao = "";
		public String TEFIp = "";
		public String TEFLoja = "";
		public String TEFParams = "";
		public String Terminal = "";
		public String TEFMessage = "";
		public String Extract = "";
		public String AtalhoLateral = "";
		public String MenuLateral = "";
		public String Authkey = "";
		public String IdLoja = "";
		public String Pareado = "";
		public boolean Pix = false;
		public String Refresh = "";
		public boolean Interno = false;
		public boolean Orientacao = false;
		public String ModoPagamento = "";
		public String MacAddress = "";
		public String ProdutoBalanca = "";
		public String UltimoEnvioBalanca = "";
	}
}
