package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Shared base of the four operation outputs. XmlSeeAlso adds those subclasses to the JAXB context,
 * so an element declared as this type can be read into the matching subclass. When marshalled,
 * these three issue fields come before each subclass's own fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProntoPagoTOTEMOutput", propOrder = {
    "issueCode",
    "issueErrorCode",
    "issueErrorDescription"
})
@XmlSeeAlso({
    RaInitOutput.class,
    RaPayBullInitOutput.class,
    RaConfirmOutput.class,
    RaPaymentStatusOutput.class
})
public class ProntoPagoTOTEMOutput {

    // None of these three fields has an XmlElement, so they are optional. A null value is omitted
    // on write, and an absent element reads back as null.
    protected String issueCode;
    protected String issueErrorCode;
    protected String issueErrorDescription;

    /**
     * Recupera il valore della proprietà issueCode.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIssueCode() {
        return issueCode;
    }

    /**
     * Imposta il valore della proprietà issueCode.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIssueCode(String value) {
        this.issueCode = value;
    }

    /**
     * Recupera il valore della proprietà issueErrorCode.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIssueErrorCode() {
        return issueErrorCode;
    }

    /**
     * Imposta il valore della proprietà issueErrorCode.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIssueErrorCode(String value) {
        this.issueErrorCode = value;
    }

    /**
     * Recupera il valore della proprietà issueErrorDescription.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIssueErrorDescription() {
        return issueErrorDescription;
    }

    /**
     * Imposta il valore della proprietà issueErrorDescription.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIssueErrorDescription(String value) {
        this.issueErrorDescription = value;
    }

}
