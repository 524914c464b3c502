/*
 * Draws one row per Options entry of a menu variation step and records the user's picks in the
 * shared FormPedidos.subItens list. getView picks a row type from the SKU letters and the static
 * maxSelection and minSelection bounds: a radio row, a check-box row, or a plus/minus counter row.
 * Each row's click builds a SubItens and adds, replaces or removes an entry keyed by SKU and step
 * name. It then recomputes a readiness flag from the stored totals: FormVariacoes.ETAPACOMBO for
 * combo rows, FormPedidos.PROXIMO for the others. The static step fields are read here but never
 * assigned in this class, so they must hold the current step before the list is drawn.
 */
package com.daldatec.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Activitys.FormVariacoes;
import com.daldatec.Model.GetMenu.Options;
import com.daldatec.Model.SendRequest.SubItens;
import com.daldatec.R;
import com.google.android.material.snackbar.Snackbar;

import java.text.NumberFormat;
import java.util.ArrayList;

public class VariacoesAdapter extends BaseAdapter {

    /**
     * Overwritten by every getView call. The two radio builders read it, not their opcao
     * parameter, to preselect the button; getView passes them this same object, so both refer to
     * the same option.
     */
    private static Options opcaoAtual;
    /**
     * Static, so the constructor and filtro replace the list seen by every adapter instance, not
     * just this one.
     */
    public static ArrayList<Options> options;
    private LayoutInflater inflater;
    /**
     * Container of the row getView is currently drawing. Each builder appends its inflated view
     * here, so getView must assign it before calling any builder.
     */
    private LinearLayout layout;
    /**
     * Currency formatter for the device's default locale, applied to prices parsed from the
     * option's price string.
     */
    private final NumberFormat nf = NumberFormat.getCurrencyInstance();
    private Context context;

    /**
     * Step number copied onto every SubItens this adapter creates.
     */
    public static int etapa;
    /**
     * Upper bound on the summed quantity of one step. verificaMax blocks the plus button once the
     * total reaches it.
     */
    public static int maxSelection;
    /**
     * Lower bound the step total must reach before verificaQtdEtapa reports the step as complete.
     * When it equals 1 and maxSelection is also 1, rows are drawn as radio buttons.
     */
    public static int minSelection;

    /**
     * Set by getView for each row drawn: true when that row's SKU contains "C".
     */
    public static boolean COMBO;

    /**
     * Step name. It is stored on new entries, and every lookup in FormPedidos.subItens compares
     * getNomeEtapa against it.
     */
    public static String variation;

