/*
 * Stand-in for the kSOAP2 library (see org.ksoap2.SoapEnvelope): writes the outgoing SoapObject
 * as the method element in its namespace with one xsd:string child a property, and gives back
 * the return value of the reply.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public String toXml() {
        SoapObject call = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(ENV).append("\"")
                .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
                .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><v:Body");
        if (encodingStyle != null) {
            xml.append(" v:encodingStyle=\"").append(escape(encodingStyle)).append("\"");
        }
        xml.append("><n0:").append(call.name).append(" xmlns:n0=\"").append(escape(call.namespace)).append("\">");
        for (int i = 0; i < call.names.size(); i++) {
            String name = call.names.get(i);
            Object value = call.values.get(i);
            if (value == null) {
                xml.append("<").append(name).append(" xsi:nil=\"true\"/>");
            } else {
                xml.append("<").append(name).append(" xsi:type=\"xsd:string\">")
                        .append(escape(value.toString())).append("</").append(name).append(">");
            }
        }
        return xml.append("</n0:").append(call.name).append("></v:Body></v:Envelope>").toString();
    }

    /** The text of the first child of the response element; a Fault is thrown. */
    public Object getResponse() throws SoapFault {
        Element response = (Element) bodyIn;
        if (response == null) {
            throw new SoapFault("empty SOAP body");
        }
        if ("Fault".equals(response.getLocalName())) {
            throw new SoapFault(response.getTextContent().trim());
        }
        Element result = firstElement(response);
        return result == null ? null : result.getTextContent();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
