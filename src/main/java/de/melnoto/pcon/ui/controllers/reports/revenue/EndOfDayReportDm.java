package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.model.PaymentType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Datastructure for end of day report.
 */
class EndOfDayReportDm {
	/**
	 * Distinct list of payment types used in report.
	 */
	private List<PaymentType> paymentTypes;

	/**
	 * List of distinct currencies used in report. The list is ordered by usage
	 * of each currency.
	 */
	private List<String> currencyStrings;

	/**
	 * List of report rows.
	 */
	private List<EndOfDayRowDm> report = new ArrayList<>();

	/**
	 * A report built this way has no rows and null paymentTypes and currencyStrings until the
	 * setters are called.
	 */
	public EndOfDayReportDm() {
	}

	/**
	 * Creates a new row in report and returns the row after adding it to the
	 * report.
	 * @return Row.
	 */
	public EndOfDayRowDm createReportRow() {
		// The row is added before the caller fills it, so its date, reason, currency and items are
		// set afterwards through the returned reference.
		EndOfDayRowDm row = new EndOfDayRowDm();
		report.add(row);
		return row;
	}

	/**
	 * Returns the number of payments taken on a single period of operation for
	 * the passed payment mode.
	 * @param currencyString Currency string of payments.
	 * @param paymentType Payment mode of payments.
	 * @return Number of payments.
	 */
	public BigInteger periodCount(String currencyString,
			PaymentType paymentType) {
		// Only rows of the given currency count, and getItem(paymentType) is called on each of
		// them. The argument's equals is used, so a null currencyString throws. With no matching
		// row the result is BigInteger.ZERO.
		return report.stream()
				.filter(row -> currencyString.equals(row.getCurrencyString()))
				.map(row -> row.getItem(paymentType).getCount())
				.reduce(BigInteger.ZERO, (total, next) -> total.add(next));
	}

	/**
	 * Returns the amount taken on a single period of operation for the passed
	 * payment mode.
	 * @param currencyString Currency string of amount.
	 * @param paymentType Payment mode of amount.
	 * @return Amount.
	 */
	public BigDecimal periodAmount(String currencyString,
			PaymentType paymentType) {
		return report.stream()
				.filter(row -> currencyString.equals(row.getCurrencyString()))
				.map(row -> row.getItem(paymentType).getAmount())
				.reduce(BigDecimal.ZERO, (total, next) -> total.add(next));
	}

	/**
	 * Returns the total number of payments taken on a single period of
	 * operation.
	 * @param currencyString Currency string of payments.
	 * @return Total number of payments.
	 */
	public BigInteger periodTotalCount(String currencyString) {
		// Adds each row's own total count, not the per-type items. No matching row gives ZERO.
		return report.stream()
				.filter(row -> currencyString.equals(row.getCurrencyString()))
				.map(row -> row.getTotalCount())
				.reduce(BigInteger.ZERO, (total, next) -> total.add(next));
	}

	/**
	 * Returns the total amount taken on a single period of operation.
	 * @param currencyString Currency string of amount.
	 * @return Total amount.
	 */
	public BigDecimal periodTotalAmount(String currencyString) {
		return report.stream()
				.filter(row -> currencyString.equals(row.getCurrencyString()))
				.map(row -> row.getTotalAmount())
				.reduce(BigDecimal.ZERO, (total, next) -> total.add(next));
	}

	/**
	 * Distinct list of payment types used in report.
	 * @return List of payment types.
	 */
	public List<PaymentType> getPaymentTypes() {
		return paymentTypes;
	}

	/**
	 * Distinct list of payment types used in report.
	 * @param paymentTypes List of payment types.
	 */
	public void setPaymentTypes(List<PaymentType> paymentTypes) {
		this.paymentTypes = paymentTypes;
	}

	/**
	 * List of report rows.
	 * @return Report rows.
	 */
	public List<EndOfDayRowDm> getReport() {
		// Returns the live list, so rows added through it are included in the period sums.
		return report;
	}

	/**
	 * List of report rows.
	 * @param report Report rows.
	 */
	public void setReport(List<EndOfDayRowDm> report) {
		this.report = report;
	}

	/**
	 * List of distinct currencies used in report. The list is ordered by usage
	 * of each currency.
	 * @return List of report currencies.
	 */
	public List<String> getCurrencyStrings() {
		return currencyStrings;
	}

	/**
	 * List of distinct currencies used in report. The list is ordered by usage
	 * of each currency.
	 * @param currencyStrings List of report currencies.
	 */
	public void setCurrencyStrings(List<String> currencyStrings) {
		this.currencyStrings = currencyStrings;
	}
}
