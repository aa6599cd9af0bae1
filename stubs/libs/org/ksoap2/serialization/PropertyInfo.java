/*
 * Stand-in for ksoap2-android (org.ksoap2), which no registry here serves: one named property
 * (child element) of a SoapObject. Only the members the player calls.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public String namespace;
    public Object value;

    public PropertyInfo() {
    }

    PropertyInfo(String namespace, String name, Object value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + " : " + value;
    }
}
