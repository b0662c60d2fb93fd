package de.melnoto.pcon.ui.controllers.reports.revenue;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.ui.controllers.model.UiMoney;

import java.math.BigDecimal;

/**
 * Represents the sales filtered by currency and payment type.
 */
class RevenueByPaymentTypeRowDm {
	/**
	 * Payment type of entry.
	 */
	@JsonProperty("pt")
	private PaymentType paymentType;

	/**
	 * Amount sold.
	 */
	private UiMoney amount;

	/**
	 * Constructs a new entry. This constructor is called by JPA directly.
	 * @param amount Amount sold.
	 * @param currency Currency string.
	 * @param paymentType Payment type of entry.
	 */
	public RevenueByPaymentTypeRowDm(BigDecimal amount, String currency,
			Enum<PaymentType> paymentType) {
		// The cast narrows the constructor-expression argument to PaymentType. A null value passes
		// through and leaves the type null, which getPaymentTypeJson writes as null.
		this.paymentType = (PaymentType) paymentType;
		// The summed amount and its currency string from the grouped query row are joined into one
		// UiMoney.
		this.amount = new UiMoney(amount, currency);
	}

	/**
	 * Returns the payment type of entry.
	 * @return Payment type of entry.
	 */
	public PaymentType getPaymentType() {
		return paymentType;
	}

	/**
	 * Sets the payment type of entry.
	 * @param paymentType Payment type of entry.
	 */
	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	/**
	 * Returns the payment type of entry.
	 * @return Payment type of entry.
	 */
	@JsonGetter("pt")
	public Integer getPaymentTypeJson() {
		// Returns the internal value for json serialization
		return paymentType == null ? null : Integer.valueOf(paymentType.getValue());
	}

	/**
	 * Returns the amount sold.
	 * @return Amount sold.
	 */
	public UiMoney getAmount() {
		return amount;
	}

	/**
	 * Sets the amount sold.
	 * @param amount Amount sold.
	 */
	public void setAmount(UiMoney amount) {
		this.amount = amount;
	}
}
