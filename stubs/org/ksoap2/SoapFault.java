// Stand-in for the ksoap2-android SOAP client (not served by Maven Central): a soap:Fault reply.
package org.ksoap2;

import java.io.IOException;

/** An IOException, so callers that catch IOException also catch a fault. */
public class SoapFault extends IOException {

    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
