package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The propOrder fixes the element sequence on the wire, so reordering the fields in Java does not
 * change the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RaConfirmInput", propOrder = {
    "totemID",
    "paymentID",
    "receiptFormat"
})
public class RaConfirmInput {

    // Optional: omitted from the XML when null.
    protected String totemID;
    // Required and nillable: a null payment id is still written, as xsi:nil.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long paymentID;
    // Declared as unsignedByte, with a range of 0 to 255. It is held in a Short because Java's
    // byte is signed and stops at 127.
    @XmlElement(required = true, type = Short.class, nillable = true)
    @XmlSchemaType(name = "unsignedByte")
    protected Short receiptFormat;

    /**
     * Recupera il valore della proprietà totemID.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTotemID() {
        return totemID;
    }

    /**
     * Imposta il valore della proprietà totemID.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTotemID(String value) {
        this.totemID = value;
    }

    /**
     * Recupera il valore della proprietà paymentID.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getPaymentID() {
        return paymentID;
    }

    /**
     * Imposta il valore della proprietà paymentID.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setPaymentID(Long value) {
        this.paymentID = value;
    }

    /**
     * Recupera il valore della proprietà receiptFormat.
     * 
     * @return
     *     possible object is
     *     {@link Short }
     *     
     */
    public Short getReceiptFormat() {
        return receiptFormat;
    }

    /**
     * Imposta il valore della proprietà receiptFormat.
     * 
     * @param value
     *     allowed object is
     *     {@link Short }
     *     
     */
    public void setReceiptFormat(Short value) {
        this.receiptFormat = value;
    }

}
