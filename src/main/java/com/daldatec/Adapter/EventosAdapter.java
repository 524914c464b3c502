/*
 * Renders event names as radio buttons, one per row, with the row equal to the event given at
 * construction checked. Clicking a row passes its name to the static FormCliente.alteraEvento.
 */
package com.daldatec.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Activitys.FormCliente;
import com.daldatec.R;

import java.util.ArrayList;

public class EventosAdapter extends RecyclerView.Adapter<EventosAdapter.MyViewHolder> {


    private ArrayList<String> eventos;
    /**
     * Set once in the constructor and never changed here, so every rebind checks the row matching
     * this original value, whatever was clicked since.
     */
    private String evento;


    public EventosAdapter(ArrayList<String> eventos, String evento) {
        this.eventos = eventos;
        this.evento = evento;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private RadioButton rbEvento;

        public MyViewHolder(View view) {
            super(view);
            rbEvento = view.findViewById(R.id.rb_altera_evento);

        }
    }

    @Override
    public EventosAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemLista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_eventos, parent, false);
        return new MyViewHolder(itemLista);
    }

    @Override
    public void onBindViewHolder(EventosAdapter.MyViewHolder holder, final int position) {

        holder.rbEvento.setText(eventos.get(position));
        // setChecked runs on every bind so a recycled button drops the check of the row it showed
        // before; duplicate names would all be checked.
        holder.rbEvento.setChecked(eventos.get(position).equals(evento));
        holder.rbEvento.setOnClickListener(view -> {
            FormCliente.alteraEvento(eventos.get(position));
        });
    }

    @Override
    public int getItemCount() {
        return eventos.size();
    }
}
