/*
 * Declares the remote SOAP operations as a Java interface, which JAX-WS turns into a client proxy
 * obtained from the service class's getters. Each method takes one request object and returns one
 * output object. The RequestWrapper and ResponseWrapper classes wrap that parameter and result in
 * elements named after the operation, and the action value is sent as the SOAP action. Renaming an
 * operation, parameter or namespace in these annotations changes the XML on the wire, so they must
 * stay in line with the WSDL. The status request takes its payment ID as a long, while the
 * initiation reply returns it as a string.
 */
package it.brirador.preprod;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

/**
 * The name and target namespace here must match the port type in the WSDL, because getPort binds
 * this interface to the WSDL port by those values. A mismatch surfaces as a failure when the proxy
 * is created, not when the code compiles.
 */
@WebService(name = "WEBS_ProntoPagoTOTEMSoap", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM")
@XmlSeeAlso({
    // Listing the ObjectFactory makes the JAXB context built for the proxy also include the
    // element types that this factory registers. These go beyond the classes named in the method
    // signatures, such as the wrapper element classes.
    ObjectFactory.class
})
public interface WEBSProntoPagoTOTEMSoap {


    /**
     * 
     * @param payPagoPARaInitRequest
     * @return
     *     returns it.brirador.preprod.RaInitOutput
     */
    @WebMethod(operationName = "PayPagoPA_raInit", action = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM/PayPagoPA_raInit")
    @WebResult(name = "PayPagoPA_raInitResult", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM")
    @RequestWrapper(localName = "PayPagoPA_raInit", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", className = "it.brirador.preprod.PayPagoPARaInit")
    @ResponseWrapper(localName = "PayPagoPA_raInitResponse", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", className = "it.brirador.preprod.PayPagoPARaInitResponse")
    public RaInitOutput payPagoPARaInit(
            @WebParam(name = "PayPagoPA_raInitRequest", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM")
            RaInitInput payPagoPARaInitRequest);

    /**
     * 
     * @param payPagoPARaPayBullInitRequest
     * @return
     *     returns it.brirador.preprod.RaPayBullInitOutput
     */
    @WebMethod(operationName = "PayPagoPA_raPayBullInit", action = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM/PayPagoPA_raPayBullInit")
    @WebResult(name = "PayPagoPA_raPayBullInitResult", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM")
    @RequestWrapper(localName = "PayPagoPA_raPayBullInit", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", className = "it.brirador.preprod.PayPagoPARaPayBullInit")
    @ResponseWrapper(localName = "PayPagoPA_raPayBullInitResponse", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", className = "it.brirador.preprod.PayPagoPARaPayBullInitResponse")
    public RaPayBullInitOutput payPagoPARaPayBullInit(
            @WebParam(name = "PayPagoPA_raPayBullInitRequest", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM")
            RaPayBullInitInput payPagoPARaPayBullInitRequest);

    /**
     * 
     * @param payPagoPARaConfirmRequest
     * @return
     *     returns it.brirador.preprod.RaConfirmOutput
     */
    @WebMethod(operationName = "PayPagoPA_raConfirm", action = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM/PayPagoPA_raConfirm")
    @WebResult(name = "PayPagoPA_raConfirmResult", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM")
    @RequestWrapper(localName = "PayPagoPA_raConfirm", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", className = "it.brirador.preprod.PayPagoPARaConfirm")
    @ResponseWrapper(localName = "PayPagoPA_raConfirmResponse", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", className = "it.brirador.preprod.PayPagoPARaConfirmResponse")
    public RaConfirmOutput payPagoPARaConfirm(
            @WebParam(name = "PayPagoPA_raConfirmRequest", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM")
            RaConfirmInput payPagoPARaConfirmRequest);

    /**
     * 
     * @param payPagoPARaPaymentStatusRequest
     * @return
     *     returns it.brirador.preprod.RaPaymentStatusOutput
     */
    @WebMethod(operationName = "PayPagoPA_raPaymentStatus", action = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM/PayPagoPA_raPaymentStatus")
    @WebResult(name = "PayPagoPA_raPaymentStatusResult", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM")
    @RequestWrapper(localName = "PayPagoPA_raPaymentStatus", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", className = "it.brirador.preprod.PayPagoPARaPaymentStatus")
    @ResponseWrapper(localName = "PayPagoPA_raPaymentStatusResponse", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM", className = "it.brirador.preprod.PayPagoPARaPaymentStatusResponse")
    public RaPaymentStatusOutput payPagoPARaPaymentStatus(
            @WebParam(name = "PayPagoPA_raPaymentStatusRequest", targetNamespace = "http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM")
            RaPaymentStatusInput payPagoPARaPaymentStatusRequest);

}
