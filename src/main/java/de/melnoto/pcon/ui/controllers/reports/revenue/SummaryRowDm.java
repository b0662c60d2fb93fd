/*
 * Holds one aggregated row: a Pdm, a currency string, a payment type, a summed amount and a count.
 * All fields are final and are set once in the constructor. toString reads the id, number and name
 * from the Pdm, so it throws NullPointerException if the row was built with a null pdm.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;

/**
 * Data container for a single row of aggregated data.
 *
 */
class SummaryRowDm {

	private final Pdm pdm;
	
	private final String currencyString;
	
	private final PaymentType paymentType;
	
	private final BigDecimal amount;
	
	private final long count;

	public SummaryRowDm(Pdm pdm, String currencyString, Enum<PaymentType> paymentType, BigDecimal amount, long count) {
		super();
		this.pdm = pdm;
		this.currencyString = currencyString;
		// The parameter's type can only hold a PaymentType, so the cast just narrows it to the
		// field's type, and a null argument stays null.
		this.paymentType = (PaymentType) paymentType;
		this.amount = amount;
		this.count = count;
	}

	Pdm getPdm() {
		return pdm;
	}

	public String getCurrencyString() {
		return currencyString;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public long getCount() {
		return count;
	}

	@Override
	public String toString() {
		return "RevenueSummaryDbRow [pdmId=" + pdm.getId() + 
				", pdmNumber=" + pdm.getNumber() + 
				", pdmName=" + pdm.getName() + 
				", currencyString=" + currencyString + 
				", paymentType=" + paymentType + 
				", amount=" + amount + 
				", count=" + count + "]";
	}
}
