// Stand-in for ksoap2's SoapObject (not served by any registry here).
// A request element: a namespace, a name and its properties in the order they were added.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    final String namespace;
    final String name;
    final List<String> propertyNames = new ArrayList<String>();
    final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }
}
