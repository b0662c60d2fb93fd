package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element of the init request. The type is anonymous, so it exists only under this element
 * name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "payPagoPARaInitRequest"
})
@XmlRootElement(name = "PayPagoPA_raInit")
public class PayPagoPARaInit {

    // Required and nillable: null is written as an xsi:nil element instead of being omitted.
    @XmlElement(name = "PayPagoPA_raInitRequest", required = true, nillable = true)
    protected RaInitInput payPagoPARaInitRequest;

    /**
     * Recupera il valore della proprietà payPagoPARaInitRequest.
     * 
     * @return
     *     possible object is
     *     {@link RaInitInput }
     *     
     */
    public RaInitInput getPayPagoPARaInitRequest() {
        return payPagoPARaInitRequest;
    }

    /**
     * Imposta il valore della proprietà payPagoPARaInitRequest.
     * 
     * @param value
     *     allowed object is
     *     {@link RaInitInput }
     *     
     */
    public void setPayPagoPARaInitRequest(RaInitInput value) {
        this.payPagoPARaInitRequest = value;
    }

}