    public VariacoesAdapter(Context context, ArrayList<Options> options) {
        this.context = context;
        // This writes the static field, so building a second adapter changes the data of the
        // first.
        this.options = options;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Options getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The outer catch shows the exception message as a toast. The inner catch below only logs,
        // so a failing row builder still returns the row, left empty.
        try {
            opcaoAtual = options.get(position);

            // A recycled row is reused. The removal below empties it before a new option is
            // appended.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout, null);
            }

            layout = convertView.findViewById(R.id.linear);
            // A recycled row still holds the previous option's view; without this, options would
            // stack inside one row.
            layout.removeAllViewsInLayout();
            try {
                // The "C" test runs first, so a SKU with "C" never reaches the "O" test of the
                // other branch. With max 2 and min 0: SKU "CO1" gets a check box, "C7" gets a
                // counter, "O3" gets a check box, and "12" gets a counter.
                if (opcaoAtual.getSku().contains("C")) {
                    COMBO = true;
                    // Max 1 with min 1 selects the radio layout whatever else the SKU holds.
                    if ((maxSelection == 1) && (minSelection == 1)) {
                        View linha = inflater.inflate(R.layout.layout_variations_radio, null, false);
                        adicionalObrigatorio(linha, opcaoAtual);
                    } else {
                        if (opcaoAtual.getSku().contains("CO")) {
                            View linha = inflater.inflate(R.layout.layout_variations_check, null, false);
                            observacaoCombo(linha, opcaoAtual);
                        } else {
                            View linha = inflater.inflate(R.layout.layout_variations, null, false);
                            adicionalComboQtd(linha, opcaoAtual);
                        }
                    }
                } else {
                    if (((maxSelection) == 1) && (minSelection == 1)) {
                        COMBO = false;
                        View linha = inflater.inflate(R.layout.layout_variations_radio, null, false);
                        obrigatorio(linha, opcaoAtual);
                    } else {
                        if (opcaoAtual.getSku().contains("O")) {
                            COMBO = false;
                            // Optional steps start as passable. sabores then overwrites this flag
                            // with the computed minimum check.
                            FormPedidos.PROXIMO = true;
                            View linha = inflater.inflate(R.layout.layout_variations_check, null, false);
                            observacao(linha, opcaoAtual);
                        } else {
                            COMBO = false;
                            FormPedidos.PROXIMO = true;
                            View linha = inflater.inflate(R.layout.layout_variations, null, false);
                            sabores(linha, opcaoAtual);
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return convertView;
    }

    /**
     * Copies into a fresh list, so later changes to the caller's list do not alter the rows until
     * filtro is called again.
     */
    public void filtro(ArrayList<Options> options) {
        this.options = new ArrayList<>();
        this.options.addAll(options);
        notifyDataSetChanged();
    }

    /**
     * Counter row for combo steps. The count shown always comes from the stored entries, not from
     * the view's own state.
     */
    private void adicionalComboQtd(View view, Options opcao) {
        try {
            TextView tv_layout_variations_option = view.findViewById(R.id.tv_layout_variations_option);
            TextView tv_layout_variations_radio_price = view.findViewById(R.id.tv_layout_variations_radio_price);
            TextView tv_layout_variations_qtd = view.findViewById(R.id.tv_layout_variations_qtd);
            ImageView btn_menos = view.findViewById(R.id.btn_menos);
            ImageView btn_mais = view.findViewById(R.id.btn_mais);
            try {
                // Computed when the row is drawn, so the step's completeness is known before any
                // click.
                FormVariacoes.ETAPACOMBO = verificaQtdEtapa(minSelection, variation);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String option = opcao.getOption().trim();
                // Capitalises the first letter and keeps the rest: "  bacon " becomes "Bacon". An
                // empty option throws in substring, and the label stays unset.
                tv_layout_variations_option.setText(option.substring(0, 1).toUpperCase() + option.substring(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Only the exact string "0" hides the price. "0.00" stays visible and is shown as
                // a zero amount.
                if (opcao.getPrice().equals("0")) {
                    tv_layout_variations_radio_price.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A price that does not parse leaves the layout's default text in place.
                tv_layout_variations_radio_price.setText(nf.format(Double.parseDouble(opcao.getPrice())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            btn_mais.setOnClickListener(v -> {
                // Adds only while the step's summed quantity is below maxSelection. With max 3 and
                // entries of 2 and 1, the total is 3, so the snackbar shows instead.
                if (verificaMax(variation, maxSelection)) {
                    // The current count is read back from the counter text, which the code below
                    // keeps equal to the stored quantity.
                    int valorAtual = Integer.parseInt(tv_layout_variations_qtd.getText().toString()) + 1;
                    tv_layout_variations_qtd.setText(String.valueOf(valorAtual));

                    SubItens subItens = new SubItens();
                    subItens.setEtapa(VariacoesAdapter.etapa);
                    subItens.setPrecoProduto(Double.parseDouble(opcao.getPrice()));
                    subItens.setQuantidade(valorAtual);
                    subItens.setSku(opcao.getSku());
                    subItens.setTitulo(opcao.getOption());
                    subItens.setAdicionais("adicionais");
                    subItens.setNomeEtapa(VariacoesAdapter.variation);
                    // A count of 1 appends the entry; higher counts overwrite the existing one.
                    adicionaItem(valorAtual, opcao, subItens);
                } else {
                    try {
                        // setDuration(500) replaces the LENGTH_LONG duration. If Snackbar.make
                        // throws, a toast carries the same message.
                        Snackbar.make(v, "Você atingiu o máximo de seleções.", Snackbar.LENGTH_LONG).setDuration(500).show();
                    } catch (Exception e) {
                        Toast.makeText(context, "Você atingiu o máximo de seleções.", Toast.LENGTH_SHORT).show();
                    }
                }
                FormVariacoes.limpaFiltro();
                try {
                    // Re-reads the stored quantity even when the limit blocked the click, so the
                    // text and the list agree. At 0, the minus button and the count are hidden.
                    tv_layout_variations_qtd.setText(verificaQtd(opcao, variation));
                    if (tv_layout_variations_qtd.getText().toString().equals("0")) {
                        btn_menos.setVisibility(View.GONE);
                        tv_layout_variations_qtd.setVisibility(View.GONE);
                    } else {
                        btn_menos.setVisibility(View.VISIBLE);
                        tv_layout_variations_qtd.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Recomputed after the change so the step flag follows the new total.
                    FormVariacoes.ETAPACOMBO = verificaQtdEtapa(minSelection, variation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            btn_menos.setOnClickListener(v -> {
                int valorAtual = Integer.parseInt(tv_layout_variations_qtd.getText().toString());
                // At 0 nothing is stored or removed; only the flag is recomputed.
                if (valorAtual != 0) {
                    valorAtual -= 1;
                    tv_layout_variations_qtd.setText(String.valueOf(valorAtual));

                    SubItens subItens = new SubItens();
                    subItens.setEtapa(VariacoesAdapter.etapa);
                    subItens.setPrecoProduto(Double.parseDouble(opcao.getPrice()));
                    subItens.setQuantidade(valorAtual);
                    subItens.setSku(opcao.getSku());
                    subItens.setTitulo(opcao.getOption());
                    subItens.setAdicionais("adicionais");
                    subItens.setNomeEtapa(VariacoesAdapter.variation);
                    // A count reaching 0 deletes the entry; otherwise the entry is overwritten
                    // with the lower count.
                    removeItem(valorAtual, opcao, subItens);
                    // This listener never calls verificaQtd, so redrawing all rows is what hides
                    // the minus button and count once the quantity reaches 0.
                    notifyDataSetChanged();
                }
                FormVariacoes.limpaFiltro();
                try {
                    FormVariacoes.ETAPACOMBO = verificaQtdEtapa(minSelection, variation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            try {
                // Initial state comes from the stored entries, so a redrawn row shows the quantity
                // already chosen.
                tv_layout_variations_qtd.setText(verificaQtd(opcao, variation));
                if (tv_layout_variations_qtd.getText().toString().equals("0")) {
                    btn_menos.setVisibility(View.GONE);
                    tv_layout_variations_qtd.setVisibility(View.GONE);
                } else {
                    btn_menos.setVisibility(View.VISIBLE);
                    tv_layout_variations_qtd.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            layout.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Radio row for a combo step with exactly one required choice. The step counts as complete as
     * soon as any entry for it exists.
     */
    private void adicionalObrigatorio(View view, Options opcao) {
        try {
            TextView tv_layout_variations_radio_price = view.findViewById(R.id.tv_layout_variations_radio_price);
            RadioButton rb_options = view.findViewById(R.id.rb_options);

            try {
                // Checked only when an entry with this SKU exists for this step, so at most the
                // stored choice appears selected.
                rb_options.setChecked(verificaObrigatorio(opcaoAtual, variation));
            } catch (Exception e) {
                e.printStackTrace();
            }
            FormVariacoes.ETAPACOMBO = verificaEtapa(variation);

            rb_options.setOnClickListener(v -> {
                // A RadioButton does not uncheck itself when clicked, so this is 1 after a click.
                int valorAtual = rb_options.isChecked() ? 1 : 0;
                SubItens subItens = new SubItens();
                subItens.setEtapa(VariacoesAdapter.etapa);
                subItens.setPrecoProduto(Double.parseDouble(opcao.getPrice()));
                subItens.setQuantidade(valorAtual);
                subItens.setSku(opcao.getSku());
                subItens.setTitulo(opcao.getOption());
                subItens.setNomeEtapa(VariacoesAdapter.variation);
                subItens.setAdicionais(".");
                // Replaces whatever entry this step holds, or appends when it holds none.
                adicionarObrigatorioCombo(valorAtual, subItens, VariacoesAdapter.variation);

                // Redrawing rechecks every radio row against the stored list, which clears the
                // check left on the option chosen before.
                notifyDataSetChanged();
                FormVariacoes.limpaFiltro();
            });

            try {
                // With a zero price the text is hidden. Otherwise it is formatted as currency, and
                // a parse failure is only logged.
                if (opcao.getPrice().equals("0")) {
                    tv_layout_variations_radio_price.setVisibility(View.GONE);
                } else {
                    tv_layout_variations_radio_price.setVisibility(View.VISIBLE);
                    tv_layout_variations_radio_price.setText(nf.format(Double.parseDouble(opcao.getPrice())));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String option = opcao.getOption().trim();
                rb_options.setText(" " + option.substring(0, 1).toUpperCase() + option.substring(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            layout.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check-box row for combo steps whose SKU contains "CO". Each tick adds one entry of quantity
     * 1, and each untick removes one.
     */
    private void observacaoCombo(View view, Options opcao) {
        try {
            TextView tv_layout_variations_check_price = view.findViewById(R.id.tv_layout_variations_check_price);
            CheckBox cb_variations_check = view.findViewById(R.id.cb_variations_check);

            try {
                String option = opcao.getOption().trim();
                cb_variations_check.setText(" " + option.substring(0, 1).toUpperCase() + option.substring(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (opcao.getPrice().equals("0")) {
                    tv_layout_variations_check_price.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            cb_variations_check.setOnClickListener(v -> {
                // The box has already toggled when the click listener runs, so isChecked gives the
                // new state.
                int valorAtual = cb_variations_check.isChecked() ? 1 : 0;
                SubItens subItens = new SubItens();
                subItens.setEtapa(VariacoesAdapter.etapa);
                subItens.setPrecoProduto(Double.parseDouble(opcao.getPrice()));
                subItens.setQuantidade(valorAtual);
                subItens.setSku(opcao.getSku());
                subItens.setTitulo(opcao.getOption());
                subItens.setNomeEtapa(variation);
                subItens.setAdicionais(".");
                // Unticking removes the last entry with this SKU, whatever its step.
                adicionaObservacao(valorAtual, opcao, subItens);
                // Like the other combo rows, a check box reports the step's completeness.
                FormVariacoes.ETAPACOMBO = verificaQtdEtapa(minSelection, variation);
                FormVariacoes.limpaFiltro();
            });

            try {
                tv_layout_variations_check_price.setText(nf.format(Double.parseDouble(opcao.getPrice())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Ticked when any stored entry has this SKU, in any step.
                cb_variations_check.setChecked(verificaObservacao(opcao));
            } catch (Exception e) {
                e.printStackTrace();
            }
            layout.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counter row for non-combo steps. It works like adicionalComboQtd but writes
     * FormPedidos.PROXIMO instead of FormVariacoes.ETAPACOMBO.
     */
    private void sabores(View view, Options opcao) {
        try {
            TextView tv_layout_variations_option = view.findViewById(R.id.tv_layout_variations_option);
            TextView tv_layout_variations_radio_price = view.findViewById(R.id.tv_layout_variations_radio_price);
            TextView tv_layout_variations_qtd = view.findViewById(R.id.tv_layout_variations_qtd);
            ImageView btn_menos = view.findViewById(R.id.btn_menos);
            ImageView btn_mais = view.findViewById(R.id.btn_mais);
            try {
                // Replaces the true set in getView with the real minimum check. With min 2 and one
                // stored unit, it becomes false.
                FormPedidos.PROXIMO = verificaQtdEtapa(minSelection, variation);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String option = opcao.getOption().trim();
                tv_layout_variations_option.setText(option.substring(0, 1).toUpperCase() + option.substring(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (opcao.getPrice().equals("0")) {
                    tv_layout_variations_radio_price.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                tv_layout_variations_radio_price.setText(nf.format(Double.parseDouble(opcao.getPrice())));
            } catch (Exception e) {
                e.printStackTrace();
            }

            btn_mais.setOnClickListener(v -> {
                // Same rule as the combo counter: with max 2 and a stored total of 2, the click
                // only shows the snackbar.
                if (verificaMax(variation, maxSelection)) {
                    int valorAtual = Integer.parseInt(tv_layout_variations_qtd.getText().toString()) + 1;
                    tv_layout_variations_qtd.setText(String.valueOf(valorAtual));

                    SubItens subItens = new SubItens();
                    subItens.setEtapa(VariacoesAdapter.etapa);
                    subItens.setPrecoProduto(Double.parseDouble(opcao.getPrice()));
                    subItens.setQuantidade(valorAtual);
                    subItens.setSku(opcao.getSku());
                    subItens.setTitulo(opcao.getOption());
                    subItens.setAdicionais("adicionais");
                    subItens.setNomeEtapa(VariacoesAdapter.variation);
                    adicionaItem(valorAtual, opcao, subItens);
                } else {
                    try {
                        Snackbar.make(v, "Você atingiu o máximo de seleções.", Snackbar.LENGTH_LONG).setDuration(500).show();
                    } catch (Exception e) {
                        Toast.makeText(context, "Você atingiu o máximo de seleções.", Toast.LENGTH_SHORT).show();
                    }
                }
                FormVariacoes.limpaFiltro();
                try {
                    // Reloads the stored quantity so the text and the list stay in step, including
                    // after a blocked click.
                    tv_layout_variations_qtd.setText(verificaQtd(opcao, variation));
                    if (tv_layout_variations_qtd.getText().toString().equals("0")) {
                        btn_menos.setVisibility(View.GONE);
                        tv_layout_variations_qtd.setVisibility(View.GONE);
                    } else {
                        btn_menos.setVisibility(View.VISIBLE);
                        tv_layout_variations_qtd.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    FormPedidos.PROXIMO = verificaQtdEtapa(minSelection, variation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            btn_menos.setOnClickListener(v -> {
                // The count comes from the counter text. With text "1", the entry is removed and
                // the redraw hides the counter.
                int valorAtual = Integer.parseInt(tv_layout_variations_qtd.getText().toString());
                if (valorAtual != 0) {
                    valorAtual -= 1;
                    tv_layout_variations_qtd.setText(String.valueOf(valorAtual));

                    SubItens subItens = new SubItens();
                    subItens.setEtapa(VariacoesAdapter.etapa);
                    subItens.setPrecoProduto(Double.parseDouble(opcao.getPrice()));
                    subItens.setQuantidade(valorAtual);
                    subItens.setSku(opcao.getSku());
                    subItens.setTitulo(opcao.getOption());
                    subItens.setAdicionais("adicionais");
                    subItens.setNomeEtapa(VariacoesAdapter.variation);
                    removeItem(valorAtual, opcao, subItens);
                    // Redraws every row so each counter reloads its quantity from the stored
                    // entries.
                    notifyDataSetChanged();

                    FormVariacoes.limpaFiltro();
                }
                try {
                    // Runs on every click, including at 0, so the flag always reflects the current
                    // total.
                    FormPedidos.PROXIMO = verificaQtdEtapa(minSelection, variation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            try {
                // Restores the stored quantity when the row is drawn or redrawn.
                tv_layout_variations_qtd.setText(verificaQtd(opcao, variation));
                if (tv_layout_variations_qtd.getText().toString().equals("0")) {
                    btn_menos.setVisibility(View.GONE);
                    tv_layout_variations_qtd.setVisibility(View.GONE);
                } else {
                    btn_menos.setVisibility(View.VISIBLE);
                    tv_layout_variations_qtd.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            layout.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Radio row for a non-combo step with exactly one required choice. It lets the order proceed
     * once the step has any entry.
     */
    private void obrigatorio(View view, Options opcao) {
        try {
            TextView tv_layout_variations_radio_price = view.findViewById(R.id.tv_layout_variations_radio_price);
            RadioButton rb_options = view.findViewById(R.id.rb_options);

            try {
                rb_options.setChecked(verificaObrigatorio(opcaoAtual, variation));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // True when the step already holds an entry, for instance after returning to a step
            // already answered.
            FormPedidos.PROXIMO = verificaEtapa(variation);

            rb_options.setOnClickListener(v -> {
                // Making a choice is enough to allow the next step, so the flag is set before
                // storing.
                FormPedidos.PROXIMO = true;
                int valorAtual = rb_options.isChecked() ? 1 : 0;
                SubItens subItens = new SubItens();
                subItens.setEtapa(VariacoesAdapter.etapa);
                subItens.setPrecoProduto(Double.parseDouble(opcao.getPrice()));
                subItens.setQuantidade(valorAtual);
                subItens.setSku(opcao.getSku());
                subItens.setTitulo(opcao.getOption());
                subItens.setNomeEtapa(VariacoesAdapter.variation);
                subItens.setAdicionais(".");
                // Overwrites this step's previous choice in place, or appends the first one.
                adicionarObrigatorio(valorAtual, subItens, VariacoesAdapter.variation);

                // Redraws every row, so only the option whose SKU is now stored stays checked.
                notifyDataSetChanged();
                FormVariacoes.limpaFiltro();
            });

            try {
                if (opcao.getPrice().equals("0")) {
                    tv_layout_variations_radio_price.setVisibility(View.GONE);
                } else {
                    tv_layout_variations_radio_price.setVisibility(View.VISIBLE);
                    tv_layout_variations_radio_price.setText(nf.format(Double.parseDouble(opcao.getPrice())));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String option = opcao.getOption().trim();
                rb_options.setText(" " + option.substring(0, 1).toUpperCase() + option.substring(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            layout.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check-box row for non-combo steps whose SKU contains "O". Clicks add or remove an entry but
     * leave FormPedidos.PROXIMO at the true set by getView.
     */
    private void observacao(View view, Options opcao) {
        try {
            TextView tv_layout_variations_check_price = view.findViewById(R.id.tv_layout_variations_check_price);
            CheckBox cb_variations_check = view.findViewById(R.id.cb_variations_check);

            try {
                String option = opcao.getOption().trim();
                cb_variations_check.setText(" " + option.substring(0, 1).toUpperCase() + option.substring(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (opcao.getPrice().equals("0")) {
                    tv_layout_variations_check_price.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            cb_variations_check.setOnClickListener(v -> {
                // The box has toggled before this runs, so 1 means it was just ticked.
                int valorAtual = cb_variations_check.isChecked() ? 1 : 0;
                SubItens subItens = new SubItens();
                subItens.setEtapa(VariacoesAdapter.etapa);
                subItens.setPrecoProduto(Double.parseDouble(opcao.getPrice()));
                subItens.setQuantidade(valorAtual);
                subItens.setSku(opcao.getSku());
                subItens.setTitulo(opcao.getOption());
                subItens.setNomeEtapa(variation);
                subItens.setAdicionais(".");
                // Ticking appends an entry of quantity 1; unticking removes the last entry with
                // this SKU.
                adicionaObservacao(valorAtual, opcao, subItens);
                FormVariacoes.limpaFiltro();
            });

            try {
                tv_layout_variations_check_price.setText(nf.format(Double.parseDouble(opcao.getPrice())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Starts ticked when any stored entry, in any step, carries this SKU.
                cb_variations_check.setChecked(verificaObservacao(opcao));
            } catch (Exception e) {
                e.printStackTrace();
            }
            layout.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A count of 1 means this is the option's first unit, so a new entry is appended. Any higher
     * count overwrites the entry of this step whose SKU matches, the one the counter shows.
     */
    private void adicionaItem(int valorAtual, Options opcao, SubItens subItens) {
        try {
            if (valorAtual == 1) {
                FormPedidos.subItens.add(subItens);
            } else {
                int posicao = 0;
                // No break, so the last entry matching both SKU and step is overwritten.
                for (int i = 0; i < FormPedidos.subItens.size(); i++) {
                    if (FormPedidos.subItens.get(i).getSku().equals(opcao.getSku())
                            && FormPedidos.subItens.get(i).getNomeEtapa().equals(subItens.getNomeEtapa())) {
                        posicao = i;
                    }
                }
                FormPedidos.subItens.set(posicao, subItens);
            }
        } catch (Exception e) {
            // Any list error, such as set on an empty list, is shown as a toast instead of
            // reaching the click listener.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This looks up the entry of this step with a matching SKU, as adicionaItem does. Reaching 0
     * removes that entry; any other count overwrites it with the new quantity.
     */
    private void removeItem(int valorAtual, Options opcao, SubItens subItens) {
        try {
            if (valorAtual == 0) {
                int posicao = 0;
                // Stops at the first entry matching SKU and step. This matters only when
                // duplicates exist, where adicionaItem would have updated the last one.
                for (int i = 0; i < FormPedidos.subItens.size(); i++) {
                    if (FormPedidos.subItens.get(i).getSku().equals(opcao.getSku())
                            && FormPedidos.subItens.get(i).getNomeEtapa().equals(subItens.getNomeEtapa())) {
                        posicao = i;
                        break;
                    }
                }
                // Removing by index shifts the entries after it down one place.
                FormPedidos.subItens.remove(posicao);
            } else {
                int posicao = 0;
                for (int i = 0; i < FormPedidos.subItens.size(); i++) {
                    if (FormPedidos.subItens.get(i).getSku().equals(opcao.getSku())
                            && FormPedidos.subItens.get(i).getNomeEtapa().equals(subItens.getNomeEtapa())) {
                        posicao = i;
                        break;
                    }
                }
                FormPedidos.subItens.set(posicao, subItens);
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Replaces the step's current choice; when the step has none yet, set() fails on index 99 and the item is added instead.
    private void adicionarObrigatorio(int valorAtual, SubItens subItens, String nomeEtapa) {
        // A value of 0 changes nothing, so an entry once stored stays until another option of the
        // step replaces it.
        if (valorAtual == 1) {
            int posicao = 99;
            try {
                // Matches by step name only, so the new option replaces the old one even though
                // the SKUs differ. If step X holds SKU A at index 2, picking B writes B at index
                // 2.
                for (int i = 0; i < FormPedidos.subItens.size(); i++) {
                    if (FormPedidos.subItens.get(i).getNomeEtapa().equals(nomeEtapa)) {
                        posicao = i;
                    }
                }
                FormPedidos.subItens.set(posicao, subItens);
            } catch (Exception e) {
                try {
                    // A failure of this add is shown as a toast, not thrown.
                    FormPedidos.subItens.add(subItens);
                } catch (Exception e1) {
                    Toast.makeText(context, e1.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Matches by SKU alone, so the same SKU in another step is also a candidate for removal.
     */
    private void adicionaObservacao(int valorAtual, Options opcao, SubItens subItens) {
        try {
            if (valorAtual == 1) {
                FormPedidos.subItens.add(subItens);
            } else {
                int posicao = 0;
                for (int i = 0; i < FormPedidos.subItens.size(); i++) {
                    // The loop has no break, so the last matching entry is the one removed.
                    if (FormPedidos.subItens.get(i).getSku().equals(opcao.getSku())) {
                        posicao = i;
                    }
                }
                FormPedidos.subItens.remove(posicao);
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The parameter has the same name as the static field. Callers pass that field, so both hold
     * the same bound.
     */
    private boolean verificaMax(String nomeEtapa, int maxSelection) {
        int quantidade = 0;
        boolean status = false;
        // Sums the quantities of every entry in the named step.
        for (int i = 0; i < FormPedidos.subItens.size(); i++) {
            if (FormPedidos.subItens.get(i).getNomeEtapa().equals(nomeEtapa)) {
                quantidade += FormPedidos.subItens.get(i).getQuantidade();
            }
        }
        // A strict comparison: with max 2 and a total of 2 this returns false, so a third unit is
        // refused.
        if (quantidade < maxSelection) {
            status = true;
        }
        return status;
    }

    /**
     * Returns the quantity as text because callers put it straight into the counter and compare it
     * with "0".
     */
    private String verificaQtd(Options opcao, String variation) {
        int quantidade = 0;
        try {
            // If several entries match, the last one's quantity wins. With none, the result is
            // "0".
            for (int i = 0; i < FormPedidos.subItens.size(); i++) {
                if (FormPedidos.subItens.get(i).getSku().equals(opcao.getSku())
                        && FormPedidos.subItens.get(i).getNomeEtapa().equals(variation)) {
                    quantidade = FormPedidos.subItens.get(i).getQuantidade();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(quantidade);
    }

    /**
     * Sums the step's stored quantities and compares the total with min.
     */
    private boolean verificaQtdEtapa(int min, String nomeEtapa) {
        int quantidade = 0;
        boolean status = false;
        try {
            for (int i = 0; i < FormPedidos.subItens.size(); i++) {
                if (FormPedidos.subItens.get(i).getNomeEtapa().equals(nomeEtapa)) {
                    quantidade += FormPedidos.subItens.get(i).getQuantidade();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With min 0 the step always counts as complete. With min 2 and a single stored unit it
        // does not.
        if (quantidade >= min) {
            status = true;
        }
        return status;
    }

    /**
     * Checks SKU only, so a tick made in one step also shows as ticked wherever that SKU appears
     * in another.
     */
    private boolean verificaObservacao(Options opcao) {
        boolean status = false;
        try {
            for (int i = 0; i < FormPedidos.subItens.size(); i++) {
                if (FormPedidos.subItens.get(i).getSku().equals(opcao.getSku())) {
                    status = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Requires both SKU and step to match, so only the option stored for this step reads as
     * selected.
     */
    private boolean verificaObrigatorio(Options opcao, String nomeEtapa) {
        boolean status = false;
        try {
            for (int i = 0; i < FormPedidos.subItens.size(); i++) {
                if (FormPedidos.subItens.get(i).getSku().equals(opcao.getSku())
                        && FormPedidos.subItens.get(i).getNomeEtapa().equals(nomeEtapa)) {
                    status = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    // Same replace-or-add logic as adicionarObrigatorio, without the nested error toast.
    private void adicionarObrigatorioCombo(int valorAtual, SubItens subItens, String nomeEtapa) {
        // Unlike adicionarObrigatorio, a failing add in the catch block below is not caught and
        // reaches the click listener.
        if (valorAtual == 1) {
            int posicao = 99;
            try {
                for (int i = 0; i < FormPedidos.subItens.size(); i++) {
                    if (FormPedidos.subItens.get(i).getNomeEtapa().equals(nomeEtapa)) {
                        posicao = i;
                    }
                }
                // With no entry for the step, set is called with 99 and fails, and the catch
                // appends the entry instead.
                FormPedidos.subItens.set(posicao, subItens);
            } catch (Exception e) {
                FormPedidos.subItens.add(subItens);
            }
        }
    }

    /**
     * Public and static, so other code can ask whether a step holds any entry without an adapter
     * instance.
     */
    public static boolean verificaEtapa(String nomeEtapa) {
        boolean status = false;
        try {
            // Stops at the first entry of the step. Quantities are ignored, so one stored entry of
            // any size makes the step count.
            for (int i = 0; i < FormPedidos.subItens.size(); i++) {
                if (FormPedidos.subItens.get(i).getNomeEtapa().equals(nomeEtapa)) {
                    status = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Errors while scanning are only logged, and the method returns whatever status it had
            // reached.
            e.printStackTrace();
        }
        return status;
    }
}
