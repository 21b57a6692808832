/*
 * Static state shared by activities, services and the sensor code: the last quake, the quake map,
 * stations, felt events and the sensor thresholds, with no locking. The conversion helpers never
 * throw: they return 0 or the epoch. ScaricaDatiTerremotiDaServer fetches on a new thread, then
 * ElaboraTerremoti filters by the saved distance and magnitude, writes settings, and updates
 * UltimoTerremoto, ListaTerremoti and nDownload. CalcolaScossa uses Stato to decide whether a
 * reading feeds the resting average, the noise level or an alarm.
 */
package com.jalranor.sismaalert;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Shared state and helpers. Settings go through the Context each caller passes (WidgetSisma's
 * helpers), in the same "SETTINGS" preferences as the rest of the app.
 */
public class Uty {

    /**
     * The newest quake that passed the filters in a download. It stays null until one passes, and
     * a later download with none passing keeps the old one.
     */
    public static TerremotoClass UltimoTerremoto;
    /**
     * Keyed by DataOra, so the reverse string order of eventi lists the newest first.
     */
    public static Map<String, TerremotoClass> ListaTerremoti = new HashMap<String, TerremotoClass>();
    /**
     * Assigned outside this class. Readers treat null as no stations.
     */
    public static List<UtenteServer> ListaStazioniAttive;
    /**
     * Shakes felt by this device (Alarm), newest first, as rows for CustomListViewAdapter.
     */
    public static List<terremoto> ListaEventiRilevati = new ArrayList<terremoto>();
    public static int NUtentiOnline = 0;
    /**
     * Rises by one only after a download has been fully processed. A failed fetch or parse leaves
     * it unchanged.
     */
    public static int nDownload = 0;
    public static boolean isDebugWriteToServer = false;

    //STATO SENSORE: 1 attesa, 2 calibrazione, 3 monitoraggio, 0 spento
    public static int Stato = 1;
    /**
     * Largest deviation seen in Stato 2. It only ever grows.
     */
    public static float Soglia = 0;
    public static float Soglia_Acc = 0;
    /**
     * Resting acceleration magnitude that CalcolaScossa subtracts from each reading. This class
     * only reads it.
     */
    public static float SogliaTerraNorm = 0;
    public static float SogliaTerraNorm_temp = 0;
    public static int SogliaTerraNorm_n = 0;
    public static float mAccelNativa = 0;

    /**
     * Fixed-width and zero-padded, so comparing two DataOra strings of the same zone as text gives
     * the same order as comparing their times.
     */
    private static final String FORMATO_DATAORA = "yyyy-MM-dd'T'HH:mm:ss";
    private static final int LUNGHEZZA_MAX_LOG = 2000;

