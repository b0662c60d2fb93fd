package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;

/**
 * Represents a revenue grouped by period, PDM, payment mode and reason.
 */
class RevenueByPeriod {
	/**
	 * Period label.
	 */
	private String periodLabel;

	/**
	 * Period label order.
	 */
	private int periodOrder;

	/**
	 * PDM related.
	 */
	private Pdm pdm;

	/**
	 * Payment mode.
	 */
	private PaymentType paymentType;

	/**
	 * Currency string.
	 */
	private String currencyString;

	/**
	 * Revenue of purchase and permit valid.
	 */
	private BigDecimal revenue;

	/**
	 * Revenue from recharging money into scto.
	 */
	private BigDecimal recharging;

	/**
	 * Revenue of canceled payments.
	 */
	private BigDecimal canceled;

	/**
	 * Revenue of reconciliations.
	 */
	private BigDecimal reconciliation;

	/**
	 * Income from contactless parking.
	 */
	private BigDecimal rtp;

	/**
	 * Penalty receivables.
	 */
	private BigDecimal penalty;

	/**
	 * Sales of jetons.
	 */
	private BigDecimal jeton;

	/**
	 * Creates a period entry.
	 * @param periodOrder Period order used to sort period entries.
	 */
	public RevenueByPeriod(int periodOrder) {
		// save period order for later sorting of result list
		this.periodOrder = periodOrder;
		// init fields (BigDecimal.ZERO)
		revenue = BigDecimal.ZERO;
		// All seven amounts start at ZERO so isEmpty can add them without null checks. The
		// repository adds each reason's sum to its amount, so amounts without a row stay zero.
		recharging = BigDecimal.ZERO;
		canceled = BigDecimal.ZERO;
		reconciliation = BigDecimal.ZERO;
		rtp = BigDecimal.ZERO;
		penalty = BigDecimal.ZERO;
		jeton = BigDecimal.ZERO;
	}

	/**
	 * Returns true if the sum of all amounts of this entry is zero.
	 * @return True, if the sum of all amounts is ZERO.
	 */
	public boolean isEmpty() {
		// Amounts of opposite sign cancel out: 5.00 in one field and -5.00 in another sum to 0,
		// and the entry counts as empty. A null set through a setter makes this throw.
		BigDecimal sum = BigDecimal.ZERO.add(revenue).add(recharging)
				.add(canceled).add(reconciliation).add(rtp).add(penalty)
				.add(jeton);
		// compareTo ignores scale, unlike BigDecimal.equals, so a sum of 0.00 is still treated as
		// zero.
		return BigDecimal.ZERO.compareTo(sum) == 0;
	}

	/**
	 * Returns the period label.
	 * @return Period label.
	 */
	public String getPeriodLabel() {
		return periodLabel;
	}

	/**
	 * Sets the period label.
	 * @param periodLabel Period label.
	 */
	public void setPeriodLabel(String periodLabel) {
		this.periodLabel = periodLabel;
	}

	/**
	 * Returns the period order.
	 * @return Period order used to sort period entries.
	 */
	public int getPeriodOrder() {
		// Set at construction. The repository assigns 0, 1, 2, ... in query result order.
		return periodOrder;
	}

	/**
	 * Sets the period order.
	 * @param periodOrder Period order used to sort period entries.
	 */
	public void setPeriodOrder(int periodOrder) {
		this.periodOrder = periodOrder;
	}

	/**
	 * Returns the PDM related.
	 * @return PDM related.
	 */
	public Pdm getPdm() {
		return pdm;
	}

	/**
	 * Sets the PDM related.
	 * @param pdm PDM related.
	 */
	public void setPdm(Pdm pdm) {
		this.pdm = pdm;
	}

	/**
	 * Returns the payment mode.
	 * @return Payment mode.
	 */
	public PaymentType getPaymentType() {
		return paymentType;
	}

	/**
	 * Sets the payment mode.
	 * @param paymentType Payment mode.
	 */
	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	/**
	 * Returns the currency string.
	 * @return Currency string.
	 */
	public String getCurrencyString() {
		return currencyString;
	}

	/**
	 * Sets the currency string.
	 * @param currencyString Currency string.
	 */
	public void setCurrencyString(String currencyString) {
		this.currencyString = currencyString;
	}

	/**
	 * Returns the revenue of purchase and permit valid.
	 * @return Revenue of purchase and permit valid.
	 */
	public BigDecimal getRevenue() {
		return revenue;
	}

	/**
	 * Sets the revenue of purchase and permit valid.
	 * @param revenue Revenue of purchase and permit valid.
	 */
	public void setRevenue(BigDecimal revenue) {
		this.revenue = revenue;
	}

	/**
	 * Returns the revenue from recharging money into scto.
	 * @return Revenue from recharging money into scto.
	 */
	public BigDecimal getRecharging() {
		return recharging;
	}

	/**
	 * Sets the revenue from recharging money into scto.
	 * @param recharging Revenue from recharging money into scto.
	 */
	public void setRecharging(BigDecimal recharging) {
		this.recharging = recharging;
	}

	/**
	 * Returns the revenue of canceled payments.
	 * @return Revenue of canceled payments.
	 */
	public BigDecimal getCanceled() {
		return canceled;
	}

	/**
	 * Sets the revenue of canceled payments.
	 * @param canceled Revenue of canceled payments.
	 */
	public void setCanceled(BigDecimal canceled) {
		this.canceled = canceled;
	}

	/**
	 * Returns the revenue of reconciliations.
	 * @return Revenue of reconciliations.
	 */
	public BigDecimal getReconciliation() {
		return reconciliation;
	}

	/**
	 * Sets the revenue of reconciliations.
	 * @param reconciliation Revenue of reconciliations.
	 */
	public void setReconciliation(BigDecimal reconciliation) {
		this.reconciliation = reconciliation;
	}

	/**
	 * Income from contactless parking.
	 * @return Contactless parking income.
	 */
	public BigDecimal getRtp() {
		return rtp;
	}

	/**
	 * Income from contactless parking.
	 * @param rtp Contactless parking income.
	 */
	public void setRtp(BigDecimal rtp) {
		this.rtp = rtp;
	}

	/**
	 * Penalty receivables.
	 * @return Penalty receivables.
	 */
	public BigDecimal getPenalty() {
		return penalty;
	}

	/**
	 * Penalty receivables.
	 * @param penalty Penalty receivables.
	 */
	public void setPenalty(BigDecimal penalty) {
		this.penalty = penalty;
	}

	/**
	 * Sales of jetons.
	 * @return Sales of jetons.
	 */
	public BigDecimal getJeton() {
		return jeton;
	}

	/**
	 * Sales of jetons.
	 * @param jeton Sales of jetons.
	 */
	public void setJeton(BigDecimal jeton) {
		this.jeton = jeton;
	}

	@Override
	public String toString() {
		// pdm is not printed, and rtp comes last.
		return "RevenueByPeriod [label=" + periodLabel + ", order="
				+ periodOrder + ", type=" + paymentType + ", currency="
				+ currencyString + ", revenue=" + revenue + ", recharging="
				+ recharging + ", canceled=" + canceled + ", reconciliation="
				+ reconciliation + ", penalty=" + penalty + ", jeton=" + jeton
				+ ", rtp=" + rtp + "]";
	}
}
