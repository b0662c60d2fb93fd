package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element of the init response. The type is anonymous, so it is bound only to this element
 * name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "payPagoPARaInitResult"
})
@XmlRootElement(name = "PayPagoPA_raInitResponse")
public class PayPagoPARaInitResponse {

    // Required and nillable: an xsi:nil result reads back as null, so check it before reading the
    // output.
    @XmlElement(name = "PayPagoPA_raInitResult", required = true, nillable = true)
    protected RaInitOutput payPagoPARaInitResult;

    /**
     * Recupera il valore della proprietà payPagoPARaInitResult.
     * 
     * @return
     *     possible object is
     *     {@link RaInitOutput }
     *     
     */
    public RaInitOutput getPayPagoPARaInitResult() {
        return payPagoPARaInitResult;
    }

    /**
     * Imposta il valore della proprietà payPagoPARaInitResult.
     * 
     * @param value
     *     allowed object is
     *     {@link RaInitOutput }
     *     
     */
    public void setPayPagoPARaInitResult(RaInitOutput value) {
        this.payPagoPARaInitResult = value;
    }

}