    //region CONVERSIONI
    public static int ConvertToint(String valore) {
        try {
            // trim absorbs padding, so " 12 " gives 12. A null input throws inside the try and
            // gives 0, as "abc" does.
            return Integer.parseInt(valore.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static double ConvertToDouble(String valore) {
        try {
            return Double.parseDouble(valore.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float ConvertToFloat(String valore) {
        try {
            return Float.parseFloat(valore.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses a DataOra; an unreadable one gives the epoch, which callers treat as missing.
     */
    public static Date ConvertToDate(String dataOra, boolean utc) {
        try {
            // A new formatter on each call, because SimpleDateFormat is not thread-safe and this
            // runs on download threads too. Locale.US keeps digit parsing fixed.
            SimpleDateFormat formato = new SimpleDateFormat(FORMATO_DATAORA, Locale.US);
            // With utc false, the text is read in the device's default time zone.
            if (utc) formato.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formato.parse(dataOra);
        } catch (Exception e) {
            return new Date(0);
        }
    }

    public static long ConvertToDateUnixTime(String dataOra) {
        if (dataOra == null || dataOra.length() == 0) return 0;
        // Milliseconds to seconds: "1970-01-01T00:01:40" gives 100. Unparsable text gives the
        // epoch and so 0, the same as the empty case.
        return ConvertToDate(dataOra, true).getTime() / 1000;
    }

    public static double TruncateDouble(double valore) {
        // RoundingMode.DOWN truncates toward zero: 12.349 becomes 12.34 and -12.349 becomes
        // -12.34. BigDecimal.valueOf starts from Double.toString, so 0.29 stays 0.29.
        return BigDecimal.valueOf(valore).setScale(2, RoundingMode.DOWN).doubleValue();
    }

    public static long GetUnixTime() {
        return System.currentTimeMillis() / 1000;
    }

    public static long GetUnixTimeMillisec() {
        return System.currentTimeMillis();
    }

    public static long getTotalMinuteFrom2000() {
        // 946684800000 ms is 2000-01-01 00:00 UTC
        return (System.currentTimeMillis() - 946684800000L) / 60000;
    }

    public static String md5(String testo) {
        return hash("MD5", testo);
    }

    public static String sha256(String testo) {
        return hash("SHA-256", testo);
    }

    private static String hash(String algoritmo, String testo) {
        if (testo == null) return "";
        try {
            // UTF-8 bytes make non-ASCII text hash the same on every device.
            byte[] digest = MessageDigest.getInstance(algoritmo).digest(testo.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte, with negative bytes printed unsigned (-1 becomes
            // "ff"). MD5 yields 32 characters and SHA-256 yields 64.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // An unavailable algorithm or encoding gives "", the same result as a null input.
            return "";
        }
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
    //endregion

    //region POSIZIONE
    public static String ComponiDatiPosizione(String lat, String lon) {
        // ("45.0", "9.0") becomes "45.0#9.0#" plus the current Unix second. The inputs are not
        // checked.
        return lat + "#" + lon + "#" + GetUnixTime();
    }

    /**
     * Each position is "lat#lon#unixTime"; the newest readable one wins, null when none is.
     */
    public static Location getUltimaLocationValida(String posizioneService, String posizione, String posizioneGeoCode) {
        Location migliore = null;
        // Entries count equally. With equal times the earlier one in this order stays, because the
        // comparison is strict.
        for (String dati : new String[]{posizioneService, posizione, posizioneGeoCode}) {
            if (dati == null) continue;
            String[] campi = dati.split("#");
            // Fewer than three fields skips the entry. Fields past the third are ignored.
            if (campi.length < 3) continue;
            try {
                Location l = new Location("SETTINGS");
                l.setLatitude(Double.parseDouble(campi[0]));
                l.setLongitude(Double.parseDouble(campi[1]));
                // The stored seconds become the milliseconds that Location expects.
                l.setTime(Long.parseLong(campi[2]) * 1000);
                if (migliore == null || l.getTime() > migliore.getTime()) migliore = l;
            } catch (NumberFormatException e) {
            }
        }
        return migliore;
    }

    /**
     * Whole km on the great circle from the device, -1 when no position is known.
     */
    public static int distFromMyPos(double lat, double lon, Context contesto) {
        // The pair (-1, -1) means Home has no position. Then the saved "lat#lon" is used, and
        // anything unreadable there, including a missing second field, gives -1.
        double miaLat = Home.latitudine;
        double miaLon = Home.longitudine;
        if (miaLat == -1 && miaLon == -1) {
            String[] salvata = WidgetSisma.CaricaImpostazioni(contesto, "UltimaPosizioneValida").split("#");
            try {
                miaLat = Double.parseDouble(salvata[0]);
                miaLon = Double.parseDouble(salvata[1]);
            } catch (Exception e) {
                return -1;
            }
        }
        double dLat = Math.toRadians(lat - miaLat);
        double dLon = Math.toRadians(lon - miaLon);
        // Haversine with an Earth radius of 6371 km. From 41.9,12.5 to 41.95,12.55: 5.56 km north
        // and 4.14 km east, about 6.93 km in all.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(miaLat)) * Math.cos(Math.toRadians(lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The cast truncates, so 6.93 becomes 6.
        return (int) (6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    /**
     * The magnitude felt km away, to one decimal: it loses 2 for each tenfold of (km + 10) / 10.
     */
    public static double CalcolaMagnitudoAttenuata(double magnitudo, int km) {
        // 0 and the -1 "no position" value both return the magnitude unchanged.
        if (km <= 0) return magnitudo;
        // M4.5 at 6 km: (6 + 10) / 10 = 1.6, log10 of 1.6 is 0.204, times 2 is 0.408, which leaves
        // 4.092. At 90 km the factor is 10, so exactly 2 is lost.
        double attenuata = magnitudo - 2 * Math.log10((km + 10) / 10.0);
        // Rounded to one decimal (4.092 becomes 4.1) and floored at 0, so a weak, far quake never
        // goes negative.
        return Math.max(0, Math.round(attenuata * 10) / 10.0);
    }
    //endregion

    //region TERREMOTI
    /**
     * Magnitudo#DataOra#Paese#Distanza#Profondita#Latitudine#Longitudine, null unless 7 fields.
     */
    public static TerremotoClass CaricaUltimoTerremoto(String datiTerremoto) {
        if (datiTerremoto == null) return null;
        String[] campi = datiTerremoto.split("#");
        // split drops trailing empty strings, so an empty last field leaves fewer than 7 parts and
        // gives null. Field 3, the stored distance, is not read back.
        if (campi.length != 7) return null;
        TerremotoClass t = new TerremotoClass();
        t.Magnitudo = ConvertToFloat(campi[0]);
        t.DataOra = campi[1];
        t.Paese = campi[2];
        t.Profondita = ConvertToint(campi[4]);
        t.Latitudine = ConvertToDouble(campi[5]);
        t.Longitudine = ConvertToDouble(campi[6]);
        return t;
    }

    /**
     * Downloads the server's last quakes on its own thread, then keeps the newest one within
     * the "DistanzaKm" and "MagnitudoMinima" settings and how many of those came in 7 days.
     */
    public static void ScaricaDatiTerremotiDaServer(final Context contesto, final int tentativi, final boolean soloUltimo) {
        // Returns at once. Callers that need the result must wait: ServiceBackgroundNew waits a
        // fixed time, and the tests poll nDownload.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String risposta = null;
                // Stops at the first answer. With tentativi at 0 or below no request is made and
                // the thread ends.
                for (int i = 0; i < tentativi && risposta == null; i++) {
                    try {
                        HttpClient httpClient = new DefaultHttpClient();
                        // The current second is added, so the URL changes on every request.
                        String Url = WebService.PathUrlServer + "/api/Terremoti/UltimiTerremoti?IDUTENTE=" + WidgetSisma.CaricaImpostazioni(contesto, "UTENTE_IDDISPOSITIVO")
                                + "&ApiKey=" + WidgetSisma.CaricaImpostazioni(contesto, "UTENTE_ApiKey") + "&t=" + GetUnixTime();
                        // BasicResponseHandler throws for HTTP statuses of 300 and above. That
                        // counts as a failed attempt and the next try runs.
                        risposta = httpClient.execute(new HttpGet(Url), new BasicResponseHandler());
                    } catch (Exception e) {
                        Log.e("Uty", "ScaricaDatiTerremotiDaServer: " + e);
                    }
                }
                // When every attempt fails, nothing changes: no settings, no lists, no nDownload
                // increase.
                if (risposta == null) return;
                try {
                    // Expects an object with a "ListaTerremoti" array. If the key is missing, Gson
                    // gives null, the loop in ElaboraTerremoti then throws, and the catch below
                    // logs it without updating anything.
                    TerremotoClass[] terremoti = new Gson().fromJson(JsonParser.parseString(risposta).getAsJsonObject().get("ListaTerremoti"), TerremotoClass[].class);
                    ElaboraTerremoti(contesto, terremoti, soloUltimo);
                } catch (Exception e) {
                    Log.e("Uty", "ScaricaDatiTerremotiDaServer: " + e);
                }
            }
        }).start();
    }

    private static void ElaboraTerremoti(Context contesto, TerremotoClass[] terremoti, boolean soloUltimo) {
        float distanzaKm = WidgetSisma.CaricaImpostazioniFloat(contesto, "DistanzaKm");
        float magnitudoMinima = WidgetSisma.CaricaImpostazioniFloat(contesto, "MagnitudoMinima");
        // 7 * 24 * 3600 = 604800 seconds before now.
        long settimanaFa = GetUnixTime() - 7 * 24 * 3600;
        Map<String, TerremotoClass> lista = new HashMap<String, TerremotoClass>();
        TerremotoClass ultimo = null;
        int kmUltimo = -1;
        int nSettimana = 0;
        for (TerremotoClass t : terremoti) {
            if (t == null || t.DataOra == null) continue;
            // Every quake enters the map before filtering, so rejected ones are listed too. A
            // repeated DataOra keeps the last one.
            lista.put(t.DataOra, t);
            // With no known position, km is -1. Then the distance test below passes for any
            // non-negative DistanzaKm.
            int km = distFromMyPos(t.Latitudine, t.Longitudine, contesto);
            // With DistanzaKm 275 and MagnitudoMinima 1, an M0.8 quake and one 500 km away are
            // both skipped here.
            if (t.Magnitudo < magnitudoMinima || km > distanzaKm) continue;
            if (ConvertToDateUnixTime(t.DataOra) >= settimanaFa) nSettimana++;
            // Text comparison works because of the fixed DataOra format. When DataOra values tie,
            // the first one seen stays.
            if (ultimo == null || t.DataOra.compareTo(ultimo.DataOra) > 0) {
                ultimo = t;
                kmUltimo = km;
            }
        }
        if (ultimo != null) {
            // When the newest differs from the stored DataUltimoEvento, ServiceSensor's flag is
            // raised. A missing stored value also counts as different.
            if (!ultimo.DataOra.equals(WidgetSisma.CaricaImpostazioni(contesto, "DataUltimoEvento")))
                ServiceSensor.AvvisoNuovoTerremotoINGV = true;
            // Written in the seven-field form CaricaUltimoTerremoto reads, with the freshly
            // computed distance as the fourth field.
            WidgetSisma.SalvaImpostazioni(contesto, "UltimoTerremoto", ultimo.Magnitudo + "#" + ultimo.DataOra + "#" + ultimo.Paese + "#" + kmUltimo
                    + "#" + ultimo.Profondita + "#" + ultimo.Latitudine + "#" + ultimo.Longitudine);
            WidgetSisma.SalvaImpostazioni(contesto, "DataUltimoEvento", ultimo.DataOra);
            UltimoTerremoto = ultimo;
        }
        // Saved even when nothing qualifies, so the count can drop to 0.
        WidgetSisma.SalvaImpostazioni(contesto, "NTerremoti7gg", nSettimana + "");
        // A full download replaces the map outright rather than merging. soloUltimo keeps the
        // earlier map.
        if (!soloUltimo) ListaTerremoti = lista;
        Home.inAggiornamentoNTerr = false;
        // Incremented last, so anyone polling it sees the settings and statics already written.
        nDownload++;
    }
    //endregion

    //region UTENTE E LOG
    public static void RegistraUtente(String token) {
        Utente utente = DataManager.getUtente();
        utente.KeyNotifiche = token;
        utente.IsNotificheAttive = 1;
        // The device position is copied only when Home knows one. Otherwise the user's existing
        // Lat and Lon are sent as they are.
        if (!(Home.latitudine == -1 && Home.longitudine == -1)) {
            utente.Lat = Home.latitudine;
            utente.Lon = Home.longitudine;
        }
        WebService.RegistraUtente(utente);
    }

    /**
     * Logs the text and keeps it, dated, at the top of the "Log" setting that Home shows.
     */
    public static void ScriviLog(String testo, Context contesto) {
        Log.i("SismaAlert", testo);
        if (contesto == null) return;
        // The newest line goes first, stamped in device-local day-month and time, ahead of the
        // stored text.
        String log = new SimpleDateFormat("dd-MM HH:mm:ss", Locale.US).format(new Date()) + " " + testo + "\n" + WidgetSisma.CaricaImpostazioni(contesto, "Log");
        // Cutting from the end keeps the newest 2000 characters, so the oldest line may be cut
        // mid-way.
        if (log.length() > LUNGHEZZA_MAX_LOG) log = log.substring(0, LUNGHEZZA_MAX_LOG);
        WidgetSisma.SalvaImpostazioni(contesto, "Log", log);
    }

    /**
     * A shake felt by this device: a row for the list of events, and a log line.
     */
    public static void RegistraEvento(String dataOra, float potenza, long durataMs) {
        terremoto evento = new terremoto();
        evento.DataOra = dataOra;
        evento.Potenza = potenza + "";
        evento.Durata = durataMs + "";
        // Inserted at index 0 to keep the newest first.
        ListaEventiRilevati.add(0, evento);
        // If Alarm.c is null, ScriviLog writes only to logcat and keeps no setting.
        ScriviLog("EVENTO RILEVATO " + dataOra + " potenza=" + potenza + " durata=" + durataMs + "ms", Alarm.c);
    }
    //endregion

    //region SENSORE
    /**
     * Stato 1 sums the resting acceleration, Stato 2 keeps the largest deviation from it as the
     * background noise, Stato 3 gives the deviation that exceeds the threshold, else 0.
     */
    public static float CalcolaScossa(float x, float y, float z) {
        // Vector length: a reading of (0, 0, 9.81) gives 9.81.
        mAccelNativa = (float) Math.sqrt(x * x + y * y + z * z);
        float scarto = Math.abs(mAccelNativa - SogliaTerraNorm);
        if (Stato == 1) {
            // a new wait starts a new average
            if (SogliaTerraNorm_n == 0) SogliaTerraNorm_temp = 0;
            // Only the sum and count build up here. The average is not formed in this method.
            SogliaTerraNorm_temp += mAccelNativa;
            SogliaTerraNorm_n++;
        } else if (Stato == 2) {
            if (scarto > Soglia) Soglia = scarto;
            Soglia_Acc = Soglia;
        } else if (Stato == 3 && scarto > ServiceSensor.sogliaTerremoto + Soglia_Acc + ServiceSensor.AggiustamentoInCorso) {
            return scarto;
        }
        return 0;
    }
    //endregion
}
