// Stand-in for ksoap2's SoapFault (not served by any registry here).
// A SOAP Fault read from a response Body (SOAP 1.1 faultcode/faultstring, or SOAP 1.2
// Code/Value and Reason/Text).
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    private static final long serialVersionUID = 1L;

    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super("SOAP fault " + faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
