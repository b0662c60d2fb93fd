/*
 * Reply of the payPagoPARaPaymentStatus operation. JAXB fills these two string fields directly,
 * and the base output type supplies any other elements.
 */
package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RaPaymentStatusOutput", propOrder = {
        "paymentStatus",
        "verificationCode"
})
public class RaPaymentStatusOutput extends ProntoPagoTOTEMOutput {

    // The status is plain text, with no enum or check applied here, so callers must compare it as
    // a string.
    protected String paymentStatus;
    protected String verificationCode;

    
    public String getPaymentStatus() {
        return paymentStatus;
    }

    
    public void setPaymentStatus(String value) {
        this.paymentStatus = value;
    }

    
    public String getVerificationCode() {
        return verificationCode;
    }

    
    public void setVerificationCode(String value) {
        this.verificationCode = value;
    }

}
