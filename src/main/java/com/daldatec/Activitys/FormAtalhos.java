/*
 * Screen with one button that wipes the app. It first deletes the files in Downloads/daldatec,
 * then has ActivityManager clear all of the app's user data, which also ends the app's process.
 * Below API 19 nothing is deleted and a failure toast is shown instead.
 */
package com.daldatec.Activitys;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.daldatec.R;

import java.io.File;

public class FormAtalhos extends AppCompatActivity {
    private Button btnLimpa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_atalhos);
        iniciar();
        acoes();

    }
    void iniciar(){
        btnLimpa = findViewById(R.id.btn_limpa_dados);
    }
    void acoes(){
        btnLimpa.setOnClickListener(view -> {
            limpaDadosAplicativo();
        });
    }
    void limpaDadosAplicativo() {
        // clearApplicationUserData exists only from API 19 (KITKAT), and it ends the process, so
        // the backup folder has to be cleared before it is called.
        if(Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            deletarBackup();
            ((ActivityManager)getBaseContext().getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
        } else {
            // API Level < 19
            Toast.makeText(this,"Falha ao limpar dados",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Deletes only the entries directly inside Downloads/daldatec, and non-empty subfolders stay. A
     * null from listFiles is caught below, and a failed delete is ignored.
     */
    void deletarBackup(){
        try {
            // Public Downloads lies outside the app's own storage, so clearing user data alone
            // would leave these files in place.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/daldatec/";
            File dir = new File(path);
            if (dir.isDirectory()){
                for (File f:dir.listFiles()){
                    f.delete();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
