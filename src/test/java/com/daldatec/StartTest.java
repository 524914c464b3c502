/*
 * Starts FormMain under Robolectric and checks where it leads: to settings without a server, to
 * the orders screen once a session loads, and to an error text when the server is down. The loaded
 * case reads waiters, events, printers and products back from the statics and database the start
 * filled, then saves a picture of the first screen.
 */
package com.daldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.daldatec.Activitys.FormConfiguracao;
import com.daldatec.Activitys.FormMain;
import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Bancos.DBImpressoras;
import receive.Receive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start, with and without a server; the README's start runs this class. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void semServidorAbreConfiguracao() {
        FormMain main = Robolectric.buildActivity(FormMain.class).setup().get();
        assertEquals("Comanda", main.getTitle().toString());
        assertEquals(FormConfiguracao.class.getName(), proxima(main).getComponent().getClassName());
    }

    @Test
    public void comServidorCarregaSessaoEAbrePedidos() throws Exception {
        FormPedidos pedidos = abreApp("comanda");
        assertEquals(3, FormMain.waiters.size());
        assertEquals("1234", FormMain.waiters.get(1).getPassword());
        assertTrue(FormMain.EVENTOS.contains("Show"));
        DBImpressoras impressoras = new DBImpressoras(pedidos);
        impressoras.abrirBanco();
        assertEquals("Nenhuma", impressoras.consultar().get(0).getImpressora());
        assertEquals("COZINHA", impressoras.consultar().get(2).getImpressora());
        impressoras.fecharBanco();
        assertEquals("Cerveja Long Neck", FormPedidos.products.get(0).getProduct());
        foto(pedidos.getWindow().getDecorView(), "primeira-tela.png");
    }

    @Test
    public void receiveDesligadoDizNaTela() throws Exception {
        // The shared server is stopped so the start gets no reply; a new one on the default data
        // replaces it after the checks.
        receive.stop();
        configura("mesa");
        FormMain main = Robolectric.buildActivity(FormMain.class).setup().get();
        android.widget.TextView status = main.findViewById(R.id.tv_status_main);
        // The status text changes only later, so the test waits for it.
        aguarda(() -> status.getText().toString().startsWith("Não foi possível"));
        assertEquals(null, proxima(main));
        receive = Receive.start(Receive.DEFAULT_DATA);
    }

    /** Saves a picture of the screen under target/. */
    static void foto(View view, String nome) throws Exception {
        // The view is measured and laid out at exactly 1080 by 1920 so it fills the bitmap of that
        // size. The class's native graphics mode makes the drawing real pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", nome))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
