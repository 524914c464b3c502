/*
 * Shows a side menu sized to the full display and placed at the left edge. Each entry either sets
 * a result code for the calling screen or opens another screen, then closes the menu with a slide
 * animation. Entries with results 15, 16 and 17 leave the action to the caller. The extract entry
 * is first checked against the Extract setting in DBConfig. CLICK_BALANCA is set on each creation
 * and cleared on the first tap of the balance entry, so repeated taps start that screen only once.
 */
package com.daldatec.Activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldatec.Bancos.DBConfig;
import com.daldatec.R;

public class FormMenu extends AppCompatActivity {
    /**
     * Public and static, so its value outlives this screen; iniciar resets it to true each time
     * the menu is created.
     */
    public static boolean CLICK_BALANCA = false;
    private ConstraintLayout layout, btnLista, btnConsulta, btnExtrato, btnMensagens, btnExcluir, btnCheckin, btnModoCheckOut, btnBalanca, btnConfiguracao, btnHistorico;
    private DBConfig dbConfig;
    private TextView tvSuporte;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_menu);
        iniciar();
        acoes();

        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // Sizes the window to the display's pixel size, for example 1080 by 2340, with the
            // left gravity set on the next line.
            getWindow().setLayout(width, height);
            getWindow().setGravity(Gravity.LEFT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void iniciar() {
        CLICK_BALANCA = true;
        dbConfig = new DBConfig(getBaseContext());
        layout = findViewById(R.id.container);
        btnLista = findViewById(R.id.btn_lista);
        btnConsulta = findViewById(R.id.btn_consulta);
        btnExtrato = findViewById(R.id.btn_extrato);
        btnMensagens = findViewById(R.id.btn_mensagem);
        btnExcluir = findViewById(R.id.btn_excluir);
        btnCheckin = findViewById(R.id.btn_verificacao);
        btnModoCheckOut = findViewById(R.id.btn_modo_checkout);
        btnBalanca = findViewById(R.id.btn_balanca);
        btnConfiguracao = findViewById(R.id.btn_configuracao);
        btnHistorico = findViewById(R.id.btn_historico);
        tvSuporte = findViewById(R.id.tv_suporte_remoto);
    }

    /**
     * Every entry ends here; the transition is overridden right after finish so the menu slides
     * out.
     */
    void voltar() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);
    }

    void acoes() {
        // Tapping the background closes the menu without setting a result.
        layout.setOnClickListener(view -> {
            voltar();
        });
        btnLista.setOnClickListener(view -> {
            // The result has to be set before finish for the caller to receive 16.
            setResult(16);
            voltar();
        });
        btnConsulta.setOnClickListener(view -> {
            setResult(17);
            voltar();
        });
        btnExtrato.setOnClickListener(view -> {
            dbConfig.open();
            // Only the exact string "false" blocks the extract; any other stored value, empty
            // included, lets it open.
            if (dbConfig.Fields.Extract.equals("false")) {
                dbConfig.close();
                Toast.makeText(FormMenu.this, "Não é permitido tirar extrato.", Toast.LENGTH_SHORT).show();
                return;
            }
            dbConfig.close();
            // The bill's payment outcome (result 23) goes on to the screen that opened this menu.
            startActivity(new Intent(getBaseContext(), FormExtrato.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            voltar();
        });
        btnMensagens.setOnClickListener(view -> {
            // The message screen is opened on its own; no result is set for the caller.
            startActivity(new Intent(getBaseContext(), FormMensagem.class));
            voltar();
        });
        btnExcluir.setOnClickListener(view -> {
            setResult(15);
            voltar();
        });
        btnCheckin.setOnClickListener(view -> {
            startActivity(new Intent(getBaseContext(), FormCheckin.class));
            voltar();
        });
        btnModoCheckOut.setOnClickListener(view -> {
            Intent intent = new Intent(getBaseContext(), FormCheckin.class);
            // Same screen as the check-in entry, opened with the modo_checkout extra set to true.
            intent.putExtra("modo_checkout", true);
            startActivity(intent);
            voltar();
        });
        btnBalanca.setOnClickListener(view -> {
            // After the first tap the flag stays false until the menu is created again, so quick
            // double taps open the balance screen only once.
            if (CLICK_BALANCA) {
                startActivity(new Intent(getBaseContext(), FormBalance.class));
                voltar();
                CLICK_BALANCA = false;
            }
        });
        btnConfiguracao.setOnClickListener(view -> {
            startActivity(new Intent(getBaseContext(), FormConfiguracao.class));
            voltar();
        });
        btnHistorico.setOnClickListener(view -> {
            startActivity(new Intent(getBaseContext(), FormHistorico.class));
            voltar();
        });
        tvSuporte.setOnClickListener(view -> {
            try {
                // If the support app is missing, the launch intent is null and startActivity
                // throws, which sends control to the store fallback.
                startActivity(getPackageManager().getLaunchIntentForPackage("com.anydesk.anydeskandroid"));
            } catch (Exception e) {
                // AnyDesk not installed: open its Play Store page instead
                try {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.anydesk.anydeskandroid");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key closes the menu with the same animation, and super still receives the
            // key afterwards.
            voltar();
        }
        return super.onKeyDown(keyCode, event);
    }
}
