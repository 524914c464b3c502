/*
 * Shows a PIX QR code built from the intent extras and waits for a payment notice over TCP,
 * keeping the screen on meanwhile. A background server on SERVER_PORT accepts clients, each on its
 * own reader thread, and every received line is posted through handler to treatData on the UI
 * thread. The first JSON line with a "pix" field ends the activity with result code 23, carrying
 * success data when the field is "pago" and failure data otherwise. The cancel card ends it with
 * code 104, and onDestroy stops the server in either case.
 */
package com.daldatec.Activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.daldatec.R;
import com.daldatec.Util.Util;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.NumberFormat;

import org.json.JSONObject;

public class FormPix2 extends AppCompatActivity {

    /**
     * Same number FormPix listens on, so the two servers cannot be bound together.
     */
    public static final int SERVER_PORT = 3003;
    private TextView tvPix;
    Thread serverThread = null;
    private ServerSocket serverSocket;
    private static NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
    private ImageView ivPix;
    /**
     * Amount from the "total" extra, default 0; returned as "amount" on success.
     */
    private double total;
    private Handler handler;
    /**
     * Transaction id from the caller, handed back on success.
     */
    private String txtid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_pix2);
        // components runs before start because it only reads extras and draws the QR; the handler
        // used by the socket threads is created in start.
        components();
        start();
        // Durante o pagamento no pix, o celular não pode, de jeito nenhum,
        // apagar a tela.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void components() {
        CardView cvPix = findViewById(R.id.cv_pix_cancel);
        cvPix.setOnClickListener(v -> {
            // Cancel returns code 104 with no data.
            setResult(104);
            finish();
        });
        tvPix = findViewById(R.id.tv_pix_status);
        ivPix = findViewById(R.id.iv_pix_qr_code);
        String qrcode = getIntent().getStringExtra("qrcode");
        // 0 is used when the caller sets no "total".
        total = getIntent().getDoubleExtra("total", 0);
        txtid = getIntent().getStringExtra("txtid");
        generateQrCode(qrcode, total);
    }

    /**
     * If encoding fails the exception is swallowed before tvPix is written, so neither the image
     * nor the total appears.
     */
    void generateQrCode(String text, double valor) {
        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            // QR matrix of 200 by 200, turned into a bitmap below.
            BitMatrix bitMatrix = multiFormatWriter.encode(text, BarcodeFormat.QR_CODE, 200, 200);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            ivPix.setImageBitmap(bitmap);
            tvPix.setText("Total: " + numberFormat.format(valor));
        } catch (Exception ignored) {
        }
    }

    void start() {
        try {
            handler = new Handler();
            serverThread = new Thread(new ServerThread());
            serverThread.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * serverThread doubles as a running flag, so the call from onDestroy after any earlier stop
     * does nothing.
     */
    void stop() {
        try {
            if (null != serverThread) {
                // Told to the most recently accepted client before the server goes down.
                sendMessage("Conexão interrompida");
                // The interrupt flag is set before the close makes the blocked accept fail, so the
                // accept loop sees it and ends.
                serverThread.interrupt();
                serverThread = null;
                serverSocket.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called from socket threads; the line is parsed later on the UI thread.
     */
    void showMessage(final String message) {
        try {
            handler.post(() -> treatData(message));
        } catch (Exception ignored) {
        }
    }

    /**
     * {"pix":"pago"} finishes with code 23 and txtid, aprovado, pix, amount and the success texts;
     * {"pix":"x"} finishes with code 23 and only the failure texts. Status strings that are not
     * JSON, or JSON without "pix", throw and are ignored, so the screen keeps waiting.
     */
    void treatData(String message) {
        try {
            JSONObject json = new JSONObject(message);
            Intent intent = new Intent();
            if (json.getString("pix").equals("pago")) {
                intent.putExtra("txtid", txtid);
                intent.putExtra("aprovado", true);
                intent.putExtra("pix", true);
                intent.putExtra("titulo", "Sucesso!");
                intent.putExtra("amount", total);
                intent.putExtra("mensagem", "PIX pago com sucesso!");
                setResult(23, intent);
                finish();
            } else {
                intent.putExtra("titulo", "Falha!");
                intent.putExtra("mensagem", "Falha ao pagar pix!");
                setResult(23, intent);
                finish();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Last accepted client, replaced by each new connection; only it receives sendMessage output.
     */
    private Socket tempClientSocket;

    void sendMessage(String sMessage) {
        try {
            if (tempClientSocket != null) {
                // Written on a new thread because stop calls this on the main thread, where
                // Android forbids network I/O; autoflush sends the line at once.
                new Thread(() -> {
                    PrintWriter out = null;
                    try {
                        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(tempClientSocket
                                .getOutputStream())), true);
                        out.println(sMessage);
                    } catch (Exception ignored) {
                    }
                }).start();
            }
        } catch (Exception ignored) {
        }
    }

    class ServerThread implements Runnable {
        public void run() {
            Socket socket = null;
            try {
                // If the bind fails serverSocket stays null, the error text is posted (ignored by
                // treatData, being not JSON) and the thread ends.
                serverSocket = new ServerSocket(SERVER_PORT);
            } catch (Exception e) {
                showMessage("Erro ao iniciar serviço : " + e.getMessage());
            }
            try {
                if (null != serverSocket) {
                    // accept blocks; the loop ends only once the thread is interrupted and the
                    // blocking accept is made to fail.
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            socket = serverSocket.accept();
                            // PIX news is taken only from the receive server set in the settings.
                            if (!Util.doReceive(getBaseContext(), socket)) {
                                socket.close();
                                continue;
                            }
                            CommunicationThread commThread = new CommunicationThread(socket);
                            // Each client gets its own reader thread, so accepting continues at
                            // once.
                            new Thread(commThread).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMessage("Erro comunicação :" + e.getMessage());
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    class CommunicationThread implements Runnable {

        private BufferedReader input;
        private Socket clientSocket;

        public CommunicationThread(Socket clientSocket) {
            this.clientSocket = clientSocket;
            try {
                // Runs on the server thread, so replies switch to this client before it is read.
                tempClientSocket = clientSocket;
                this.input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            } catch (IOException e) {
                showMessage("Erro ao aceitar conexão");
            }
            // Posted even if opening the stream failed; as plain text it does not change the
            // screen.
            showMessage("Conexão aceita, aguardando PIX");
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Blocks for a full line; null means the peer has closed its side.
                    String read = input.readLine();
                    // null or the literal "Disconnect" ends the loop after posting a notice.
                    if (null == read || "Disconnect".contentEquals(read)) {
                        Thread.interrupted();
                        read = "Client Disconnected";
                        showMessage("Conexão interrompida : " + read);
                        break;
                    }
                    // Every other line may be the payment notice handled by treatData.
                    showMessage(read);
                } catch (Exception ignored) {
                    // A broken connection (or no reader) ends this connection's loop.
                    break;
                }
            }
            try {
                // Closes the client socket whichever way the loop ended.
                clientSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the server when the activity goes away, including after treatData or the cancel
        // card call finish.
        stop();
    }

}
