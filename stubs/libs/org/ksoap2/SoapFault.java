/*
 * Stand-in for ksoap2-android (org.ksoap2), which no registry here serves: a SOAP Fault that the
 * server answered, thrown by SoapSerializationEnvelope.getResponse().
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        // The message here joins code and string, whereas ksoap2's getMessage gives the
        // faultstring alone.
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
