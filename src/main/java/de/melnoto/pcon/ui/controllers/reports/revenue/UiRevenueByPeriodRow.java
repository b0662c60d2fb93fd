package de.melnoto.pcon.ui.controllers.reports.revenue;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.PaymentType;

import java.math.BigDecimal;

/**
 * Single data point in the revenue by period report.
 *  
 */
class UiRevenueByPeriodRow {

	private String periodLabel;
	
	private int periodOrder;

	private int pdm; 
	
	/**
	 * Serialized under the short key "pt", the same key getPaymentTypeJson is bound to.
	 */
	@JsonProperty("pt")
	private PaymentType paymentType;
	
	@JsonProperty("curr")
	private String currencyString;

	private BigDecimal revenue;

	private BigDecimal recharging;

	private BigDecimal canceled;

	private BigDecimal reconciliation;

	private BigDecimal penalty;

	private BigDecimal jeton;

	private BigDecimal rtp;

	/**
	 * Static factory method for creating a new instance from the given 
	 * backend data domain object.
	 *
	 * @param dm backend data object
	 * @return new view data object containing the relevant 
	 *    information from the backend dm
	 */
	public static final UiRevenueByPeriodRow fromDm(RevenueByPeriod dm) {
		// The amounts are BigDecimal and immutable, so this row and the dm can share the same
		// instances.
		var result = new UiRevenueByPeriodRow();
		result.periodLabel = dm.getPeriodLabel();
		result.periodOrder = dm.getPeriodOrder();
		// Only the pdm id is kept, not the Pdm itself; a dm without a pdm throws
		// NullPointerException here.
		result.pdm = dm.getPdm().getId();
		result.paymentType = dm.getPaymentType();
		result.currencyString = dm.getCurrencyString();
		result.revenue = dm.getRevenue();
		result.recharging = dm.getRecharging();
		result.canceled = dm.getCanceled();
		result.reconciliation = dm.getReconciliation();
		result.penalty = dm.getPenalty();
		result.jeton = dm.getJeton();
		result.rtp = dm.getRtp();
		return result;
	}
	
    /**
     * For the export to JSON in the front end we need help with 
     * serializing the enum. Easiest way is to just export the ordinal value
     * instead of the object.
     *
     * @return number instead of enum
     */
    @JsonGetter("pt")
    public Integer getPaymentTypeJson() {
        // Sends the ordinal from ordinalOf, while UiEndOfDayReport sends getValue for its payment
        // types, so the numbers in the two reports need not agree.
        return PaymentType.ordinalOf(this.paymentType);
    }

	public String getPeriodLabel() {
		return periodLabel;
	}

	public void setPeriodLabel(String periodLabel) {
		this.periodLabel = periodLabel;
	}

	public int getPeriodOrder() {
		return periodOrder;
	}

	public void setPeriodOrder(int periodOrder) {
		this.periodOrder = periodOrder;
	}

	public int getPdm() {
		return pdm;
	}

	public void setPdm(int pdm) {
		this.pdm = pdm;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	public String getCurrencyString() {
		return currencyString;
	}

	public void setCurrencyString(String currencyString) {
		this.currencyString = currencyString;
	}

	public BigDecimal getRevenue() {
		return revenue;
	}

	public void setRevenue(BigDecimal totalAmount) {
		this.revenue = totalAmount;
	}

	public BigDecimal getRecharging() {
		return recharging;
	}

	public void setRecharging(BigDecimal rechargingAmount) {
		this.recharging = rechargingAmount;
	}

	public BigDecimal getCanceled() {
		return canceled;
	}

	public void setCanceled(BigDecimal canceledAmount) {
		this.canceled = canceledAmount;
	}

	public BigDecimal getReconciliation() {
		return reconciliation;
	}

	public void setReconciliation(BigDecimal reconciliationAmount) {
		this.reconciliation = reconciliationAmount;
	}

	public BigDecimal getPenalty() {
		return penalty;
	}

	public void setPenalty(BigDecimal penaltyAmount) {
		this.penalty = penaltyAmount;
	}

	public BigDecimal getJeton() {
		return jeton;
	}

	public void setJeton(BigDecimal tokenAmount) {
		this.jeton = tokenAmount;
	}

	public BigDecimal getRtp() {
		return rtp;
	}

	public void setRtp(BigDecimal rtpAmount) {
		this.rtp = rtpAmount;
	}
}
