package com.jalranor.sismaalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import sismaserver.ServerSisma;

/**
 * Every test talks to the server stand-in on loopback. The app keeps its state in static fields,
 * which outlive a Robolectric test, so each test starts them from the values they have at launch.
 */
public abstract class ProvaBase {

    protected ServerSisma server;
    protected File fileTerremoti;

    @Before
    public void avviaServer() throws IOException {
        fileTerremoti = File.createTempFile("terremoti", ".json");
        fileTerremoti.deleteOnExit();
        scriviTerremoti();
        server = ServerSisma.avvia(0, fileTerremoti.getPath(), "AU", "NSW");
        WebService.PathUrlServer = server.url();
        WebService.PathUrlGeoIP = server.url();
        WebServiceOld.mURL = server.url() + "/Webservice.asmx";

        Uty.UltimoTerremoto = null;
        Uty.ListaTerremoti = new HashMap<String, TerremotoClass>();
        Uty.ListaStazioniAttive = null;
        Uty.ListaEventiRilevati.clear();
        Uty.NUtentiOnline = 0;
        Uty.Stato = 1;
        Home.latitudine = -1;
        Home.longitudine = -1;
        Home.isPosizioneGPSOK = false;
        Home.isAdmin = false;
        Home.tocchiOnda = 0;
        Home.TempoDownloadInfoINGV_APP = 1;
        Home.inAggiornamentoNTerr = false;
        Home.mInterstitialAd = null;
        DataManager.CountryCodeServer = "";
        Regolamento.isRegolamentoAccettato = false;
        tutorial.passo = 1;
        MappaOsm.VistadaLista = false;
        ServiceSensor.RipristinaValoriIniziali();
        ServiceSensor.AvvisoNuovoTerremotoINGV = false;

        // Android creates the manifest's providers when the process starts: androidx.startup starts the process lifecycle
        Robolectric.setupContentProvider(InitializationProvider.class, "com.jalranor.sismaalert.androidx-startup");
    }

    @After
    public void fermaServer() {
        server.ferma();
        // the process ends, but Robolectric keeps the libraries' statics: androidx.startup and the process lifecycle go
        // back to what a new process has, for the next test's provider
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ProcessLifecycleOwner processo = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(processo, "registry", new LifecycleRegistry(processo));
        ReflectionHelpers.setField(processo, "startedCounter", 0);
        ReflectionHelpers.setField(processo, "resumedCounter", 0);
        ReflectionHelpers.setField(processo, "pauseSent", true);
        ReflectionHelpers.setField(processo, "stopSent", true);
    }

    /** Quakes near Rome: the newest 2 hours ago, then 3 and 10 days ago, and one far away; then the test's own. */
    protected void scriviTerremoti(String... altri) throws IOException {
        StringBuilder json = new StringBuilder("{\"ListaTerremoti\":["
                + terremoto(4.5f, 2, "Roma", 10, 41.95, 12.55) + ","
                + terremoto(3.2f, 72, "Rieti", 8, 42.4, 12.86) + ","
                + terremoto(2.8f, 240, "Frosinone", 12, 41.64, 13.34) + ","
                + terremoto(6.1f, 24, "Tokyo", 30, 35.68, 139.69));
        for (String altro : altri) json.append(",").append(altro);
        try (FileWriter w = new FileWriter(fileTerremoti)) {
            w.write(json.append("]}").toString());
        }
    }

    /** A monitoring station of the server, registered as a device would register itself. */
    protected void registraStazione(String paese, int kmEntro, double lat, double lon) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/Utente/RegistraDispositivo").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"CountryCode\":\"" + paese + "\",\"KmEntro\":" + kmEntro + ",\"Lat\":" + lat
                + ",\"Lon\":" + lon + "}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    protected static String terremoto(float magnitudo, int oreFa, String paese, int profondita, double lat, double lon) {
        return "{\"Magnitudo\":" + magnitudo + ",\"DataOra\":\"" + dataOraFa(oreFa) + "\",\"Paese\":\"" + paese
                + "\",\"Profondita\":" + profondita + ",\"Latitudine\":" + lat + ",\"Longitudine\":" + lon + "}";
    }

    protected static String dataOraFa(int oreFa) {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formato.format(new Date(System.currentTimeMillis() - oreFa * 3600000L));
    }

    protected static SharedPreferences impostazioni() {
        return ApplicationProvider.getApplicationContext().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds: the app's web calls answer on their own threads. */
    protected static void aspetta(Callable<Boolean> condizione) throws Exception {
        long fine = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.call()) return;
            Thread.sleep(50);
        }
        fail("condition not met in 10 s");
    }
}
