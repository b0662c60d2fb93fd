/*
 * Plain mutable holder for one permit that enforcement code reads. It records which license plate
 * it covers and the interval validFrom to validTo, each with its UTC offset. It also holds a set
 * of zone ids, the price with a separate currency string, and the PDM number, PDM name and tariff
 * name. Every field starts null and is filled through setters, and nothing is checked, so validTo
 * before validFrom or an empty zone set is stored as given.
 */
package de.melnoto.pcon.api.enforcement.aims.service;

import de.melnoto.pcon.model.PaymentTransactionId;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.Set;

/**
 * Valid parking permit of one license plate, with the zones it is valid in.
 */
public class EnfPermit {

	/**
	 * The payment transaction's id serves as this permit's identity.
	 */
	private PaymentTransactionId id;

	private String licensePlate;

	private OffsetDateTime validFrom;

	private OffsetDateTime validTo;

	/**
	 * A Set, so each zone id appears at most once; the setter keeps the caller's set object
	 * itself, so later changes to that set show through here.
	 */
	private Set<Integer> validInZones;

	/**
	 * Amount without a unit; it only has meaning together with currency, which is free text and
	 * not validated.
	 */
	private BigDecimal price;

	private String currency;

	private Integer pdmNumber;

	private String pdmName;

	private String tariffName;

	public PaymentTransactionId getId() {
		return id;
	}

	public void setId(PaymentTransactionId id) {
		this.id = id;
	}

	public String getLicensePlate() {
		return licensePlate;
	}

	public void setLicensePlate(String licensePlate) {
		this.licensePlate = licensePlate;
	}

	public OffsetDateTime getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(OffsetDateTime validFrom) {
		this.validFrom = validFrom;
	}

	public OffsetDateTime getValidTo() {
		return validTo;
	}

	public void setValidTo(OffsetDateTime validTo) {
		this.validTo = validTo;
	}

	public Set<Integer> getValidInZones() {
		return validInZones;
	}

	public void setValidInZones(Set<Integer> validInZones) {
		this.validInZones = validInZones;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Integer getPdmNumber() {
		return pdmNumber;
	}

	public void setPdmNumber(Integer pdmNumber) {
		this.pdmNumber = pdmNumber;
	}

	public String getPdmName() {
		return pdmName;
	}

	public void setPdmName(String pdmName) {
		this.pdmName = pdmName;
	}

	public String getTariffName() {
		return tariffName;
	}

	public void setTariffName(String tariffName) {
		this.tariffName = tariffName;
	}
}
