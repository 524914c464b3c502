package com.daldatec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.daldatec.Activitys.FormMain;
import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Bancos.DBConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
        for (int i = 0; i < 600; i++) {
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

    /** Starts the app from its launcher and returns the order screen it opens. */
    protected static FormPedidos abreApp(String modo) throws InterruptedException {
        configura(modo);
        ActivityController<FormMain> main = Robolectric.buildActivity(FormMain.class).setup();
        Intent[] aberta = new Intent[1];
        aguarda(() -> (aberta[0] = proxima(main.get())) != null);
        return Robolectric.buildActivity(FormPedidos.class, aberta[0]).setup().get();
    }
}
