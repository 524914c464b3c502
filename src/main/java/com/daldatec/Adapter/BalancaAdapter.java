/*
 * Feeds a spinner of products, showing each as its name followed by its price formatted as
 * currency. getView builds the closed-spinner row in a fixed dark text color, and getDropDownView
 * builds the list rows. Both inflate a fresh view on every call and ignore the recycled one.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.daldatec.Model.GetMenu.Products;
import com.daldatec.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class BalancaAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Currency format of the device's default locale; for example, price "12.5" shows as "$12.50"
     * under a US locale.
     */
    private final NumberFormat nf = NumberFormat.getCurrencyInstance();
    private final ArrayList<Products> products;
    private final Context context;

    public BalancaAdapter(Context context, ArrayList<Products> products) {
        super();
        this.context = context;
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int i) {
        return products.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View row = View.inflate(context, R.layout.custom_spiner, null);
        Products p = this.products.get(i);

        TextView tv = row.findViewById(R.id.tv_custom_spinner);
        tv.setTextColor(Color.parseColor("#1e1e1e"));
        // getPrice is text parsed with Double.parseDouble, so it must hold a plain decimal such as
        // "12.5"; any other text throws and the row is not built.
        tv.setText(p.getProduct() + " - " + nf.format(Double.parseDouble(p.getPrice())));
        return row;
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        View selectedView = View.inflate(context, R.layout.company_dropdown, null);
        Products p = this.products.get(i);
        TextView tv = selectedView.findViewById(R.id.dropdown);

        tv.setText(p.getProduct() + " - " + nf.format(Double.parseDouble(p.getPrice())));
        return selectedView;
    }
}
