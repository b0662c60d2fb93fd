package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Extends the base output, so the issue code and error fields come before these two elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RaConfirmOutput", propOrder = {
    "receiptBase64",
    "verificationCode"
})
public class RaConfirmOutput
    extends ProntoPagoTOTEMOutput
{

    // The XML name is capitalised, unlike the field. Renaming the field leaves the wire name
    // unchanged, but this attribute must match the service.
    @XmlElement(name = "ReceiptBase64")
    protected String receiptBase64;
    // The receipt is kept as the received Base64 text; nothing here decodes it.
    protected String verificationCode;

    /**
     * Recupera il valore della proprietà receiptBase64.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReceiptBase64() {
        return receiptBase64;
    }

    /**
     * Imposta il valore della proprietà receiptBase64.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReceiptBase64(String value) {
        this.receiptBase64 = value;
    }

    /**
     * Recupera il valore della proprietà verificationCode.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVerificationCode() {
        return verificationCode;
    }

    /**
     * Imposta il valore della proprietà verificationCode.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVerificationCode(String value) {
        this.verificationCode = value;
    }

}
