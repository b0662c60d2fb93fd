package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element of the payment-status response. The type is anonymous, so it is bound only to this
 * element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "payPagoPARaPaymentStatusResult"
})
@XmlRootElement(name = "PayPagoPA_raPaymentStatusResponse")
public class PayPagoPARaPaymentStatusResponse {

    // Required and nillable: a nil result reads back as null, so check it before reading the
    // status output.
    @XmlElement(name = "PayPagoPA_raPaymentStatusResult", required = true, nillable = true)
    protected RaPaymentStatusOutput payPagoPARaPaymentStatusResult;

    /**
     * Recupera il valore della proprietà payPagoPARaPaymentStatusResult.
     * 
     * @return
     *     possible object is
     *     {@link RaPaymentStatusOutput }
     *     
     */
    public RaPaymentStatusOutput getPayPagoPARaPaymentStatusResult() {
        return payPagoPARaPaymentStatusResult;
    }

    /**
     * Imposta il valore della proprietà payPagoPARaPaymentStatusResult.
     * 
     * @param value
     *     allowed object is
     *     {@link RaPaymentStatusOutput }
     *     
     */
    public void setPayPagoPARaPaymentStatusResult(RaPaymentStatusOutput value) {
        this.payPagoPARaPaymentStatusResult = value;
    }

}
