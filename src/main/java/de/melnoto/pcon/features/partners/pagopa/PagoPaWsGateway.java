/*
 * Wraps the three SOAP operations of the payment service. Each call puts the caller's input into
 * its JAXB request element and sends it through the inherited WebServiceTemplate with that
 * operation's SOAPAction header. It then unwraps the result from the typed response. Marshaller,
 * sender and URI come from whoever builds the gateway, such as PagoPaConfiguration. The create
 * methods give callers input objects from the same ObjectFactory.
 */
package de.melnoto.pcon.features.partners.pagopa;

import it.brirador.preprod.ObjectFactory;
import it.brirador.preprod.PayPagoPARaConfirmResponse;
import it.brirador.preprod.PayPagoPARaInitResponse;
import it.brirador.preprod.PayPagoPARaPaymentStatusResponse;
import it.brirador.preprod.RaConfirmInput;
import it.brirador.preprod.RaConfirmOutput;
import it.brirador.preprod.RaInitInput;
import it.brirador.preprod.RaInitOutput;
import it.brirador.preprod.RaPaymentStatusInput;
import it.brirador.preprod.RaPaymentStatusOutput;

import org.springframework.ws.client.core.support.WebServiceGatewaySupport;
import org.springframework.ws.soap.SoapMessage;

/**
 * Gateway to interact with pagoPA's API.
 */
class PagoPaWsGateway extends WebServiceGatewaySupport {
    /**
     * Static, so every gateway instance uses the same factory for request elements and inputs.
     */
    public static final ObjectFactory objectFactory = new ObjectFactory();

    public RaInitOutput raInit(RaInitInput req) {
        var raInit = objectFactory.createPayPagoPARaInit();
        raInit.setPayPagoPARaInitRequest(req);

        // The reply is cast to the matching response wrapper; a reply of another type throws
        // ClassCastException.
        PayPagoPARaInitResponse resp = (PayPagoPARaInitResponse) getWebServiceTemplate()
                .marshalSendAndReceive(raInit, message -> {
                    SoapMessage soapMessage = (SoapMessage) message;
                    // The SOAPAction header names the operation this request is for.
                    soapMessage.setSoapAction("http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM/PayPagoPA_raInit");
                });

        return resp.getPayPagoPARaInitResult();
    }

    public RaConfirmOutput raConfirm(RaConfirmInput req) {
        var raConfirm = objectFactory.createPayPagoPARaConfirm();
        raConfirm.setPayPagoPARaConfirmRequest(req);

        PayPagoPARaConfirmResponse resp = (PayPagoPARaConfirmResponse) getWebServiceTemplate()
                .marshalSendAndReceive(raConfirm, message -> {
                    SoapMessage soapMessage = (SoapMessage) message;
                    soapMessage.setSoapAction("http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM/PayPagoPA_raConfirm");
                });

        return resp.getPayPagoPARaConfirmResult();
    }

    /**
     * Overloads raConfirm by argument type: a RaPaymentStatusInput is wrapped in the
     * payment-status element and sent with the raPaymentStatus action.
     */
    public RaPaymentStatusOutput raConfirm(RaPaymentStatusInput req) {
        var raConfirm = objectFactory.createPayPagoPARaPaymentStatus();
        raConfirm.setPayPagoPARaPaymentStatusRequest(req);

        PayPagoPARaPaymentStatusResponse resp = (PayPagoPARaPaymentStatusResponse) getWebServiceTemplate()
                .marshalSendAndReceive(raConfirm, message -> {
                    SoapMessage soapMessage = (SoapMessage) message;
                    soapMessage
                            .setSoapAction("http://www.prontopagopos.it/WEBS_ProntoPagoTOTEM/PayPagoPA_raPaymentStatus");
                });

        return resp.getPayPagoPARaPaymentStatusResult();
    }


    /**
     * Lets callers build inputs without referring to the ObjectFactory directly.
     */
    public RaInitInput createRaInitInput() {
        return objectFactory.createRaInitInput();
    }

    public RaConfirmInput createRaConfirmInput() {
        return objectFactory.createRaConfirmInput();
    }

    public RaPaymentStatusInput createRaPaymentStatusInput() {
        return objectFactory.createRaPaymentStatusInput();
    }
}
