/*
 * Builds the JAX-WS client service that hands out proxies for the SOAP port interface. A static
 * block parses the default WSDL location once, when the class loads. If that URL is bad, the error
 * is kept as a WebServiceException instead of breaking class loading. Only the constructors that
 * take no URL meet that error, through the private location helper. The constructors that take a
 * URL, and optionally a service QName, pass them straight to Service. Each getter asks
 * Service.getPort for the same interface on one of two WSDL ports.
 */
package it.brirador.preprod;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

@WebServiceClient(name = "WEBS_ProntoPagoTOTEM", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", wsdlLocation = "file:/C:/work/pServer/workspaces/dev1/pdm_control/server/src/wsdl/ProntoPago.wsdl")
public class WEBSProntoPagoTOTEM
        extends Service {

    private final static URL WEBSPRONTOPAGOTOTEM_WSDL_LOCATION;
    private final static WebServiceException WEBSPRONTOPAGOTOTEM_EXCEPTION;
    private final static QName WEBSPRONTOPAGOTOTEM_QNAME = new QName("http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", "WEBS_ProntoPagoTOTEM");

    static {
        // Both locals start as null, so after the try exactly one of url or e is set, and the two
        // final fields can each be assigned once below.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/C:/work/pServer/workspaces/dev1/pdm_control/server/src/wsdl/ProntoPago.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        WEBSPRONTOPAGOTOTEM_WSDL_LOCATION = url;
        WEBSPRONTOPAGOTOTEM_EXCEPTION = e;
    }

    public WEBSProntoPagoTOTEM() {
        super(__getWsdlLocation(), WEBSPRONTOPAGOTOTEM_QNAME);
    }

    public WEBSProntoPagoTOTEM(WebServiceFeature... features) {
        super(__getWsdlLocation(), WEBSPRONTOPAGOTOTEM_QNAME, features);
    }

    public WEBSProntoPagoTOTEM(URL wsdlLocation) {
        super(wsdlLocation, WEBSPRONTOPAGOTOTEM_QNAME);
    }

    public WEBSProntoPagoTOTEM(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, WEBSPRONTOPAGOTOTEM_QNAME, features);
    }

    public WEBSProntoPagoTOTEM(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public WEBSProntoPagoTOTEM(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    
    @WebEndpoint(name = "WEBS_ProntoPagoTOTEMSoap")
    public WEBSProntoPagoTOTEMSoap getWEBSProntoPagoTOTEMSoap() {
        return super.getPort(new QName("http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", "WEBS_ProntoPagoTOTEMSoap"), WEBSProntoPagoTOTEMSoap.class);
    }

    
    @WebEndpoint(name = "WEBS_ProntoPagoTOTEMSoap")
    public WEBSProntoPagoTOTEMSoap getWEBSProntoPagoTOTEMSoap(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", "WEBS_ProntoPagoTOTEMSoap"), WEBSProntoPagoTOTEMSoap.class, features);
    }

    
    /**
     * This getter names the second WSDL port but returns the same Java interface as the plain Soap
     * getter; the only difference is the binding that the port declares in the WSDL.
     */
    @WebEndpoint(name = "WEBS_ProntoPagoTOTEMSoap12")
    public WEBSProntoPagoTOTEMSoap getWEBSProntoPagoTOTEMSoap12() {
        return super.getPort(new QName("http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", "WEBS_ProntoPagoTOTEMSoap12"), WEBSProntoPagoTOTEMSoap.class);
    }

    
    @WebEndpoint(name = "WEBS_ProntoPagoTOTEMSoap12")
    public WEBSProntoPagoTOTEMSoap getWEBSProntoPagoTOTEMSoap12(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", "WEBS_ProntoPagoTOTEMSoap12"), WEBSProntoPagoTOTEMSoap.class, features);
    }

    private static URL __getWsdlLocation() {
        // The same stored exception instance is thrown again on every call. So a bad default
        // location fails when a no-URL constructor runs, not when the class loads.
        if (WEBSPRONTOPAGOTOTEM_EXCEPTION!= null) {
            throw WEBSPRONTOPAGOTOTEM_EXCEPTION;
        }
        return WEBSPRONTOPAGOTOTEM_WSDL_LOCATION;
    }

}
