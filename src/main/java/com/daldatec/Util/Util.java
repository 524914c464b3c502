/*
 * Bundles device, network, dialog and validation helpers for Android screens. The constructor
 * stores the activity and context in static fields and caches the Wi-Fi manager and NFC adapter.
 * Because several static methods read those fields, an instance must be built before
 * getStringFromFile, the NFC dispatch methods or getNFC run. The socket helpers send one
 * newline-terminated request over TCP and collect the reply until the server goes quiet for 3000
 * ms. sendData returns the reply as text, while getFileFromReceive stores it as a private app
 * file. The NFC helpers turn a tag id into hex, reverse its byte order and parse it as a decimal
 * number.
 */
package com.daldatec.Util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.daldatec.Bancos.DBConfig;
import com.daldatec.Model.DeviceBluetooth;
import com.daldatec.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Each new instance overwrites the static act, ctx and nfcAdapter, so static helpers always work
 * against the activity of the most recently constructed instance.
 */
public class Util {

    /**
     * Wi-Fi manager used by every instance Wi-Fi method; it is set only in the constructor.
     */
    private WifiManager wifi;
    private static Activity act;
    private static Context ctx;
    private static NfcAdapter nfcAdapter;
    /**
     * NfcAdapter.getDefaultAdapter returns null on devices without NFC, so nfcAdapter can stay
     * null here.
     */
    public Util(Context context, Activity activity) {
        act = activity;
        ctx = context;
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    /**
     * Connected means a non-zero IP plus a usable SSID. Android reports an SSID containing
     * "unknown" when it cannot tell the network, so that case counts as disconnected. A device
     * whose model reports exactly the string below skips all checks and returns true.
     */
    public boolean isWifiConnected() {
        if(android.os.Build.MODEL.equals("Android SDK built for x86")) {
            return true;
        }

        String rede = this.getRede();
        if (this.getIp().equals("0.0.0.0")) {
            return false;
        } else if (rede == null || rede.equals("") || this.getRede().contains("unknown")) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * If Wi-Fi is off, this only turns it on and returns; the reassociate and reconnect attempt
     * happens on a later call, once the radio is already enabled. Exceptions from that attempt are
     * swallowed.
     */
    public void ligaWifi() {

        if (!this.wifi.isWifiEnabled()) {
            this.wifi.setWifiEnabled(true);
        } else {
            if (!this.isWifiConnected()) {
                try {

                    this.wifi.reassociate();
                    this.wifi.reconnect();

                } catch (Exception e) {
                }
            }
        }
    }

    public boolean isWifi() {
        return this.wifi.isWifiEnabled();
    }

    /**
     * Returns true only when an adapter exists and is enabled, so a missing adapter and a disabled
     * one both give false.
     */
    public static boolean verificaNFC(Context ctx){
        NfcManager nfcManager = (NfcManager) ctx.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        if (nfcAdapter == null || (nfcAdapter != null && !nfcAdapter.isEnabled())) {
            return false;
        }

        return true;
    }

    /**
     * Reads the pixel size of the static act's default display; index 0 holds the width and index
     * 1 the height.
     */
    public int[] widthHeight() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager windowManager = this.act.getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return new int[]{outMetrics.widthPixels, outMetrics.heightPixels};
    }

    /**
     * toggleSoftInput flips the keyboard state, so it can hide a keyboard that is already shown.
     * The view is only checked for null and is not otherwise used.
     */
    public void mostraTeclado(View view, Activity act) {
        if (view != null) {
            ((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * The keyboard is hidden through the window token of the given field; any failure is logged as
     * a warning and does not propagate.
     */
    public static void closeKeyboard(Activity activity, EditText view) {
        try{
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Log.w("erro bitmenu", e.getMessage());
        }
    }

    public void desligaWifi() {
        if (this.wifi.isWifiEnabled()) {
            this.wifi.setWifiEnabled(false);
        }
    }

    /**
     * Switches to sensor-driven rotation only when the saved configuration flag is set; otherwise,
     * or if reading the configuration fails, the current orientation is left as it is.
     */
    public static void orientacao(Activity act, Context ctx) {

        try {
            DBConfig dbHelper = new DBConfig(ctx);
            dbHelper.open();

            if (dbHelper.Fields.Orientacao) {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            dbHelper.close();
        } catch (Exception e)
        {
        }

    }

    public String getIp() {
        return Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
    }

    /**
     * Android returns the SSID wrapped in double quotes when it can be decoded as UTF-8.
     */
    public String getRede() {
        return this.wifi.getConnectionInfo().getSSID();
    }

    /**
     * Builds 17 timestamp digits down to milliseconds, then appends a random 0 to 999 without zero
     * padding. The result is 18 to 20 characters long, for example the timestamp followed by "7"
     * or by "512". Two calls in the same millisecond can give the same key if the random parts
     * match.
     */
    public String key() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date d = new Date();
        int random = new Random().nextInt(1000);
        StringBuilder str = new StringBuilder();
        str.append(sdf.format(d)).append(random);
        return str.toString();
    }

    /**
     * Formats the current time as year/month/day hour:minute:second with a 24-hour clock; an
     * exception yields "".
     */
    public String dataHora() {

        SimpleDateFormat sdf;
        Date data;
        String retorno;

        try {

            sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            data = new Date();
            retorno = sdf.format(data);

        } catch (Exception e) {
            retorno = "";
        }

        return retorno;

    }

    /**
     * The prefix test is case-sensitive. For example, manufacturer "maker" and model "maker m1"
     * give "Maker M1". If the model does not start with the manufacturer, the capitalised
     * manufacturer is followed by a space and the model exactly as reported.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter at the start of the string and the first letter after each
     * whitespace. A non-letter keeps the flag set until a letter appears, so "a 1b" becomes "A
     * 1B". Empty or null input is returned unchanged.
     */
    private static String capitalize(String instr) {
        if (TextUtils.isEmpty(instr)) {
            return instr;
        }
        char[] arr = instr.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    public static String removeAccents(String str) {
        // NFD splits an accented letter into the base letter plus a combining mark, and the
        // pattern then drops the marks, so "ação" becomes "acao".
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(str).replaceAll("");
    }

    public static String removerCaracteres(String str) {
        // Deletes every dot, slash and hyphen, so "123.456.789-09" becomes "12345678909".
        return str.replaceAll("[./-]", "");
    }

    /**
     * Only each task's base (root) activity is compared by class name, so an activity sitting
     * above another root is not found. On recent Android versions, getRunningTasks lists only the
     * caller's own tasks.
     */
    public static boolean isActivityOpen(Context context, Class<?> activity) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager != null) {
            List<ActivityManager.RunningTaskInfo> activities = mActivityManager.getRunningTasks(Integer.MAX_VALUE);
            if (activities != null && !activities.isEmpty()) {
                for (ActivityManager.RunningTaskInfo task : activities) {
                    ComponentName baseActivity = task.baseActivity;
                    if (baseActivity != null) {
                        if (baseActivity.getClassName().equals(activity.getName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns "" without READ_PHONE_STATE. Otherwise it joins a device identifier with the Wi-Fi
     * MAC without colons. From Android 10 the identifier is ANDROID_ID; earlier it comes from
     * TelephonyManager.getDeviceId. A null MAC contributes nothing.
     */
    public String getSerial() {
        if (ActivityCompat.checkSelfPermission(this.act, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String serial = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            serial = Settings.Secure.getString(this.ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }else{
            TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            serial = manager.getDeviceId();
        }

        String mac = "";

        WifiInfo info = wifi.getConnectionInfo();

        if (info.getMacAddress() != null) {
            mac = info.getMacAddress().replaceAll(":", "");
        }

        return serial + mac;
    }


    /**
     * Sends requisicao plus "\n" in UTF-8 to ip:porta, using timeout in milliseconds for the
     * connect only, and returns the trimmed reply. Any exception instead gives a string that
     * starts with "E". It continues with the uppercased exception message, or "TIMEOUT" when the
     * message is null, followed by two troubleshooting questions.
     */
    public String sendData(String ip, String requisicao, int timeout, int porta) {
        String retorno = "";
        Socket socket = null;

        try {

            InetAddress serverIp = InetAddress.getByName(ip);
            socket = new Socket();
            // Disabling Nagle's algorithm makes the short request leave at once instead of waiting
            // to be batched.
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(serverIp, porta), timeout);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));

            writer.write(requisicao + "\n");
            writer.flush();

            // read data
            byte[] buffer = new byte[8192];
            // The bytes are kept as they come and decoded as UTF-8 once, so a character split
            // between two reads stays whole.
            ByteArrayOutputStream dados = new ByteArrayOutputStream();
            double time = System.currentTimeMillis();
            // Total bytes received so far; it separates "nothing yet" from "reply has started" in
            // the loop.
            int read = 0;

            // Reading continues while data keeps arriving; each chunk resets the 3000 ms window.
            // Once something has been read, a read returning 0 or -1, or a server that stays quiet
            // for 3000 ms without closing, ends the loop. If the peer closes before sending
            // anything, -1 repeats until 3000 ms after the request and "" is returned.
            while (socket.isConnected() && System.currentTimeMillis() - time < 3000) {
                // Stays 0 when the read times out, so a timeout is handled like an empty read.
                int nread = 0;
                try {
                    // Before the first chunk no read timeout is set, so this first read blocks
                    // until bytes arrive or the peer closes; the 3000 ms loop condition is only
                    // checked between reads.
                    nread = socket.getInputStream().read(buffer);
                } catch (SocketTimeoutException ignored) {
                }

                if (nread > 0) {
                    dados.write(buffer, 0, nread);
                    read += nread;
                    time = System.currentTimeMillis();
                    // Once the reply has begun, a read waits no longer than the window.
                    socket.setSoTimeout(3000);
                } else if (read > 0) {
                    break;
                }
            }

            writer.close();
            socket.close();
            retorno = dados.toString("UTF8");
            return retorno.trim();

        } catch (Exception e) {
            // Closing the socket also closes its streams; it is still null if the address failed.
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
            // For example, a message "connect timed out" produces "ECONNECT TIMED OUT" followed by
            // the two questions.
            return "E" + (e.getMessage() == null ? "TIMEOUT" : e.getMessage()).toUpperCase()
                    + "\n\n1) O roteador wifi está ligado?"
                    + "\n2) O receive está ligado?";
        }

    }

    /**
     * Strips every '#' and '|'; the pipe is escaped because it means alternation in a regex. For
     * example, "a#b|c" becomes "abc".
     */
    public String ClearInvalidChars(String description) {
        description = description.replaceAll("#", "");
        description = description.replaceAll("\\|", "");
        return description;
    }

    /**
     * Returns the versionName of this app's own package, or "not found!" if the package manager
     * cannot resolve it.
     */
    public String getSoftwareVersion() {
        try {
            return this.ctx.getPackageManager().getPackageInfo(this.ctx.getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "not found!";
        }
    }

    /** True when a connection to the phone comes from the receive server set in the settings. */
    public static boolean doReceive(Context context, Socket socket) throws IOException {
        // The configured server address is read and the configuration is closed before the lookup.
        // InetAddress.getByName may resolve a host name and throws UnknownHostException, an
        // IOException, when it cannot.
        DBConfig dbConfig = new DBConfig(context);
        dbConfig.open();
        String servidor = dbConfig.Fields.IpServidor;
        dbConfig.close();
        return socket.getInetAddress().equals(InetAddress.getByName(servidor));
    }

    /**
     * Shows a long toast. Any exception, such as calling from a thread without a Looper, is
     * printed instead of thrown.
     */
    public static void toast(Context context, String texto) {
        try {


            Toast.makeText(context, texto, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies filename from the app's private files directory to path/filename. It returns true
     * after all bytes are written and false on any exception, after logging the message.
     */
    public boolean copyFile(String filename, String path) {

        try {

            // open output file
            OutputStream f = new FileOutputStream(path + "/" + filename);

            // open input file
            InputStream in = this.ctx.openFileInput(filename);

            byte[] buffer = new byte[2048];

            int nread = 0;

            // The loop ends when read returns 0 or -1 at end of input.
            while( (nread = in.read(buffer)) > 0 ) {
                f.write(buffer, 0, nread);
            }

            f.flush();
            f.close();
            in.close();
            return true;

        } catch (Exception e)
        {
            Log.d("debug", e.getMessage());
            return false;
        }
    }

    /**
     * Requests filename from the server and saves the reply under the same name in private
     * storage. It returns true if at least one byte arrived. Connect waits up to 6000 ms, and
     * connection errors propagate to the caller.
     */
    public boolean getFileFromReceive(String filename, String ip, int porta) throws Exception {

        // open socket
        InetAddress serverIp = InetAddress.getByName(ip);
        Socket socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(serverIp, porta), 6000);

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));

        // write data
        writer.write(filename + "\n");
        writer.flush();

        // open file
        FileOutputStream file =    this.ctx.openFileOutput(filename, Context.MODE_PRIVATE);
        byte[] buffer = new byte[8192];
        double time = System.currentTimeMillis();
        int read = 0;

        // A server that stays quiet for 3000 ms without closing ends the loop once the file has
        // begun to come.
        while (socket.isConnected() && System.currentTimeMillis() - time < 3000) {
            int nread = 0;
            try {
                nread = socket.getInputStream().read(buffer);
            } catch (SocketTimeoutException ignored) {
            }
            if (nread > 0) {
                file.write(buffer, 0, nread);
                read += nread;
                time = System.currentTimeMillis();
                socket.setSoTimeout(3000);
            } else if (read > 0) {
                break;
            }
        }

        file.flush();
        file.close();
        writer.close();

        socket.close();
        return read > 0;

    }

    /**
     * Shows a dialog whose "Ok" button has no listener, so pressing it only closes the dialog;
     * errors are printed.
     */
    public void mensagem(String title, String text, Context context) {
        try {
            AlertDialog.Builder aviso = new AlertDialog.Builder(context);
            aviso.setTitle(title);
            aviso.setMessage(text);
            aviso.setPositiveButton("Ok", null);
            aviso.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the dialog_resposta layout with the given title and message, then dismisses it after
     * 2000 ms.
     */
    public void resposta(String title, String text, Activity act) {
        try {
            final AlertDialog.Builder aviso = new AlertDialog.Builder(act);
            LayoutInflater inflater = LayoutInflater.from(act);
            View viewlayout = inflater.inflate(R.layout.dialog_resposta, null, false);
            ((TextView) viewlayout.findViewById(R.id.tv_titulo_resposta)).setText(title);
            ((TextView) viewlayout.findViewById(R.id.tv_mensagem_resposta)).setText(text);
            aviso.setView(viewlayout);
            final AlertDialog notificationDialog = aviso.create();
            notificationDialog.show();
            try {
                // new Handler() binds to the calling thread's Looper, so the delayed dismiss runs
                // on that thread.
                final Handler handler = new Handler();
                final Runnable runnable = () -> {
                    try {
                        // Dismiss can fail if the activity is gone by then, so the error is caught
                        // here.
                        notificationDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                };

                handler.postDelayed(runnable, 2000);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Joins the lines with "\n" and no trailing newline, so "\r\n" endings become "\n" and an
     * empty stream gives "". The reader uses the platform default charset, which is UTF-8 on
     * Android. Closing the reader also closes is.
     */
    public static String convertStreamToString(java.io.InputStream is)throws java.io.IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        Boolean firstLine = true;
        String line;
        while((line = reader.readLine()) != null) {
            if(firstLine){
                sb.append(line);
                firstLine = false;
            } else {
                sb.append("\n").append(line);
            }
        }
        reader.close();
        return sb.toString();

    }

    /**
     * Returns true whenever Integer.parseInt rejects the text, including null, "", "1.5" and
     * out-of-range values such as "3000000000". "-12" gives false.
     */
    public static boolean isNaN(String str) {

        try {
            Integer.parseInt(str);
            return false;
        } catch (Exception e) {
            return true;
        }

    }

    /**
     * Dots and hyphens are stripped first. Anything that is not then exactly 11 characters, or
     * that repeats a single digit 11 times, is rejected. The two check digits are recomputed from
     * the first nine and the first ten digits and compared with the last two.
     */
    public static boolean isCPF(String CPF) {
        // considera-se erro no CPF's formados por uma sequencia de numeros iguais
        CPF = CPF.replaceAll("\\.", "");
        CPF = CPF.replaceAll("-", "");
        if ((CPF.length() > 1 && CPF.length() < 11)
                || CPF.equals("00000000000")
                || CPF.equals("11111111111")
                || CPF.equals("22222222222")
                || CPF.equals("33333333333")
                || CPF.equals("44444444444")
                || CPF.equals("55555555555")
                || CPF.equals("66666666666")
                || CPF.equals("77777777777")
                || CPF.equals("88888888888")
                || CPF.equals("99999999999")
                || CPF.length() != 11) {

            return false;

        }

        char dig10, dig11;
        int sm, i, r, num, peso;

        try {

            // First digit uses weights 10 down to 2 over positions 0 to 8. For "11144477735" the
            // sum is 162, and 162 % 11 is 8. That gives r = 3, so the expected digit is '3'.
            sm = 0;
            peso = 10;

            for (i = 0; i < 9; i++) {

                // converte o i-esimo caractere do CPF em um numero:
                // por exemplo, transforma o caractere '0' no inteiro 0
                // (48 eh a posicao de '0' na tabela ASCII)
                num = CPF.charAt(i) - 48;
                sm = sm + (num * peso);
                peso = peso - 1;

            }

            // r ranges from 1 to 11; 10 and 11 both map to '0'.
            r = 11 - (sm % 11);

            if ((r == 10) || (r == 11)) {
                dig10 = '0';
            } else {
                dig10 = (char) (r + 48); // converte no respectivo caractere numerico
            }

            // Calculo do 2o. Digito Verificador
            sm = 0;
            // Second digit uses weights 11 down to 2 over positions 0 to 9, including the first
            // check digit. For the example the sum is 204 and 204 % 11 is 6, so r = 5, which
            // matches the final '5'.
            peso = 11;

            for (i = 0; i < 10; i++) {
                num = CPF.charAt(i) - 48;
                sm = sm + (num * peso);
                peso = peso - 1;
            }

            r = 11 - (sm % 11);
            if ((r == 10) || (r == 11)) {
                dig11 = '0';
            } else {
                dig11 = (char) (r + 48);
            }

            // Verifica se os digitos calculados conferem com os digitos informados.
            if ((dig10 == CPF.charAt(9)) && (dig11 == CPF.charAt(10))) {
                return true;
            } else {
                return false;
            }

        } catch (InputMismatchException erro) {
            return false;
        }

    }


    /**
     * Unlike isCPF, no punctuation is stripped, so the input must be exactly 14 characters and not
     * one digit repeated. Each check digit is weighted from the rightmost position leftward with
     * weights 2 to 9 that wrap back to 2.
     */
    public static boolean isCNPJ(String CNPJ) {

        if ((CNPJ.equals("00000000000000"))
                || (CNPJ.equals("11111111111111"))
                || (CNPJ.equals("22222222222222"))
                || (CNPJ.equals("33333333333333"))
                || (CNPJ.equals("44444444444444"))
                || (CNPJ.equals("55555555555555"))
                || (CNPJ.equals("66666666666666"))
                || (CNPJ.equals("77777777777777"))
                || (CNPJ.equals("88888888888888"))
                || (CNPJ.equals("99999999999999"))
                || (CNPJ.length() != 14)) {
            return false;
        }

        char dig13, dig14;
        int sm, i, r, num, peso;

        try {

            sm = 0;
            // For "11222333000181", positions 11 down to 0 take weights 2 to 9 and then 2 to 5,
            // giving a sum of 102. 102 % 11 is 3, so the digit is 11 - 3 = 8.
            peso = 2;

            for (i = 11; i >= 0; i--) {

                num = CNPJ.charAt(i) - 48;
                sm = sm + (num * peso);
                peso = peso + 1;
                if (peso == 10) {
                    peso = 2;
                }

            }

            r = sm % 11;

            // Remainders 0 and 1 map to '0'; any other remainder r gives the digit 11 - r.
            if ((r == 0) || (r == 1)) {
                dig13 = '0';
            } else {
                dig13 = (char) ((11 - r) + 48);
            }

            // Calculo do 2o. Digito Verificador
            sm = 0;
            // The second pass adds position 12, the first check digit, and restarts the weights at
            // 2. For the example the sum is 120 and 120 % 11 is 10, so the digit is 1.
            peso = 2;

            for (i = 12; i >= 0; i--) {

                num = CNPJ.charAt(i) - 48;
                sm = sm + (num * peso);
                peso = peso + 1;
                if (peso == 10) {
                    peso = 2;
                }

            }

            r = sm % 11;

            if ((r == 0) || (r == 1)) {
                dig14 = '0';
            } else {
                dig14 = (char) ((11 - r) + 48);
            }

            // Verifica se os dígitos calculados conferem com os dígitos informados.
            if ((dig13 == CNPJ.charAt(12)) && (dig14 == CNPJ.charAt(13))) {
                return true;
            } else {
                return false;
            }

        } catch (InputMismatchException erro) {
            return false;
        }

    }

    /**
     * Reads a file from the private files directory through the static ctx, so an instance must
     * already exist. A missing file throws FileNotFoundException. convertStreamToString has
     * already closed the stream, and closing it again has no effect.
     */
    public static String getStringFromFile(String arquivo) throws IOException   {

        String path = ctx.getFilesDir().getPath() + "/" + arquivo;
        File fl = new File(path);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;

    }

    /**
     * Estimates the physical diagonal in inches from pixels and dots per inch, rounded to two
     * decimals. A 1080x1920 screen at 420 dpi gives 2.57 by 4.57 inches, a diagonal of about 5.25,
     * so false. On an exception the diagonal stays 0 and the result is false.
     */
    public boolean isBigScreen(Context context) {

        double diagonal = 0;
        try {

            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            float x = dm.widthPixels / dm.xdpi;
            float y = dm.heightPixels / dm.ydpi;

            diagonal = Math.sqrt(Math.pow(x, 2) + (Math.pow(y, 2)));
            BigDecimal bd = new BigDecimal(diagonal);

            BigDecimal rounded = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            diagonal = rounded.doubleValue();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return diagonal > 6;
    }

    /**
     * Lists bonded devices only while the adapter is enabled; when it is off the list is empty and
     * no message is shown. If there is no adapter, or an exception occurs, a toast is shown and
     * the devices collected so far are returned.
     */
    public ArrayList<DeviceBluetooth> deviceList() {
        ArrayList<DeviceBluetooth> retorno = new ArrayList<>();

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            // se o objeto for nulo é porquê este dispositivo não da suporte a Bluetooth.
            if (adapter == null) {
                Util.toast(this.act, "Esse dispositivo não suporta Bluetooth.");
                return retorno;
            }

            // Lista os dispositivos pareados apenas se o Bluetooth estiver ativo
            if (adapter.isEnabled()) {
                Set<BluetoothDevice> dispositivos = adapter.getBondedDevices();
                if (dispositivos.size() > 0) {
                    for (BluetoothDevice device : dispositivos) {

                        DeviceBluetooth obj = new DeviceBluetooth();

                        obj.setName(device.getName());
                        obj.setAddress(device.getAddress());
                        retorno.add(obj);

                    }
                }
            }

        } catch (Exception e) {
            Util.toast(this.act, e.getMessage());
        }

        return retorno;
    }

    /**
     * Emits two uppercase hex characters per byte in array order. Masking with 0xFF turns a
     * negative byte such as -95 into 161, which gives "A1", so {0x04, 0xA1} becomes "04A1". An
     * empty array gives "".
     */
    public static String byteArrayToHexString(byte[] bytes){

        final String[] HEX_NUMS_STR = {"0", "1", "2","3", "4", "5", "6",
                "7", "8", "9", "A", "B", "C", "D", "E", "F"};

        String id = "";

        for(int i = 0; i < bytes.length; i++){
            int byte_unsigned = bytes[i] & 0xFF;
            id += HEX_NUMS_STR[byte_unsigned >> 4 & 0x0F];
            id += HEX_NUMS_STR[byte_unsigned & 0x0F];
        }

        return id;
    }

    /**
     * Reverses the order of two-character pairs for at most the first 12 characters, or six bytes.
     * Each slice that runs past the end fails, and the last full result is kept, so "04A1B2C3"
     * becomes "C3B2A104" and characters after the 12th are dropped. Input shorter than two
     * characters returns null.
     */
    public static String invertHex (String id){

        String b0 = "";
        String b1 = "";
        String b2 = "";
        String b3 = "";
        String b4 = "";
        String b5 = "";
        String idNfc = null;
        try{
            b0 = id.substring(0, 2);
            idNfc = b0;
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            b1 = id.substring(2, 4);
            idNfc = b1 + b0;
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            b2 = id.substring(4, 6);
            idNfc = b2 + b1 + b0;
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            b3 = id.substring(6, 8);
            idNfc = b3 + b2 + b1 + b0;
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            b4 = id.substring(8, 10);
            idNfc = b4 + b3 + b2 + b1 + b0;
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            b5 = id.substring(10, 12);
            idNfc = b5 + b4 + b3 + b2 + b1 + b0;
        }catch (Exception e){
            e.printStackTrace();
        }
        return idNfc;
    }

    /**
     * The pending intent relaunches class c as single-top, so tag intents reach an activity
     * already on top instead of starting a new one. It uses the static act and nfcAdapter. Nothing
     * happens when NFC is missing or off, and errors are printed.
     */
    public static void enableForegroundDispatchSystem(Class c) {
        try {
            if(verificaNFC(act)) {
                Intent intent = new Intent(act, c).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent pendingIntent = PendingIntent.getActivity(act, 0, intent, 0);

                IntentFilter[] intentFilters = new IntentFilter[]{};
                nfcAdapter.enableForegroundDispatch(act, pendingIntent, intentFilters, null);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Uses the static act and nfcAdapter; any exception, including a null adapter on devices
     * without NFC, is printed.
     */
    public static void disableForegroundDispatchSystem() {
        try {
            nfcAdapter.disableForegroundDispatch(act);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Converts the tag id in the intent to a decimal string. Bytes {0x04, 0xA1, 0xB2, 0xC3} become
     * "04A1B2C3", reversed to "c3b2a104", parsed as 0xC3B2A104, giving "3283263748". Because
     * invertHex keeps at most six bytes, the value fits in a long. With NFC off or any error, the
     * result is "".
     */
    public static String getNFC(Intent intent) {
        String tagFromIntent = "";
        try {

            if (verificaNFC(act)) {
                byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

                String hex = invertHex(byteArrayToHexString(id)).toLowerCase();

                long numeroTag = Long.parseLong(hex, 16);
                tagFromIntent = String.valueOf(numeroTag);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return tagFromIntent;
    }
}
