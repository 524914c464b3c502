/*
 * Walks the user through a product's variation steps, one activity instance per step, with the
 * current step index held in FormPedidos.POSICAO. onCreate reads the product and order context
 * from the intent, binds the views and lists the options of the step at POSICAO through a
 * VariacoesAdapter, after copying that step's identifier, step and min/max limits into the
 * adapter's static fields. The next button checks a readiness flag, advances POSICAO, and either
 * opens another FormVariacoes for the following step or, after the last step, builds an Itens from
 * the product and FormPedidos.subItens and opens FormNovo. Result codes 10 and 11 unwind the stack
 * of step screens, back moves POSICAO down by one, and a search bar filters the current step's
 * options.
 */
package com.daldatec.Activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldatec.Adapter.VariacoesAdapter;
import com.daldatec.Model.GetMenu.Options;
import com.daldatec.Model.GetMenu.Products;
import com.daldatec.Model.GetMenu.Variations;
import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.R;
import com.daldatec.Util.ImagemComTexto;
import com.daldatec.Util.Util;
import com.google.android.material.snackbar.Snackbar;

import info.hoang8f.widget.FButton;

import java.text.Normalizer;
import java.util.ArrayList;

/**
 * Classe que controla as variacoes do produto selecionado.
 */

public class FormVariacoes extends AppCompatActivity {

    /**
     * Static, so every FormVariacoes instance on the stack shares these; each new instance's
     * onCreate overwrites them, and the static methods act on whichever instance bound the views
     * last.
     */
    private static Context context;
    private static Activity activity;
    private static Products p;
    private static FButton btnProximo;
    private static ImageView btnVoltar;
    private static ListView lvEtapas;
    private static ArrayList<Variations> variations;
    private static TextView tvEtapas, tvNomeProduto;
    /**
     * Limits of the current step, parsed from strings in preencheVariaveis; minSelection also
     * feeds the "select at least" message.
     */
    private static int minSelection, maxSelection;

