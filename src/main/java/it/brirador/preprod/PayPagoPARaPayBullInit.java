package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element of the pay-bull init request. The type is anonymous, so it exists only as this
 * named element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "payPagoPARaPayBullInitRequest"
})
@XmlRootElement(name = "PayPagoPA_raPayBullInit")
public class PayPagoPARaPayBullInit {

    // Required and nillable: a null input is sent as an xsi:nil element, not dropped from the
    // message.
    @XmlElement(name = "PayPagoPA_raPayBullInitRequest", required = true, nillable = true)
    protected RaPayBullInitInput payPagoPARaPayBullInitRequest;

    /**
     * Recupera il valore della proprietà payPagoPARaPayBullInitRequest.
     * 
     * @return
     *     possible object is
     *     {@link RaPayBullInitInput }
     *     
     */
    public RaPayBullInitInput getPayPagoPARaPayBullInitRequest() {
        return payPagoPARaPayBullInitRequest;
    }

    /**
     * Imposta il valore della proprietà payPagoPARaPayBullInitRequest.
     * 
     * @param value
     *     allowed object is
     *     {@link RaPayBullInitInput }
     *     
     */
    public void setPayPagoPARaPayBullInitRequest(RaPayBullInitInput value) {
        this.payPagoPARaPayBullInitRequest = value;
    }

}
