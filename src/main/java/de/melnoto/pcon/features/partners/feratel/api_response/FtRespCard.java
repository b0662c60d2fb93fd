/*
 * Holds the attributes of one card element from the XML reply; every field is read from an
 * attribute, with dates and codes kept as unparsed text and the use counters and number as boxed
 * integers.
 */
package de.melnoto.pcon.features.partners.feratel.api_response;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class FtRespCard {

    @JacksonXmlProperty(isAttribute = true, localName = "agegroup")
    private String ageGroup;
    @JacksonXmlProperty(isAttribute = true, localName = "cardtype")
    private String cardType;
    @JacksonXmlProperty(isAttribute = true, localName = "cardtypeid")
    private String cardTypeId;
    /**
     * Boxed Integer: a missing attribute leaves null instead of 0, so callers comparing currentUse
     * with maxUse must null-check both.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "currentuse")
    private Integer currentUse;
    @JacksonXmlProperty(isAttribute = true, localName = "customerid")
    private String customerId;
    /**
     * This date and the validity dates stay raw strings; no format is checked when the document is
     * read.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "dateofbirth")
    private String dateOfBirth;
    /**
     * The XML attribute is plain id; on the Java side it is exposed as cardId.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "id")
    private String cardId;
    /**
     * Without a localName, the attribute name comes from the field, so the XML must spell it
     * lastTransactDate in this camel case; the same holds for transaction and transactionValue.
     */
    @JacksonXmlProperty(isAttribute = true)
    private String lastTransactDate;
    @JacksonXmlProperty(isAttribute = true, localName = "maxuse")
    private Integer maxUse;
    /**
     * An int-sized field: a number attribute that is not numeric or exceeds 2147483647 makes
     * deserialization fail rather than yielding a value.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "number")
    private Integer cardNumber;
    @JacksonXmlProperty(isAttribute = true, localName = "servicecode")
    private String serviceCode;
    @JacksonXmlProperty(isAttribute = true)
    private String transaction;
    @JacksonXmlProperty(isAttribute = true)
    private String transactionValue;
    /**
     * validFrom and validTo are separate strings; nothing here checks that the range is ordered.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "validfrom")
    private String validFrom;
    @JacksonXmlProperty(isAttribute = true, localName = "validto")
    private String validTo;

    public String getAgeGroup() {
        return ageGroup;
    }

    public void setAgeGroup(String ageGroup) {
        this.ageGroup = ageGroup;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardTypeId() {
        return cardTypeId;
    }

    public void setCardTypeId(String cardTypeId) {
        this.cardTypeId = cardTypeId;
    }

    public Integer getCurrentUse() {
        return currentUse;
    }

    public void setCurrentUse(Integer currentUse) {
        this.currentUse = currentUse;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    /**
     * The annotation on the field ties this getter and setter to the same property, so writing the
     * bean back also uses the id attribute.
     */
    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getLastTransactDate() {
        return lastTransactDate;
    }

    public void setLastTransactDate(String lastTransactDate) {
        this.lastTransactDate = lastTransactDate;
    }

    public Integer getMaxUse() {
        return maxUse;
    }

    public void setMaxUse(Integer maxUse) {
        this.maxUse = maxUse;
    }

    public Integer getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(Integer cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public String getTransactionValue() {
        return transactionValue;
    }

    public void setTransactionValue(String transactionValue) {
        this.transactionValue = transactionValue;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

}
