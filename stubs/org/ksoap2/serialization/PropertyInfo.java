// Stand-in for the ksoap2-android SOAP client (not served by Maven Central): one named argument or result.
package org.ksoap2.serialization;

public class PropertyInfo {

    String name;
    Object value;
    Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** A Java class such as String.class; written as xsi:type when the envelope is not dotNet. */
    public void setType(Object type) {
        this.type = type;
    }
}
