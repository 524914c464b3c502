package com.daldatec.Bancos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daldatec.Model.SendRequest.Pedido;

import java.util.ArrayList;

/**
 * Orders live in a separate file, "pedidos.sqlite", independent of the items database. abrirBanco
 * must also run here before any other call.
 */
public class DBPedidos {
	// Variável que representa o banco de dados
	private SQLiteDatabase database;
	// Variável que representa a classe de conexão ao banco

	private PedidoDAO dbHelper;
	/***
	 * Construtor da classe
	 * @param context de contexto da aplicação
	 */
	public DBPedidos(Context context){
		dbHelper = new PedidoDAO(context);
	}
	/***
	 * Método que abre ou cria o banco de dados caso não exista.
	 */
	public void abrirBanco(){
		database = dbHelper.getWritableDatabase();
	}
	/***
	 * Método para fechar o banco de dados
	 */
	public void fecharBanco(){
		dbHelper.close();
	}
	/***
	 * Método para inserir pedidos no banco de dados
	 * @param pedido Objeto contendo atributos do pedido
	 */
	public long inserir(Pedido pedido ){

		
		ContentValues values = new ContentValues();
		// The id is a text primary key supplied by the caller. Inserting an id that already exists
		// makes insert return -1.
		values.put(PedidoDAO._ID_PEDIDO, pedido.getId_pedido());
		values.put(PedidoDAO._COMANDAS, pedido.getComanda());
		values.put(PedidoDAO._NRO_MESA, pedido.getNro_mesa());
		values.put(PedidoDAO._NRO_PESSOAS, pedido.getNro_pessoas());
		values.put(PedidoDAO._NOME_PESSOA, pedido.getCliente_nome());
		values.put(PedidoDAO._OBS, pedido.getObs());
		values.put(PedidoDAO._ITENS, pedido.getItem());
		
		return database.insert(PedidoDAO.TBL_PEDIDOS, null, values);
	}
	/***
	 * Método para alterar os dados do pedido
	 * @param pedido objeto Pedido
	 * @return long retornando para verificação 
	 */
	public long alterar(Pedido pedido ){

		// The row is matched by the object's own id. That id is also written back, so the key
		// stays the same.
		String id = pedido.getId_pedido();
		ContentValues values = new ContentValues();
		values.put(PedidoDAO._ID_PEDIDO, pedido.getId_pedido());
		values.put(PedidoDAO._COMANDAS, pedido.getComanda());
		values.put(PedidoDAO._NRO_MESA, pedido.getNro_mesa());
		values.put(PedidoDAO._NRO_PESSOAS, pedido.getNro_pessoas());
		values.put(PedidoDAO._NOME_PESSOA, pedido.getCliente_nome());
		values.put(PedidoDAO._OBS, pedido.getObs());
		values.put(PedidoDAO._ITENS, pedido.getItem());
		
		return database.update(
				PedidoDAO.TBL_PEDIDOS, 
				values, 
				"id=?", 
				new String[]{String.valueOf(id)});
	}
	/***
	 * Método para excluir os dados do pedido a partir do identificador
	 * @param pedido objeto Pedido
	 * @return int retornando para verificação do sucesso da operação
	 */
	
	public int excluir(Pedido pedido){
		// Returns the number of rows removed, which is 0 when no order has this id.
		String id = pedido.getId_pedido();
		return database.delete(
				PedidoDAO.TBL_PEDIDOS, 
				"id=?", 
				new String[]{String.valueOf(id)});
	}
	/**
	 * Clears all orders. Returns false if there were none.
	 */
	public boolean emptyTable(){
		return database.delete(PedidoDAO.TBL_PEDIDOS, null, null) > 0;
	}
	/***
	 * Método para listar todos os dados no banco
	 * @return retorna um Array de pedidos
	 */
	public ArrayList<Pedido> consultar(){
		ArrayList<Pedido> pedidos = new ArrayList<Pedido>();
		// Ids are text, so the order is by text: "10" sorts before "9".
		Cursor cursor = database.query(
				PedidoDAO.TBL_PEDIDOS, //nome da tabela
				PedidoDAO.TBL_COLUNAS,//vetor com o nome das colunas
				null, //campo onde será inserida a cláusula where
				null, //atributos para a cláusula where
				null, //definição de group by
				null, //definição do having
				PedidoDAO._ID_PEDIDO); //ordenar por	
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			Pedido pedido = new Pedido();
			
			// Indexes follow TBL_COLUNAS (id, comanda, nro_mesa, ...), not the CREATE
			// order, which puts nro_mesa before comanda.
			pedido.setId_pedido(cursor.getString(0));
			pedido.setComanda(cursor.getString(1));
			pedido.setNro_mesa(cursor.getString(2));
			// nro_pessoa is declared text but read as int.
			pedido.setNro_pessoas(cursor.getInt(3));
			pedido.setCliente_nome(cursor.getString(4));
			pedido.setObs(cursor.getString(5));
			pedido.setItem(cursor.getString(6));
			
			cursor.moveToNext();
			pedidos.add(pedido);
		}
		cursor.close(); // fecha o cursor após a consulta no banco de dados.
		
		return pedidos;		
	}

	
	/***
	 * Classe PedidoDAO que contém definições da tabela e métodos para criação e atualização da tabela 
	 *
	 */
	private static class PedidoDAO extends SQLiteOpenHelper{
		//nome do banco de dados
		public static final String DATABASE_NAME = "pedidos.sqlite";
		//nome da tabela do banco
		public static final String TBL_PEDIDOS = "pedidos";
		//versão do banco de dados
		public static final int DATABASE_VERSION = 1;
		
		//definindo o nome das colunas do banco de dados
		public static final String _ID_PEDIDO = "id";
		/**
		 * The column order in CREATE_PEDIDO differs from TBL_COLUNAS. Readers rely only on
		 * the array order.
		 */
		public static final String _COMANDAS = "comanda";
		public static final String _NRO_MESA = "nro_mesa";
		public static final String _NRO_PESSOAS = "nro_pessoa";
		public static final String _NOME_PESSOA = "nome_pessoa";
		public static final String _OBS = "obs";
		public static final String _ITENS = "itens";

		//vetor com os nomes das colunas do banco.
		public static final String[] TBL_COLUNAS = 
				new String[]{_ID_PEDIDO,_COMANDAS, _NRO_MESA, _NRO_PESSOAS, _NOME_PESSOA, _OBS, _ITENS};
		
		//script SQL para criação da tabela.

		public static final String CREATE_PEDIDO = "create table " +
				TBL_PEDIDOS+ "(" +
				_ID_PEDIDO+ " text primary key , " +
				_NRO_MESA+ " text," +
				_COMANDAS+ " text," +
				_NRO_PESSOAS+ " text," +
				_NOME_PESSOA+ " text," +
				_OBS+ " text," +
				_ITENS+ " text" +
				" );";
		//query que deleta a tabela
		public static final String DROP_PRODUTO = "drop table if exists "+TBL_PEDIDOS;
		
		public PedidoDAO(Context context){
			// At version 1, onUpgrade never runs until this number is raised.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_PEDIDO); //cria a tabela de pedidos	
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Database", "Atualizando da versão "+oldVersion+" para "+newVersion+". Isto destruirá todos os dados.");
			// Any version change drops all stored orders before the table is recreated.
			db.execSQL("DROP TABLE IF EXISTS "+TBL_PEDIDOS+";");
			onCreate(db); //recria a tabela quando a versão do banco muda.
		}
	}

}
