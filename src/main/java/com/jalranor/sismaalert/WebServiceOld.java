/*
 * Sends one string, Dati, to the SegnalaTerremoto operation of a SOAP service at mURL using
 * ksoap2, and returns the reply as text or "" when anything throws.
 * AvviaThreadSegnalazioneNuovoTerremoto runs that call on a new thread and discards the result.
 */
package com.jalranor.sismaalert;

import android.content.Context;
import android.util.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceOld {

    //DICHIARAZIONI
    public static Context context;
    private static String mNAMESPACE = "https://food-service.example/";
    public static String mURL = "https://food-service.example/Webservice.asmx";
    private static String mMETHODNAME_SEGNALATERREMOTO = "SegnalaTerremoto";
    /**
     * Set anew on each call and kept as a field so the finally block can log its dumps.
     */
    private HttpTransportSE httpTransportSE = null;







    //############## INIZIO WEBSERVICES ##################

    //***** Segnalazione Terremoto

    public  String InviaSegnalazioneTerremoto(String Dati)
    {
        try {
            SoapObject request = new SoapObject(mNAMESPACE, mMETHODNAME_SEGNALATERREMOTO);
            // The envelope is set up for a .NET service: dotNet on, implicit types so no xsi type
            // attributes, and SOAP 1.1 envelope and encoding namespace strings.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            envelope.setAddAdornments(false);
            envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
            envelope.env = "http://schemas.xmlsoap.org/soap/envelope/";
            envelope.implicitTypes = true;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            request.addProperty("Dati", Dati);
            httpTransportSE = new HttpTransportSE(mURL);
            // debug makes the transport keep requestDump and responseDump, which the finally block
            // logs after success or failure.
            httpTransportSE.debug = true;
            // The SOAPAction is the namespace followed by the method name.
            httpTransportSE.call(mNAMESPACE + mMETHODNAME_SEGNALATERREMOTO,
                    envelope);
            // Expects a primitive reply; any other type throws ClassCastException, which is caught
            // below so "" is returned.
            SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.i(getClass().getSimpleName(),
                    "requestDump : " + httpTransportSE.requestDump);
            Log.i(getClass().getSimpleName(),
                    "responseDump : " + httpTransportSE.responseDump);
        }
        return "";
    }

    public void AvviaThreadSegnalazioneNuovoTerremoto(final String Dati)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InviaSegnalazioneTerremoto(Dati);
                } catch (Exception ex) {
                }
            }
        }).start();
    }


    //############# FINE WEBSERVICES ################
}
