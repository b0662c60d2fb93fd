/*
 * Carries the request data for the payPagoPARaPayBullInit operation of the SOAP port interface,
 * and JAXB marshals it straight from its fields. The port method takes one instance as its only
 * request parameter. Each setter just stores the value it is given, with no checks, so callers
 * must fill every needed field before making the call.
 */
package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigDecimal;

/**
 * Field access means JAXB reads and writes the protected fields directly, not through the getters.
 * propOrder fixes the order of the elements in the XML, so a new field must also be added to that
 * list or the binding rejects the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RaPayBullInitInput", propOrder = {
        "totemID",
        "bullCode",
        "ccp",
        "debitAmount",
        "paymentMode",
        "psType",
        "reason",
        "payerFirstName",
        "payerLastName",
        "payerEMail"
})
public class RaPayBullInitInput {

    protected String totemID;
    protected String bullCode;
    protected String ccp;
    // This element is marked required in the schema. The amount is held as a BigDecimal so it has
    // no binary rounding; for example, 12.30 is written out exactly as 12.30.
    @XmlElement(required = true)
    protected BigDecimal debitAmount;
    // The field is a primitive, so it is never null and is sent as 0 when no setter call was made.
    protected int paymentMode;
    protected String psType;
    protected String reason;
    protected String payerFirstName;
    protected String payerLastName;
    protected String payerEMail;

    public String getTotemID() {
        return totemID;
    }
    
    public void setTotemID(String value) {
        this.totemID = value;
    }

    
    public String getBullCode() {
        return bullCode;
    }

    
    public void setBullCode(String value) {
        this.bullCode = value;
    }

    
    public String getCcp() {
        return ccp;
    }

    
    public void setCcp(String value) {
        this.ccp = value;
    }

    
    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    
    public void setDebitAmount(BigDecimal value) {
        this.debitAmount = value;
    }

    
    public int getPaymentMode() {
        return paymentMode;
    }

    
    public void setPaymentMode(int value) {
        this.paymentMode = value;
    }

    
    public String getPsType() {
        return psType;
    }

    
    public void setPsType(String value) {
        this.psType = value;
    }

    
    public String getReason() {
        return reason;
    }

    
    public void setReason(String value) {
        this.reason = value;
    }

    
    public String getPayerFirstName() {
        return payerFirstName;
    }

    
    public void setPayerFirstName(String value) {
        this.payerFirstName = value;
    }

    
    public String getPayerLastName() {
        return payerLastName;
    }

    
    public void setPayerLastName(String value) {
        this.payerLastName = value;
    }

    
    public String getPayerEMail() {
        return payerEMail;
    }

    
    public void setPayerEMail(String value) {
        this.payerEMail = value;
    }

}
