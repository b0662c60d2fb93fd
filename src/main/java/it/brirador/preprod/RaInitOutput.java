package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Every value here is text, including the amounts and the payment id. Parsing is left to the
 * caller: a paymentID of "12345" needs converting with Long.parseLong before it can go into
 * RaConfirmInput's Long field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RaInitOutput", propOrder = {
    "paymentID",
    "debitAmount",
    "feeAmount",
    "idPaymentGT"
})
public class RaInitOutput
    extends ProntoPagoTOTEMOutput
{

    protected String paymentID;
    // The amounts arrive as strings, so a fee of "1.50" must be turned into a BigDecimal before it
    // is added to debitAmount.
    protected String debitAmount;
    protected String feeAmount;
    protected String idPaymentGT;

    /**
     * Recupera il valore della proprietà paymentID.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPaymentID() {
        return paymentID;
    }

    /**
     * Imposta il valore della proprietà paymentID.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPaymentID(String value) {
        this.paymentID = value;
    }

    /**
     * Recupera il valore della proprietà debitAmount.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDebitAmount() {
        return debitAmount;
    }

    /**
     * Imposta il valore della proprietà debitAmount.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDebitAmount(String value) {
        this.debitAmount = value;
    }

    /**
     * Recupera il valore della proprietà feeAmount.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFeeAmount() {
        return feeAmount;
    }

    /**
     * Imposta il valore della proprietà feeAmount.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFeeAmount(String value) {
        this.feeAmount = value;
    }

    /**
     * Recupera il valore della proprietà idPaymentGT.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdPaymentGT() {
        return idPaymentGT;
    }

    /**
     * Imposta il valore della proprietà idPaymentGT.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdPaymentGT(String value) {
        this.idPaymentGT = value;
    }

}
