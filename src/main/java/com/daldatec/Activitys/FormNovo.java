/*
 * Screen for adding a new order item or editing an existing one. It reads the item, its position
 * and its flags from the launching Intent, and turns the variation steps stored in FormPedidos
 * into subitems. It then lets the user change the quantity and the free-text observation. A
 * background thread only posts a message, and the Handler then gathers the product's observation
 * options into FormObservacoes.OPTIONS, which the observation button needs before it opens that
 * screen. Saving either replaces FormPedidos.itens at index or appends a new item, then finishes
 * with result 11 to add another item or 10 otherwise.
 */
package com.daldatec.Activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Adapter.ObservacoeEscolhidasAdapter;
import com.daldatec.Model.GetMenu.Options;
import com.daldatec.Model.GetMenu.Products;
import com.daldatec.Model.GetMenu.Variations;
import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.Model.SendRequest.SubItens;
import com.daldatec.R;
import com.daldatec.Util.Util;

import java.util.ArrayList;
import java.util.Collections;

public class FormNovo extends AppCompatActivity {

    private ConstraintLayout btnAdicionar;
    private ConstraintLayout btnCancelar;
    private ConstraintLayout btnConfirmar;
    private ImageView btnMais;
    private ImageView btnMenos;
    private ImageView btnObs;
    private ImageView btnVoltar;

    private EditText etObs;

    private RecyclerView rvObs;
    private TextView tvNomeProduto;
    private TextView tvQtd;

    /**
     * Set from the "editando" extra in iniciar; adicionar and confirmar use it to choose between
     * editaItem and gravarItem.
     */
    public static boolean editando;
    /**
     * Position in FormPedidos.itens of the item being edited; editaItem replaces that entry and
     * copies its date-time.
     */
    public static int index;
    public static int key;

    private ArrayList<Products> products;
    /**
     * Created only in mostrarDados over FormPedidos.subItens, and refreshed by onActivityResult
     * after the observation picker returns.
     */
    private static ObservacoeEscolhidasAdapter adapter;

    /**
     * Product being added or edited, taken from the "item" extra; it supplies the SKU, title and
     * price of whatever is saved.
     */
    private Itens item;

    /**
     * When true, the quantity dialog accepts non-whole values such as 1.25.
     */
    public  boolean fracionado;

    private AlertDialog dialog;

    private Util u;


    // Collects the observation options ("O" SKUs) of the current product's variations
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Reset before the scan, so a product without variations leaves step 0.
                FormObservacoes.ETAPA = 0;
                if (msg.what == 0) {
                    // Replaced rather than appended to, so the list holds only the current
                    // product's options.
                    FormObservacoes.OPTIONS = new ArrayList<>();
                    for (int i = 0; i < products.size(); i++) {
                        if (products.get(i).getSku().equals(item.getSku())) {
                            ArrayList<Variations> listVariations = new ArrayList<>(products.get(i).getVariationsArrayList());
                            if(listVariations.size() != 0){
                                for (int j = 0; j < listVariations.size(); j++) {
                                    ArrayList<Options> listOptions = new ArrayList<>(listVariations.get(j).getOptions());
                                    try {
                                        // Each variation overwrites ETAPA, so with several
                                        // variations the step of the last one remains.
                                        FormObservacoes.ETAPA = listVariations.get(j).getStpe();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    for (int k = 0; k < listOptions.size(); k++) {
                                        String sku = listOptions.get(k).getSku();
                                        // A single option whose SKU contains "O" marks the
                                        // variation as an observation list; all of that
                                        // variation's options are then added, not just the
                                        // matching one, and the option scan stops.
                                        if (sku.contains("O")) {
                                            FormObservacoes.OPTIONS.addAll(listOptions);
                                            break;
                                        }
                                    }
                                }
                            }



                            // Only the first product whose SKU matches the item is scanned.
                            break;
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_novo);

        u = new Util(getBaseContext(),this);

        // Views must be bound in iniciar before acoes attaches listeners to them.
        iniciar();

        acoes();

        Util.orientacao(this,getBaseContext());
    }

    void iniciar() {
        tvNomeProduto = findViewById(R.id.tv_nome_produto);
        tvQtd = findViewById(R.id.tv_qtd);

        btnVoltar = findViewById(R.id.btn_voltar);
        btnAdicionar = findViewById(R.id.btn_adicionar_novo);
        btnCancelar = findViewById(R.id.btn_cancelar_novo);
        btnConfirmar = findViewById(R.id.btn_confirmar_novo);
        btnMais = findViewById(R.id.btn_mais);
        btnMenos = findViewById(R.id.btn_menos);
        btnObs = findViewById(R.id.btn_obs);

        etObs = findViewById(R.id.et_obs);
        etObs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is mirrored into FormPedidos.OBS_NOVO, which mostrarDados reads back
                // into this field.
                if (s != null){
                    FormPedidos.OBS_NOVO = s.toString();
                }
            }
        });

