/*
 * Holds the reply of the payPagoPARaPayBullInit operation. It adds four string elements, in
 * propOrder order, after whatever its base output type declares, and JAXB fills the fields
 * directly when it unmarshals the response.
 */
package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RaPayBullInitOutput", propOrder = {
        "paymentID",
        "debitAmount",
        "feeAmount",
        "idPaymentGT"
})
public class RaPayBullInitOutput extends ProntoPagoTOTEMOutput {

    // The reply holds this ID as text, but the status request takes a long, so a caller that
    // reuses it there must parse it first; for example, "1042" becomes 1042L.
    protected String paymentID;
    // The request sends this amount as a BigDecimal, but the reply gives amounts as strings, so
    // any arithmetic on them needs an explicit conversion.
    protected String debitAmount;
    protected String feeAmount;
    protected String idPaymentGT;

    public String getPaymentID() {
        return paymentID;
    }

    
    public void setPaymentID(String value) {
        this.paymentID = value;
    }

    
    public String getDebitAmount() {
        return debitAmount;
    }

    
    public void setDebitAmount(String value) {
        this.debitAmount = value;
    }

    
    public String getFeeAmount() {
        return feeAmount;
    }

    
    public void setFeeAmount(String value) {
        this.feeAmount = value;
    }

    
    public String getIdPaymentGT() {
        return idPaymentGT;
    }

    
    public void setIdPaymentGT(String value) {
        this.idPaymentGT = value;
    }

}
