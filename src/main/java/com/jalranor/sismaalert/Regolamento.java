/*
 * Shows the rules layout with two ways out. The back arrow closes it without touching any state.
 * The accept button stores "AccettaRegolamento" = "OK" through Home.SalvaImpostazioni, raises the
 * static flag, then closes.
 */
package com.jalranor.sismaalert;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The rules of use. Home closes when this screen ends without acceptance.
 */
public class Regolamento extends Activity {

    /**
     * Static, so it starts false in each new process, and only the accept button in this class
     * sets it.
     */
    public static boolean isRegolamentoAccettato = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regolamento);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.ButtAccetta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setting is saved before the flag is raised and before finish.
                Home.SalvaImpostazioni("AccettaRegolamento", "OK");
                isRegolamentoAccettato = true;
                finish();
            }
        });
    }
}
