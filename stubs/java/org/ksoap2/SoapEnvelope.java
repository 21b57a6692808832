// Stand-in for ksoap2's SoapEnvelope (not served by any registry here).
// Writes the <Envelope><Body>...</Body></Envelope> frame of a request and reads the Body of a
// response (a Fault becomes a SoapFault); what goes inside the Body is up to the subclass.
package org.ksoap2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SoapEnvelope {

    public static final int VER10 = 100;
    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;
    /** Namespace of the Envelope and Body elements. */
    public String env;
    /** Stored only: the literal Body written here declares no encoding style. */
    public String encodingStyle;

    /** The request object to put in the Body. */
    protected Object bodyOut;
    /** What the last response's Body gave: a SoapFault, or the subclass's reading of it. */
    protected Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
        this.env = version >= VER12 ? ENV2003 : ENV;
    }

    /** The whole request document. */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI)
                .append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:v=\"").append(escape(env)).append("\">");
        sb.append("<v:Body>");
        writeBody(sb);
        sb.append("</v:Body></v:Envelope>");
        return sb.toString();
    }

    /** Appends the Body's content; nothing here. */
    protected void writeBody(StringBuilder sb) {
    }

    /**
     * Reads a response document. A Fault in the Body is kept as a SoapFault; otherwise the
     * Body's first element (or null for an empty Body) goes to readBody. Returns true when the
     * Body held a Fault.
     */
    public boolean parseResponse(byte[] xml) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception notSupported) {
                // Parsers without the feature still get no entity expansion.
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            root = builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Response is not XML: " + e.getMessage(), e);
        }
        if (!"Envelope".equals(localName(root))) {
            throw new IOException("Response is not a SOAP envelope: <" + root.getNodeName() + ">");
        }
        Element body = null;
        for (Element child = firstElement(root); child != null; child = nextElement(child)) {
            if ("Body".equals(localName(child))) {
                body = child;
                break;
            }
        }
        if (body == null) {
            throw new IOException("SOAP envelope has no Body");
        }
        Element content = firstElement(body);
        if (content != null && "Fault".equals(localName(content))) {
            bodyIn = readFault(content);
            return true;
        }
        readBody(content);
        return false;
    }

    /** Takes in the Body's first element (null for an empty Body); keeps it as is here. */
    protected void readBody(Element content) {
        bodyIn = content;
    }

    private static SoapFault readFault(Element fault) {
        String code = null;
        String reason = null;
        for (Element child = firstElement(fault); child != null; child = nextElement(child)) {
            String name = localName(child);
            if ("faultcode".equals(name)) {
                code = child.getTextContent().trim();
            } else if ("faultstring".equals(name)) {
                reason = child.getTextContent().trim();
            } else if ("Code".equals(name)) {
                Element value = firstElement(child);
                code = (value != null ? value : child).getTextContent().trim();
            } else if ("Reason".equals(name)) {
                Element text = firstElement(child);
                reason = (text != null ? text : child).getTextContent().trim();
            }
        }
        return new SoapFault(code, reason);
    }

    protected static String localName(Node node) {
        String name = node.getLocalName();
        return name != null ? name : node.getNodeName();
    }

    protected static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    protected static Element nextElement(Node node) {
        for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    /** Escapes text for element content and double-quoted attribute values. */
    protected static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