        rvObs = findViewById(R.id.rv_subitens);
        rvObs.setLayoutManager(new LinearLayoutManager(this));

        index = getIntent().getIntExtra("index", 0);
        key = getIntent().getIntExtra("key", 0);

        editando = getIntent().getBooleanExtra("editando", false);
        item = (Itens) getIntent().getSerializableExtra("item");

        fracionado = getIntent().getBooleanExtra("fracionado",false);

        try {
            products = new ArrayList<>();
            // products is a copy of FormPedidos.products for the Handler's scan; the new thread
            // only posts message 0, and because the Handler was created on this activity's thread
            // the scan runs there.
            products.addAll(FormPedidos.products);
            Runnable runnable = () -> handler.sendEmptyMessage(0);
            new Thread(runnable).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int qtd;

        try {
            if (FormPedidos.VARIACOES_ETAPAS.size() != 0) {
                for (int i = 0; i < FormPedidos.VARIACOES_ETAPAS.size(); i++) {

                    try {
                        // QTDS is read at the same index as VARIACOES_ETAPAS; when it has no entry
                        // there the quantity falls back to 1 and the error is shown.
                        qtd = FormPedidos.QTDS.get(i);
                    } catch (Exception e) {
                        qtd = 1;
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    int etapa = FormPedidos.VARIACOES_ETAPAS.get(i).getStpe();
                    String nomeEtapa = FormPedidos.VARIACOES_ETAPAS.get(i).getVariation();

                    // Each option of step i becomes one subitem carrying that step's number and
                    // name and the option's price; for example, two options in step 2 with
                    // quantity 3 give two step-2 subitems of quantity 3.
                    for (Options options : FormPedidos.VARIACOES_ETAPAS.get(i).getOptions()) {

                        SubItens subItens = new SubItens();

                        subItens.setTitulo(options.getOption());
                        subItens.setSku(options.getSku());
                        subItens.setQuantidade(qtd);
                        subItens.setAdicionais(".");
                        subItens.setNomeEtapa(nomeEtapa);
                        subItens.setEtapa(etapa);
                        subItens.setPrecoProduto(Double.parseDouble(options.getPrice()));

                        // Options whose SKU is already in FormPedidos.subItens are skipped, so
                        // building the list again adds no duplicates.
                        if (adicionar(subItens)) {
                            FormPedidos.subItens.add(subItens);
                        }
                    }
                }
                try {
                    // Ascending by step number, so step 1 subitems are listed before step 2.
                    Collections.sort(FormPedidos.subItens, (o1, o2) -> o1.getEtapa() - o2.getEtapa());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fields and subitem list are filled only when the Intent carried an item.
        if (item != null){
            mostrarDados();
        }
    }

    /**
     * Returns false when a subitem with the same SKU is already in FormPedidos.subItens; with an
     * empty list it returns true.
     */
    boolean adicionar(SubItens subItens){
        boolean valido = true;

        for (int i = 0; i < FormPedidos.subItens.size(); i++) {
            if (FormPedidos.subItens.get(i).getSku().equals(subItens.getSku())){
                valido = false;
            }
        }
        return valido;
    }

        /**
         * Formats a quantity without trailing zeros or dot: 2.0 gives "2.0", tiraZero makes it
         * "2.", and the dot is cut to "2"; 10.0 gives "10" and 1.5 stays "1.5". An empty string is
         * returned on failure.
         */
        String numero(double n){
        String r = "";
        try{
            r = tiraZero(String.valueOf(n));
            if (r.endsWith(".")){
                r = r.substring(0, r.length() - 1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Removes at most three trailing zeros, rechecking on each pass: "100.0" becomes "100." and
     * then stops because it ends with a dot.
     */
    String tiraZero(String s){
        String r = s;
        if ( s.contains("0")){
            for (int i = 0; i != 3; i++)
                if (r.endsWith("0")){
                    int tamanho = r.length() - 1;
                    r = r.substring(0,tamanho);
                }
        }
        return r;
    }

    void mostrarDados() {
        tvNomeProduto.setText(item.getTitulo());

        try {
            tvQtd.setText(numero(item.getQuantidade()));
        }catch (Exception e){
            e.printStackTrace();
        }

        // A null observation keeps whatever text OBS_NOVO already holds; setting etObs then fires
        // the watcher, which writes the same text back.
        if (item.getObs() != null) {
            FormPedidos.OBS_NOVO = item.getObs();
        }
        etObs.setText(FormPedidos.OBS_NOVO);


        try {
            // The list shows FormPedidos.subItens, so the same list that is saved with the item is
            // what the user sees.
            adapter = new ObservacoeEscolhidasAdapter(getBaseContext(), FormPedidos.subItens);
            rvObs.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void acoes() {
        btnVoltar.setOnClickListener(view -> voltar());

        btnAdicionar.setOnClickListener(view -> adicionar());

        btnCancelar.setOnClickListener(view -> cancelar());

        btnConfirmar.setOnClickListener(view -> confirmar());

        btnMais.setOnClickListener(view -> mais());

        btnMenos.setOnClickListener(view -> menos());

        btnObs.setOnClickListener(view -> {
            try {
                // The picker opens only after the Handler has put at least one option in OPTIONS;
                // if OPTIONS is still null, the resulting exception is shown as a toast.
                if (FormObservacoes.OPTIONS.size() != 0) {
                    startActivityForResult(new Intent(getBaseContext(), FormObservacoes.class), 0);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
                }
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage() + "\n" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Tapping the quantity opens a dialog for typing it directly.
        tvQtd.setOnClickListener(view -> mensagemProdutoFracionado(fracionado));
    }

    void mensagemProdutoFracionado(boolean fracionado) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_fracionado, null, false);

        EditText etQTD = mView.findViewById(R.id.et_qtd_fracionado);
        // Starts from the shown quantity, fully selected so that typing replaces it.
        etQTD.setText(tvQtd.getText().toString());
        etQTD.setSelectAllOnFocus(true);

        fechaTeclado();

        abriTeclado();

        builder.setPositiveButton("Ok", (dialogInterface, i) -> {
            try {
                double quantidade = Double.parseDouble(etQTD.getText().toString());
                // Zero or negative values are refused and the shown quantity stays as it was.
                if (quantidade <= 0.0){
                    Toast.makeText(this, "Não pode adicionar produto com quantidade zero.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Fractional products take the text exactly as typed, e.g. "1.25".
                if (fracionado) {
                    tvQtd.setText(etQTD.getText().toString());
                    return;
                }
                // Whole-number check: "2.5" casts to 2, which differs from 2.5, so the value is
                // refused; "3" passes.
                int numero = (int) quantidade;
                if (numero != quantidade) {
                    InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etQTD.getWindowToken(), 0);
                    Toast.makeText(this, "Esse produto não aceita valor fracionado.", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                // Text that doesn't parse as a number lands here, and the quantity is left
                // unchanged.
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            // A whole value written with a decimal, such as "3.0", is shown as 3.
            try {
                tvQtd.setText(String.valueOf((int) Double.parseDouble(etQTD.getText().toString())));
            } catch (Exception e) {
                try {
                    InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etQTD.getWindowToken(), 0);
                    Toast.makeText(this, "Esse produto não aceita valor fracionado.", Toast.LENGTH_LONG).show();
                }  catch (Exception ex){
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setNegativeButton("Cancelar", (dialogInterface, i) -> {
        });
        builder.setView(mView);
        dialog = builder.create();
        dialog.show();
    }

    void fechaTeclado() {
        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etObs.getWindowToken(), 0);
    }

    void abriTeclado() {
        InputMethodManager imm;
        // The soft keyboard is forced open only when some view has focus.
        if (this.getCurrentFocus() != null) {
            imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Saves the item and finishes with result 11, asking the caller for another item; confirmar
     * saves with result 10 instead.
     */
    void adicionar() {
        if (editando) {
            editaItem(true);
        } else {
            gravarItem(true);
        }
    }

    void confirmar() {
        if (editando) {
            editaItem(false);
        } else {
            gravarItem(false);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etObs.getWindowToken(), 0);
    }

    void cancelar() {
        // Result 10 without saving anything.
        setResult(10);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etObs.getWindowToken(), 0);
    }

    void mais() {
        // The quantity is read back from tvQtd, so its text must stay a parseable number; 1.5
        // becomes "2.5" and 2 becomes "3".
        double q = Double.parseDouble(tvQtd.getText().toString());
        q += 1;
        tvQtd.setText(numero(q));
    }

    void menos() {
        double q = Double.parseDouble(tvQtd.getText().toString());
        q -= 1;

        // A result of 0 or below is ignored, so 1 stays 1 and 0.5 stays 0.5.
        if (q <= 0){
            return;
        }

        if (q != 0){
            tvQtd.setText(numero(q));
        }
    }

    /**
     * Builds a replacement with the original id, SKU, title and price, plus the current quantity,
     * observation and FormPedidos.subItens, and passes it to FormPedidos.editarItemForaClasse at
     * index. Any failure, such as an unparseable quantity, shows a toast and keeps the screen
     * open.
     */
    void editaItem(boolean adicionarOutro) {
        try {
            Itens itens = new Itens();
            itens.setId(item.getId());
            itens.setSku(item.getSku());
            itens.setTitulo(item.getTitulo());
            itens.setQuantidade(Double.parseDouble(tvQtd.getText().toString()));
            itens.setPrecoProduto(item.getPrecoProduto());
            itens.setObs(etObs.getText().toString());
            itens.setSubItens(FormPedidos.subItens);
            // The edited item keeps the date-time of the one it replaces.
            itens.setDataHora(FormPedidos.itens.get(index).getDataHora());

            FormPedidos.editarItemForaClasse(itens, index);
            if (adicionarOutro) {
                setResult(11);
            }else {
                setResult(10);
            }
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works like editaItem but sets no id, stamps the current date-time from Util, and appends the
     * item through adicionaItemForaClasse.
     */
    void gravarItem(boolean adicionarOutro) {
        try {
            Itens itens = new Itens();
            itens.setSku(item.getSku());
            itens.setTitulo(item.getTitulo());
            itens.setQuantidade(Double.parseDouble(tvQtd.getText().toString()));
            itens.setPrecoProduto(item.getPrecoProduto());
            itens.setObs(etObs.getText().toString());
            itens.setSubItens(FormPedidos.subItens);
            itens.setDataHora(u.dataHora());


            FormPedidos.adicionaItemForaClasse(itens);
            if (adicionarOutro){
                setResult(11);
            }else {
                setResult(10);
            }
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaves without setting a result and moves FormPedidos.POSICAO back by one, which cancelar
     * does not do.
     */
    void voltar() {
        finish();
        FormPedidos.POSICAO--;
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware-keyboard shortcuts: up and down change the quantity, Esc cancels, F12 confirms,
        // F8 saves and adds another, and Tab flags the observation field. Every key is still
        // passed to the superclass afterwards.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                voltar();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                mais();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                menos();
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                cancelar();
                break;
            case KeyEvent.KEYCODE_F12:
                confirmar();
                break;
            case KeyEvent.KEYCODE_F8:
                adicionar();
                break;
            case KeyEvent.KEYCODE_TAB:
                etObs.setError("Digite a observação.");
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // FormObservacoes always finishes with 11, so returning from it refreshes the subitem
        // list.
        if (resultCode == 11){
            adapter.notifyDataSetChanged();
        }
    }

}
