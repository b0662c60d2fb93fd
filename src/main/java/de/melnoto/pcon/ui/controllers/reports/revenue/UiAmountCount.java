/*
 * Pairs an amount with a count for one revenue report cell, with zero as the starting value of
 * both.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import java.math.BigDecimal;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Amount and number of payments in a report cell. A new item counts 0 payments of amount 0.
 */
class UiAmountCount {
	private BigDecimal amount = BigDecimal.ZERO;
	private Integer count = 0;

	public UiAmountCount() {
	}

	/**
	 * Stores both arguments as given, null included, replacing the zero defaults.
	 */
	public UiAmountCount(BigDecimal amount, Integer count) {
		this.amount = amount;
		this.count = count;
	}

	/**
	 * Lists amount first, then count, without the class name, for logging.
	 */
	@Override
	public String toString() {
		var tsb = new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE);
		tsb.append("amount", amount);
		tsb.append("count", count);
		return tsb.toString();
	}

	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public Integer getCount() {
		return count;
	}
	public void setCount(Integer count) {
		this.count = count;
	}
}
