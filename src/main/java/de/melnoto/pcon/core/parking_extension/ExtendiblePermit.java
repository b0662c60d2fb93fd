/*
 * Carries one extendable parking permit as a JSON object, mostly under short property names, and
 * is filled in one of two ways. The repository uses the empty constructor and setters with values
 * from the database, while the PaymentTransaction constructor derives the values from a payment.
 * The real-time requests later rescale its amounts and clean its PDM name in place before
 * serializing it.
 */
package de.melnoto.pcon.core.parking_extension;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.core.pdm.msg.json.conv.CompactDateTimeMinuteSerializer;
import de.melnoto.pcon.core.services.pdm_in.ExtensiblePermitDbId;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.annotation.JsonSerialize;

class ExtendiblePermit {

	private BigDecimal price;

	/**
	 * Start and end are local wall-clock times in the area's zone with no offset, written by
	 * CompactDateTimeMinuteSerializer.
	 */
	@JsonSerialize(using = CompactDateTimeMinuteSerializer.class)
	private LocalDateTime start;

	@JsonSerialize(using = CompactDateTimeMinuteSerializer.class)
	private LocalDateTime end;

	@JsonProperty("tar")
	private String tariffName;
	
	@JsonProperty("tnum")
	private int permitNumber;
	
	@JsonProperty("pnum")
	private int sellingPdmNumber;
	
	@JsonProperty("name")
	private String sellingPdmName;
	
	@JsonProperty("tol")
	private int tolerance;
	
	@JsonProperty("pen")
	private BigDecimal penaltyFee;

	private int parts;

	@JsonProperty("mparts")
	private int maxParts;
	
	@JsonProperty("mdur")
	private int maxDuration;
	
	@JsonProperty("mprice")
	private BigDecimal maxPrice;
	
	
	/**
	 * Holds the payment key built from the PDM id, payment instant and res_trc value, so the
	 * permit can be traced back to its payment record.
	 */
	@JsonProperty("dbid")
	private ExtensiblePermitDbId paymentId;
	
	
	/**
	 * Used by the repository, which sets every field through setters afterwards.
	 */
	public ExtendiblePermit() {
		/* required empty */
	}
	
	public ExtendiblePermit(PaymentTransaction pt) {
		// The zone comes from the selling PDM's zone's area; ZoneId.of throws if the stored name
		// is not a valid zone id.
		var zoneId = ZoneId.of(pt.getId().getPdm().getZone().getArea().getTimeZoneName());
		// Trailing zeros are stripped, e.g. 2.50 becomes 2.5 and 3.00 becomes 3, before any later
		// scaling by the real-time requests.
		price = pt.getAmount().stripTrailingZeros();
		start = DateTimeUtils.toLocalDateTime(pt.getId().getPdmTime(), zoneId);
		end = DateTimeUtils.toLocalDateTime(pt.getParkEndTime(), zoneId);
		// The tariff name stays null when the payment has no tariff info.
		tariffName = pt.getTariffInfo() == null ? null : pt.getTariffInfo().getName();
		permitNumber = pt.getTicketNumber();
		paymentId = new ExtensiblePermitDbId(pt.getId());
		sellingPdmNumber = pt.getId().getPdm().getNumber();
		// StringUtils.substring keeps at most the first 30 characters and returns null for a null
		// name.
		sellingPdmName = StringUtils.substring(pt.getId().getPdm().getName(), 0, 30);
		
		// This constructor fixes tolerance at 15 and the penalty fee at 5, whereas the repository
		// reads both from database columns.
		tolerance = 15;
		penaltyFee = new BigDecimal(5);
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public LocalDateTime getStart() {
		return start;
	}

	public void setStart(LocalDateTime start) {
		this.start = start;
	}

	public LocalDateTime getEnd() {
		return end;
	}

	public void setEnd(LocalDateTime end) {
		this.end = end;
	}

	public String getTariffName() {
		return tariffName;
	}

	public void setTariffName(String tariffName) {
		this.tariffName = tariffName;
	}
	
	public int getPermitNumber() {
		return permitNumber;
	}

	public void setPermitNumber(int permitNumber) {
		this.permitNumber = permitNumber;
	}

	public int getSellingPdmNumber() {
		return sellingPdmNumber;
	}

	public void setSellingPdmNumber(int sellingPdmNumber) {
		this.sellingPdmNumber = sellingPdmNumber;
	}

	public String getSellingPdmName() {
		return sellingPdmName;
	}

	public void setSellingPdmName(String sellingPdmName) {
		this.sellingPdmName = sellingPdmName;
	}

	public int getTolerance() {
		return tolerance;
	}

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	public BigDecimal getPenaltyFee() {
		return penaltyFee;
	}

	public void setPenaltyFee(BigDecimal penaltyFee) {
		this.penaltyFee = penaltyFee;
	}

	public int getParts() {
		return parts;
	}

	public void setParts(int parts) {
		this.parts = parts;
	}

	public int getMaxParts() {
		return maxParts;
	}

	public void setMaxParts(int maxParts) {
		this.maxParts = maxParts;
	}

	public int getMaxDuration() {
		return maxDuration;
	}

	public void setMaxDuration(int maxDuration) {
		this.maxDuration = maxDuration;
	}

	public BigDecimal getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(BigDecimal maxPrice) {
		this.maxPrice = maxPrice;
	}

	public ExtensiblePermitDbId getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(ExtensiblePermitDbId paymentId) {
		this.paymentId = paymentId;
	}
	
}
