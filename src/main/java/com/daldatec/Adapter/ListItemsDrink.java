/*
 * Lists the titles of Itens objects in a RecyclerView, one text row per item, with no click
 * handling.
 */
package com.daldatec.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Model.SendRequest.Itens;
import com.daldatec.R;

import java.util.ArrayList;

public class ListItemsDrink extends RecyclerView.Adapter<ListItemsDrink.MyViewHolder> {

    /**
     * Held by reference from the constructor; rows reflect later changes to the list only after
     * the owner calls a notify method.
     */
    private ArrayList<Itens> itens;
    public ListItemsDrink(ArrayList<Itens> itens) {
        this.itens = itens;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvItemDrink;
        public MyViewHolder(View view) {
            super(view);
            tvItemDrink = view.findViewById(R.id.tv_name_item_drink);
        }

    }

    @Override
    public ListItemsDrink.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView add the row itself while the
        // parent's layout params still apply.
        View itemLista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_items_drink, parent, false);
        return new MyViewHolder(itemLista);
    }

    @Override
    public void onBindViewHolder(ListItemsDrink.MyViewHolder holder, final int position) {
        final Itens item = itens.get(position);

        // Only the title is bound; no other field of the item is read here.
        holder.tvItemDrink.setText(item.getTitulo());


    }

    @Override
    public int getItemCount() {
        return itens.size();
    }
}
