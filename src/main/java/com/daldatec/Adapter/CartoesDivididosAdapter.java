/*
 * Shows a removable list of card numbers held as Long values. Each row shows the number and a
 * minus button that removes that entry and redraws all rows. The constructor keeps the caller's
 * list reference, so removals are visible to the caller that owns it.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.R;

import java.util.ArrayList;

public class CartoesDivididosAdapter extends RecyclerView.Adapter<CartoesDivididosAdapter.MyViewHolder> {


    private Context context;
    private ArrayList<Long> cartoes;

    public CartoesDivididosAdapter(Context context, ArrayList<Long> cartoes) {
        this.context = context;
        this.cartoes = cartoes;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_cartoes_dividir, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        try {
            // Long.toString prints plain digits, e.g. 1234 shows as "1234", with no grouping or
            // leading zeros.
            holder.tvCartoes.setText(cartoes.get(position).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            holder.btnMenos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Removes by index using the position captured at bind time.
                        // notifyDataSetChanged then rebinds every row, which refreshes each
                        // button's captured position. If the index is out of range, the exception
                        // message is shown as a toast.
                        cartoes.remove(position);
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }


                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public int getItemCount() {
        return cartoes.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvCartoes;
        ImageView btnMenos;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCartoes = itemView.findViewById(R.id.tv_cartoes_divididos);
            btnMenos = itemView.findViewById(R.id.btn_menos_numero_extrato);

        }
    }
}
