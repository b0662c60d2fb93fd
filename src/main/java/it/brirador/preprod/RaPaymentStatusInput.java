/*
 * Request body for the payPagoPARaPaymentStatus operation, sent as two elements in the order given
 * by propOrder.
 */
package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RaPaymentStatusInput", propOrder = {
        "totemID",
        "paymentID"
})
public class RaPaymentStatusInput {

    protected String totemID;
    // The field is a primitive long, so an unset value is sent as 0 rather than left out.
    protected long paymentID;


    public String getTotemID() {
        return totemID;
    }

    
    public void setTotemID(String value) {
        this.totemID = value;
    }

    
    public long getPaymentID() {
        return paymentID;
    }

    
    public void setPaymentID(long value) {
        this.paymentID = value;
    }

}
