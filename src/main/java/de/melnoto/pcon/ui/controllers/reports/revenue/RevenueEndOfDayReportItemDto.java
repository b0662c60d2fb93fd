package de.melnoto.pcon.ui.controllers.reports.revenue;

import java.math.BigDecimal;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Number and volume of the transactions of one payment type in a report row. A new item counts 0
 * transactions of amount 0.
 */
class RevenueEndOfDayReportItemDto {
	private Integer count = 0;
	private BigDecimal amount = BigDecimal.ZERO;

	@Override
	public String toString() {
		var tsb = new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE);
		tsb.append("count", count);
		tsb.append("amount", amount);
		return tsb.toString();
	}

	public Integer getCount() {
		return count;
	}
	public void setCount(Integer count) {
		this.count = count;
	}
	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
