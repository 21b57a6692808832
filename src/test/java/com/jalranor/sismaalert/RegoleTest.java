/*
 * Checks the static helpers in Uty against fixed inputs and, for downloads, against the loopback
 * server that ProvaBase fills with quakes. The pure checks cover parsing, truncation, hashing,
 * positions, distance, attenuation and the sensor thresholds, whose results depend on the static
 * Uty.Stato. The download tests start ScaricaDatiTerremotiDaServer, which answers on another
 * thread, and poll with aspetta until Uty.nDownload grows or error logs appear. Because Uty, Home
 * and ServiceSensor keep their state in statics, the @After step restores the fields these tests
 * change that ProvaBase's setup leaves alone.
 */
package com.jalranor.sismaalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RegoleTest extends ProvaBase {

    @After
    public void azzeraStato() {
        Home.contesto = null;
        Uty.Stato = 1;
        Uty.Soglia = 0;
        ServiceSensor.sogliaTerremoto = 0;
        ServiceSensor.RipristinaValoriIniziali();
    }

    @Test
    public void conversioniEDate() {
        // Null, empty and non-numeric text all fall back to 0 instead of throwing, in every
        // converter.
        for (String cattivo : new String[]{null, "", "abc"}) {
            assertEquals(0, Uty.ConvertToint(cattivo));
            assertEquals(0, Uty.ConvertToDouble(cattivo), 0);
            assertEquals(0, Uty.ConvertToFloat(cattivo), 0);
            assertEquals(0, Uty.ConvertToDateUnixTime(cattivo));
        }
        // Surrounding spaces don't make the integer conversion fail.
        assertEquals(12, Uty.ConvertToint(" 12 "));
        long istante = Instant.parse("2026-12-17T10:20:30Z").toEpochMilli();
        // With true, the zone-less text gives the same instant as the UTC Instant parsed with Z
        // above.
        assertEquals(istante, Uty.ConvertToDate("2026-12-17T10:20:30", true).getTime());
        // Text in another layout gives the epoch rather than null.
        assertEquals(new Date(0), Uty.ConvertToDate("17/12/2026", true));
        // The Unix-time variant returns seconds, hence the division by 1000.
        assertEquals(istante / 1000, Uty.ConvertToDateUnixTime("2026-12-17T10:20:30"));

        // Truncation to two decimals goes toward zero: 1.239 gives 1.23 rather than the rounded
        // 1.24, -1.239 gives -1.23, and 2.999 stays 2.99.
        assertEquals(1.23, Uty.TruncateDouble(1.239), 0);
        assertEquals(-1.23, Uty.TruncateDouble(-1.239), 0);
        assertEquals(2.99, Uty.TruncateDouble(2.999), 0);

        // Lowercase hex digests of "abc"; for null both hashes return an empty string rather than
        // throwing.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Uty.md5("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Uty.sha256("abc"));
        assertEquals("", Uty.md5(null));
        assertEquals("", Uty.sha256(null));

        // Minutes since 2000-01-01 UTC are computed here independently; the delta of 1 covers a
        // minute boundary crossed between the two reads.
        long minuti = (System.currentTimeMillis() - Instant.parse("2000-01-01T00:00:00Z").toEpochMilli()) / 60000;
        assertEquals(minuti, Uty.getTotalMinuteFrom2000(), 1);
    }

    @Test
    public void posizioneEDistanza() {
        Context contesto = ApplicationProvider.getApplicationContext();
        // A position string is lat#lon#time, and a freshly composed one carries the current time
        // as its third field.
        String adesso = Uty.ComponiDatiPosizione("41.9", "12.5");
        assertTrue(adesso.startsWith("41.9#12.5#"));
        // The candidate stamped now wins over those stamped 1000 and 2000.
        Location l = Uty.getUltimaLocationValida("45.46#9.19#1000", adesso, "40.85#14.27#2000");
        assertEquals(41.9, l.getLatitude(), 0);
        assertEquals(12.5, l.getLongitude(), 0);
        // Candidates with non-numeric coordinates or with no third field are skipped even when
        // stamped later, leaving Milan.
        l = Uty.getUltimaLocationValida("45.46#9.19#1000", "x#y#9999999999", "40.85#14.27");
        assertEquals(45.46, l.getLatitude(), 0);
        // When no candidate parses, the result is null.
        assertNull(Uty.getUltimaLocationValida(null, "", "a#b#c"));

        double milanoLat = 45.4642, milanoLon = 9.19;
        // With no saved position and Home's coordinates still at -1, the distance is reported as
        // -1.
        assertEquals(-1, Uty.distFromMyPos(milanoLat, milanoLon, contesto));
        impostazioni().edit().putString("UltimaPosizioneValida", "41.9028#12.4964").commit();
        // Milan to Rome is about 477 km; the delta of 2 absorbs the rounding of the distance
        // formula.
        assertEquals(477, Uty.distFromMyPos(milanoLat, milanoLon, contesto), 2);
        impostazioni().edit().putString("UltimaPosizioneValida", milanoLat + "#" + milanoLon).commit();
        // Once Home holds Rome while the saved position is now Milan itself, the distance is still
        // 477 and not 0, so Home's coordinates take precedence.
        Home.latitudine = 41.9028;
        Home.longitudine = 12.4964;
        assertEquals(477, Uty.distFromMyPos(milanoLat, milanoLon, contesto), 2);
    }

    @Test
    public void magnitudoPercepitaCalaConLaDistanza() {
        // A zero or negative distance leaves the magnitude unchanged.
        assertEquals(5.0, Uty.CalcolaMagnitudoAttenuata(5.0, 0), 0);
        assertEquals(5.0, Uty.CalcolaMagnitudoAttenuata(5.0, -3), 0);
        double prima = 5.0;
        // Over growing distances the value never rises, never drops below 0 and is always rounded
        // to one decimal.
        for (int km : new int[]{1, 10, 50, 100, 500, 1000, 5000, 20000}) {
            double m = Uty.CalcolaMagnitudoAttenuata(5.0, km);
            assertTrue(km + " km", m <= prima && m >= 0);
            assertEquals(Math.round(m * 10) / 10.0, m, 1e-9);
            prima = m;
        }
        assertTrue(Uty.CalcolaMagnitudoAttenuata(5.0, 100) < Uty.CalcolaMagnitudoAttenuata(5.0, 10));
        assertEquals(0, Uty.CalcolaMagnitudoAttenuata(5.0, 20000), 0);
    }

    @Test
    public void ultimoTerremotoSoloConSetteCampi() {
        // The saved last quake is seven #-separated fields; the fourth is not checked against any
        // member.
        TerremotoClass t = Uty.CaricaUltimoTerremoto("4.5#2026-12-17T10:20:30#Roma#6#10#41.95#12.55");
        assertEquals(4.5f, t.Magnitudo, 0);
        assertEquals("2026-12-17T10:20:30", t.DataOra);
        assertEquals("Roma", t.Paese);
        assertEquals(10, t.Profondita);
        assertEquals(41.95, t.Latitudine, 0);
        assertEquals(12.55, t.Longitudine, 0);
        // Six or eight fields both give null, so the count must be exactly seven.
        assertNull(Uty.CaricaUltimoTerremoto("4.5#2026-12-17T10:20:30#Roma#6#10#41.95"));
        assertNull(Uty.CaricaUltimoTerremoto("4.5#2026-12-17T10:20:30#Roma#6#10#41.95#12.55#0"));
        assertNull(Uty.CaricaUltimoTerremoto(null));
    }

    @Test
    public void sogliePerStatoDelSensore() {
        Uty.Soglia = 0;
        Uty.Stato = 1;
        // In state 1 the call returns 0 and adds each vector length to SogliaTerraNorm_temp:
        // |(3,4,0)| = 5 and |(0,6,8)| = 10 make 15 over 2 samples.
        assertEquals(0, Uty.CalcolaScossa(3, 4, 0), 0);
        assertEquals(0, Uty.CalcolaScossa(0, 6, 8), 0);
        assertEquals(15, Uty.SogliaTerraNorm_temp, 1e-6);
        assertEquals(2, Uty.SogliaTerraNorm_n);
        // The average is set by hand to 15 / 2 = 7.5 and the counter zeroed; the next sample then
        // restarts the sum at 4 rather than 19.
        Uty.SogliaTerraNorm = Uty.SogliaTerraNorm_temp / Uty.SogliaTerraNorm_n;
        Uty.SogliaTerraNorm_n = 0;
        Uty.CalcolaScossa(0, 0, 4);
        assertEquals(4, Uty.SogliaTerraNorm_temp, 1e-6);
        assertEquals(1, Uty.SogliaTerraNorm_n);

        // In state 2 the call returns 0; with the 7.5 average the three samples lie 0.5, 1 and
        // 0.25 away, and both thresholds are expected to end at 1, the largest.
        Uty.Stato = 2;
        assertEquals(0, Uty.CalcolaScossa(0, 0, 8), 0);
        Uty.CalcolaScossa(0, 0, 6.5f);
        Uty.CalcolaScossa(0, 0, 7.75f);
        assertEquals(1, Uty.Soglia, 1e-6);
        assertEquals(1, Uty.Soglia_Acc, 1e-6);

        // In state 3 a sample 1.5 from the average gives 0 while one 2.5 away returns 2.5; raising
        // AggiustamentoInCorso to 1 makes the same sample give 0.
        Uty.Stato = 3;
        ServiceSensor.sogliaTerremoto = 0.5f;
        ServiceSensor.AggiustamentoInCorso = 0.25f;
        assertEquals(0, Uty.CalcolaScossa(0, 0, 9), 0);
        assertEquals(2.5, Uty.CalcolaScossa(0, 0, 10), 1e-6);
        ServiceSensor.AggiustamentoInCorso = 1;
        assertEquals(0, Uty.CalcolaScossa(0, 0, 10), 0);

        // State 0 returns 0 and leaves both the threshold and the running sum as they were.
        Uty.Stato = 0;
        assertEquals(0, Uty.CalcolaScossa(0, 0, 100), 0);
        assertEquals(1, Uty.Soglia, 1e-6);
        assertEquals(4, Uty.SogliaTerraNorm_temp, 1e-6);
    }

    @Test
    public void scaricamentoTieneIlPiuRecenteEntroDistanzaEMagnitudo() throws Exception {
        Context contesto = preparaScaricamento();
        int prima = Uty.nDownload;
        // The call returns at once and works on another thread, so a growing nDownload marks the
        // end of the download.
        Uty.ScaricaDatiTerremotiDaServer(contesto, 2, false);
        aspetta(() -> Uty.nDownload > prima);
        TerremotoClass ultimo = Uty.UltimoTerremoto;
        assertEquals("Roma", ultimo.Paese);
        // The stored form is the seven-field string that CaricaUltimoTerremoto reads back.
        assertEquals("4.5#" + ultimo.DataOra + "#Roma#6#10#41.95#12.55", Home.CaricaImpostazioni("UltimoTerremoto"));
        assertEquals(ultimo.DataOra, Home.CaricaImpostazioni("DataUltimoEvento"));
        // Only Roma and Rieti are within the distance, the magnitude and seven days; Frosinone at
        // ten days is out.
        assertEquals("2", Home.CaricaImpostazioni("NTerremoti7gg"));
        assertTrue(ServiceSensor.AvvisoNuovoTerremotoINGV);
        // All five served quakes are stored whatever the filters, each keyed by its own DataOra.
        assertEquals(5, Uty.ListaTerremoti.size());
        for (Map.Entry<String, TerremotoClass> e : Uty.ListaTerremoti.entrySet())
            assertEquals(e.getKey(), e.getValue().DataOra);

        // A second download of the same data finds nothing newer, so the new-quake flag stays
        // false.
        ServiceSensor.AvvisoNuovoTerremotoINGV = false;
        int scaricati = Uty.nDownload;
        Uty.ScaricaDatiTerremotiDaServer(contesto, 2, false);
        aspetta(() -> Uty.nDownload > scaricati);
        assertFalse(ServiceSensor.AvvisoNuovoTerremotoINGV);
    }

    @Test
    public void scaricamentoSoloUltimoOSenzaServerNonToccaLaLista() throws Exception {
        Context contesto = preparaScaricamento();
        Map<String, TerremotoClass> lista = new HashMap<>();
        Uty.ListaTerremoti = lista;
        int prima = Uty.nDownload;
        // With the last argument true only the last quake is updated; the list object is neither
        // replaced nor filled.
        Uty.ScaricaDatiTerremotiDaServer(contesto, 2, true);
        aspetta(() -> Uty.nDownload > prima);
        assertSame(lista, Uty.ListaTerremoti);
        assertTrue(lista.isEmpty());
        assertEquals("Roma", Uty.UltimoTerremoto.Paese);

        Map<String, ?> salvate = impostazioni().getAll();
        int scaricati = Uty.nDownload;
        ServiceSensor.AvvisoNuovoTerremotoINGV = false;
        // The socket is closed before the download, so its port has nothing listening and the
        // connection is refused.
        try (ServerSocket libera = new ServerSocket(0)) {
            WebService.PathUrlServer = "http://127.0.0.1:" + libera.getLocalPort();
        }
        // A failed download doesn't raise nDownload, so the wait is on two more error logs under
        // tag Uty instead.
        int errori = ShadowLog.getLogsForTag("Uty").size();
        Uty.ScaricaDatiTerremotiDaServer(contesto, 2, false);
        aspetta(() -> ShadowLog.getLogsForTag("Uty").size() >= errori + 2);
        // The failed download leaves settings, list, counter and flag as they were.
        assertEquals(salvate, impostazioni().getAll());
        assertSame(lista, Uty.ListaTerremoti);
        assertEquals(scaricati, Uty.nDownload);
        assertFalse(ServiceSensor.AvvisoNuovoTerremotoINGV);
    }

    /** Device in Rome, 275 km, magnitude 2.5: Ostia (newest, 2.0), Tokyo (far) and Frosinone (10 days) don't count. */
    private Context preparaScaricamento() throws Exception {
        scriviTerremoti(terremoto(2.0f, 1, "Ostia", 5, 41.73, 12.28));
        Context contesto = ApplicationProvider.getApplicationContext();
        Home.contesto = contesto;
        Home.latitudine = 41.9;
        Home.longitudine = 12.5;
        Home.SalvaImpostazioniFloat("DistanzaKm", 275);
        Home.SalvaImpostazioniFloat("MagnitudoMinima", 2.5f);
        return contesto;
    }
}
