package de.melnoto.pcon.ui.controllers.model;

import com.fasterxml.jackson.annotation.JsonGetter;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * A single payment transaction.
 */
public class UiPayment {
	/** The PDM this transaction referrs to. */
	private Integer pdm;
	/** Type of transaction. */
	private PaymentType type;
	/** Reason of transaction. */
	private PaymentReason reason;
	/** Tracer of the transaction. */
	private Integer tracer;
	/** The amount paid or refunded. */
	private UiMoney amount;
	/** Payment code of the transaction. */
	private String card;
	/** Transaction related licence plate number. */
	private String lpn;
	/** (Parking) start of the transaction. */
	private LocalDateTime start;
	/** (Parking) end of the transaction. */
	private LocalDateTime end;
	/** Server time of the payment. */
	private LocalDateTime srvTime;
	/** Ticket number. */
	private Integer ticket;
	/** Parking space number. */
	private Integer space;
	/** Authorization code. */
	private String auth;
	/** Bonus gained with the payment. */
	private UiBonus bonus;
	/**
	 * Id of the tariff info attached to the payment, or null when there is none.
	 */
	private Integer tariff;
	/** Additional data. */
	private String data;
	
	/**
	 * Converts a payment transaction entity to an UI model object.
	 * 
	 * @param payment Entity to use.
	 * @param userTimeZone Time zone to use for time conversion.
	 * @param protectGdpr filter some information to GDPR compliant content
	 */
	public UiPayment(PaymentTransaction payment, ZoneId userTimeZone, boolean protectGdpr) {
		// The PDM, tracer and start time all come from the transaction's composite id.
		this.pdm = payment.getId().getPdm().getId();
		this.type = payment.getPaymentType();
		this.reason = payment.getPaymentReason();
		this.tracer = payment.getId().getTrc();
		this.amount = new UiMoney(payment.getAmount(), payment.getCurrency()); 
		this.card = payment.getPaymentCode();
		// When protectGdpr is set, the plate number becomes an empty string rather than null, so
		// the field is still present in the output.
		this.lpn = protectGdpr ? "" : payment.getLpn();
		this.start = DateTimeUtils.toLocalDateTime(payment.getId().getPdmTime(), userTimeZone);
		// End and server time are converted into the user's zone, the same as start.
		this.end = DateTimeUtils.toLocalDateTime(payment.getParkEndTime(), userTimeZone);
		this.srvTime = DateTimeUtils.toLocalDateTime(payment.getServerTime(), userTimeZone);
		this.ticket = payment.getTicketNumber();
		this.space = payment.getPsn();
		this.auth = payment.getAuthode();
		// A null bonus collection gives a null bonus. Otherwise the bonuses are summed in the
		// payment currency.
		this.bonus = UiBonus.of(payment.getBonus(), payment.getCurrency());
		// Only the tariff id is sent, and it is null when no tariff info is attached.
		this.tariff = payment.getTariffInfo() != null ? payment.getTariffInfo().getId() : null;
		this.data = payment.getData();
	}
	
	/**
	 * JSON carries the numeric reason value instead of the enum name. A null reason stays null.
	 */
	@JsonGetter("reason")
	public Integer getReasonJson() {
		return reason != null ? reason.getValue() : null;
	}
	
	/**
	 * JSON carries the numeric type value instead of the enum name. A null type stays null.
	 */
	@JsonGetter("type")
	public Integer getTypeJson() {
		return type != null ? type.getValue() : null;
	}

	public Integer getPdm() {
		return pdm;
	}

	public void setPdm(Integer pdm) {
		this.pdm = pdm;
	}

	public PaymentType getType() {
		return type;
	}

	public void setType(PaymentType type) {
		this.type = type;
	}

	public PaymentReason getReason() {
		return reason;
	}

	public void setReason(PaymentReason reason) {
		this.reason = reason;
	}

	public Integer getTracer() {
		return tracer;
	}

	public void setTracer(Integer tracer) {
		this.tracer = tracer;
	}

	public UiMoney getAmount() {
		return amount;
	}

	public void setAmount(UiMoney amount) {
		this.amount = amount;
	}

	public String getCard() {
		return card;
	}

	public void setCard(String card) {
		this.card = card;
	}

	public String getLpn() {
		return lpn;
	}

	public void setLpn(String lpn) {
		this.lpn = lpn;
	}

	public LocalDateTime getStart() {
		return start;
	}

	public void setStart(LocalDateTime start) {
		this.start = start;
	}

	public LocalDateTime getEnd() {
		return end;
	}

	public void setEnd(LocalDateTime end) {
		this.end = end;
	}

	public LocalDateTime getSrvTime() {
		return srvTime;
	}

	public void setSrvTime(LocalDateTime srvTime) {
		this.srvTime = srvTime;
	}

	public Integer getTicket() {
		return ticket;
	}

	public void setTicket(Integer ticket) {
		this.ticket = ticket;
	}

	public Integer getSpace() {
		return space;
	}

	public void setSpace(Integer space) {
		this.space = space;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public UiBonus getBonus() {
		return bonus;
	}

	public void setBonus(UiBonus bonus) {
		this.bonus = bonus;
	}

	public Integer getTariff() {
		return tariff;
	}

	public void setTariff(Integer tariff) {
		this.tariff = tariff;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}	
}
