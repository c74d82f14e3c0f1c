/*
 * Sends a SOAP 1.1 request with AppConfig.appPackageName as its one parameter to a service whose
 * URL is decrypted at call time. Each property of the response is returned as a string. The
 * request can run as an AsyncTask's background work or be called directly, as PackageListLoader
 * does. Either way it first installs a permissive StrictMode thread policy.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.StrictMode;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/******************************************************************************************
 * PACKAGE LIST TASK
 * Asynchronous network fetch operation
 **/
class PackageListTask extends AsyncTask<Void, Void, String[]> {
    static StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    protected String[] requestPackageNames(Void... args) {
        // Lifting StrictMode checks for the current thread lets the network call run even when it
        // is invoked directly on the main thread, where Android would otherwise throw
        // NetworkOnMainThreadException.
        StrictMode.setThreadPolicy(threadPolicy);
        final String SOAP_METHOD = "get_app_package_and_appname_listbanner";
        final String NAMESPACE = "ns_applistby_apppackagename";
        final String SOAP_ACTION = "ns_applistby_apppackagename/get_app_package_and_appname_listbanner";

        SoapObject request = new SoapObject(NAMESPACE, SOAP_METHOD);


        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        PropertyInfo info = new PropertyInfo();
        info.setName("apppackagename");
        info.setValue(AppConfig.appPackageName);

        request.addProperty(info);

        envelope.setOutputSoapObject(request);
        // Tells ksoap2 to format the envelope for a .NET-style service.
        envelope.dotNet = true;

        try {
            String url = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007BC01A5D6260B5B608C9BCA511B1E0135B0B2F4B9A544349CCEFD9D69E97AA293A");
            HttpTransportSE aht = new HttpTransportSE(url);
            aht.call(SOAP_ACTION, envelope);

            try {
                SoapObject response = (SoapObject) envelope.getResponse();
                // One entry per response property; a response with no properties gives a
                // zero-length array rather than null.
                final String[] entries = new String[response.getPropertyCount()];
                for (int i = 0; i < response.getPropertyCount(); i++)
                    entries[i] = response.getProperty(i).toString();

                return entries;
            } catch (SoapFault se) {
                // Faults, cast failures and parse errors here all return null, as do timeouts, I/O
                // and XML errors below, so a caller sees null for every kind of failure.
                return null;
            } catch (Exception e) {
                return null;
            }
        } catch(SocketTimeoutException ste){
            return null;
        } catch (IOException | XmlPullParserException e) {
            return null;
        }
    }

    @Override
    protected String[] doInBackground(Void... args) {
        return requestPackageNames(args);
    }
}
