package com.daldatec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.daldatec.Activitys.FormEnviar;
import com.daldatec.Activitys.FormMain;
import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Bancos.DBConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.function.BooleanSupplier;

import receive.Receive;

/** Runs each test against a fresh receive stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Receive receive;

    @Before
    public void iniciaReceive() throws Exception {
        receive = Receive.start(Receive.DEFAULT_DATA);
    }

    @After
    public void paraReceive() {
        receive.stop();
    }

    /** Points the app at the stand-in, in "mesa" or "comanda" mode. */
    protected static void configura(String modo) {
        DBConfig db = new DBConfig(RuntimeEnvironment.getApplication());
        db.open();
        db.Fields.IpServidor = "127.0.0.1";
        db.Fields.ModoOperacao = modo;
        db.update(1L);
        db.close();
    }

    /** Runs the main thread until the condition holds (the app's work runs on its own threads). */
    protected static void aguarda(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("não aconteceu a tempo", condicao.getAsBoolean());
    }

    /** The next screen that an activity started. */
    protected static Intent proxima(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A new order in progress: the order screen's statics outlive a test. */
    @Before
    public void pedidoNovo() {
        FormPedidos.pedido = null;
        FormPedidos.dialog = null;
        FormPedidos.PEDIDO_OLD = "novo";
        FormPedidos.itensOld.clear();
        FormPedidos.POSICAO_GRUPO = 0;
        FormPedidos.MESA_OLD = FormPedidos.CARTAO_OLD = FormPedidos.NOME_OLD = FormPedidos.PESSOA_OLD = "";
    }

    /** A row of a list, laid out as on a phone screen. */
    protected static View linha(ViewGroup lista, int posicao) {
        shadowOf(Looper.getMainLooper()).idle();
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 1920);
        return lista.getChildAt(posicao);
    }

    /** Taps a shortcut button of the first group. */
    protected static void atalho(FormPedidos pedidos, int pos) {
        linha(pedidos.findViewById(R.id.rv_produtos_atalho), pos).findViewById(R.id.btn).performClick();
    }

    /** Presses the order screen's send button; the FormEnviar it starts. */
    protected static IntentForResult abreEnviar(FormPedidos pedidos) {
        pedidos.findViewById(R.id.btn_enviar_pedido).performClick();
        return shadowOf(pedidos).getNextStartedActivityForResult();
    }

    /** Waits until FormEnviar closes and hands its result to the order screen. */
    protected static void devolve(FormPedidos pedidos, IntentForResult aberta, FormEnviar enviar) throws InterruptedException {
        aguarda(enviar::isFinishing);
        shadowOf(pedidos).receiveResult(aberta.intent, shadowOf(enviar).getResultCode(), shadowOf(enviar).getResultIntent());
    }

    /** Starts the app from its launcher and returns the order screen it opens. */
    protected static FormPedidos abreApp(String modo) throws InterruptedException {
        configura(modo);
        ActivityController<FormMain> main = Robolectric.buildActivity(FormMain.class).setup();
        Intent[] aberta = new Intent[1];
        aguarda(() -> (aberta[0] = proxima(main.get())) != null);
        return Robolectric.buildActivity(FormPedidos.class, aberta[0]).setup().get();
    }
}
