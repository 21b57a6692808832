/*
 * Calls the earthquake server's REST API and a geo-IP lookup with Apache HttpClient. Each public
 * method starts a new thread that calls its private ...WS counterpart. The thread then stores the
 * result in a static field (Uty.NUtentiOnline, Uty.ListaStazioniAttive,
 * DataManager.CountryCodeServer) or saves the returned Utente through DataManager. Callers get
 * nothing back and must read those fields once the thread has finished. The private methods build
 * each URL from PathUrlServer plus the device id and ApiKey as query parameters, send a Gson JSON
 * body on POSTs, and parse the reply text, catching their own exceptions and then returning the
 * default they started with.
 */
package com.jalranor.sismaalert;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebService
{
    /**
     * Base of every server endpoint built below; it is public and not final, so assigning it
     * redirects all later calls.
     */
    public static String PathUrlServer = "https://quake-server.example";
    /**
     * Used only by getCountryCodeUtenteWS, which appends /json and reads the country and region
     * out of the reply.
     */
    public static String PathUrlGeoIP = "https://ip-api.com";

    //region PUBLIC
    public static void RegistraUtente(final Utente Ut)
    {
        // The server's reply, not the Utente passed in, is what gets saved, so fields the server
        // fills in during registration end up in local storage.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Utente NuovoUT = WebService.RegistraUtenteWS(Ut);
                    DataManager.SalvaUtente(NuovoUT);

                } catch (Exception ex) {
                    Log.e("WebService", "RegistraUtente: " + ex);
                }
            }
        }).start();
    }
    /**
     * Changes Ut in place before sending it, so the caller's object also sees the new KmEntro
     * value.
     */
    public static void AggiornaUtente(final Utente Ut,final boolean isMonitorAttivo)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    //se il monitoring è attivo metto lo stato a 2
                    if(isMonitorAttivo)
                    {
                        // KmEntro encodes the monitor state: 2 while monitoring; otherwise 1 is
                        // kept and any other value becomes 0, e.g. 2 with monitoring off becomes 0
                        // while 1 stays 1.
                        Ut.KmEntro =2;
                    }
                    else
                    {
                        if (Ut.KmEntro !=1)
                            Ut.KmEntro =0;
                    }

                    WebService.AggiornaUtenteWS(Ut);
                    // Only the non-monitoring state is saved locally; with monitoring on, the
                    // value 2 goes to the server but is not persisted here.
                    if (!isMonitorAttivo)
                        DataManager.SalvaUtente(Ut);

                } catch (Exception ex) {
                }
            }
        }).start();
    }

    public static void getNUtentiOnline(final Utente Ut, final Context contesto)
    {


        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // When the request fails GetNUtentiOnlineWS returns 0, so the field is then
                    // set to 0 rather than keeping its previous value.
                    Uty.NUtentiOnline = WebService.GetNUtentiOnlineWS(Ut,Ut.CountryCode);
                } catch (Exception ex) {
                    Uty.ScriviLog("ECCEZIONE getNutentiOnlne" + ex.toString(), contesto);
                }
            }
        }).start();
    }

    public static void getListaStazioniAttive(final Utente Ut, final Context contesto){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Shares Uty.ListaStazioniAttive with getListaStazioniAttiveTutte, so the
                    // country list and the all-countries list overwrite each other and the last
                    // thread to finish wins.
                    Uty.ListaStazioniAttive = WebService.getListaStazioniAttiveWS(Ut, Ut.CountryCode);
                }
                catch (Exception ex) {
                    Uty.ScriviLog("ECCEZIONE getNutentiOnlne" + ex.toString(), contesto);
                }
            }
        }).start();

    }


    public static void getListaStazioniAttiveTutte(final Utente Ut, final Context contesto){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uty.ListaStazioniAttive = WebService.getListaStazioniAttiveTutteWS(Ut);
                }
                catch (Exception ex) {
                    Uty.ScriviLog("ECCEZIONE getNutentiOnlne" + ex.toString(), contesto);
                }
            }
        }).start();

    }
    public static void getCountryCodeUtente(final Context contesto)
    {


        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Receives a bare code such as "IT", a code plus region such as "US-CA" for
                    // the US, AU and RU, or the empty string if the lookup failed.
                    DataManager.CountryCodeServer= WebService.getCountryCodeUtenteWS();
                } catch (Exception ex) {
                    Uty.ScriviLog("ECCEZIONE getNutentiOnlne" + ex.toString(), contesto);
                }
            }
        }).start();
    }
    public static void getNUtentiTotali(final Utente Ut, final Context contesto)
    {


        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Writes the total count into the same Uty.NUtentiOnline field used by
                    // getNUtentiOnline; whichever thread finishes last decides the value.
                    Uty.NUtentiOnline = WebService.GetNUtentiTotaliWS(Ut,Ut.CountryCode);
                } catch (Exception ex) {
                    Uty.ScriviLog("ECCEZIONE getNutentiOnlne" + ex.toString(), contesto);
                }
            }
        }).start();
    }
    public static void ScriviLogSuServer(final Utente utente, final  String Testo)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // No try block here because ScriviLogSuServerWS catches its own exceptions.
                ScriviLogSuServerWS(utente, Testo);
            }
        }).start();
    }

    public static void ScossaRilevata(final Utente Ut, final Context contesto)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    WebService.ScossaRilevataWS(Ut);
                } catch (Exception ex) {
                    Uty.ScriviLog("ECCEZIONE ScossaRilevata"+ex.toString(),contesto);
                }
            }
        }).start();
    }

    //endregion





