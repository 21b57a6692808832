/*
 * Robolectric tests that launch Home against the ProvaBase server. They cover the dashboard filter
 * and station count, reporting a shake, the rating prompt, push broadcasts with the foreground
 * condition, the saved-position fallback, a single GPS warning, cleanup on destroy, and the map
 * button with and without storage permission. Statics outlive each test in the same process, so
 * the @After method resets the two that tests set.
 */
package com.jalranor.sismaalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ProvaBase {

    private static final Intent LANCIO = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Resets TerremotoSegnalato and MappaOsm.t so a later test does not begin with an earlier
     * report or map quake.
     */
    @After
    public void azzeraStatici() {
        ReflectionHelpers.setStaticField(Home.class, "TerremotoSegnalato", 0);
        MappaOsm.t = null;
    }

    /**
     * Each call builds and fully launches a new Home. Earlier instances are not destroyed.
     */
    private static Home avvia() {
        return Robolectric.buildActivity(Home.class, LANCIO).setup().get();
    }

    /**
     * Grants fine location and feeds a fresh network fix of accuracy 20 stamped now.
     */
    private void posizione(double lat, double lon) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /**
     * getShownDialogs keeps every dialog shown during the test, so this count grows across
     * launches.
     */
    private List<AlertDialog> dialoghiVota() {
        List<AlertDialog> voti = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && app.getString(R.string.VotaApp).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                voti.add((AlertDialog) d);
        return voti;
    }

    private static String testo(Home home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void cruscottoMostraUltimaScossaVicinaEStazioniAttiveDelPaese() throws Exception {
        // Milano (too far) and Tivoli (too weak) are newer than Roma
        scriviTerremoti(terremoto(5.0f, 1, "Milano", 10, 45.46, 9.19), terremoto(0.8f, 0, "Tivoli", 5, 41.96, 12.8));
        registraStazione("AU-NSW", 2, 0, 0);
        registraStazione("AU-NSW", 2, 0, 0);
        registraStazione("IT", 2, 0, 0);
        // Only the two AU-NSW stations match this code, which the label checks as "[2]".
        DataManager.CountryCodeServer = "AU-NSW";
        posizione(41.9, 12.5);

        Home home = avvia();
        Button tutti = home.findViewById(R.id.ButtTuttiTerremoti);
        Button stazioni = home.findViewById(R.id.ButtGuidaWidget);
        // Waits until the list button is enabled and the station label shows the final count.
        aspetta(() -> tutti.isEnabled() && Uty.ListaStazioniAttive != null
                && stazioni.getText().toString().endsWith("[" + Uty.ListaStazioniAttive.size() + "]"));

        // Roma M4.5 at 6 km. The perceived value, 4.5 - 2 * log10(1.6) = 4.09, rounds to "4.1".
        assertEquals("4.5", testo(home, R.id.TWMagnitudo));
        assertEquals("Roma", testo(home, R.id.TWPaese));
        assertEquals("6 Km", testo(home, R.id.TWDistanza));
        assertEquals("4.1", testo(home, R.id.TWMagnitudoPercepita));
        assertEquals(View.VISIBLE, home.findViewById(R.id.TWMagnitudoPercepita).getVisibility());
        // The count covers only quakes that pass the filter and fall within the last seven days.
        assertEquals("2", testo(home, R.id.TWNumScosseUltimi7g));
        assertTrue(testo(home, R.id.TWGiorniOreMinutiUltimaScossa).startsWith("0 giorni, 2 ore, "));
        assertTrue(stazioni.getText().toString().endsWith("[2]"));
        // The map keeps every downloaded quake, including Milano and Tivoli, which the filter
        // dropped.
        assertEquals(6, Uty.ListaTerremoti.size());
    }

    @Test
    public void segnalazioneTerremotoRegistrataDalServer() throws Exception {
        Home home = avvia();
        // Reporting needs a registered id, so the test waits for it first.
        aspetta(() -> DataManager.getUtente().IDDISPOSITIVO > 0);
        Button segnala = home.findViewById(R.id.ButtSegnalaTerremoto);
        assertEquals(View.VISIBLE, segnala.getVisibility());

        // The marker and panel appear at once, while the report reaches the server later.
        segnala.performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.imgSegnalato).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.LaySegnalato).getVisibility());
        // Waits until the server holds exactly one report and the button is hidden.
        aspetta(() -> server.segnalazioni().size() == 1 && segnala.getVisibility() == View.INVISIBLE);
        assertEquals(DataManager.getUtente().IDDISPOSITIVO, server.segnalazioni().get(0).idDispositivo);

        // OK removes both the marker and the panel.
        home.findViewById(R.id.ButtOk).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.imgSegnalato).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.LaySegnalato).getVisibility());
    }

    @Test
    public void votoChiestoAlNonoAvvioFinoANonMostrarePiu() {
        // Eight launches show no prompt, and the ninth shows one.
        for (int i = 1; i <= 8; i++) avvia();
        assertEquals(0, dialoghiVota().size());
        avvia();
        assertEquals(1, dialoghiVota().size());

        ((CheckBox) shadowOf(dialoghiVota().get(0)).getView()).performClick();
        // After the checkbox is ticked, a launch that takes NLanciApp from 18 to 19 still counts
        // but adds no second prompt.
        impostazioni().edit().putFloat("NLanciApp", 18f).commit();
        avvia();
        assertEquals(19f, Home.CaricaImpostazioniFloat("NLanciApp"), 0);
        assertEquals(1, dialoghiVota().size());
    }

    @Test
    public void notificaPushMostraToastESuonaSoloConHomeInPrimoPiano() {
        // the broadcast manager is a process-wide singleton still holding earlier tests' activities
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The controller is kept so Home can be paused later.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, LANCIO).setup();
        Home home = controller.get();
        // Reaches Home's SoundPool through reflection so the shadow can report which sounds were
        // played.
        SoundPool suoni = ReflectionHelpers.getField(ReflectionHelpers.getField(home, "soundManager"), "mSoundPool");

        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("pushNotification").putExtra("message", "Scossa M4.5 Roma"));
        // Idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scossa M4.5 Roma", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(suoni).wasResourcePlayed(R.raw.allarme));

        // Resets the played record before the background case.
        shadowOf(suoni).clearPlayed();
        // Once paused, Home is no longer in the foreground.
        controller.pause();
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("pushNotification").putExtra("message", "altra"));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one toast in total, so the second message showed nothing.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(shadowOf(suoni).wasResourcePlayed(R.raw.allarme));
    }

    @Test
    public void senzaGpsUsaLaPosizioneSalvataSoloSeValida() {
        // With no GPS provider, Home gets no fix and keeps -1.
        shadowOf(app.getSystemService(LocationManager.class)).removeProvider(LocationManager.GPS_PROVIDER);
        avvia();
        assertEquals(-1, Home.latitudine, 0);

        // A saved 0.0,0.0 position is not accepted and the position stays unknown.
        impostazioni().edit().putString("UltimaPosizione", Uty.ComponiDatiPosizione("0.0", "0.0")).commit();
        avvia();
        assertEquals(-1, Home.latitudine, 0);
        assertFalse(Home.isPosizioneGPSOK);

        // A real saved position is used and also stored as "45.0#9.0", without the time field.
        impostazioni().edit().putString("UltimaPosizione", Uty.ComponiDatiPosizione("45.0", "9.0")).commit();
        avvia();
        assertEquals(45.0, Home.latitudine, 0);
        assertEquals(9.0, Home.longitudine, 0);
        assertTrue(Home.isPosizioneGPSOK);
        assertEquals("45.0#9.0", Home.CaricaImpostazioni("UltimaPosizioneValida"));
    }

    @Test
    public void gpsSpentoUnSoloAvvisoAllaVolta() {
        // With GPS turned off, a second getLocation call after launch must not open a second
        // warning.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Home home = avvia();
        home.getLocation();
        int avvisi = 0;
        // Counts only dialogs of this Home that are still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (((ContextWrapper) d.getContext()).getBaseContext() == home && d.isShowing()) avvisi++;
        assertEquals(1, avvisi);
    }

    @Test
    public void homeChiusaFermaTimerEPosizione() {
        posizione(41.9, 12.5);
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, LANCIO).setup();
        LocationManager posizioni = app.getSystemService(LocationManager.class);
        // A fed position means Home is listening for updates after launch.
        assertFalse(shadowOf(posizioni).getLocationUpdateListeners().isEmpty());
        Timer timer = ReflectionHelpers.getField(home.get(), "mTimer");

        // Destroy must remove the location listeners and cancel the timer.
        home.destroy();
        assertTrue(shadowOf(posizioni).getLocationUpdateListeners().isEmpty());
        // Timer.schedule throws IllegalStateException once the timer is cancelled, which proves it
        // was.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {}
        }, 0));
    }

    @Test
    public void bottoneMappaMostraUltimoTerremotoAncheDopoLaLista() {
        TerremotoClass ultimo = new TerremotoClass();
        ultimo.Latitudine = 41.95;
        ultimo.Longitudine = 12.55;
        Uty.UltimoTerremoto = ultimo;
        // Sets the state left behind when the map was opened from the list: the flag on and a
        // different quake in MappaOsm.t.
        MappaOsm.VistadaLista = true;
        MappaOsm.t = new TerremotoClass();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Home home = avvia();

        home.findViewById(R.id.ButtVisualizzaMappa).performClick();
        Intent mappa = shadowOf(home).getNextStartedActivity();
        assertEquals(MappaOsm.class.getName(), mappa.getComponent().getClassName());
        assertFalse(MappaOsm.VistadaLista);
        // Creating MappaOsm from that intent puts the same UltimoTerremoto object into MappaOsm.t.
        Robolectric.buildActivity(MappaOsm.class, mappa).create();
        assertSame(ultimo, MappaOsm.t);

        while (shadowOf(home).getNextStartedActivity() != null) ;
        // Without storage permission, a click asks for it with code 992, clears the flag and
        // starts nothing yet.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MappaOsm.VistadaLista = true;
        home.findViewById(R.id.ButtVisualizzaMappa).performClick();
        ShadowActivity.PermissionsRequest richiesta = shadowOf(home).getLastRequestedPermission();
        assertEquals(992, richiesta.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, richiesta.requestedPermissions[0]);
        assertFalse(MappaOsm.VistadaLista);
        assertNull(shadowOf(home).getNextStartedActivity());
        // A granted result for code 992 starts the map.
        home.onRequestPermissionsResult(992, richiesta.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MappaOsm.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
