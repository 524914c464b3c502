/*
 * Product search screen. It copies FormPedidos.products, sorts the copy either by name or
 * numerically by SKU, and shows it in a RecyclerView. Typing in the name field filters by an
 * accent- and case-insensitive substring, while typing in the code field keeps only an exact SKU
 * match; filterList mirrors the rows on screen. Picking a row by tap or by F1–F5 hands that
 * product's position to FormPedidos.itemLista. Which field had focus is saved in DBConfig and
 * restored on the next open, and the public static methods reach the views through static fields,
 * so they need iniciar to have run first.
 */
package com.daldatec.Activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Adapter.BuscaAdapter;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Model.GetMenu.Products;
import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;

public class FormBusca extends AppCompatActivity {
    //****PUBLIC   *******************************************************************
    public static ArrayList<Itens> itens;
    //****PRIVATE  *******************************************************************
    private RecyclerView rvBusca;
    private BuscaAdapter adapter;
    private ImageView btnLimpar, btnVoltar;
    private ArrayList<Products> arrayList;


    //****STATIC   *******************************************************************
    private static ArrayList<Products> filterList;
    /**
     * These are static so that seleciona, atalho, cursor and selecionarTexto can reach the views
     * without an instance. They point at the views of the most recently created screen.
     */
    private static EditText etProduto, etCodigo;
    private static Activity activity;
    private static Context context;

    private static DBConfig dbConfig;

