/*
 * Walks the check-in screen through the fake receive. verifica types a card, taps verify, then
 * waits for either a started customer form or the static status dialog. Unknown cards open
 * FormCliente, and its result is handed back to FormCheckin to finish the check-in, after which
 * status() reads the dialog and receive's active cards are checked. menu() opens the side menu,
 * taps an entry and returns the intent of the screen it starts, so screens are built as the menu
 * would start them. Checkout mode chains scans: a card result shows what it owes, the dialog
 * closes after a delay and the scanner starts again until a result turns the mode off.
 */
package com.daldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;


import com.daldatec.Activitys.FormCheckin;
import com.daldatec.Activitys.FormCliente;
import com.daldatec.Activitys.FormMenu;
import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Activitys.FormScan;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

/** Check-in through the customer form, the customer search, and the checkout gate. */
public class CheckinTest extends AppTest {

    @Test
    public void cartaoNovoFazCheckinPeloFormularioEFicaAtivo() throws Exception {
        abreApp("comanda");
        FormCheckin checkin = Robolectric.buildActivity(FormCheckin.class, menu(R.id.btn_verificacao)).setup().get();
        // 2001 is not active in receive, so verifying opens the customer form.
        IntentForResult aberta = verifica(checkin, "2001");
        assertEquals(FormCliente.class.getName(), aberta.intent.getComponent().getClassName());
        FormCliente cliente = Robolectric.buildActivity(FormCliente.class, aberta.intent).setup().get();
        TextView evento = cliente.findViewById(R.id.tv_nome_evento);
        // The form starts on the default event; tapping it lists the events to pick from.
        assertEquals("Evento padrão: Festa de Sexta", evento.getText().toString());
        evento.performClick();
        // Picks the second event in the list.
        linha(ShadowDialog.getLatestDialog().findViewById(R.id.rv_eventos), 1).findViewById(R.id.rb_altera_evento).performClick();
        assertEquals("Evento: Show", evento.getText().toString());

        ((EditText) cliente.findViewById(R.id.et_nome_cliente)).setText("Pedro Alves");
        EditText nascimento = cliente.findViewById(R.id.et_nascimento_cliente);
        // Digits are appended one at a time so the date mask sees each keystroke; after two digits
        // it adds a slash.
        nascimento.append("1");
        nascimento.append("5");
        assertEquals("15/", nascimento.getText().toString());
        nascimento.getText().delete(2, 3);   // backspace over the slash, then over the 5
        nascimento.getText().delete(1, 2);
        // The slash is not put back after deleting, and the second delete leaves only 1.
        assertEquals("1", nascimento.getText().toString());
        // Typing the rest gives 16/03/1990, which receive records below.
        for (char c : "6031990".toCharArray()) nascimento.append(String.valueOf(c));
        cliente.findViewById(R.id.btn_confirmar_cliente).performClick();
        // Confirming with no sex selected leaves no result.
        assertNull("sem sexo não confirma", shadowOf(cliente).getResultIntent());
        ((RadioButton) cliente.findViewById(R.id.rb_masculino_cliente)).setChecked(true);
        cliente.findViewById(R.id.btn_confirmar_cliente).performClick();
        // Result code 20 carries the customer back for the check-in.
        assertEquals(20, shadowOf(cliente).getResultCode());
        // Handing the result to FormCheckin is what sends the check-in to receive.
        shadowOf(checkin).receiveResult(aberta.intent, 20, shadowOf(cliente).getResultIntent());

        assertEquals("Nome: Pedro Alves\n\nNº 2001", status()[1]);
        JSONObject ativo = receive.activeCards.get(2001L);
        assertEquals("Pedro Alves", ativo.getString("nome"));
        assertEquals("M", ativo.getString("sexo"));
        assertEquals("Show", ativo.getString("evento"));
        assertEquals("16/03/1990", ativo.getString("dataNasc"));

        // Verifying the same card again finds it active: no form opens, and the status is OK in a
        // colour other than red.
        assertNull(verifica(checkin, "2001"));
        assertEquals("OK", status()[0]);
        assertNotEquals(Color.RED, ((TextView) FormPedidos.dialog.findViewById(R.id.tv_status)).getCurrentTextColor());
    }

    @Test
    public void clienteConhecidoAchadoNaBuscaFazCheckin() throws Exception {
        configura("comanda");
        FormCheckin checkin = Robolectric.buildActivity(FormCheckin.class, menu(R.id.btn_verificacao)).setup().get();
        IntentForResult aberta = verifica(checkin, "3003");
        FormCliente cliente = Robolectric.buildActivity(FormCliente.class, aberta.intent).setup().get();
        AutoCompleteTextView busca = cliente.findViewById(R.id.aCTV_doc_cliente);
        busca.setText("Bruno Lima");
        // The search fills its adapter after a lookup, so the test waits for the single match.
        aguarda(() -> busca.getAdapter() != null && busca.getAdapter().getCount() == 1);
        // Calls the item listener for position 0, the single match.
        busca.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("11144477735", ((EditText) cliente.findViewById(R.id.et_doc_cliente)).getText().toString());
        assertTrue(((RadioButton) cliente.findViewById(R.id.rb_masculino_cliente)).isChecked());
        cliente.findViewById(R.id.btn_confirmar_cliente).performClick();

        Intent escolhido = shadowOf(cliente).getResultIntent();
        assertEquals("o id do cliente escolhido vai no check-in", "1002", escolhido.getStringExtra("id"));
        shadowOf(checkin).receiveResult(aberta.intent, 20, escolhido);
        assertEquals("Nome: Bruno Lima\n\nNº 3003", status()[1]);
        assertEquals("11144477735", receive.activeCards.get(3003L).getString("documento"));
    }