    private VariacoesAdapter adapter;
    /**
     * arrayOld keeps every option of the current step, while array holds the subset that the
     * search currently shows.
     */
    private ArrayList<Options> array, arrayOld;
    private static String tela;
    /**
     * Received from the intent and passed on while editing; key also becomes the id of the
     * finished Itens.
     */
    private static int index,key;
    private static ImagemComTexto btnLupa;
    private static EditText etBusca;
    private static ConstraintLayout layout;
    /**
     * Per-instance state of the search bar, flipped by lupa.
     */
    private boolean buscando = false;
    private static boolean editando;
    private static double qtd;
    /**
     * FILTRO is true while the search bar is closed and false while it is open or after
     * limpaFiltro; ETAPACOMBO is set by preencheVariaveis and read by proximo.
     */
    public static boolean FILTRO, ETAPACOMBO;
    private static String obs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_variacoes);

        // Missing extras fall back to index 0, key 0, qtd 1.0 and editando false; a missing obs or
        // tela is null.
        p = (Products) getIntent().getSerializableExtra("prod");
        tela = getIntent().getStringExtra("tela");
        obs = getIntent().getStringExtra("obs");
        index = getIntent().getIntExtra("index",0);
        key = getIntent().getIntExtra("key",0);
        qtd = getIntent().getDoubleExtra("qtd",1.0);
        editando = getIntent().getBooleanExtra("editando",false);

        // Order matters: iniciar binds the views and loads variations before acoes attaches
        // listeners to them and verificaEtapas fills the list.
        iniciar();
        acoes();
        verificaEtapas();

        Util.orientacao(FormVariacoes.this,getBaseContext());
    }

    private void iniciar() {
        context = getBaseContext();
        activity = this;
        array = new ArrayList<>();
        arrayOld = new ArrayList<>();

        btnProximo = findViewById(R.id.btn_proximo);
        btnVoltar = findViewById(R.id.btn_voltar);
        lvEtapas = findViewById(R.id.lv_etapas);
        tvEtapas = findViewById(R.id.tv_etapas);
        FILTRO = true;

        // The search container starts hidden with an empty query.
        componentesReinstanciaveis();   // Instanciando componentes que serao reinstanciados

        // A failure here is shown as a toast and the activity keeps running without the product
        // name.
        try {
            tvNomeProduto = findViewById(R.id.tv_nome_produto_etapa);
            tvNomeProduto.setText(p.getProduct());
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        try {
            variations = new ArrayList<>();
            // The empty list above is replaced by the product's own list.
            variations = p.getVariationsArrayList();
         } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebinding also points the static view fields back at this instance after a later step's
     * onCreate had overwritten them.
     */
    private void componentesReinstanciaveis() {
        tvEtapas = findViewById(R.id.tv_etapas);
        tvNomeProduto = findViewById(R.id.tv_nome_produto_etapa);
        etBusca = findViewById(R.id.et_busca_variacao);
        // Once the watcher from acoes is attached, as in remontaLista, clearing a non-empty query
        // also runs buscar with an empty string.
        etBusca.getText().clear();
        btnLupa = findViewById(R.id.btn_lupa_variacao);
        layout = findViewById(R.id.container_busca);
        layout.setVisibility(View.GONE);
        lvEtapas = findViewById(R.id.lv_etapas);
    }

    void acoes() {
        // The back arrow and the step title both go back one step.
        btnVoltar.setOnClickListener(v -> voltar());
        tvEtapas.setOnClickListener(v -> voltar());
        btnProximo.setOnClickListener(v -> proximo(v));
        btnLupa.setOnClickListener(v -> lupa());

        // Every edit reruns buscar on the whole current text, so the list follows each keystroke.
        etBusca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                buscar(s.toString());
            }
        });
    }

    void verificaEtapas() {
        // Verificando com sessao de etapas atual
        if(FormPedidos.POSICAO < p.getVariations())
            preencheLista(FormPedidos.POSICAO);
       }

    /**
     * Sets the title to the step's name and loads its options; exceptions are only printed.
     */
    void preencheLista(int posicao) {
        try {
            if(posicao < p.getVariations()){
                tvEtapas.setText(variations.get(posicao).getVariation());
                adicionaLista(retornos(posicao));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void adicionaLista(ArrayList<Options> itens) {
        try {
            // A fresh adapter is built each time instead of updating the old one.
            adapter = new VariacoesAdapter(getBaseContext(),itens);
            lvEtapas.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * preencheVariaveis runs first so the adapter's static limits are set before the adapter is
     * created; the final get runs even for a position past the end, and then throws to the caller.
     */
    ArrayList<Options> retornos(int posicao) {
        try {
            if(posicao < p.getVariations()) {
                preencheVariaveis(posicao);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return variations.get(posicao).getOptions();
    }

    /**
     * If a limit string does not parse, the empty catch ends the method silently, leaving later
     * fields and ETAPACOMBO with their earlier values.
     */
    void preencheVariaveis(int posicao) {
        try {
            minSelection = Integer.parseInt(variations.get(posicao).getMinSelection());
            maxSelection = Integer.parseInt(variations.get(posicao).getMaxSelection());
            VariacoesAdapter.variation = variations.get(posicao).getIdentifier();
            VariacoesAdapter.etapa = variations.get(posicao).getStpe();
            VariacoesAdapter.minSelection = minSelection;
            VariacoesAdapter.maxSelection = maxSelection;

            // Both lists are new containers holding the step's option objects, so clearing array
            // during a search never empties arrayOld or the variation itself.
            arrayOld.clear();
            arrayOld.addAll(variations.get(posicao).getOptions());
            array.clear();
            array.addAll(arrayOld); // -> Agora 'array' cria um clone perfeito de 'arrayOld', porem independente

            // When min equals max, ETAPACOMBO is true only if FormPedidos.subItens already has an
            // entry with this step's name, so it starts false. Any other min/max pair always sets
            // it true.
            if(minSelection == maxSelection) {
                // Verifica se a etapa ja foi somada
                ETAPACOMBO = false;
                // A null subItens or step name lands here, leaving ETAPACOMBO false.
                try {
                    for(int a = 0; a < FormPedidos.subItens.size(); a++) {
                        if(FormPedidos.subItens.get(a).getNomeEtapa().equals(variations.get(posicao).getVariation())) {
                            ETAPACOMBO = true;
                            break;
                        } else {
                            ETAPACOMBO = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ETAPACOMBO = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Relies on adapter having been built by adicionaLista; an empty query rebuilds it over the
     * full arrayOld list.
     */
    void buscar(String nome) {
        if(!nome.equals("")){
            array.clear();
            array.addAll(Filtrar(arrayOld,nome));
            adapter.filtro(array);
            lvEtapas.setAdapter(adapter);
        } else {
            adapter = new VariacoesAdapter(getBaseContext(),arrayOld);
            lvEtapas.setAdapter(adapter);
        }
    }

    /**
     * The text searched is the lowercased option name, followed by the price and the lowercased
     * sku. Example: the query "Cafe" becomes "cafe" and matches the option "Café", and "co307"
     * matches the sku "CO307".
     */
    ArrayList<Options> Filtrar(ArrayList<Options> lista, String nome) {
        String filtro = removerAcentos(nome.toLowerCase());
        ArrayList<Options> filtrados = new ArrayList<>();

        for(Options s : lista){
            // The three parts are joined with no separator, so a query can match across them: name
            // "pizza" with price "30" gives "pizza30...", which contains "a3".
            String n = removerAcentos(s.getOption().toLowerCase()+s.getPrice()+s.getSku().toLowerCase());

            if(n.contains(filtro))
                filtrados.add(s);
        }
        return filtrados;
    }

    /**
     * NFD splits an accented letter into its base letter plus a combining mark, and the regex
     * drops every non-ASCII character, so "ç" becomes "c" and characters with no ASCII base
     * disappear.
     */
    String removerAcentos(String palavras) {
        return Normalizer.normalize(palavras, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Toggles the search bar and keeps FILTRO opposite to buscando.
     */
    void lupa() {
        if(buscando){
            fechaLayout();
            buscando = false;
            FILTRO = true;
        } else {
            abriLayout();
            buscando = true;
            FILTRO = false;
        }
    }

    void proximo(View view) {
        // The adapter's COMBO flag decides which readiness flag counts: ETAPACOMBO from
        // preencheVariaveis or FormPedidos.PROXIMO.
        if(VariacoesAdapter.COMBO){
            if(ETAPACOMBO) {
                Etapas();
            } else {
                // Singular only when minSelection is exactly 1, e.g. "Selecione no mínino 2
                // itens".
                String item = ( minSelection==1 ? "item" : "itens");

                // setDuration(500) replaces LENGTH_LONG with 500 milliseconds.
                Snackbar.make(view, "Selecione no mínino " + minSelection +" "+item, Snackbar.LENGTH_LONG)
                        .setDuration(500)
                        .show();
            }
        } else {
            if(FormPedidos.PROXIMO) {
                Etapas();
            } else {
                String item = ( minSelection==1 ? "item" : "itens");
                Snackbar.make(view,"Selecione no mínino " + minSelection +" "+item, Snackbar.LENGTH_LONG)
                        .setDuration(500)
                        .show();
            }
        }
    }

    /**
     * Example with 3 variations: from POSICAO 0 or 1 the increment leaves it below 3 and a new
     * step screen opens; from POSICAO 2 it reaches 3 and the item is finished; a value already
     * past the end returns result 10.
     */
    void Etapas() {
        try {
            FormPedidos.POSICAO++;      // Incrementa a posicao de etapas

            if(FormPedidos.POSICAO == p.getVariations()) { // finaliza as etapas e vai para a tela de novo pedido

               Itens itens = new Itens();
                itens.setSku(p.getSku());
                // The price string is parsed here; a value that doesn't parse throws to the catch
                // below after POSICAO has already been incremented.
                itens.setPrecoProduto(Double.parseDouble(p.getPrice()));
                itens.setTitulo(p.getProduct());
                itens.setQuantidade(qtd);
                itens.setSubItens(FormPedidos.subItens);
                itens.setId(key);
                itens.setObs(obs);

                Intent i = new Intent(this.getBaseContext(), FormNovo.class);

                // Editing adds index, key and editando, so FormNovo can tell the edited item apart
                // from a new one.
                if(editando){
                    i.putExtra("index",index);
                    i.putExtra("key",key);
                    i.putExtra("editando",editando);
                    i.putExtra("item",itens);
                    i.putExtra("fracionado", p.isFractioned());
                } else {
                    i.putExtra("item",itens);
                    i.putExtra("fracionado", p.isFractioned());
                }

                startActivityForResult(i,0);
                overridePendingTransition(R.anim.go_up, R.anim.go_down); // Animaçao

                btnProximo.setEnabled(true); // Zerando controle do botao

            } else {
                if(FormPedidos.POSICAO < p.getVariations()) {
                    Intent intent = new Intent(this.getBaseContext(), FormVariacoes.class);
                    // Without editando, qtd and obs are not forwarded, so the next step falls back
                    // to qtd 1.0 and a null obs, and those are the values its finished Itens
                    // carries.
                    if(editando){
                        intent.putExtra("index",index);
                        intent.putExtra("key",key);
                        intent.putExtra("qtd",qtd);
                        intent.putExtra("editando",editando);
                        intent.putExtra("prod",p);
                        intent.putExtra("tela",tela);
                        intent.putExtra("obs",obs);
                    } else {
                        intent.putExtra("prod",p);
                        intent.putExtra("tela",tela);
                    }

                    // Request code 0; the answer comes back through onActivityResult, which can
                    // close this step as well.
                    startActivityForResult(intent,0);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);

                    btnProximo.setEnabled(true); // Zerando controle do botao
                } else {
                    setResult(10);
                    finish();
                }
            }

            // Closes the search bar through the static view fields.
            fechaLayout();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reloads both option lists for posicao and rebinds the views, after a child step had reused
     * the shared static fields.
     */
    void remontaLista(int posicao) {
        try {
            componentesReinstanciaveis();

            ArrayList<Options> items = new ArrayList<>();
            items.addAll(variations.get(posicao).getOptions());
            array.clear();arrayOld.clear();
            array.addAll(items);
            arrayOld.addAll(items);
            adapter = new VariacoesAdapter(getBaseContext(),items);
            adapter.notifyDataSetChanged();
         } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the step and product titles while the search field is shown, then focuses it and
     * raises the keyboard.
     */
    void abriLayout() {
        btnLupa.setImageResource(R.drawable.fechar);
        btnLupa.setTexto("Fechar");
        layout.setVisibility(View.VISIBLE);
        etBusca.requestFocus();
        tvEtapas.setVisibility(View.GONE);
        tvNomeProduto.setVisibility(View.GONE);
        abriTeclado();
    }

    /**
     * Static so limpaFiltro and other static paths can use it; exceptions from unbound views are
     * only printed.
     */
    static void fechaLayout() {
        try {
            btnLupa.setImageResource(R.drawable.busca);
            btnLupa.setTexto("Busca");
            layout.setVisibility(View.GONE);
            etBusca.setText("");
            tvEtapas.setVisibility(View.VISIBLE);
            tvNomeProduto.setVisibility(View.VISIBLE);
            fechaTeclado();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    void abriTeclado() {
        // The keyboard is only toggled when some view holds focus, which requestFocus in
        // abriLayout normally provides.
        if (getCurrentFocus() != null) {
            InputMethodManager teclado = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            teclado.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    static void fechaTeclado() {
        // Uses the static context and the window token of the currently bound search field.
        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(etBusca.getWindowToken(), 0);
    }

    public static void limpaFiltro() {
        try {
            // Limpando o filtro
            if(!etBusca.getText().toString().isEmpty()){
                etBusca.setSelection(0, etBusca.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FILTRO = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is consumed here and routed to voltar so POSICAO moves back with the screen.
        if( keyCode == KeyEvent.KEYCODE_BACK) {
            voltar();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Example: from POSICAO 2 the previous screen resumes with POSICAO 1 and the adapter's
     * variation set to the identifier of step 1; at POSICAO 0 nothing is decremented.
     */
    void voltar() {
        finish();

        if(FormPedidos.POSICAO != 0) {
            FormPedidos.POSICAO -= 1;

            try {
                VariacoesAdapter.variation = variations.get(FormPedidos.POSICAO).getIdentifier();
            } catch (Exception ex) {
                // Do Nothing
            }
        }

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right); // Animaçao

        fechaLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs when a later step goes back, so the returning screen reloads its own limits
        // and ETAPACOMBO into the shared statics.
        preencheVariaveis(FormPedidos.POSICAO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs before the result code is checked, so the lists are rebuilt even when this step is
        // about to close.
        remontaLista(FormPedidos.POSICAO);

        // Codes 10 and 11 are passed upward so every step screen on the stack finishes in turn;
        // any other code keeps this step open.
        if(resultCode == 10){
            setResult(10);
            finish();
        } else if(resultCode == 11){
            setResult(11);
            finish();
        }
    }
}
