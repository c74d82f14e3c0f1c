// Stand-in for the ksoap2-android SOAP client (not served by Maven Central): a soap:Fault reply.
package org.ksoap2;

import java.io.IOException;

/** An IOException, so callers that catch IOException also catch a fault. */
public class SoapFault extends IOException {

    public SoapFault(String faultstring) {
        super(faultstring);
    }
}
