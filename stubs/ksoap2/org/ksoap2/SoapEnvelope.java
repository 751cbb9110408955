/*
 * Stand-in for the kSOAP2 library, which no registry here serves: only the members that
 * module.getSoap uses. It writes a SOAP 1.1 envelope around the outgoing object and reads the
 * return value out of the reply's body.
 */
package org.ksoap2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public String encodingStyle;
    public Object bodyOut;
    public Object bodyIn;
    protected final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** Reads the reply: the first element of the body, a Fault or the method's response. */
    public void parseBody(Document reply) {
        Element body = (Element) reply.getElementsByTagNameNS(ENV, "Body").item(0);
        bodyIn = body == null ? null : firstElement(body);
    }

    public static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }
}
