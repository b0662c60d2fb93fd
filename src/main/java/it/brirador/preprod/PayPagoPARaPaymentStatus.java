package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element of the payment-status request. The type is anonymous, so it exists only as this
 * named element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "payPagoPARaPaymentStatusRequest"
})
@XmlRootElement(name = "PayPagoPA_raPaymentStatus")
public class PayPagoPARaPaymentStatus {

    // Required and nillable: a null input is marshalled as an xsi:nil element, not omitted from
    // the request.
    @XmlElement(name = "PayPagoPA_raPaymentStatusRequest", required = true, nillable = true)
    protected RaPaymentStatusInput payPagoPARaPaymentStatusRequest;

    /**
     * Recupera il valore della proprietà payPagoPARaPaymentStatusRequest.
     * 
     * @return
     *     possible object is
     *     {@link RaPaymentStatusInput }
     *     
     */
    public RaPaymentStatusInput getPayPagoPARaPaymentStatusRequest() {
        return payPagoPARaPaymentStatusRequest;
    }

    /**
     * Imposta il valore della proprietà payPagoPARaPaymentStatusRequest.
     * 
     * @param value
     *     allowed object is
     *     {@link RaPaymentStatusInput }
     *     
     */
    public void setPayPagoPARaPaymentStatusRequest(RaPaymentStatusInput value) {
        this.payPagoPARaPaymentStatusRequest = value;
    }

}
