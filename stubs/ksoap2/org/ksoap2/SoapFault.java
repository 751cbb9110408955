/*
 * Stand-in for the kSOAP2 library (see SoapEnvelope): the fault a SOAP reply carries.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public SoapFault(String faultstring) {
        super(faultstring);
    }
}
