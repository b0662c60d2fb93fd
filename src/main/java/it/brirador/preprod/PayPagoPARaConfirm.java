package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element of the confirm request. The type is anonymous (empty name), so it exists only as
 * this element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "payPagoPARaConfirmRequest"
})
@XmlRootElement(name = "PayPagoPA_raConfirm")
public class PayPagoPARaConfirm {

    // Required and nillable: a null value is sent as an xsi:nil element, not left out.
    @XmlElement(name = "PayPagoPA_raConfirmRequest", required = true, nillable = true)
    protected RaConfirmInput payPagoPARaConfirmRequest;

    /**
     * Recupera il valore della proprietà payPagoPARaConfirmRequest.
     * 
     * @return
     *     possible object is
     *     {@link RaConfirmInput }
     *     
     */
    public RaConfirmInput getPayPagoPARaConfirmRequest() {
        return payPagoPARaConfirmRequest;
    }

    /**
     * Imposta il valore della proprietà payPagoPARaConfirmRequest.
     * 
     * @param value
     *     allowed object is
     *     {@link RaConfirmInput }
     *     
     */
    public void setPayPagoPARaConfirmRequest(RaConfirmInput value) {
        this.payPagoPARaConfirmRequest = value;
    }

}
