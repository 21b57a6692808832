/*
 * Drives the app's activities under Robolectric and checks what their buttons, switches, bars and
 * maps do to the static state and saved settings, with the ProvaBase server answering web calls.
 * Activities are built and set up with apri; avviata finds the for-result intents an activity
 * fired, which then open the next activity or receive a faked result back in the caller.
 * Asynchronous work such as device registration, downloads and list loading is awaited with
 * aspetta. The @After step restores the statics these screen tests change, including a private
 * flag of tutorial reached by reflection.
 */
package com.jalranor.sismaalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SchermateTest extends ProvaBase {

    /**
     * Opens Home the way the launcher does.
     */
    private static final Intent LANCIO = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * The request code tutorial uses for location; the tests feed permission results back under
     * the same code.
     */
    private static final int CODICE = tutorial.REQUEST_CODE_PERMISSIONS_FOREGROUND;

    @After
    public void ripristina() throws Exception {
        // The flag is private and static, so it is reset by reflection on a null instance; a grant
        // would otherwise carry into the next test.
        Field permessi = tutorial.class.getDeclaredField("isPermessiGPSOK");
        permessi.setAccessible(true);
        permessi.setBoolean(null, false);
        Home.versioneBuild = "1";
        Home.tocchiOnda = 0;
        Home.isAdmin = false;
        MappaOsm.t = null;
    }

    @Test
    public void regolamentoAccettatoTieneHomeRifiutatoLaChiude() {
        // With the rules not yet accepted, Home starts Regolamento for a result.
        Home home = apri(Home.class, LANCIO);
        Intent regole = avviata(home, Regolamento.class);

        Regolamento accetta = apri(Regolamento.class, regole);
        accetta.findViewById(R.id.ButtAccetta).performClick();
        assertTrue(accetta.isFinishing());
        assertEquals("OK", Home.CaricaImpostazioni("AccettaRegolamento"));
        assertTrue(Regolamento.isRegolamentoAccettato);
        // The result is faked as canceled both times; Home stays open here because the static
        // accepted flag is set, not because of the result code.
        shadowOf(home).receiveResult(regole, Activity.RESULT_CANCELED, null);
        assertFalse(home.isFinishing());

        // With the flag cleared and the back arrow used, the same canceled result makes Home
        // finish.
        Regolamento.isRegolamentoAccettato = false;
        Regolamento freccia = apri(Regolamento.class, regole);
        freccia.findViewById(R.id.imgBack).performClick();
        assertTrue(freccia.isFinishing());
        shadowOf(home).receiveResult(regole, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void tutorialAvanzaColPermessoESalvaLaBuild() {
        Home.contesto = ApplicationProvider.getApplicationContext();
        // The build is appended to the OK marker the tutorial saves on its last page.
        Home.versioneBuild = "26";
        tutorial t = apri(tutorial.class, null);
        View avanti = t.findViewById(R.id.imageViewButtNext);
        View concedi = t.findViewById(R.id.ButtConcediPermessi);
        // Two clicks reach step 3, the permission step, where the next arrow is hidden.
        avanti.performClick();
        avanti.performClick();
        assertEquals(3, tutorial.passo);
        assertEquals(View.INVISIBLE, avanti.getVisibility());

        concedi.performClick();
        assertEquals(CODICE, shadowOf(t).getLastRequestedPermission().requestCode);
        // A denial turns the button red and the arrow still doesn't advance.
        t.onRequestPermissionsResult(CODICE, FINE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(R.drawable.butt_rosso_bucato, shadowOf(concedi.getBackground()).getCreatedFromResId());
        avanti.performClick();
        assertEquals(3, tutorial.passo);

        // A grant turns the button green and shows the arrow again.
        t.onRequestPermissionsResult(CODICE, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(R.drawable.butt_verde_bucato, shadowOf(concedi.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, avanti.getVisibility());
        // Three more clicks reach step 99, the last page, which shows the update text.
        avanti.performClick();
        avanti.performClick();
        avanti.performClick();
        assertEquals(99, tutorial.passo);
        assertTrue(testo(t, R.id.TextViewTestoDescrizioneTutorial).startsWith(t.getString(R.string.Tutorial4_UPDATE)));
        // The last click closes the tutorial and saves OK followed by the build.
        avanti.performClick();
        assertTrue(t.isFinishing());
        assertEquals("OK26", Home.CaricaImpostazioni("tutorial"));
    }

    @Test
    public void tutorialPasso3SiSbloccaConPermessiGiaDatiODopoCinqueTentativi() {
        Application app = ApplicationProvider.getApplicationContext();
        // With permissions already granted, pressing the button requests nothing and shows the
        // arrow at once.
        shadowOf(app).grantPermissions(FINE[0], Manifest.permission.ACCESS_COARSE_LOCATION);
        tutorial.passo = 3;
        tutorial t = apri(tutorial.class, null);
        t.findViewById(R.id.ButtConcediPermessi).performClick();
        assertNull(shadowOf(t).getLastRequestedPermission());
        assertEquals(View.VISIBLE, t.findViewById(R.id.imageViewButtNext).getVisibility());
        t.findViewById(R.id.imageViewButtNext).performClick();
        assertEquals(4, tutorial.passo);

        // After denial, four presses leave step 3 locked; the fifth shows the arrow even without
        // any grant.
        shadowOf(app).denyPermissions(FINE[0], Manifest.permission.ACCESS_COARSE_LOCATION);
        tutorial.passo = 3;
        t = apri(tutorial.class, null);
        View avanti = t.findViewById(R.id.imageViewButtNext);
        for (int i = 0; i < 4; i++) t.findViewById(R.id.ButtConcediPermessi).performClick();
        avanti.performClick();
        assertEquals(3, tutorial.passo);
        t.findViewById(R.id.ButtConcediPermessi).performClick();
        assertEquals(View.VISIBLE, avanti.getVisibility());
        avanti.performClick();
        assertEquals(4, tutorial.passo);
    }

    @Test
    public void impostazioniSalvateERimostrateENotifichePushSulServer() throws Exception {
        Home home = apri(Home.class, LANCIO);
        // Waits for the device registration Home starts, since the push switch below updates that
        // device on the server.
        aspetta(() -> DataManager.getUtente().IDDISPOSITIVO > 0);
        home.findViewById(R.id.imageViewImpostazioni).performClick();
        // Tapping settings prepares an interstitial; opening the screen clears both it and Home's
        // ad.
        assertNotNull(impostazioni.interstitial);
        Intent richiesta = avviata(home, impostazioni.class);
        impostazioni imp = apri(impostazioni.class, richiesta);
        assertNull(impostazioni.interstitial);
        assertNull(Home.mInterstitialAd);

        // Each switch saves OK when turned on and NO when turned off, under the key at the same
        // index.
        int[] interruttori = {R.id.SWUtilizzaUltrasuoni, R.id.SWRegistraEventi, R.id.SWAvvisoSonoreINGV, R.id.SWForzaInglese};
        String[] chiavi = {"UtilizzaUltrasuoni", "SegnalazioneEvento", "INGV_Audio", "ForzaInglese"};
        boolean[] prima = new boolean[4];
        for (int i = 0; i < 4; i++) {
            ToggleButton sw = imp.findViewById(interruttori[i]);
            prima[i] = sw.isChecked();
            sw.performClick();
            assertEquals(prima[i] ? "NO" : "OK", Home.CaricaImpostazioni(chiavi[i]));
        }
        // Bar positions map to stored values: 4 saves 150 km and 20 saves 5000 km; moving the
        // distance bar also raises the event-count update flag.
        sposta(imp, R.id.seekBarDistanza, 4);
        assertEquals(150f, Home.CaricaImpostazioniFloat("DistanzaKm"), 0);
        assertTrue(Home.inAggiornamentoNTerr);
        sposta(imp, R.id.seekBarDistanza, 20);
        assertEquals(5000f, Home.CaricaImpostazioniFloat("DistanzaKm"), 0);
        // Magnitude position 7 saves 3.5 and sensitivity position 4 saves 4.
        sposta(imp, R.id.seekBarMagnitudo, 7);
        assertEquals(3.5f, Home.CaricaImpostazioniFloat("MagnitudoMinima"), 0);
        sposta(imp, R.id.seekBarSensibilita, 4);
        assertEquals(4f, Home.CaricaImpostazioniFloat("sensibilita"), 0);
        // touched without moving, a bar saves its own position
        sposta(imp, R.id.seekBarMagnitudo, 7);
        assertEquals(3.5f, Home.CaricaImpostazioniFloat("MagnitudoMinima"), 0);

        // Reopening with the same intent shows the saved values: every switch is flipped and the
        // labels show the last distance and magnitude.
        impostazioni riaperta = apri(impostazioni.class, richiesta);
        for (int i = 0; i < 4; i++) assertEquals(!prima[i], ((ToggleButton) riaperta.findViewById(interruttori[i])).isChecked());
        assertEquals("5000.0 Km", testo(riaperta, R.id.TWKm));
        assertEquals(">3.5", testo(riaperta, R.id.TWMagnitudo));

        int id = DataManager.getUtente().IDDISPOSITIVO;
        ToggleButton push = riaperta.findViewById(R.id.SWPushNotification);
        ToggleButton segnala = riaperta.findViewById(R.id.SWRegistraEventi);
        assertTrue(push.isChecked());
        // Reporting is switched off first so that its later check shows that re-enabling push
        // turns it back on.
        if (segnala.isChecked()) segnala.performClick();
        push.performClick();
        // Switching push off sets IsNotificheAttive to 0 both on the server's device record and in
        // the local user.
        aspetta(() -> server.dispositivo(id).IsNotificheAttive == 0 && DataManager.getUtente().IsNotificheAttive == 0);
        push.performClick();
        assertTrue(segnala.isChecked());
        assertEquals("OK", Home.CaricaImpostazioni("SegnalazioneEvento"));
        aspetta(() -> server.dispositivo(id).IsNotificheAttive == 1 && DataManager.getUtente().IsNotificheAttive == 1);
    }

    @Test
    public void eventiFiltratiPerDistanzaEMagnitudoDalPiuRecente() throws Exception {
        Home.contesto = ApplicationProvider.getApplicationContext();
        Home.latitudine = 41.9;
        Home.longitudine = 12.5;
        // Rome as the position, 275 km and magnitude 3 leave only Roma and Rieti among the served
        // quakes.
        Home.SalvaImpostazioniFloat("DistanzaKm", 275);
        Home.SalvaImpostazioniFloat("MagnitudoMinima", 3);
        int scaricati = Uty.nDownload;
        Uty.ScaricaDatiTerremotiDaServer(Home.contesto, 1, false);
        aspetta(() -> Uty.nDownload > scaricati);

        eventi lista = apri(eventi.class, null);
        View caricamento = lista.findViewById(R.id.RLCaricamento);
        aspetta(() -> caricamento.getVisibility() == View.GONE);
        LinearLayout righe = (LinearLayout) ((ScrollView) lista.findViewById(R.id.Contenitore)).getChildAt(0);
        // Tokyo is too far and Frosinone's 2.8 is below 3; the rows come newest first, Roma before
        // Rieti.
        assertEquals(2, righe.getChildCount());
        String[] magnitudini = {"4.5", "3.2"};
        for (int i = 0; i < 2; i++) assertEquals(magnitudini[i], ((TextView) ((LinearLayout) righe.getChildAt(i)).getChildAt(0)).getText().toString());

        // Tapping a row opens the map for that quake, marked as coming from the list.
        righe.getChildAt(0).performClick();
        avviata(lista, MappaOsm.class);
        assertTrue(MappaOsm.VistadaLista);
        assertEquals("Roma", MappaOsm.t.Paese);

        // A minimum of 7 leaves no quake: the loading panel stays visible and shows the empty
        // message.
        Home.SalvaImpostazioniFloat("MagnitudoMinima", 7);
        eventi vuota = apri(eventi.class, null);
        aspetta(() -> testo(vuota, R.id.TWTestoCentrale).equals("no events!"));
        assertEquals(View.VISIBLE, vuota.findViewById(R.id.RLCaricamento).getVisibility());

        // rotated while loading: the list is held, so both loaders run together
        Home.SalvaImpostazioniFloat("MagnitudoMinima", 3);
        // The held list must still yield exactly two rows on the recreated screen, each quake
        // once.
        Map<String, TerremotoClass> trattenuta = Collections.synchronizedMap(Uty.ListaTerremoti);
        Uty.ListaTerremoti = trattenuta;
        ActivityController<eventi> ruotata = Robolectric.buildActivity(eventi.class);
        synchronized (trattenuta) {
            ruotata.setup().recreate();
        }
        aspetta(() -> ruotata.get().findViewById(R.id.RLCaricamento).getVisibility() == View.GONE);
        assertEquals(2, ((LinearLayout) ((ScrollView) ruotata.get().findViewById(R.id.Contenitore)).getChildAt(0)).getChildCount());
    }

    @Test
    public void mappaDaHomeMostraLUltimoTerremoto() throws Exception {
        // With no last quake and no quake passed from a list, the map closes itself at once.
        assertTrue(apri(MappaOsm.class, null).isFinishing());

        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Home.latitudine = 41.9;
        Home.longitudine = 12.5;
        Home.isPosizioneGPSOK = true;
        Home home = apri(Home.class, LANCIO);
        // Home downloads the last quake on start; the map button is used only once it exists.
        aspetta(() -> Uty.UltimoTerremoto != null);
        home.findViewById(R.id.imgMappa).performClick();
        MappaOsm mappa = apri(MappaOsm.class, avviata(home, MappaOsm.class));

        ItemizedIconOverlay<?> marcatori = marcatori(mappa.findViewById(R.id.MappaGps));
        // The single marker sits on the last quake.
        assertEquals(1, marcatori.size());
        assertEquals(Uty.UltimoTerremoto.Latitudine, marcatori.getItem(0).getPoint().getLatitude(), 1e-9);
        assertEquals(Uty.UltimoTerremoto.Longitudine, marcatori.getItem(0).getPoint().getLongitude(), 1e-9);
        assertEquals("Roma 4.5", testo(mappa, R.id.TWDettagliBig));
        // The detail line includes the distance from the set position 41.9, 12.5 to Roma.
        assertTrue(testo(mappa, R.id.TWDettagliSmall2).contains("distance 6 Km"));
    }

    @Test
    public void stazioniMonitoraggioDelPaeseETutteDopoCinqueTocchi() throws Exception {
        // The device's country code must match the stations' code for them to be listed.
        DataManager.CountryCodeServer = "AU-NSW";
        registraStazione("AU-NSW", 2, -33.87, 151.21);
        registraStazione("AU-NSW", 2, -32.93, 151.78);
        registraStazione("AU-NSW", 0, -33.5, 151.0);
        registraStazione("IT", 2, 41.9, 12.5);
        Home home = apri(Home.class, LANCIO);
        aspetta(() -> Uty.ListaStazioniAttive != null && DataManager.getUtente().IDDISPOSITIVO > 0);
        // Of the four stations only the two AU-NSW ones with KmEntro 2 are listed: the KmEntro 0
        // one and the Italian one are left out.
        assertEquals(2, Uty.ListaStazioniAttive.size());

        home.findViewById(R.id.ButtGuidaWidget).performClick();
        StazioniMonitoraggio stazioni = apri(StazioniMonitoraggio.class, avviata(home, StazioniMonitoraggio.class));
        assertEquals(2, marcatori(stazioni.findViewById(R.id.MappaGps)).size());
        assertTrue(testo(stazioni, R.id.TWNStazioni).endsWith(" 2"));

        // Four taps on the wave image leave admin mode off and the fifth turns it on, after which
        // the list grows to three.
        View onda = home.findViewById(R.id.imgOnda);
        for (int i = 0; i < 4; i++) onda.performClick();
        assertFalse(Home.isAdmin);
        onda.performClick();
        assertTrue(Home.isAdmin);
        aspetta(() -> Uty.ListaStazioniAttive.size() == 3);
    }

    @Test
    public void videoTutorialSiChiudeConLaFreccia() {
        VideoTutorial video = apri(VideoTutorial.class, null);
        video.findViewById(R.id.imgBack).performClick();
        assertTrue(video.isFinishing());
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private static <T extends Activity> T apri(Class<T> classe, Intent intent) {
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    private static String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Drains the activity's queue of for-result intents, skipping other classes; what is read is
     * consumed, so a later call sees only later starts.
     */
    private static Intent avviata(Activity da, Class<?> classe) {
        for (ShadowActivity.IntentForResult a; (a = shadowOf(da).getNextStartedActivityForResult()) != null; )
            if (a.intent.getComponent() != null && a.intent.getComponent().getClassName().equals(classe.getName())) return a.intent;
        throw new AssertionError(classe.getName());
    }

    /**
     * Calls the listener's start and stop hooks around setProgress as a user's drag does, so code
     * that runs only in onStopTrackingTouch is reached.
     */
    private static void sposta(Activity a, int id, int progresso) {
        SeekBar barra = a.findViewById(id);
        SeekBar.OnSeekBarChangeListener l = shadowOf(barra).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(barra);
        barra.setProgress(progresso);
        l.onStopTrackingTouch(barra);
    }

    /**
     * Returns the first icon overlay on the map, which holds the markers, and fails when there is
     * none.
     */
    private static ItemizedIconOverlay<?> marcatori(MapView mappa) {
        for (Overlay o : mappa.getOverlays()) if (o instanceof ItemizedIconOverlay) return (ItemizedIconOverlay<?>) o;
        throw new AssertionError("no markers");
    }
}