    //****VALORES  *******************************************************************
    private int CONT_GRUPOS;
    private int width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_busca);
        iniciar();
        acoes();
    }

    void iniciar() {
        arrayList = new ArrayList<>();
        // The products are copied into a new list, so sorting here does not reorder
        // FormPedidos.products itself.
        try {
            if (FormPedidos.products != null) {
                arrayList.addAll(FormPedidos.products);
            }
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // filterList holds the products in the order the adapter shows them, because
        // seleciona and atalho index into it by screen row.
        filterList = new ArrayList<>();
        try {
            if (arrayList != null) {
                filterList.addAll(arrayList);
            }
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // Kept for vibrar, which is static and has no instance to ask.
        context = getBaseContext();
        try {
            dbConfig = new DBConfig(getBaseContext());

            itens = new ArrayList<>();
            activity = this;
            btnVoltar = findViewById(R.id.btn_voltar);
            btnLimpar = findViewById(R.id.btn_limpar_busca);
            btnLimpar.setVisibility(View.GONE);
            etProduto = findViewById(R.id.et_pesquisa_busca);
            etCodigo = findViewById(R.id.et_cod_produto);
            rvBusca = findViewById(R.id.rv_busca);
            rvBusca.setLayoutManager(new LinearLayoutManager(this));
            try {
                dbConfig.open();
                // The saved CursorAtivo decides the start: "prod" focuses the name field and sorts
                // by name, and any other value focuses the code field and sorts by SKU. The sort
                // runs before the adapter below is built, so that adapter shows the sorted list.
                if (dbConfig.Fields.CursorAtivo.equals("prod")) {
                    etProduto.requestFocus();
                    ordenarProduto();
                } else {
                    etCodigo.requestFocus();
                    ordenarCodigo();
                }
                dbConfig.close();

            } catch (Exception e) {
                Toast.makeText(activity, "Request focus" + e.getMessage() + "\n" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
            adapter = new BuscaAdapter(getBaseContext(), arrayList);
            rvBusca.setAdapter(adapter);

            try {
                String filtro = getIntent().getStringExtra("filtro");
                if (filtro != null) {
                    // The text watchers are attached only later in acoes, so setText alone would
                    // not filter; pesquisar is therefore called directly first.
                    pesquisar(filtro, true);
                    etProduto.setText(filtro);
                    etProduto.requestFocus();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    void acoes() {
        btnVoltar.setOnClickListener(view -> {
            voltar();
        });
        btnLimpar.setOnClickListener(view -> {
            etProduto.setText("");
            etCodigo.setText("");
        });
        adapter.setOnItemClickListener(new BuscaAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                try {

                    // The row is handed on as a pick first, then cursor stores which field had
                    // focus for the next time the screen opens.
                    seleciona(position);
                    cursor();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onItemLongClick(int position, View v) {

            }
        });

        etProduto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit filters again from the full arrayList, so deleting characters widens
                // the result again.
                pesquisar(editable.toString(), true);
            }
        });

        etCodigo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                pesquisar(editable.toString(), false);

            }
        });
        // Gaining focus re-sorts the full list for that field and rebuilds the adapter, which
        // drops any filter shown at that moment.
        etProduto.setOnFocusChangeListener((view, temFoco) -> {
            if (temFoco) {
                ordenarProduto();
            }
        });
        etCodigo.setOnFocusChangeListener((view, hasfocus) -> {
            if (hasfocus) {
                ordenarCodigo();
            }
        });
    }

    void ordenarCodigo() {
        try {
            // SKUs are compared as numbers: "9" against "10" gives 9 - 10 = -1, so 9 comes first,
            // where a text sort would put "10" first. A SKU that is not an integer throws
            // NumberFormatException, which is caught below, and then the filterList and adapter
            // refresh is skipped.
            Collections.sort(arrayList, (o1, o2) -> {
                int cod2 = Integer.parseInt(o2.getSku());
                int cod1 = Integer.parseInt(o1.getSku());
                return (cod1 - cod2);
            });
            filterList.clear();
            filterList.addAll(arrayList);
            adapter = new BuscaAdapter(getBaseContext(), arrayList);
            rvBusca.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void ordenarProduto() {
        try {
            // Upper-casing both names makes the order ignore case, so "apple" and "Apple" compare
            // as equal.
            Collections.sort(arrayList, (s1, s2) -> s1.getProduct().toUpperCase().compareTo(s2.getProduct().toUpperCase()));
            filterList.clear();
            filterList.addAll(arrayList);
            adapter = new BuscaAdapter(getBaseContext(), arrayList);
            rvBusca.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cursor() {
        // Saves "prod" when the name field has focus and "cod" otherwise, through update(1);
        // iniciar reads this value on the next open.
        try {
            dbConfig.open();
            if (etProduto.isFocused()) {
                dbConfig.Fields.CursorAtivo = "prod";
                dbConfig.update(1);
            } else {
                dbConfig.Fields.CursorAtivo = "cod";
                dbConfig.update(1);
            }
            dbConfig.close();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    void voltar() {
        // cursor runs before finish so that the focused field is saved while the views still
        // exist. The slide animation replaces the default closing transition.
        cursor();
        fechaTeclado();
        this.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
    }

    /**
     * porNome true matches by name and false matches by SKU. An empty term restores the full list
     * and hides the clear button.
     */
    void pesquisar(String term, boolean porNome) {
        if (!term.equals("")) {
            // filterList is replaced by the new result, so the row numbers used by seleciona and
            // atalho match what the list shows.
            filterList = Filtrar(arrayList, term, porNome);
            adapter.Filtro(filterList);
            rvBusca.setAdapter(adapter);
            btnLimpar.setVisibility(View.VISIBLE);
        } else {
            filterList.clear();
            filterList.addAll(arrayList);
            adapter = new BuscaAdapter(getBaseContext(), arrayList);
            rvBusca.setAdapter(adapter);
            btnLimpar.setVisibility(View.GONE);
        }
    }

    ArrayList<Products> Filtrar(ArrayList<Products> produtos, String term, boolean porNome) {
        // The term and each product's text are lowered and stripped of accents the same way, so
        // "Café" matches the search text "cafe com leite".
        term = removerAcentos(term.toLowerCase());
        ArrayList<Products> listaFiltrada = new ArrayList<Products>();
        for (Products produto : produtos) {
            if (porNome) {
                String textoBusca = removerAcentos(produto.getSearch().toLowerCase());
                if (textoBusca.contains(term)) {
                    listaFiltrada.add(produto);
                }
            } else {
                // A SKU search needs the whole code: the term "12" keeps SKU "12" but not "123".
                String sku = removerAcentos(produto.getSku().toLowerCase());
                if (sku.equals(term)) {
                    listaFiltrada.add(produto);
                }
            }
        }
        return listaFiltrada;
    }

    public static void vibrar() {
        try {
            // Uses the static context from iniciar and vibrates for 150 ms; any failure is only
            // logged.
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(150);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String removerAcentos(String str) {
        // NFD splits a letter such as "ç" into "c" plus a combining mark, and removing every
        // non-ASCII char then keeps "c". Characters with no ASCII base are dropped entirely.
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        str = str.replaceAll("[^\\p{ASCII}]", "");
        return str;
    }

    public static void seleciona(int i) {
        try {
            // i is the screen row in filterList, and the product's own getPosition value, not i,
            // goes to FormPedidos.itemLista. A row past the end throws, and the toast below is
            // shown.
            FormPedidos.itemLista(filterList.get(i).getPosition(), 0, "busca", 1, "", 0, false, false, false, activity);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etProduto.getWindowToken(), 0);
        } catch (Exception e) {
            Toast.makeText(activity, "Não a itens nessa posição", Toast.LENGTH_SHORT).show();
        }
    }

    public static void atalho(int i, boolean addItem) {
        try {
            // Works like seleciona but passes addItem and a null Activity, and does not touch the
            // keyboard. When the name field is not focused, the code field is cleared so it is
            // empty for the next code.
            FormPedidos.itemLista(filterList.get(i).getPosition(), 0, "busca", 1, "", 0, false, addItem, true, null);
            if (!etProduto.isFocused()) {
                etCodigo.setText("");
            }
        } catch (Exception e) {
            Toast.makeText(activity, "Não a itens nessa posição", Toast.LENGTH_SHORT).show();
        }

    }

    void abriTeclado() {
        if (this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // SHOW_FORCED brings up the keyboard even though the user did not tap a field.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    void fechaTeclado() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etProduto.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etCodigo.getWindowToken(), 0);
    }

    public static void selecionarTexto() {
        try {
            // Selecting all text in both fields means the next keystroke replaces the old term
            // instead of adding to it.
            etProduto.setSelection(0, etProduto.length());
            etCodigo.setSelection(0, etCodigo.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // F1 to F4 pick rows 0 to 3, and F5 also picks row 0. super.onKeyDown still runs
        // afterwards for every key, including Back.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                voltar();
                break;
            case KeyEvent.KEYCODE_F1:
                //F1
                seleciona(0);
                break;
            case KeyEvent.KEYCODE_F2:
                //F2
                seleciona(1);
                break;
            case KeyEvent.KEYCODE_F3:
                //F3
                seleciona(2);
                break;
            case KeyEvent.KEYCODE_F4:
                //F4
                seleciona(3);
                break;
            case KeyEvent.KEYCODE_F5:
                //F5
                seleciona(0);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes back, FormPedidos.limparVariaveis runs first, then the
        // keyboard opens with the text of both fields selected.
        FormPedidos.limparVariaveis();
        abriTeclado();
        selecionarTexto();
        CONT_GRUPOS = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 10 is passed back to this screen's caller and the screen closes. Result 20 puts
        // the returned filtro in the name field, whose watcher then runs the name search; a null
        // data intent is caught.
        if (resultCode == 10) {
            setResult(10);
            this.finish();
        } else if (resultCode == 20) {
            try {
                String filtro = data.getStringExtra("filtro");
                etProduto.setText(filtro);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
