package de.melnoto.pcon.ui.controllers.model;

import de.melnoto.pcon.model.CashBoxItem;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.clearing.CashClearing;
import de.melnoto.pcon.model.clearing.Clearing;
import de.melnoto.pcon.model.clearing.OcifCardClearing;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

/**
 * Clearing class to display detailed information of a clearing in the UI.
 */
public class UiClearingDetail {
	/** The PDM which initiated the clearing */
	private Integer pdm;
	/** PDM time of the clearing */
	private LocalDateTime pdmTime;
	/** Currency */
	private String currency;
	/** Sold tickets */
	private Integer ticketCount;
	/** Money amount for successful ticket payments */
	private BigDecimal valueSold;
	/** Money amount recharged */
	private BigDecimal valueCharged;
	/** life long parking */
	private BigDecimal valueLifeLong;
	/** Payment type identifier */
	private PaymentType paymentType;
	/** PDM clearing number */
	private Integer clearingNumber;
	private String accountName;
	/** Appointment sequence number */
	private Integer asn;
	/** Cash inserted by type */
	private List<UiCashBoxItem> cashBox;
	private List<UiPreviousClearingItem> previousClearings;

	/**
	 * Create an UI model from entity
	 * @param clearing Clearing for conversion
	 * @param timeZone The timezone to be used for time conversion
	 * @param previousClearings List of previous clearings
	 */
	public UiClearingDetail(Clearing clearing, ZoneId timeZone, List<Clearing> previousClearings) {
		this.pdm = clearing.getPdm().getId();
		// The PDM time is converted into the given zone for display.
		this.pdmTime = DateTimeUtils.toLocalDateTime(clearing.getPdmTime(), timeZone);
		this.currency = clearing.getCurrency();
		this.ticketCount = clearing.getTicketCount();
		this.paymentType = clearing.getPaymentType();
		this.ticketCount = clearing.getTicketCount();
		this.valueLifeLong = clearing.getValueLifeLong();
		this.valueSold = clearing.getValueSold();
		this.clearingNumber = clearing.getClearingNumber();
		this.asn = clearing.getAsn();
		// valueCharged and cashBox are set only for cash clearings and stay null for all other
		// clearing types.
		if (clearing instanceof CashClearing cashClearing) {
			this.valueCharged = cashClearing.getValueRecharged();
			// Stream.toList returns an unmodifiable list, so the list has to be replaced through
			// setCashBox rather than edited.
			this.cashBox = cashClearing.getCashBox().stream().map(UiCashBoxItem::new).toList();
		}
		// accountName is set only for OCIF card clearings and is null otherwise.
		if (clearing instanceof OcifCardClearing ocifClearing) {
			this.accountName = ocifClearing.getAccountName();
		}
		// previousClearings must not be null. Each entry is reduced to its id, its PDM time in the
		// given zone and its sold value.
		this.previousClearings = previousClearings.stream()
				.map(c -> new UiPreviousClearingItem(c, timeZone))
				.toList();
	}

	/**
	 * Entity class to display a single cash box item and also the inserted amount.
	 */
	public static class UiCashBoxItem {
		/** Cash type by value (cent) */
		private BigDecimal value;
		/** Number of coins or notes accepted */
		private Integer count;

		public UiCashBoxItem(CashBoxItem cashBoxItem) {
			// Keeps the value of the cash kind together with the number of pieces accepted for it.
			this.value = cashBoxItem.getCashKind().getValue();
			this.count = cashBoxItem.getCount();
		}

		public BigDecimal getValue() {
			return value;
		}

		public void setValue(BigDecimal value) {
			this.value = value;
		}

		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}
	}

	/**
	 * Short form of an earlier clearing, used for the previous clearings list.
	 */
	public record UiPreviousClearingItem(long id, LocalDateTime timestamp, UiMoney value) {
		public UiPreviousClearingItem(Clearing c, ZoneId userTimeZone) {
			// The amount pairs valueSold with the currency of that clearing.
			this(c.getId().longValue(), DateTimeUtils.toLocalDateTime(c.getPdmTime(), userTimeZone), new UiMoney((c.getValueSold()), c.getCurrency()));
		}
	}

	public Integer getPdm() {
		return pdm;
	}

	public void setPdm(Integer pdm) {
		this.pdm = pdm;
	}

	public LocalDateTime getPdmTime() {
		return pdmTime;
	}

	public void setPdmTime(LocalDateTime pdmTime) {
		this.pdmTime = pdmTime;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Integer getTicketCount() {
		return ticketCount;
	}

	public void setTicketCount(Integer ticketCount) {
		this.ticketCount = ticketCount;
	}

	public BigDecimal getValueSold() {
		return valueSold;
	}

	public void setValueSold(BigDecimal valueSold) {
		this.valueSold = valueSold;
	}

	public BigDecimal getValueCharged() {
		return valueCharged;
	}

	public void setValueCharged(BigDecimal valueCahrged) {
		this.valueCharged = valueCahrged;
	}

	public BigDecimal getValueLifeLong() {
		return valueLifeLong;
	}

	public void setValueLifeLong(BigDecimal valueLifeLong) {
		this.valueLifeLong = valueLifeLong;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(PaymentType value) {
		this.paymentType = value;
	}

	public List<UiCashBoxItem> getCashBox() {
		return cashBox;
	}

	public void setCashBox(List<UiCashBoxItem> cashBox) {
		this.cashBox = cashBox;
	}

	public Integer getClearingNumber() {
		return clearingNumber;
	}

	public void setClearingNumber(Integer clearingNumber) {
		this.clearingNumber = clearingNumber;
	}

	public Integer getAsn() {
		return asn;
	}

	public void setAsn(Integer asn) {
		this.asn = asn;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public List<UiPreviousClearingItem> getPreviousClearings() {
		return previousClearings;
	}
}
