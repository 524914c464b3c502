package com.daldatec.Bancos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daldatec.Model.SendRequest.Itens;

import java.util.ArrayList;

/**
 * Keeps items in its own SQLite file, "itens.sqlite". abrirBanco must run before any other method,
 * because the database field stays null until then.
 */
public class DBItens {
	// Variável que representa o banco de dados
	private SQLiteDatabase database;
	// Variável que representa a classe de conexão ao banco
	private ItemDAO dbHelper;
	/***
	 * Construtor da classe
	 * @param context de contexto da aplicação
	 */
	public DBItens(Context context){
		dbHelper = new ItemDAO(context);
	}
	/***
	 * Método que abre ou cria o banco de dados caso não exista.
	 */
	public void abrirBanco(){
		// On first open this creates the file and runs onCreate. If DATABASE_VERSION has risen, it
		// runs onUpgrade, which erases all items.
		database = dbHelper.getWritableDatabase();
	}
	/***
	 * Método para fechar o banco de dados
	 */
	public void fecharBanco(){
		// The database field still points to the closed connection, so call abrirBanco again
		// before any further query.
		dbHelper.close();
	}
	/***
	 * Método para inserir itens no banco de dados
	 * @param produto Objeto contendo atributos do item
	 */
	public long inserir(Itens produto ){
		// The id is never put, so AUTOINCREMENT assigns it. insert returns the new row id, or -1
		// if the row could not be written.
		ContentValues values = new ContentValues();
	
		values.put(ItemDAO._SKU, produto.getSku());
		values.put(ItemDAO._TITULO, produto.getTitulo());
		values.put(ItemDAO._QUANTIDADE, produto.getQuantidade());
		values.put(ItemDAO._PRECOPRODUTO, produto.getPrecoProduto());
		values.put(ItemDAO._OBS, produto.getObs());
		values.put(ItemDAO._SUBITENS, produto.getSubItem());
		values.put(ItemDAO._DATAHORA, produto.getDataHora());
		return database.insert(ItemDAO.TBL_ITENS, null, values);
	}
	/***
	 * Método para alterar os dados do item
	 * @param produto objeto Itens
	 * @return long retornando para verificação 
	 */
	public long alterar(Itens produto ){

		int _id = produto.getId();
		ContentValues values = new ContentValues();
		
		values.put(ItemDAO._SKU, produto.getSku());
		values.put(ItemDAO._TITULO, produto.getTitulo());
		values.put(ItemDAO._QUANTIDADE, produto.getQuantidade());
		values.put(ItemDAO._PRECOPRODUTO, produto.getPrecoProduto());
		values.put(ItemDAO._OBS, produto.getObs());
		values.put(ItemDAO._SUBITENS, produto.getSubItem());
		values.put(ItemDAO._DATAHORA, produto.getDataHora());
		
		// Returns the number of rows changed, which is 0 when no row has the object's id.
		return database.update(
				ItemDAO.TBL_ITENS, 
				values, 
				"id=?", 
				new String[]{String.valueOf(_id)});
	}
	/***
	 * Método para excluir os dados do item a partir do identificador
	 * @param produto objeto Itens
	 * @return int retornando para verificação do sucesso da operação
	 */
	
	public int excluir(Itens produto){
		// Returns the number of rows removed, which is 0 when the id does not exist.
		long _id = produto.getId();
		return database.delete(
				ItemDAO.TBL_ITENS, 
				"id=?", 
				new String[]{String.valueOf(_id)});
	}
	/**
	 * Removes every row. Returns false if the table was already empty. AUTOINCREMENT keeps its
	 * counter, so new ids do not restart at 1.
	 */
	public boolean emptyTable(){
		return database.delete(ItemDAO.TBL_ITENS, null, null) > 0;
	}
	/***
	 * Método para listar todos os dados no banco
	 * @return retorna um Array de itens
	 */
	public ArrayList<Itens> consultar(){
		ArrayList<Itens> produtos = new ArrayList<Itens>();
		// Rows come back in ascending id order.
		Cursor cursor = database.query(
				ItemDAO.TBL_ITENS, //nome da tabela
				ItemDAO.TBL_COLUNAS,//vetor com o nome das colunas
				null, //campo onde será inserida a cláusula where
				null, //atributos para a cláusula where
				null, //definição de group by
				null, //definição do having
				ItemDAO._ID); //ordenar por	
		// On an empty table isAfterLast is already true here, so the loop is skipped and an empty
		// list is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			Itens produto = new Itens();
			
			// Indexes follow the order of TBL_COLUNAS, not the CREATE statement.
			// Reordering that array breaks these reads.
			produto.setId(cursor.getInt(0));
			produto.setSku(cursor.getString(1));
			produto.setTitulo(cursor.getString(2));
			// qtd and precoProduto are declared text but are read back as double.
			produto.setQuantidade(cursor.getDouble(3));
			produto.setPrecoProduto(cursor.getDouble(4));
			produto.setObs(cursor.getString(5));
			produto.setSubItem(cursor.getString(6));
			produto.setDataHora(cursor.getString(7));
			
			cursor.moveToNext();
			produtos.add(produto);
		}
		cursor.close(); // fecha o cursor após a consulta no banco de dados.
		
