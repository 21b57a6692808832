/*
 * Tests the network calls against the fake server that ProvaBase provides as server, and the
 * stored user in DataManager. The calls run asynchronously and write their results into static
 * fields of Uty and DataManager. Each test clears the field it checks, or checks for a change,
 * before waiting on it. Home.contesto is set before each test, because the calls read the context
 * from it.
 */
package com.jalranor.sismaalert;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import sismaserver.ServerSisma;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest extends ProvaBase {

    private Context contesto;

    @Before
    public void impostaContesto() {
        contesto = ApplicationProvider.getApplicationContext();
        Home.contesto = contesto;
    }

    @After
    public void azzeraContesto() {
        Home.contesto = null;
    }

    @Test
    public void contaEdElencaLeStazioniDelPaese() throws Exception {
        ServerSisma.Dispositivo it1 = registra("IT"), it2 = registra("IT"), fr = registra("FR");
        // Only it1 and fr go online; it2 stays registered but inactive.
        WebService.AggiornaUtente(utente(it1), true);
        WebService.AggiornaUtente(utente(fr), true);
        aspetta(() -> server.dispositivo(it1.IDDISPOSITIVO).isAttivo() && server.dispositivo(fr.IDDISPOSITIVO).isAttivo());
        Utente io = utente(it2);

        WebService.getNUtentiOnline(io, contesto);
        aspetta(() -> Uty.NUtentiOnline != 0);
        // it2 asks about its own country, IT, and only it1 is online there.
        assertEquals(1, Uty.NUtentiOnline);
        WebService.getNUtentiTotali(io, contesto);
        // Both calls write into Uty.NUtentiOnline, so this wait watches for the value to leave 1.
        // The total for IT, 2, counts it1 and it2.
        aspetta(() -> Uty.NUtentiOnline != 1);
        assertEquals(2, Uty.NUtentiOnline);

        WebService.getListaStazioniAttive(io, contesto);
        aspetta(() -> Uty.ListaStazioniAttive != null);
        assertEquals(1, Uty.ListaStazioniAttive.size());
        assertEquals(it1.IDDISPOSITIVO, Uty.ListaStazioniAttive.get(0).IDDISPOSITIVO);
        // Cleared so the wait sees the next list arrive, not this one.
        Uty.ListaStazioniAttive = null;
        WebService.getListaStazioniAttiveTutte(io, contesto);
        aspetta(() -> Uty.ListaStazioniAttive != null);
        // The "all" list adds the inactive it2 to it1.
        assertEquals(2, Uty.ListaStazioniAttive.size());
    }

    @Test
    public void paeseDalGeoIpConRegioneSoloPerUsAuRu() throws Exception {
        // Each case gives the geo-IP country, the region and the expected code. Only US, AU and RU
        // get the region appended with a dash.
        String[][] casi = {{"IT", "LAZ", "IT"}, {"US", "CA", "US-CA"}, {"AU", "VIC", "AU-VIC"}, {"RU", "MOW", "RU-MOW"}};
        for (String[] caso : casi) {
            server.impostaGeoIp(caso[0], caso[1]);
            // Emptied so the wait sees this round's answer rather than the last one.
            DataManager.CountryCodeServer = "";
            WebService.getCountryCodeUtente(contesto);
            aspetta(() -> !DataManager.CountryCodeServer.isEmpty());
            assertEquals(caso[2], DataManager.CountryCodeServer);
        }
    }

    @Test
    public void logScrittoSulServer() throws Exception {
        ServerSisma.Dispositivo d = registra("IT");
        WebService.ScriviLogSuServer(utente(d), "testo");
        aspetta(() -> server.logs().size() == 1);
        assertEquals(d.IDDISPOSITIVO, server.logs().get(0).idDispositivo);
        assertEquals("testo", server.logs().get(0).testo);
    }

    @Test
    public void segnalazioneSoapRegistrataDalServer() throws Exception {
        // The blocking SOAP call returns the server's reply and records the report with the SOAP
        // source.
        assertEquals("OK:dati", new WebServiceOld().InviaSegnalazioneTerremoto("dati"));
        assertEquals(1, server.segnalazioni().size());
        assertEquals(ServerSisma.Segnalazione.SOAP, server.segnalazioni().get(0).fonte);
        assertEquals("dati", server.segnalazioni().get(0).dati);

        // The threaded variant returns at once, so the test waits for the second report.
        new WebServiceOld().AvviaThreadSegnalazioneNuovoTerremoto("altri");
        aspetta(() -> server.segnalazioni().size() == 2);
        assertEquals("altri", server.segnalazioni().get(1).dati);
    }

    @Test
    public void utenteSalvatoNonPerdeChiaviEPaeseInOrdine() {
        DataManager.CountryCodeServer = "FR";
        Utente u = new Utente();
        u.IDDISPOSITIVO = 7;
        u.ApiKey = "chiave";
        u.KeyNotifiche = "token";
        u.IsNotificheAttive = 1;
        u.Lat = 41.9;
        u.Lon = 12.5;
        u.BitArray = 3;
        u.KmEntro = 1;
        u.DataUltimoUpdate = "2026-12-17T08:00:00";
        // u has no country of its own, so the saved CountryCode comes from CountryCodeServer,
        // which is FR at save time.
        DataManager.SalvaUtente(u);
        Utente letto = DataManager.getUtente();
        assertEquals(7, letto.IDDISPOSITIVO);
        assertEquals("chiave", letto.ApiKey);
        assertEquals("token", letto.KeyNotifiche);
        assertEquals(1, letto.IsNotificheAttive);
        assertEquals(41.9, letto.Lat, 0);
        assertEquals(12.5, letto.Lon, 0);
        assertEquals(3, letto.BitArray);
        assertEquals(1, letto.KmEntro);
        assertEquals("2026-12-17T08:00:00", letto.DataUltimoUpdate);
        assertEquals("FR", letto.CountryCode);

        // A blank user keeps the stored ID, key and token, but IsNotificheAttive drops back to 0.
        DataManager.SalvaUtente(new Utente());
        letto = DataManager.getUtente();
        assertEquals(7, letto.IDDISPOSITIVO);
        assertEquals("chiave", letto.ApiKey);
        assertEquals("token", letto.KeyNotifiche);
        assertEquals(0, letto.IsNotificheAttive);

        // getCountryCode prefers a non-empty server code, then the saved UTENTE_CountryCode, and
        // otherwise the default locale's country.
        DataManager.CountryCodeServer = "DE";
        assertEquals("DE", DataManager.getCountryCode());
        DataManager.CountryCodeServer = "";
        assertEquals("FR", DataManager.getCountryCode());
        impostazioni().edit().remove("UTENTE_CountryCode").commit();
        assertEquals(Locale.getDefault().getCountry(), DataManager.getCountryCode());
    }

    private ServerSisma.Dispositivo registra(String paese) throws Exception {
        int n = server.dispositivi().size();
        Utente u = new Utente();
        u.CountryCode = paese;
        WebService.RegistraUtente(u);
        aspetta(() -> server.dispositivi().size() == n + 1);
        // The fake server numbers devices from 1 in order of registration, so the new one is n +
        // 1.
        ServerSisma.Dispositivo d = server.dispositivo(n + 1);
        assertEquals(paese, d.CountryCode);
        return d;
    }

    private static Utente utente(ServerSisma.Dispositivo d) {
        Utente u = new Utente();
        // Copies only what the calls need to identify the device: its ID, API key and country.
        u.IDDISPOSITIVO = d.IDDISPOSITIVO;
        u.ApiKey = d.ApiKey;
        u.CountryCode = d.CountryCode;
        return u;
    }
}
