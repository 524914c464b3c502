/*
 * Lets the user browse and search the observation options that FormNovo placed in the static
 * OPTIONS list. The search field filters them by name, ignoring case and accents, and emptying it
 * shows the whole list again. Leaving through either button or the back key hides the keyboard and
 * finishes with result 11, which tells FormNovo to refresh its list.
 */
package com.daldatec.Activitys;

import android.content.Context;
import android.os.Bundle;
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

import com.daldatec.Adapter.ObservacoesAdapter;
import com.daldatec.Model.GetMenu.Options;
import com.daldatec.R;
import com.daldatec.Util.Util;

import info.hoang8f.widget.FButton;

import java.text.Normalizer;
import java.util.ArrayList;

public class FormObservacoes extends AppCompatActivity {

    private EditText etObs;
    private FButton btnFinalizar;
    private ImageView btnLimpar;
    private ImageView btnVoltar;
    private RecyclerView rvObs;

    private ArrayList<Options> filterList;
    /**
     * Filled by FormNovo's Handler before this screen opens; created empty here if still null, so
     * the adapter always gets a list.
     */
    public static ArrayList<Options> OPTIONS;
    private ObservacoesAdapter adapter;

    /**
     * Step number set by FormNovo's scan; it is 0 when no matching product variation was found.
     */
    public static int ETAPA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_observacoes);

        iniciar();
        acoes();
        Util.orientacao(this,getBaseContext());
    }

    void iniciar(){
        try {
            etObs = findViewById(R.id.et_busca_obs);
            btnFinalizar = findViewById(R.id.btn);
            btnLimpar = findViewById(R.id.btn_limpar_obs);
            // Hidden until there is search text to clear.
            btnLimpar.setVisibility(View.GONE);
            btnVoltar = findViewById(R.id.btn_voltar);
            rvObs = findViewById(R.id.rv_obs);
            rvObs.setLayoutManager(new LinearLayoutManager(this));

            if (OPTIONS == null) {
                OPTIONS = new ArrayList<>();
            }

            adapter = new ObservacoesAdapter(getBaseContext(), OPTIONS);
            rvObs.setAdapter(adapter);

        }catch (Exception e){
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    void acoes(){
        btnFinalizar.setOnClickListener(view -> voltar());

        btnVoltar.setOnClickListener(view -> voltar());

        btnLimpar.setOnClickListener(view -> etObs.setText(""));

        etObs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = String.valueOf(editable);

                // Non-empty text always filters the full OPTIONS list, not the previous result, so
                // deleting characters widens the match again.
                if (!s.equals("")) {
                    filterList = Filtrar(OPTIONS, s);
                    adapter.Filtro(filterList);
                    rvObs.setAdapter(adapter);
                    btnLimpar.setVisibility(View.VISIBLE);
                }else{
                    if (OPTIONS == null){
                        OPTIONS = new ArrayList<>();
                    }

                    // Empty text rebuilds the adapter over the full list.
                    adapter = new ObservacoesAdapter(getBaseContext(), OPTIONS);
                    rvObs.setAdapter(adapter);
                    btnLimpar.setVisibility(View.GONE);
                }
            }
        });
    }

    ArrayList<Options> Filtrar(ArrayList<Options> listaobjetos, String texto) {
        // Both the query and each option name are lower-cased and stripped of accents, so "acu"
        // matches "Açúcar".
        texto = removerAcentos(texto.toLowerCase());
        ArrayList<Options> objetosfiltrados = new ArrayList<>();
        for (Options objeto : listaobjetos) {
            String nomeOpcao = removerAcentos(objeto.getOption().toLowerCase());
            if (nomeOpcao.contains(texto)) {
                objetosfiltrados.add(objeto);
            }
        }
        return objetosfiltrados;
    }

    String removerAcentos(String campo){
        // NFD splits accented letters into a base letter plus a combining mark, and dropping
        // non-ASCII characters removes those marks along with any other non-ASCII character.
        campo = Normalizer.normalize(campo, Normalizer.Form.NFD);
        campo = campo.replaceAll("[^\\p{ASCII}]", "");
        return campo;
    }

    void fechaTeclado(){
        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etObs.getWindowToken(), 0);
    }

    void voltar(){
        // Separate try blocks, so a failure while hiding the keyboard still lets the screen
        // finish.
        try {
            fechaTeclado();
        }catch (Exception e){
            e.printStackTrace();
        }try {
            setResult(11);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes through voltar, so it also returns result 11.
            case KeyEvent.KEYCODE_BACK:
                voltar();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
