package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;

/**
 * The propOrder fixes the element sequence; the service expects the elements in exactly this
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RaInitInput", propOrder = {
    "totemID",
    "pagopaDomainID",
    "navCode",
    "debitAmount",
    "paymentMode",
    "payerFirstName",
    "payerLastName",
    "payerEMail"
})
public class RaInitInput {

    // These string fields have no XmlElement, so each one is optional and omitted when null.
    protected String totemID;
    protected String pagopaDomainID;
    protected String navCode;
    // Required. BigDecimal keeps the amount as an exact decimal, so 0.10 is sent as 0.10 rather
    // than a binary approximation.
    @XmlElement(required = true)
    protected BigDecimal debitAmount;
    // A primitive int is always written, and it is 0 when never set. An absent element also reads
    // back as 0, so "not given" and an explicit 0 look the same.
    protected int paymentMode;
    protected String payerFirstName;
    protected String payerLastName;
    protected String payerEMail;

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
     * Recupera il valore della proprietà pagopaDomainID.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPagopaDomainID() {
        return pagopaDomainID;
    }

    /**
     * Imposta il valore della proprietà pagopaDomainID.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPagopaDomainID(String value) {
        this.pagopaDomainID = value;
    }

    /**
     * Recupera il valore della proprietà navCode.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNavCode() {
        return navCode;
    }

    /**
     * Imposta il valore della proprietà navCode.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNavCode(String value) {
        this.navCode = value;
    }

    /**
     * Recupera il valore della proprietà debitAmount.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    /**
     * Imposta il valore della proprietà debitAmount.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setDebitAmount(BigDecimal value) {
        this.debitAmount = value;
    }

    /**
     * Recupera il valore della proprietà paymentMode.
     * 
     */
    public int getPaymentMode() {
        return paymentMode;
    }

    /**
     * Imposta il valore della proprietà paymentMode.
     * 
     */
    public void setPaymentMode(int value) {
        this.paymentMode = value;
    }

    /**
     * Recupera il valore della proprietà payerFirstName.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPayerFirstName() {
        return payerFirstName;
    }

    /**
     * Imposta il valore della proprietà payerFirstName.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPayerFirstName(String value) {
        this.payerFirstName = value;
    }

    /**
     * Recupera il valore della proprietà payerLastName.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPayerLastName() {
        return payerLastName;
    }

    /**
     * Imposta il valore della proprietà payerLastName.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPayerLastName(String value) {
        this.payerLastName = value;
    }

    /**
     * Recupera il valore della proprietà payerEMail.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPayerEMail() {
        return payerEMail;
    }

    /**
     * Imposta il valore della proprietà payerEMail.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPayerEMail(String value) {
        this.payerEMail = value;
    }

}
