package com.jalranor.sismaalert;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

/**
 * Onboarding screen. Steps run 1 → 2 → 3 → 4 → 5 → 99 (update notes) → 6, and step 6 records
 * completion and closes.
 */
public class tutorial extends Activity {

    private static Context contesto ;
    /**
     * Static, so the step outlives the activity. Reopening it in the same process after completion
     * starts at 6 and closes at once.
     */
    public  static int passo=1;
    /**
     * Counts taps on the grant button. It is per instance, so it restarts at 0 with each new
     * activity.
     */
    private  int tentativiPermessi=0;

    public static final int REQUEST_CODE_PERMISSIONS_FOREGROUND=101;

    private boolean mascheraMostrata=false;

    /**
     * Also static, so a grant seen by one instance still lets a later instance pass step 3.
     */
    private static boolean isPermessiGPSOK=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
        contesto=this;

        //Click dei pulsanti
        InizializzaEventi();

        //Ricarica la schermata in base al passo
        RicaricaSchermata();








    }

    //Initializza Pulsanti eventi
    public void InizializzaEventi(){

        ((ImageView)findViewById(R.id.imageViewButtNext)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                //Al passo 3 si prosegue solo con i permessi o dopo 5 tentativi
                if(passo==3 && !isPermessiGPSOK && tentativiPermessi<5) return;




                // 5 + 1 = 6 is redirected to 99 so the update page shows first. From 99, +1 = 100
                // is turned into 6, which ends the tutorial.
                passo=passo+1;
                if(passo==6) passo=99;


                if(passo==100)
                    passo=6;
                RicaricaSchermata();

            }
        });

        ((Button) findViewById(R.id.ButtConcediPermessi)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                //Dal 5 tentativo mostro comunque il pulsante avanti
                tentativiPermessi=tentativiPermessi+1;
                // From the fifth tap, Next appears even without permission, matching the
                // tentativiPermessi<5 check in the Next handler.
                if(tentativiPermessi>=5){
                    ((ImageView)findViewById(R.id.imageViewButtNext)).setVisibility(View.VISIBLE);
                }

                requestLocationPermission();
            }
        });


    }

    //Ricarica lo stato della schermata
    public void RicaricaSchermata(){
        //Recupero i componenti di UI
        ImageView imgIcona=findViewById(R.id.imageViewIcona);
        TextView TWTxt=findViewById(R.id.TextViewTestoDescrizioneTutorial);

        LinearLayout LLPermessi=findViewById(R.id.LLConcediPermessi);
        ImageView imgNext=findViewById(R.id.imageViewButtNext);




        if(passo==1){
            //SistaImg
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.icona_grande));

            //SetTxt
            TWTxt.setText ( getResources().getString(R.string.Tutorial1_desc));

            //Nascondi
            LLPermessi.setVisibility(View.INVISIBLE);

            //Visualizza
            imgNext.setVisibility(View.VISIBLE);

        }else  if(passo==2){
            //SistaImg
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.widget_icon));

            //SetTxt
            TWTxt.setText ( getResources().getString(R.string.Tutorial2_desc));

            //Nascondi
            LLPermessi.setVisibility(View.INVISIBLE);

            //Visualizza
            imgNext.setVisibility(View.VISIBLE);

        }else  if(passo==3){
            //SistaImg
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.garant_permission));

            //SetTxt
            TWTxt.setText ( getResources().getString(R.string.Tutorial3_desc));

            //Visualizza
            LLPermessi.setVisibility(View.VISIBLE);

            //Nascondi
            imgNext.setVisibility(View.INVISIBLE);

        }else  if(passo==4){
            //SistaImg
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.casa_rotta));

            //SetTxt
            TWTxt.setText ( getResources().getString(R.string.Tutorial4_desc));

            //Nascondi
            LLPermessi.setVisibility(View.INVISIBLE);

            //Visualizza
            imgNext.setVisibility(View.VISIBLE);

        }else  if(passo==5){
            //SistaImg
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.community));

            //SetTxt
            TWTxt.setText ( getResources().getString(R.string.Tutorial5_desc));

            //Nascondi
            LLPermessi.setVisibility(View.INVISIBLE);

            //Visualizza
            imgNext.setVisibility(View.VISIBLE);

        }else if(passo==6){
            // The saved value includes the build number, so the stored flag records which build
            // finished the tutorial.
            Home.SalvaImpostazioni("tutorial","OK"+Home.versioneBuild);
            finish();
        }else if(passo==99){
            imgIcona.setImageDrawable(getResources().getDrawable(R.drawable.update));
            TWTxt.setText(getResources().getString(R.string.Tutorial4_UPDATE)+"\n"+getResources().getString(R.string.Tutorial4_UPDATE_desc));

            //Nascondi
            LLPermessi.setVisibility(View.INVISIBLE);

            //Visualizza
            imgNext.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Both coarse and fine must be granted to count as OK, yet only fine is requested. When both
     * are already granted, it returns true without prompting and shows Next, as a grant does.
     */
    private boolean requestLocationPermission(){
        //Preparo il Flag di messaggio
        mascheraMostrata=true;

        //Definisco i permessi
        boolean isLocOK=false;
        boolean isLocCOK=false;

        //Verifico la presenza dei permessi a grana grossa
        if(ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)isLocCOK =true;

        //Verifico la presenza dei permessi a grana fine
        if (ActivityCompat.checkSelfPermission(contesto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)isLocOK=true;

        //Se entrambi i permessi sono attivi
        if(isLocOK&&isLocCOK){
            isPermessiGPSOK=true;
            ((Button) findViewById(R.id.ButtConcediPermessi)).setBackgroundResource(R.drawable.butt_verde_bucato);
            ((ImageView)findViewById(R.id.imageViewButtNext)).setVisibility(View.VISIBLE);
            return  true;
        }
        isPermessiGPSOK=false;
        // We can request the permission.
        ActivityCompat.requestPermissions((Activity) contesto, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSIONS_FOREGROUND);
        return false;
    }

    //Evento di permessi
  @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS_FOREGROUND) {

            // Check if the location permission has been granted
            boolean isGranted=false;
            // A denied matching entry (value below PERMISSION_GRANTED) stops the scan, so only
            // grants seen before the first denial count. An empty result, as when the request is
            // cancelled, leaves isGranted false.
            for(int i=0;i<permissions.length;i++){
                if(permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION )||permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)){
                    if (grantResults[i]< PackageManager.PERMISSION_GRANTED) break;
                    else isGranted=true;
                }

            }

            Button butt=findViewById(R.id.ButtConcediPermessi);



            // On a grant, the button turns green and Next becomes visible. Otherwise the button
            // turns red and Next keeps its current visibility.
            if (isGranted) {
                butt.setBackgroundResource(R.drawable.butt_verde_bucato);
                isPermessiGPSOK=true;
                ((ImageView)findViewById(R.id.imageViewButtNext)).setVisibility(View.VISIBLE);
            } else {
                butt.setBackgroundResource(R.drawable.butt_rosso_bucato);
                isPermessiGPSOK=false;

            }



        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is swallowed without calling super, so Activity's default back handling never
        // starts here and back does not dismiss the tutorial.
        return false;
    }


}
