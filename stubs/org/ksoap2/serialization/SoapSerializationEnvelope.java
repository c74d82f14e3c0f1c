// Stand-in for the ksoap2-android SOAP client (not served by Maven Central): writes the request envelope and reads the reply.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Every caller sets it: arguments are written in the method's namespace (.NET style). */
    public boolean dotNet;

    private SoapObject bodyOut;
    private SoapObject bodyIn;
    private SoapFault fault;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    /** The body's response element, whose properties are its child elements; null for an empty body. */
    public Object getResponse() throws SoapFault {
        if (fault != null)
            throw fault;
        return bodyIn;
    }

    /** Writes the whole envelope with the request as the body's element. */
    public void write(XmlSerializer xs) throws IOException {
        xs.startDocument("UTF-8", null);
        xs.setPrefix("soap", ENV);
        xs.startTag(ENV, "Envelope");
        xs.startTag(ENV, "Body");
        xs.setPrefix("", bodyOut.namespace);
        xs.startTag(bodyOut.namespace, bodyOut.name);
        for (PropertyInfo p : bodyOut.properties) {
            xs.startTag(bodyOut.namespace, p.name);
            if (p.value != null)
                xs.text(p.value.toString());
            xs.endTag(bodyOut.namespace, p.name);
        }
        xs.endTag(bodyOut.namespace, bodyOut.name);
        xs.endTag(ENV, "Body");
        xs.endTag(ENV, "Envelope");
        xs.endDocument();
    }

    /** Reads a reply envelope (namespace-aware parser): a response element or a soap:Fault. */
    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        bodyIn = null;
        fault = null;
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        // skips a Header if there is one
        while (p.nextTag() == XmlPullParser.START_TAG && !"Body".equals(p.getName()))
            skip(p);
        p.require(XmlPullParser.START_TAG, ENV, "Body");
        if (p.nextTag() == XmlPullParser.END_TAG)
            return;
        if (ENV.equals(p.getNamespace()) && "Fault".equals(p.getName())) {
            SoapObject f = readObject(p);
            String text = "";
            for (PropertyInfo pi : f.properties) {
                if ("faultstring".equals(pi.name))
                    text = pi.value.toString();
            }
            fault = new SoapFault(text);
        } else {
            bodyIn = readObject(p);
        }
    }

    private static SoapObject readObject(XmlPullParser p) throws IOException, XmlPullParserException {
        SoapObject obj = new SoapObject(p.getNamespace(), p.getName());
        while (p.nextTag() == XmlPullParser.START_TAG) {
            String name = p.getName();
            obj.addProperty(name, readValue(p));
        }
        return obj;
    }

    /** From a start tag to its end tag: the text, or a SoapObject if it holds elements. */
    private static Object readValue(XmlPullParser p) throws IOException, XmlPullParserException {
        String namespace = p.getNamespace(), name = p.getName();
        SoapObject obj = null;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = p.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("unexpected end of reply");
            if (event == XmlPullParser.START_TAG) {
                if (obj == null)
                    obj = new SoapObject(namespace, name);
                String child = p.getName();
                obj.addProperty(child, readValue(p));
            } else if (event == XmlPullParser.TEXT) {
                text.append(p.getText());
            }
        }
        return obj != null ? obj : text.toString();
    }

    private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = p.next();
            if (event == XmlPullParser.START_TAG)
                depth++;
            else if (event == XmlPullParser.END_TAG)
                depth--;
            else if (event == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("unexpected end of reply");
        }
    }
}
