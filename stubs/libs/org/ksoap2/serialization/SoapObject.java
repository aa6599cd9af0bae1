/*
 * Stand-in for ksoap2-android (org.ksoap2), which no registry here serves: an element of a SOAP
 * message with its child elements as ordered properties. A child is a SoapObject when it has
 * child elements, a SoapPrimitive when it holds text, null when it is xsi:nil.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    protected final String namespace;
    protected final String name;
    protected final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    /** Appends a property; a value that is no SoapObject is written as its toString() text. */
    public SoapObject addProperty(String name, Object value) {
        properties.add(new PropertyInfo(null, name, value));
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public boolean hasProperty(String name) {
        return find(name) != null;
    }

    /** The value of the first property with that name; a missing name is a RuntimeException. */
    public Object getProperty(String name) {
        PropertyInfo info = find(name);
        if (info == null) {
            throw new RuntimeException("no property " + name + " in " + this.name);
        }
        return info.getValue();
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo info : properties) {
            if (name.equals(info.name)) {
                return info;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (PropertyInfo info : properties) {
            sb.append(info.name).append('=').append(info.getValue()).append("; ");
        }
        return sb.append('}').toString();
    }
}