    @Test
    public void cartaoQueDeveFicaVermelhoNoCheckoutEOScannerVolta() throws Exception {
        configura("comanda");
        // receive is primed, under 3001, with an open order on card 1001 holding one 48.00 item.
        receive.answer(3001, "{\"pedido\":[{\"tipo_pedido\":\"comanda\",\"comandas\":[1001],"
                + "\"itens\":[{\"sku\":\"40\",\"titulo\":\"Filé à Parmegiana\",\"precoProduto\":48.0,\"quantidade\":1}]}]}");
        FormCheckin checkin = Robolectric.buildActivity(FormCheckin.class, menu(R.id.btn_modo_checkout)).setup().get();
        // Checkout mode starts the scanner straight away, with the checkout flag set.
        IntentForResult scan = shadowOf(checkin).getNextStartedActivityForResult();
        assertEquals(FormScan.class.getName(), scan.intent.getComponent().getClassName());
        assertTrue(scan.intent.getBooleanExtra("modo_checkout", false));

        // Result code 10 with card 1001.
        shadowOf(checkin).receiveResult(scan.intent, 10, new Intent().putExtra("cartao", "1001"));
        // The 48.00 item shows as 52.80 owed, 10% above the item price.
        assertEquals("DEVE R$ 52.80", status()[0]);
        assertEquals("Nº 1001", status()[1]);
        // A card that owes turns the status red.
        assertEquals(Color.RED, ((TextView) FormPedidos.dialog.findViewById(R.id.tv_status)).getCurrentTextColor());
        // After two seconds the dialog closes and the scanner starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(FormPedidos.dialog.isShowing());
        scan = shadowOf(checkin).getNextStartedActivityForResult();
        assertEquals(FormScan.class.getName(), scan.intent.getComponent().getClassName());

        // Code 1 with modo_checkout false, then code 0: after these the screen starts no further
        // scan.
        shadowOf(checkin).receiveResult(scan.intent, 1, new Intent().putExtra("modo_checkout", false));
        shadowOf(checkin).receiveResult(scan.intent, 0, null);
        assertNull("a saída deixa o modo checkout", shadowOf(checkin).getNextStartedActivityForResult());
    }

    @Test
    public void cartaoPorNfcDuranteOutraVerificacaoFechaAsDuasEsperas() throws Exception {
        configura("comanda");
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        ActivityController<FormCheckin> checkin = Robolectric.buildActivity(FormCheckin.class, menu(R.id.btn_verificacao)).setup();
        Dialog primeira, segunda;
        synchronized (receive) {   // receive answers neither check before the second card is read
            ((EditText) checkin.get().findViewById(R.id.et_cartao_checkin)).setText("1001");
            checkin.get().findViewById(R.id.btn_checkin).performClick();
            primeira = ShadowDialog.getLatestDialog();
            // The NFC tag arrives as a new intent while the typed check is still pending, and
            // opens its own wait dialog.
            checkin.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_ID, new byte[]{(byte) 0x9A, 0x2B, 0x3C, 0x4D}));
            segunda = ShadowDialog.getLatestDialog();
        }
        assertNotEquals(primeira, segunda);
        // Once the monitor is released, receive answers both checks and both dialogs close.
        aguarda(() -> !primeira.isShowing() && !segunda.isShowing());
    }

    /** The screen that the side menu's entry opens. */
    static Intent menu(int entrada) {
        FormMenu menu = Robolectric.buildActivity(FormMenu.class).setup().get();
        menu.findViewById(entrada).performClick();
        while (shadowOf(menu).getNextStartedActivityForResult() != null) ; // started screens are kept on two lists
        return proxima(menu);
    }

    /** Types the card and taps verify; returns the form it opens, or null when it shows a status. */
    static IntentForResult verifica(FormCheckin checkin, String cartao) throws InterruptedException {
        // The static dialog is cleared so the wait below can tell a new status dialog from an old
        // one.
        FormPedidos.dialog = null;
        ((EditText) checkin.findViewById(R.id.et_cartao_checkin)).setText(cartao);
        checkin.findViewById(R.id.btn_checkin).performClick();
        // A one-slot array lets the lambda keep the started form it finds.
        IntentForResult[] aberta = new IntentForResult[1];
        // getNextStartedActivityForResult removes what it returns, so the value is kept the moment
        // it is seen.
        aguarda(() -> (aberta[0] = shadowOf(checkin).getNextStartedActivityForResult()) != null
                || FormPedidos.dialog != null);
        return aberta[0];
    }

    /** Status and card line of the status dialog, once it shows. */
    static String[] status() throws InterruptedException {
        // Waits until the dialog exists and is showing, since it appears only after receive
        // answers.
        aguarda(() -> FormPedidos.dialog != null && FormPedidos.dialog.isShowing());
        return new String[]{((TextView) FormPedidos.dialog.findViewById(R.id.tv_status)).getText().toString(),
                ((TextView) FormPedidos.dialog.findViewById(R.id.tv_num_cartao)).getText().toString()};
    }
}