//region PRIVATE

    private static Utente RegistraUtenteWS(Utente Ut)
    {
        // Stays null when serialization, the request or parsing throws, and that null is what the
        // method returns.
        Utente NuovoUtente = null;
        HttpClient httpClient = new DefaultHttpClient();
        // Creo la chiamata
        String Url = PathUrlServer + "/api/Utente/RegistraDispositivo";
        HttpPost postRequest = new HttpPost(Url);
        try{
            //creo l'oggetto Json
            Gson gson = new Gson();
            // The whole Utente is serialized with Gson's default field naming and sent as the
            // request body.
            String jsonOggetto = gson.toJson(Ut);
            // set the Json object to the request
            StringEntity se = new StringEntity(jsonOggetto, "UTF8");
            postRequest.setEntity(se);
            postRequest.setHeader("Content-type", "application/json");
            //eseguo
            HttpResponse response = httpClient.execute(postRequest);
            String result = EntityUtils.toString(response.getEntity());

            if (response != null) {
                // Parses the reply body into a fresh Utente; the argument object is left
                // unchanged.
                NuovoUtente=gson.fromJson(result, Utente.class);
            }
            Log.d("Status line", "" + response.getStatusLine().getStatusCode());
        }
        catch(Exception e){e.printStackTrace();}

        return NuovoUtente;
    }

    private static void AggiornaUtenteWS(Utente Ut)
    {
        HttpClient httpClient = new DefaultHttpClient();
        // Creo la chiamata
        String Url = PathUrlServer + "/api/Utente/UpdateUtente?IDUTENTE="+Ut.IDDISPOSITIVO+ "&ApiKey="+Ut.ApiKey;
        // The device id and ApiKey travel in the query string while the full Utente goes in the
        // JSON body.
        HttpPost postRequest = new HttpPost(Url);
        try{
            //creo l'oggetto Json
            Gson gson = new Gson();
            String jsonOggetto = gson.toJson(Ut);
            // set the Json object to the request
            StringEntity se = new StringEntity(jsonOggetto, "UTF8");
            postRequest.setEntity(se);
            postRequest.setHeader("Content-type", "application/json");
            //eseguo
            final HttpResponse response = httpClient.execute(postRequest);
            String result = EntityUtils.toString(response.getEntity());
            Log.d("Status line", "" + response.getStatusLine().getStatusCode());
        }
        catch(Exception e)
        {e.printStackTrace();}
    }
    private static int GetNUtentiOnlineWS(Utente Ut,String CountryCode)
    {
        HttpClient httpClient = new DefaultHttpClient();
        // Unix time in seconds for the t parameter, so each request URL differs from the last one;
        // e.g. 12345678 ms gives t=12345.
        Long tsLong = System.currentTimeMillis()/1000;
        long unixTime = tsLong.longValue();
        // Creo la chiamata
        String Url = PathUrlServer + "/api/Utente/UtentiPerContryAttivi?IDUTENTE="+Ut.IDDISPOSITIVO+ "&ApiKey="+Ut.ApiKey+ "&CountryCode="+CountryCode+"&t="+unixTime;
        HttpGet getRequest = new HttpGet(Url);
        String result="";
        int NUtentiAttivi=0;
        try{

            // BasicResponseHandler returns the body for a 2xx status and throws for 300 or above;
            // that exception is caught below and the count stays 0.
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            result = httpClient.execute(getRequest,responseHandler);
            if (result != null) {
                // The body is expected to be the bare number; turning the text into an int is left
                // to Uty.ConvertToint.
                NUtentiAttivi=Uty.ConvertToint(result);
            }

        }
        catch(Exception e)
        {e.printStackTrace();}

        return NUtentiAttivi;
    }

    private static List<UtenteServer> getListaStazioniAttiveWS(Utente Ut,String CountryCode){

        List<UtenteServer> lista;
        HttpClient httpClient = new DefaultHttpClient();
        Gson gson = new Gson();
        // Starts as a fresh ListaStazioni so a failed request still leaves an object whose
        // listaUtenti can be returned.
        ListaStazioni stazioni = new ListaStazioni();
        Long tsLong = System.currentTimeMillis()/1000;
        long unixTime = tsLong.longValue();
        // Creo la chiamata
        String Url = PathUrlServer + "/api/Utente/ListaUtentiPerContryAttivi?IDUTENTE="+Ut.IDDISPOSITIVO+ "&ApiKey="+Ut.ApiKey+ "&CountryCode="+CountryCode+"&t="+unixTime;
        HttpGet getRequest = new HttpGet(Url);
        String result="";

        try{

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            result = httpClient.execute(getRequest,responseHandler);
            if (result != null) {
                // Gson maps the reply's JSON object onto ListaStazioni, whose listaUtenti holds
                // the stations.
                stazioni=gson.fromJson(result,ListaStazioni.class);
            }

        }
        catch(Exception e)
        { e.printStackTrace();}

        // Either the parsed list or the initial listaUtenti of the fresh ListaStazioni when the
        // request threw.
        lista = stazioni.listaUtenti;
        return lista;
    }


    /**
     * Same flow as getListaStazioniAttiveWS, but the endpoint takes no CountryCode and lists
     * active stations of all countries.
     */
    private static List<UtenteServer> getListaStazioniAttiveTutteWS(Utente Ut){

        List<UtenteServer> lista;
        HttpClient httpClient = new DefaultHttpClient();
        Gson gson = new Gson();
        ListaStazioni stazioni = new ListaStazioni();
        Long tsLong = System.currentTimeMillis()/1000;
        long unixTime = tsLong.longValue();
        // Creo la chiamata
        String Url = PathUrlServer + "/api/Utente/ListaUtentiAttiviTutti?IDUTENTE="+Ut.IDDISPOSITIVO+ "&ApiKey="+Ut.ApiKey+"&t="+unixTime;
        HttpGet getRequest = new HttpGet(Url);
        String result="";

        try{

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            result = httpClient.execute(getRequest,responseHandler);
            if (result != null) {
                stazioni=gson.fromJson(result,ListaStazioni.class);
            }

        }
        catch(Exception e)
        { e.printStackTrace();}

        lista = stazioni.listaUtenti;
        return lista;
    }
    private static int GetNUtentiTotaliWS(Utente Ut,String CountryCode)
    {
        HttpClient httpClient = new DefaultHttpClient();
        Long tsLong = System.currentTimeMillis()/1000;
        long unixTime = tsLong.longValue();
        // Creo la chiamata
        String Url = PathUrlServer + "/api/Utente/UtentiPerContry?IDUTENTE="+Ut.IDDISPOSITIVO+ "&ApiKey="+Ut.ApiKey+ "&CountryCode="+CountryCode+"&t="+unixTime;
        // Same query parameters as the online count; only the endpoint differs.
        HttpGet getRequest = new HttpGet(Url);
        String result="";
        int NUtentiAttivi=0;
        try{

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            result = httpClient.execute(getRequest,responseHandler);
            if (result != null) {
                NUtentiAttivi=Uty.ConvertToint(result);
            }

        }
        catch(Exception e)
        {e.printStackTrace();}

        return NUtentiAttivi;
    }
    private static String getCountryCodeUtenteWS()
    {
        String CountryCode="";
        HttpClient httpClient = new DefaultHttpClient();
        Long tsLong = System.currentTimeMillis()/1000;
        // Creo la chiamata
        String Url = PathUrlGeoIP + "/json";
        HttpGet getRequest = new HttpGet(Url);
        String result="";
        try{

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            result = httpClient.execute(getRequest,responseHandler);
            if (result != null) {
                // Finds the countryCode key in the raw JSON text; the offset 14 below skips the 11
                // letters of the key plus the three characters ":" before the value.
                int a = result.indexOf("countryCode");
                // If the key or a comma is missing, an index goes out of range here or below, the
                // exception lands in the catch, and the method returns "".
                String CCODE= result.substring(a + 14, result.length());
                // Trace: from "countryCode":"US",... CCODE begins with US", so b is 3 and
                // substring(0, 2) drops the closing quote, giving "US".
                int b = CCODE.indexOf(",");
                CCODE= CCODE.substring(0, b - 1);

                //Definisco lo stato
                String Stato="";
                // Only these three countries get a region suffix; any other code is returned
                // alone.
                if ((CCODE.equals("US") || CCODE.equals("AU") || CCODE.equals("RU")))
                {
                    int c = result.indexOf("region");
                    if (c > -1)
                    {
                        // Offset 9 skips "region" plus the three characters ":" before the value;
                        // e.g. "region":"CA", yields "-CA" and the final code "US-CA".
                        Stato = result.substring(c + 9, result.length());
                        int d = Stato.indexOf(",");
                        // Without a following comma, Stato keeps the whole remaining text and no
                        // dash is added.
                        if (d > -1  )
                            Stato = "-" + Stato.substring(0, d - 1);
                    }
                }
                CountryCode=CCODE + Stato;



            }

        }
        catch(Exception e)
        {e.printStackTrace();}

        return CountryCode;
    }

    private static void ScriviLogSuServerWS(Utente Ut,String Testo)
    {
        //encodo
        LogTestoServer testoLog = new LogTestoServer();
        // Only the log text is sent, wrapped in a LogTestoServer so it goes out as a JSON object
        // rather than as a bare string.
        testoLog.Testo=Testo;
        //INIZIO WS
        HttpClient httpClient = new DefaultHttpClient();
        // Creo la chiamata
        String Url = PathUrlServer + "/api/Utente/WriteLogDispositivo?IDUTENTE="+Ut.IDDISPOSITIVO+ "&ApiKey="+Ut.ApiKey;
        HttpPost postRequest = new HttpPost(Url);
        try{
            //creo l'oggetto Json
            Gson gson = new Gson();
            String jsonOggetto = gson.toJson(testoLog);

            // set the Json object to the request
            StringEntity se = new StringEntity(jsonOggetto, "UTF8");
            postRequest.setEntity(se);

            postRequest.setHeader("Content-type", "application/json");

            //eseguo
            final HttpResponse response = httpClient.execute(postRequest);
            String result = EntityUtils.toString(response.getEntity());

            Log.d("Status line", "" + response.getStatusLine().getStatusCode());
        }
        catch(Exception e)
        {e.printStackTrace();}

    }



    private static void ScossaRilevataWS(Utente Ut)
    {
        HttpClient httpClient = new DefaultHttpClient();
        // Creo la chiamata
        String Url = PathUrlServer + "/api/Utente/ScossaRilevata?IDUTENTE="+Ut.IDDISPOSITIVO+ "&ApiKey="+Ut.ApiKey;
        // Reports a detected shock by posting the whole Utente, with the id and ApiKey again in
        // the query string.
        HttpPost postRequest = new HttpPost(Url);
        try{
            //creo l'oggetto Json
            Gson gson = new Gson();
            String jsonOggetto = gson.toJson(Ut);
            // set the Json object to the request
            StringEntity se = new StringEntity(jsonOggetto, "UTF8");
            postRequest.setEntity(se);
            postRequest.setHeader("Content-type", "application/json");
            //eseguo
            final HttpResponse response = httpClient.execute(postRequest);
            String result=EntityUtils.toString(response.getEntity());

            if (response != null) {
                Ut = gson.fromJson(result, Utente.class);
            }
            Log.d("Status line", "" + response.getStatusLine().getStatusCode());
        }
        catch(Exception e)
        {e.printStackTrace();}
    }

//endregion

}
