package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Payments transactions by day, currency and payment method report row data model.
 * <p> A row shows each payment type from a day with transaction volume and amount.
 * </p>
 */
class RevenueEndOfDayRowDto {
	private LocalDate date;
	private String currency;
	private PaymentReason paymentReason;
	/**
	 * LinkedHashMap keeps payment types in insertion order.
	 */
	private Map<PaymentType, RevenueEndOfDayReportItemDto> items = new LinkedHashMap<>();

	/**
	 * Adds up all items' counts as int, so a very large total would wrap around. A null count
	 * throws on unboxing.
	 */
	public Integer getTotalCount() {
		return this.items.values().stream()
				.map(RevenueEndOfDayReportItemDto::getCount).reduce(0, (a,b) -> a+b);
	}

	public BigDecimal getTotalAmount() {
		return this.items.values().stream()
				.map(RevenueEndOfDayReportItemDto::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * Creates report item for the given payment type.
	 * @param pt
	 * 		Payment type
	 *
	 * @return new report item
	 */
	public RevenueEndOfDayReportItemDto createItem(PaymentType pt) {
		RevenueEndOfDayReportItemDto item = new RevenueEndOfDayReportItemDto();
		// A second call for the same type replaces the earlier item and its figures.
		this.items.put(pt, item);
		return item;
	}

	/**
	 * Returns item for the given payment type, an empty item is returned, if not available.
	 * @param pt
	 * 		Payment type
	 * @return
	 *		Item for the given payment type
	 */
	public RevenueEndOfDayReportItemDto getItem(PaymentType pt) {
		// The fallback item is new on each call and is not stored, so writing to it does not reach
		// the row.
		return this.items.getOrDefault(pt, new RevenueEndOfDayReportItemDto());
	}

	@Override
	public String toString() {
		var tsb = new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE);
		tsb.append("date", date);
		tsb.append("curr", currency);
		tsb.append("method", paymentReason);
		this.items.entrySet()
				.forEach(e -> tsb.append("[" + e.getKey() + ": " + e.getValue() + "]"));
		return tsb.toString();
	}

	public LocalDate getDate() {
		return date;
	}
	public void setDate(LocalDate date) {
		this.date = date;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public PaymentReason getPaymentReason() {
		return paymentReason;
	}
	public void setPaymentReason(PaymentReason paymentReason) {
		this.paymentReason = paymentReason;
	}
	public Map<PaymentType, RevenueEndOfDayReportItemDto> getItems() {
		return items;
	}
	public void setItems(Map<PaymentType, RevenueEndOfDayReportItemDto> items) {
		this.items = items;
	}
}
