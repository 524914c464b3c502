/*
 * Shows the detailed query result as a list. onCreateView inflates the layout, and iniciar keeps
 * the context and ListView in static fields. Later, the static detalhado() binds
 * ResumoConsulta.CONSULTA to that list through a ConsultaAdapter. Because the fields are static,
 * detalhado() always acts on the list of the most recently created view.
 */
package com.daldatec.Activitys.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.daldatec.Activitys.ResumoConsulta;
import com.daldatec.Adapter.ConsultaAdapter;
import com.daldatec.R;

public class FragmentDetalhado extends Fragment {

    /**
     * These are static so the instance-less detalhado() can reach them; iniciar sets them.
     */
    private static Context context;
    private static ListView lvResumoConsulta;
    private static ConsultaAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detalhado, container, false);
        iniciar(v);

        return v;
    }

    void iniciar(View v){
        context = getContext();
        lvResumoConsulta = v.findViewById(R.id.lv_resumo_consulta);

    }

    /**
     * Call this only after onCreateView has run, or lvResumoConsulta is still null; each call
     * builds a new adapter over the current CONSULTA list.
     */
    public static void detalhado() {
        adapter = new ConsultaAdapter(context, ResumoConsulta.CONSULTA);
        lvResumoConsulta.setAdapter(adapter);
    }


}
