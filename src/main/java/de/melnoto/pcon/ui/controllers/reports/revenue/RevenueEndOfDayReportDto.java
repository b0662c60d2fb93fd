package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.model.PaymentType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Payments by day, currency and payment method report data model.
 */
class RevenueEndOfDayReportDto {
	/**
	 * The paymentTypes list sets the report's column order, and currencies sets which summary rows
	 * exist. Both must be set before RevenueEndOfDayReportUi reads them.
	 */
	private List<PaymentType> paymentTypes;
	private List<String> currencies;
	private List<RevenueEndOfDayRowDto> report;

	public RevenueEndOfDayReportDto() {
		this.report = new ArrayList<>();
	}

    /**
     * Adds a new report row, that contains the transaction items from each payment type of a day.
     *
     * @return new row
     */
    public RevenueEndOfDayRowDto createReportRow() {
        // The row is added to the report before it is filled, so callers fill it in place through
        // the returned reference.
        RevenueEndOfDayRowDto row = new RevenueEndOfDayRowDto();
        this.report.add(row);
        return row;
    }


	/**
	 * Returns transaction number per period, currency and payment type.
	 * @param currency
	 * 		Currency
	 * @param paymentType
	 * 		Payment type
	 * @return
	 * 		Sum of transactions
	 */
    public Integer periodCount(String currency, PaymentType paymentType) {
        // Rows whose currency differs, or is null, are skipped. A null currency argument throws
        // NullPointerException. A missing payment type adds an empty item, not stored in the row.
        return this.report.stream()
                .filter(row -> currency.equals(row.getCurrency()))
                .map(row -> row.getItem(paymentType).getCount()).reduce(0, Integer::sum);
    }

    /**
     * Returns transaction volume per period, currency and payment type.
     * @param currency
     *          Currency
     * @param paymentType
     *          Payment type
     *
     * @return Value of transactions
     */
    public BigDecimal periodAmount(String currency, PaymentType paymentType) {
		// Same filter as periodCount. Amounts of matching rows are added as BigDecimal, so no
		// rounding happens.
		return this.report.stream()
			.filter(row -> currency.equals(row.getCurrency()))
			.map(row -> row.getItem(paymentType).getAmount()).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

    /**
     * Returns total number of transactions.
     * @param currency
     *          Currency
     * @return Total nr of transactions
     */
    public Integer periodTotalCount(String currency) {
        // Uses each row's own total, which covers every item in the row, including payment types
        // absent from paymentTypes.
        return this.report.stream()
                .filter(row -> currency.equals(row.getCurrency()))
                .map(row -> row.getTotalCount()).reduce(0, Integer::sum);
    }

	/**
	 * Returns total volume of transactions.
	 *
	 * @param currency
	 *          Currency
	 * @return Total value of transactions
	 */
    public BigDecimal periodTotalAmount(String currency) {
		return this.report.stream()
			.filter(row -> currency.equals(row.getCurrency()))
			.map(row -> row.getTotalAmount()).reduce(BigDecimal.ZERO, BigDecimal::add);
	}


    public List<PaymentType> getPaymentTypes() {
		return paymentTypes;
	}
	public void setPaymentTypes(List<PaymentType> paymentTypes) {
		this.paymentTypes = paymentTypes;
	}
	public List<RevenueEndOfDayRowDto> getReport() {
		return report;
	}
	public void setReport(List<RevenueEndOfDayRowDto> report) {
		this.report = report;
	}
	public List<String> getCurrencies() {
		return currencies;
	}
	public void setCurrencies(List<String> currencies) {
		this.currencies = currencies;
	}
}
