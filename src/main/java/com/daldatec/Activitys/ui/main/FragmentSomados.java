/*
 * Builds a summed view of the first query's items. somado() groups the items of
 * ResumoConsulta.CONSULTA.get(0) by description, adds up their quantities, and shows the totals in
 * the list that onCreateView stored in static fields. As in the detailed tab, the static method
 * relies on iniciar having run first.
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
import com.daldatec.Adapter.SomadosAdapter;
import com.daldatec.Model.SendRequest.Consulta;
import com.daldatec.Model.SendRequest.ItensConsulta;
import com.daldatec.Model.SendRequest.ItensSomados;
import com.daldatec.R;

import java.util.ArrayList;

public class FragmentSomados extends Fragment {

    private static Context context;
    private static ListView lvSomados;
    private static SomadosAdapter somadosAdapter;
    private static ArrayList<ItensSomados> somados;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_somados, container, false);
        iniciar(v);

        return v;
    }

    private void iniciar(View v) {
        context = getContext();
        lvSomados = v.findViewById(R.id.lv_resumo_consulta);

    }

    /**
     * Walks the items once. A description already in somados has its entry replaced by a new
     * ItensSomados holding the summed quantity; otherwise a new entry is appended. Example: items
     * A:2, B:1, A:3 give [A:5, B:1], kept in first-appearance order. An empty CONSULTA makes
     * get(0) throw, and the catch leaves the list unchanged.
     */
    public static void somado()
    {try{
        ArrayList<Consulta> list = ResumoConsulta.CONSULTA;
        ArrayList<ItensConsulta> itens = list.get(0).getItens();
        // Rebuilt on every call, so totals never carry over between calls.
        somados = new ArrayList<>();
        for (int i = 0; i < itens.size(); i++) {
            int indice = somadosIndex(itens.get(i).getDescricao());
            if ( indice != 999) {
                somados.set(indice, new ItensSomados(somados.get(indice).getDescricao(), somados.get(indice).getQtd() + itens.get(i).getQtd()));
            } else
                somados.add(new ItensSomados(itens.get(i).getDescricao(), itens.get(i).getQtd()));
        }
        somadosAdapter = new SomadosAdapter(context, somados);
        lvSomados.setAdapter(somadosAdapter);
    }catch (Exception e){
    }


    }
    /**
     * Linear search by exact, case-sensitive description; 999 means "not found", which is the
     * value somado() checks for.
     */
    static int somadosIndex(String descricao){
        for (int i =0; i<somados.size(); i++){
            if (somados.get(i).getDescricao().equals(descricao))
                return i;
        }return 999;
    }

}
