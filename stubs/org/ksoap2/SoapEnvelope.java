// Stand-in for the ksoap2-android SOAP client (not served by Maven Central): the envelope version.
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.1, the only version written. */
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public SoapEnvelope(int version) {
    }
}
