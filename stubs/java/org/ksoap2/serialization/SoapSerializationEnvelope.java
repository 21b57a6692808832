// Stand-in for ksoap2's SoapSerializationEnvelope (not served by any registry here).
// Writes a SoapObject as the Body's request element, one child element per property, and reads
// the response as a SoapPrimitive: the text of the first leaf element inside the Body's first
// element.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** When false, each simple property value gets an xsi:type attribute. */
    public boolean implicitTypes;
    /** When true, property elements are in the request's namespace (as .NET services expect). */
    public boolean dotNet;

    private boolean addAdornments = true;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** Stored only: the plain elements written here carry no id or root adornments anyway. */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The response read by the last call: a SoapPrimitive, or null when there was none or the
     * Body's first element had no child element.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        return bodyIn;
    }

    @Override
    protected void writeBody(StringBuilder sb) {
        if (bodyOut instanceof SoapObject) {
            writeObject(sb, (SoapObject) bodyOut);
        } else if (bodyOut != null) {
            sb.append(escape(String.valueOf(bodyOut)));
        }
    }

    private void writeObject(StringBuilder sb, SoapObject obj) {
        String ns = obj.namespace != null ? obj.namespace : "";
        String tag = dotNet ? obj.name : "n0:" + obj.name;
        sb.append('<').append(tag);
        sb.append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(ns)).append("\">");
        for (int i = 0; i < obj.propertyNames.size(); i++) {
            String name = obj.propertyNames.get(i);
            Object value = obj.propertyValues.get(i);
            if (value instanceof SoapObject) {
                sb.append('<').append(name).append('>');
                writeObject(sb, (SoapObject) value);
                sb.append("</").append(name).append('>');
            } else if (value == null) {
                sb.append('<').append(name).append(" i:nil=\"true\" />");
            } else {
                sb.append('<').append(name);
                String type = implicitTypes ? null : xsdType(value);
                if (type != null) {
                    sb.append(" i:type=\"d:").append(type).append('"');
                }
                sb.append('>').append(escape(String.valueOf(value)));
                sb.append("</").append(name).append('>');
            }
        }
        sb.append("</").append(tag).append('>');
    }

    private static String xsdType(Object value) {
        if (value instanceof String) return "string";
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Double) return "double";
        if (value instanceof Float) return "float";
        return null;
    }

    @Override
    protected void readBody(Element content) {
        Element leaf = content != null ? firstElement(content) : null;
        if (leaf == null) {
            bodyIn = null;
            return;
        }
        for (Element child = firstElement(leaf); child != null; child = firstElement(leaf)) {
            leaf = child;
        }
        bodyIn = new SoapPrimitive(leaf.getNamespaceURI(), localName(leaf), leaf.getTextContent());
    }
}
