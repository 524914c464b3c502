/*
 * Runs a TCP server on SERVER_PORT in a background thread and shows a PIX QR code that a connected
 * client sends. Each accepted client gets its own reader thread, and every text line it reads is
 * posted through handler to the UI thread, where treatData parses it as JSON. A line with a
 * non-empty "qrcode" switches the screen from the connection panel to the QR image and its total;
 * an empty code or a line that is not JSON switches back to the waiting panel. The threads share
 * serverSocket and tempClientSocket, and stop tears the server down from the back-key dialog or
 * onDestroy.
 */
package com.daldatec.Activitys;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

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

import org.json.JSONException;
import org.json.JSONObject;

public class FormPix extends AppCompatActivity {

    private Util util;

    /**
     * FormPix2 binds this same port number, so only one ServerSocket can listen on it at a time;
     * if the bind fails, ServerThread posts the error text instead of serving.
     */
    public static final int SERVER_PORT = 3003;
    private String TAG = "";
    private ConstraintLayout layoutQrCode, layoutConexao;
    /**
     * Created in start on the main thread, so posts run on the UI thread; the socket threads touch
     * views only through it.
     */
    private Handler handler;
    private TextView tvStatus, tvIp;
    Thread serverThread = null;
    private ServerSocket serverSocket;
    public static AlertDialog dialog;
    /**
     * Currency format of the device's default locale, taken once when the class loads.
     */
    private static NumberFormat numberFormat = NumberFormat.getCurrencyInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_pix);
        // start runs before init, but the handler queues work on the main thread, which is busy in
        // onCreate, so no posted treatData can run before init has found the layouts.
        start();
        init();
        visibility(true);
    }

    void init() {
        util = new Util(getBaseContext(), this);
        tvIp = findViewById(R.id.tv_ip);
        tvIp.setText(getInfo());
        layoutQrCode = findViewById(R.id.layout_qr_code);
        layoutConexao = findViewById(R.id.layout_conexao);
    }

    /**
     * true shows the connection panel with the address text; false shows the QR panel and hides
     * the address.
     */
    void visibility(boolean aguardandoConexao) {
        if (aguardandoConexao) {
            layoutQrCode.setVisibility(View.GONE);
            layoutConexao.setVisibility(View.VISIBLE);
            tvIp.setVisibility(View.VISIBLE);
        } else {
            layoutQrCode.setVisibility(View.VISIBLE);
            layoutConexao.setVisibility(View.GONE);
            tvIp.setVisibility(View.GONE);
        }
    }

    void start() {
        try {
            handler = new Handler();
            serverThread = new Thread(new ServerThread());
            serverThread.start();
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * serverThread doubles as a running flag, so calling stop again (from the dialog and then
     * onDestroy) does nothing.
     */
    void stop() {
        try {
            if (null != serverThread) {
                // Sent before closing, to the most recently accepted client only.
                sendMessage("Conexão interrompida");
                // The interrupt flag is set before the socket is closed, so when the close makes
                // the blocked accept throw, the accept loop sees the flag and ends.
                serverThread.interrupt();
                serverThread = null;
                serverSocket.close();
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Back does not leave directly; "Sim" finishes the activity and stops the server, "Não" just
     * closes the dialog.
     */
    void exit() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_sair, null, false);
            builder.setPositiveButton("Sim", (dialogInterface, i) -> {
                finish();
                stop();
            });
            builder.setNegativeButton("Não", null);
            builder.setView(view);
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.d("", e.getMessage());
        }
    }

    /**
     * Writes the status line shown in the waiting panel; the view is looked up again on every
     * call.
     */
    void setText(String valor) {
        try {
            tvStatus = findViewById(R.id.tv_status_pix);
            tvStatus.setText(valor);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Builds the three-line text for tvIp from the Util address and network name; the version
     * stays "0.0" if the package lookup fails.
     */
    String getInfo() {
        String versionName = "0.0";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        return "Endereço IP " + util.getIp() + "\nRede " + util.getRede() + "\nVersão " + versionName;
    }

    /**
     * Called from socket threads; the text is handed to the UI thread unchanged and parsed there.
     */
    public void showMessage(final String message) {
        try {
            handler.post(() -> treatData(message));
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * For {"qrcode":"abc","valor":12.5} the QR for "abc" is shown with the total formatted;
     * {"qrcode":""} shows the waiting panel. A missing or null "qrcode" changes nothing, while
     * plain status text or a missing "valor" raises JSONException and also shows the waiting
     * panel.
     */
    void treatData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            if (!json.isNull("qrcode")) {
                if (!json.getString("qrcode").equals("")) {
                    visibility(false);
                    generateQrCode(json.getString("qrcode"), json.getDouble("valor"));
                } else {
                    visibility(true);
                    setText("Aguardando PIX");
                }
            }
        } catch (JSONException e) {
            visibility(true);
            setText("Aguardando PIX");
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    void generateQrCode(String text, double valor) {
        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            // Encodes into a 200 by 200 module matrix that BarcodeEncoder turns into a bitmap.
            BitMatrix bitMatrix = multiFormatWriter.encode(text, BarcodeFormat.QR_CODE, 200, 200);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            ImageView imageView = findViewById(R.id.im_qr_code);
            imageView.setImageBitmap(bitmap);
            TextView tv = findViewById(R.id.tv_valor_pix);
            tv.setText("Total: " + numberFormat.format(valor));
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Last client accepted, overwritten by each new connection; sendMessage writes only to it.
     */
    private Socket tempClientSocket;

    private void sendMessage(String sMessage) {
        try {
            if (tempClientSocket != null) {
                // The write goes on its own thread because Android forbids network I/O on the main
                // thread, where stop calls this.
                new Thread(() -> {
                    PrintWriter out = null;
                    try {
                        // Autoflush is on, so println pushes the line out at once.
                        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(tempClientSocket
                                .getOutputStream())), true);
                        out.println(sMessage);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    class ServerThread implements Runnable {
        public void run() {
            Socket socket = null;
            try {
                // If the bind fails, serverSocket stays null, the error text is posted (and shown
                // as the waiting panel since it is not JSON), and the thread ends.
                serverSocket = new ServerSocket(SERVER_PORT);
            } catch (Exception e) {
                showMessage("Erro ao iniciar serviço : " + e.getMessage());
            }
            try {
                if (null != serverSocket) {
                    // accept blocks; this loop ends only when the thread is interrupted and the
                    // blocking accept is made to fail, as stop does.
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            socket = serverSocket.accept();
                            // What to show is taken only from the receive server set in the settings.
                            if (!Util.doReceive(getBaseContext(), socket)) {
                                socket.close();
                                continue;
                            }
                            CommunicationThread commThread = new CommunicationThread(socket);
                            // Each client is read on its own thread, so the server goes straight
                            // back to accept.
                            new Thread(commThread).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMessage("Erro comunicação :" + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
        }
    }

    class CommunicationThread implements Runnable {

        private BufferedReader input;
        private Socket clientSocket;

        public CommunicationThread(Socket clientSocket) {
            this.clientSocket = clientSocket;
            try {
                // The constructor runs on the server thread, so the socket replies go to is
                // swapped before reading starts.
                tempClientSocket = clientSocket;
                this.input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            } catch (IOException e) {
                showMessage("Erro ao aceitar conexão");
            }
            // Posted even if the stream could not be opened.
            showMessage("Conexão aceita, aguardando PIX");
        }

        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // readLine blocks until a full line arrives and returns null once the peer
                    // closes its side.
                    String read = input.readLine();
                    // null or the literal line "Disconnect" ends this client's loop after posting
                    // a notice.
                    if (null == read || "Disconnect".contentEquals(read)) {
                        Thread.interrupted();
                        read = "Client Disconnected";
                        showMessage("Conexão interrompida : " + read);
                        break;
                    }
                    // Each line is treated as one complete JSON message.
                    showMessage(read);
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage());
                    // A broken connection ends this connection's loop.
                    break;
                }
            }
            try {
                // Runs after any exit from the loop, so the client socket is closed once reading
                // stops.
                clientSocket.close();
            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Consumes back by showing the exit confirmation; other keys go to the default
                // handling.
                exit();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the server whenever the activity is destroyed, not just through the dialog.
        stop();
    }
}