		return produtos;		
	}
	public ArrayList<Itens> filtrar(String texto){
		ArrayList<Itens> produtos = new ArrayList<Itens>();
		// texto is passed unchanged as the WHERE clause, with no bind arguments, for example
		// "sku='123'". A null value returns every row, like consultar.
		Cursor cursor = database.query(
				ItemDAO.TBL_ITENS, //nome da tabela
				ItemDAO.TBL_COLUNAS,//vetor com o nome das colunas
				texto, //campo onde será inserida a cláusula where
				null, //atributos para a cláusula where
				null, //definição de group by
				null, //definição do having
				ItemDAO._ID); //ordenar por	
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			Itens produto = new Itens();
			
			produto.setId(cursor.getInt(0));
			produto.setSku(cursor.getString(1));
			produto.setTitulo(cursor.getString(2));
			produto.setQuantidade(cursor.getDouble(3));
			produto.setPrecoProduto(cursor.getDouble(4));
			produto.setObs(cursor.getString(5));
			produto.setSubItem(cursor.getString(6));
			produto.setDataHora(cursor.getString(7));
			
			cursor.moveToNext();
			produtos.add(produto);
		}
		cursor.close(); // fecha o cursor após a consulta no banco de dados.
		
		return produtos;		
	}
	
	/***
	 * Classe ItemDAO que contém definições da tabela e métodos para criação e atualização da tabela 
	 *
	 */
	private static class ItemDAO extends SQLiteOpenHelper{
		//nome do banco de dados
		public static final String DATABASE_NAME = "itens.sqlite";
		//nome da tabela do banco
		public static final String TBL_ITENS = "itens";
		//versão do banco de dados
		public static final int DATABASE_VERSION = 5;
		
		//definindo o nome das colunas do banco de dados
		public static final String _ID = "id";
		/**
		 * Changing a column name here changes the table only after a version bump recreates it.
		 */
		public static final String _SKU = "sku";
		public static final String _TITULO = "titulo";
		public static final String _QUANTIDADE = "qtd";
		public static final String _PRECOPRODUTO = "precoProduto";
		public static final String _OBS = "obs";
		public static final String _SUBITENS = "subItens";
		public static final String _DATAHORA = "dataHora";

		//vetor com os nomes das colunas do banco.
		public static final String[] TBL_COLUNAS = 
				new String[]{_ID,_SKU, _TITULO, _QUANTIDADE, _PRECOPRODUTO, _OBS, _SUBITENS, _DATAHORA};
		
		//script SQL para criação da tabela.

		public static final String CREATE_ITENS = "create table " +
				TBL_ITENS+ "(" +
				_ID+ " integer primary key AUTOINCREMENT, " +
				_SKU+ " text," +
				_TITULO+ " text," +
				_QUANTIDADE+ " text," +
				_PRECOPRODUTO+ " text," +
				_OBS+ " text," +
				_SUBITENS+ " text," +
				_DATAHORA+ " text" +
				" );";
 		//query que deleta a tabela
		public static final String DROP_PRODUTO = "drop table if exists "+TBL_ITENS;
		
		public ItemDAO(Context context){
			// Raising DATABASE_VERSION, currently 5, makes the next abrirBanco run onUpgrade.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_ITENS); //cria a tabela de itens	
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Database", "Atualizando da versão "+oldVersion+" para "+newVersion+". Isto destruirá todos os dados.");
			// There is no migration. Any version change drops the table and every stored item
			// before it is recreated.
			db.execSQL("DROP TABLE IF EXISTS "+TBL_ITENS+";");
			onCreate(db); //recria a tabela quando a versão do banco muda.
		}
	}

}
