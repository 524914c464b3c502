/*
 * Shows the categories held in FormPedidos.categorias and turns a choice into a filter for the
 * screen that opened this one. The "tela" extra decides what filtrar does: 1 opens FormBusca with
 * the filter and closes, 2 returns it as result 20, and any other value does nothing. The "all"
 * card sends an empty filter, while tapping the background or the back button closes without one.
 */
package com.daldatec.Activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Adapter.CategoriasAdapter;
import com.daldatec.R;

import java.util.ArrayList;

public class FormGrupos extends AppCompatActivity {

    private CardView cvTodos;
    private ImageView btnVoltar;
    private RecyclerView rvGrupos;
    private CategoriasAdapter adapter;
    private ConstraintLayout layout;

    /**
     * Static so the static filtrar can reach them; iniciar sets both, so filtrar acts on the most
     * recently created FormGrupos and its "tela" extra.
     */
    private static Activity activity;
    private static int tela;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_grupos);
        iniciar();
        acoes();
    }

    void iniciar() {
        activity = FormGrupos.this;

        cvTodos = findViewById(R.id.cv_todos_grupos);
        btnVoltar = findViewById(R.id.btn_voltar);

        rvGrupos = findViewById(R.id.rv_grupos);
        rvGrupos.setLayoutManager(new LinearLayoutManager(this));

        try {
            // With no categories loaded yet, an empty list is created so the adapter never gets
            // null.
            if (FormPedidos.categorias == null) {
                FormPedidos.categorias = new ArrayList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        adapter = new CategoriasAdapter(getBaseContext(), FormPedidos.categorias);
        rvGrupos.setAdapter(adapter);

        layout = findViewById(R.id.container);
        tela = getIntent().getIntExtra("tela", 0);
    }

    void acoes() {
        cvTodos.setOnClickListener(v-> filtrar(""));
        layout.setOnClickListener(v->voltar());

        btnVoltar.setOnClickListener(v->voltar());
    }

    /**
     * Static, so it can be called without a reference to the activity; both branches close the
     * screen with the same slide animation.
     */
    public static void filtrar(String grupo) {
        if (tela == 1) {
            Intent intent = new Intent(activity, FormBusca.class);
            intent.putExtra("filtro", grupo);
            activity.startActivity(intent);
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
        } else if (tela == 2) {
            Intent intent = new Intent();
            intent.putExtra("filtro", grupo);
            activity.setResult(20, intent);
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
        }
    }

    void voltar() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
    }

}
