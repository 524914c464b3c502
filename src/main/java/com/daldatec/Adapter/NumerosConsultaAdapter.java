/*
 * Lists Long numbers with a remove button on each row; removing deletes the entry from the same
 * list the rows are read from and refreshes every row.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.R;

import java.util.ArrayList;

public class NumerosConsultaAdapter extends RecyclerView.Adapter<NumerosConsultaAdapter.MyViewHolder> {


    private Context context;
    private ArrayList<Long> numeros;

    public NumerosConsultaAdapter(Context context, ArrayList<Long> numeros) {
        this.context = context;
        this.numeros = numeros;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tvNum;
        private ImageView btnRemove;
        public MyViewHolder(View view) {
            super(view);
            tvNum = view.findViewById(R.id.tv_num_consulta);
            btnRemove = view.findViewById(R.id.btn_remove_num_consulta);
        }

    }

    @Override
    public NumerosConsultaAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_num_consulta, parent, false);
        return new MyViewHolder(itemLista);
    }

    @Override
    public void onBindViewHolder(NumerosConsultaAdapter.MyViewHolder holder, final int position) {

        holder.tvNum.setText(numeros.get(position).toString());

        holder.btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is an int, so ArrayList.remove(int) removes by index rather than
                // searching for an equal Long; e.g. removing position 1 from [10, 20, 30] leaves
                // [10, 30].
                numeros.remove(position);
                // The index was captured at bind time, so the full rebind is needed to give later
                // rows listeners with their shifted positions.
                notifyDataSetChanged();
            }
        });


    }

    @Override
    public int getItemCount() {
        return numeros.size();
    }
}
