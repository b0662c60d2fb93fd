package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element of the confirm response. The type is anonymous, so it is bound only to this element
 * name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "payPagoPARaConfirmResult"
})
@XmlRootElement(name = "PayPagoPA_raConfirmResponse")
public class PayPagoPARaConfirmResponse {

    // Required and nillable: a missing result reads back as null, so callers must check before
    // using it.
    @XmlElement(name = "PayPagoPA_raConfirmResult", required = true, nillable = true)
    protected RaConfirmOutput payPagoPARaConfirmResult;

    /**
     * Recupera il valore della proprietà payPagoPARaConfirmResult.
     * 
     * @return
     *     possible object is
     *     {@link RaConfirmOutput }
     *     
     */
    public RaConfirmOutput getPayPagoPARaConfirmResult() {
        return payPagoPARaConfirmResult;
    }

    /**
     * Imposta il valore della proprietà payPagoPARaConfirmResult.
     * 
     * @param value
     *     allowed object is
     *     {@link RaConfirmOutput }
     *     
     */
    public void setPayPagoPARaConfirmResult(RaConfirmOutput value) {
        this.payPagoPARaConfirmResult = value;
    }

}
