// Stand-in for ksoap2's HttpTransportSE (not served by any registry here).
// A small real SOAP client: POSTs the envelope's XML to the URL over HttpURLConnection with a
// SOAPAction header, and lets the envelope read the answer. A non-SOAP HTTP error throws here;
// a SOAP Fault is kept in the envelope and thrown by its getResponse.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class HttpTransportSE {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int TIMEOUT_MS = 20000;

    private final String url;

    /** When true, requestDump and responseDump keep the last exchange's XML. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        requestDump = null;
        responseDump = null;
        String request = envelope.toXml();
        if (debug) {
            requestDump = request;
        }
        byte[] requestBytes = request.getBytes(UTF8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("SOAPAction", "\"" + (soapAction != null ? soapAction : "") + "\"");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setFixedLengthStreamingMode(requestBytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(requestBytes);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            byte[] response = readAll(ok ? connection.getInputStream() : connection.getErrorStream());
            if (debug) {
                responseDump = new String(response, UTF8);
            }
            if (ok) {
                envelope.parseResponse(response);
                return;
            }
            // Servers send a SOAP Fault with an error status (500); the envelope keeps it.
            boolean fault;
            try {
                fault = envelope.parseResponse(response);
            } catch (IOException notSoap) {
                fault = false;
            }
            if (!fault) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (in == null) {
            return buffer.toByteArray();
        }
        try {
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        return buffer.toByteArray();
    }
}
