/*
 * Robolectric tests that launch Home the way the launcher does, using the server and aspetta
 * inherited from ProvaBase. The first checks a first start: the rules and tutorial screens are
 * requested with their codes, default settings are written, and the device ends up registered. The
 * second can be repointed through system properties and a simulated position. It waits for the
 * download, the stations and registration, then prints the dashboard fields and checks the
 * magnitude and station count.
 */
package com.jalranor.sismaalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import sismaserver.ServerSisma;

@RunWith(RobolectricTestRunner.class)
public class AvvioAppTest extends ProvaBase {

    /**
     * Launcher intent: action MAIN with category LAUNCHER.
     */
    private static final Intent LANCIO = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void primoAvvioChiedeRegoleETutorialERegistraIlDispositivo() throws Exception {
        // setup drives create, start and resume, so everything Home does on launch has already
        // run.
        Home home = Robolectric.buildActivity(Home.class, LANCIO).setup().get();

        assertTrue(home.findViewById(R.id.TWMagnitudo) instanceof TextView);
        Map<String, Integer> avviate = new HashMap<>();
        // Drains every activity started for a result. Intents without an explicit component are
        // skipped, and a class started twice keeps its last request code.
        for (ShadowActivity.IntentForResult avviata; (avviata = shadowOf(home).getNextStartedActivityForResult()) != null; )
            if (avviata.intent.getComponent() != null) avviate.put(avviata.intent.getComponent().getClassName(), avviata.requestCode);
        assertEquals(Integer.valueOf(2000), avviate.get(Regolamento.class.getName()));
        assertEquals(Integer.valueOf(50), avviate.get(tutorial.class.getName()));

        // Values a first launch is expected to store.
        assertEquals(275f, Home.CaricaImpostazioniFloat("DistanzaKm"), 0);
        assertEquals(1f, Home.CaricaImpostazioniFloat("MagnitudoMinima"), 0);
        assertEquals("OK", Home.CaricaImpostazioni("NotifichePush"));

        // Registration is not finished when setup returns, so the test waits for the device id.
        aspetta(() -> DataManager.getUtente().IDDISPOSITIVO == 1);
        Utente utente = DataManager.getUtente();
        // The key held locally must be the one the server issued for device 1.
        assertEquals(server.dispositivo(1).ApiKey, utente.ApiKey);
        assertEquals(Home.CaricaImpostazioni("Token"), utente.KeyNotifiche);
        assertEquals(1, utente.IsNotificheAttive);
        aspetta(() -> DataManager.CountryCodeServer.equals("AU-NSW"));
    }

    /**
     * The README's start: Home, launched as Android launches it at a device position, shows what the
     * server stand-in answers. -Dsisma.terremoti names a quakes file, -Dsisma.paese a country code,
     * -Dsisma.posizione "lat,lon"; with native graphics the screen is saved to target/home.png.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void homeMostraIlServer() throws Exception {
        // When the property is set, the default server is stopped and a new one is built from the
        // quakes file, on port 0.
        String file = System.getProperty("sisma.terremoti");
        if (file != null) {
            server.ferma();
            server = ServerSisma.avvia(0, file, System.getProperty("sisma.paese", "IT"), "");
            // Both base URLs point to the new server, so quake and geo lookups reach the same one.
            WebService.PathUrlServer = server.url();
            WebService.PathUrlGeoIP = server.url();
        }
        // A "lat,lon" value, split at the comma. Without the property it falls back to 41.9,12.5.
        String[] posizione = System.getProperty("sisma.posizione", "41.9,12.5").split(",");
        Application app = ApplicationProvider.getApplicationContext();
        // Granted before launch, so Home may read the location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(Double.parseDouble(posizione[0]));
        location.setLongitude(Double.parseDouble(posizione[1]));
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        // Robolectric stores this fix as the provider's last known location and hands it to any
        // listeners.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);

        Home home = Robolectric.buildActivity(Home.class, LANCIO).setup().get();
        TextView magnitudo = home.findViewById(R.id.TWMagnitudo);
        // Waits until one download has been processed, the station list is set and the device has
        // an id.
        aspetta(() -> Uty.nDownload > 0 && Uty.ListaStazioniAttive != null && DataManager.getUtente().IDDISPOSITIVO > 0);
        Thread.sleep(1100);
        aspetta(() -> magnitudo.getText().length() > 0);

        System.out.println("Sisma Alert - Home, server " + server.url() + ", position " + Home.latitudine + "," + Home.longitudine);
        // Prints the resource name and text of each field, marking disabled ones.
        for (int id : new int[]{R.id.TWMagnitudo, R.id.TWPaese, R.id.TWDataOra, R.id.TWDistanza, R.id.TWProfondita,
                R.id.LabPercepita, R.id.TWMagnitudoPercepita, R.id.TWLabNScosse7gg, R.id.TWNumScosseUltimi7g,
                R.id.TWGiorniOreMinutiUltimaScossa, R.id.ButtGuidaWidget, R.id.ButtTuttiTerremoti}) {
            TextView vista = home.findViewById(id);
            System.out.println("  " + home.getResources().getResourceEntryName(id) + ": " + vista.getText()
                    + (vista.isEnabled() ? "" : " (disabled)"));
        }
        // The label is the float's string form: 4.5f shows "4.5".
        assertEquals(Uty.UltimoTerremoto.Magnitudo + "", magnitudo.getText().toString());
        // The button label ends with the station count in brackets, for example "[2]".
        assertTrue(((Button) home.findViewById(R.id.ButtGuidaWidget)).getText().toString().endsWith("[" + Uty.ListaStazioniAttive.size() + "]"));

        // Only native graphics draw real pixels into the bitmap, so the screenshot is taken just
        // in that mode.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            View schermo = home.getWindow().getDecorView();
            Bitmap immagine = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
            schermo.draw(new Canvas(immagine));
            // try-with-resources closes the file. The target folder must already exist.
            try (FileOutputStream png = new FileOutputStream("target/home.png")) {
                immagine.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("  screen saved to target/home.png");
        }
    }
}
