/*
 * Flattens a RevenueByPeriodDto into a JSON view model with one field per reported amount. fromDm
 * copies the label, the order and the pdm id. It takes the revenue and RTP totals from the DTO's
 * summing methods and reads five single payment reasons directly. Jackson writes the payment type
 * and currency under the names "pt" and "curr".
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;

import java.math.BigDecimal;

/**
 * Revenues grouped by period view model.
 *
 */
class RevenueByPeriodUi {
	private String periodLabel;
	private int periodOrder;
	/**
	 * Holds only the pdm's id, not the Pdm object.
	 */
	private int pdm;
	@JsonProperty("pt")
	private PaymentType paymentType;
	@JsonProperty("curr")
	private String currency;
	private BigDecimal revenue;
	private BigDecimal recharging;
	private BigDecimal canceled;
	private BigDecimal reconciliation;
	private BigDecimal penalty;
	private BigDecimal jeton;
	/**
	 * The sum of all RTP reasons, not the value of a single reason.
	 */
	private BigDecimal rtp;

	/**
	 * Converter method.
	 * @param dm
	 * 		Data model
	 * @return
	 * 		Web model
	 */
	public static final RevenueByPeriodUi fromDm(RevenueByPeriodDto dm) {
    	var result = new RevenueByPeriodUi();
    	result.periodLabel = dm.getPeriodLabel();
    	result.periodOrder = dm.getPeriodOrder();
    	// Only the pdm id is kept; a DTO without a pdm throws a NullPointerException here.
    	result.pdm = dm.getPdm().getId();
    	result.paymentType = dm.getPaymentType();
    	result.currency = dm.getCurrency();
    	// Revenue covers PURCHASE plus PERMIT_EXTENSION only, so RECHARGING, CANCEL and the other
    	// fields below are reported separately and not folded into it.
    	result.revenue = dm.getRevenue();
    	// An absent reason yields zero, which getPaymentReasonValue also stores in the DTO's map,
    	// so converting changes the DTO.
    	result.recharging = dm.getPaymentReasonValue(PaymentReason.RECHARGING);
	    result.canceled = dm.getPaymentReasonValue(PaymentReason.CANCEL);
	    result.reconciliation = dm.getPaymentReasonValue(PaymentReason.RECONCILIATION);
	    result.penalty = dm.getPaymentReasonValue(PaymentReason.PENALTY);
	    result.jeton = dm.getPaymentReasonValue(PaymentReason.JETON);
	    // All RTP variants arrive here as one summed figure.
	    result.rtp = dm.getRtpValue();
    	return result;
    }

    /**
     * Supplies the "pt" JSON value as the Integer that PaymentType.ordinalOf returns for the
     * stored type.
     */
    @JsonGetter("pt")
    public Integer getPaymentTypeJson() {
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
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public BigDecimal getRevenue() {
		return revenue;
	}
	public void setRevenue(BigDecimal revenue) {
		this.revenue = revenue;
	}
	public BigDecimal getRecharging() {
		return recharging;
	}
	public void setRecharging(BigDecimal recharging) {
		this.recharging = recharging;
	}
	public BigDecimal getCanceled() {
		return canceled;
	}
	public void setCanceled(BigDecimal canceled) {
		this.canceled = canceled;
	}
	public BigDecimal getReconciliation() {
		return reconciliation;
	}
	public void setReconciliation(BigDecimal reconciliation) {
		this.reconciliation = reconciliation;
	}
	public BigDecimal getPenalty() {
		return penalty;
	}
	public void setPenalty(BigDecimal penalty) {
		this.penalty = penalty;
	}
	public BigDecimal getJeton() {
		return jeton;
	}
	public void setJeton(BigDecimal jeton) {
		this.jeton = jeton;
	}
    public BigDecimal getRtp() {
		return rtp;
	}
	public void setRtp(BigDecimal rtp) {
		this.rtp = rtp;
	}
}
