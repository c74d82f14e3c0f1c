// Stand-in for the ksoap2-android SOAP client (not served by Maven Central): one named argument or result.
package org.ksoap2.serialization;

public class PropertyInfo {

    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The envelope writes no xsi:type, so the type is not kept. */
    public void setType(Object type) {
    }
}
