package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element of the pay-bull init response. The type is anonymous, so it is bound only to this
 * element name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "payPagoPARaPayBullInitResult"
})
@XmlRootElement(name = "PayPagoPA_raPayBullInitResponse")
public class PayPagoPARaPayBullInitResponse {

    // Required and nillable: a nil result reads back as null, so callers must check before reading
    // the output fields.
    @XmlElement(name = "PayPagoPA_raPayBullInitResult", required = true, nillable = true)
    protected RaPayBullInitOutput payPagoPARaPayBullInitResult;

    /**
     * Recupera il valore della proprietà payPagoPARaPayBullInitResult.
     * 
     * @return
     *     possible object is
     *     {@link RaPayBullInitOutput }
     *     
     */
    public RaPayBullInitOutput getPayPagoPARaPayBullInitResult() {
        return payPagoPARaPayBullInitResult;
    }

    /**
     * Imposta il valore della proprietà payPagoPARaPayBullInitResult.
     * 
     * @param value
     *     allowed object is
     *     {@link RaPayBullInitOutput }
     *     
     */
    public void setPayPagoPARaPayBullInitResult(RaPayBullInitOutput value) {
        this.payPagoPARaPayBullInitResult = value;
    }

}
