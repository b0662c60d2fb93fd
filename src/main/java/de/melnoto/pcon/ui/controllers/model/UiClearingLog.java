/*
 * Condenses one clearing into a flat list row. The constructor copies the PDM id, clearing number,
 * sold value with its currency and the sequence number, and turns the PDM and server timestamps
 * into local times of the given zone. The payment type is kept as an enum but written to JSON as
 * its numeric value.
 */
package de.melnoto.pcon.ui.controllers.model;

import com.fasterxml.jackson.annotation.JsonGetter;

import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.clearing.Clearing;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Clearing class to display short information of a clearing in the UI.
 */
public class UiClearingLog {
	private long id;
	private int pdm;

	private Integer cn;
	private UiMoney amount;
	private PaymentType type;
	private LocalDateTime time;
	private LocalDateTime received;
	private Integer asn;

	/**
	 * Both timestamps go through the same zone, so time and received can be compared directly. The
	 * clearing must have a PDM, since its id is read without a check.
	 */
	public UiClearingLog(Clearing clearing, ZoneId userTimeZone) {
		this.id = clearing.getId();
		this.pdm = clearing.getPdm().getId();
		this.cn = clearing.getClearingNumber();
		this.amount = new UiMoney(clearing.getValueSold(), clearing.getCurrency());
		this.type = clearing.getPaymentType();
		this.time = DateTimeUtils.toLocalDateTime(clearing.getPdmTime(), userTimeZone);
		this.received = DateTimeUtils.toLocalDateTime(clearing.getServerTime(), userTimeZone);
		this.asn = clearing.getAsn();
	}

	/**
	 * Returns the type's numeric code under the JSON name type, or null when no type is set.
	 */
	@JsonGetter("type")
	public Integer getTypeJson() {
		return type != null ? type.getValue() : null;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setPdm(int pdm) {
		this.pdm = pdm;
	}

	public int getPdm() {
		return pdm;
	}

	public long getId() {
		return id;
	}

	public Integer getCn() {
		return cn;
	}

	public void setCn(Integer cn) {
		this.cn = cn;
	}

	public UiMoney getAmount() {
		return amount;
	}

	public void setAmount(UiMoney amount) {
		this.amount = amount;
	}

	public PaymentType getType() {
		return type;
	}

	public void setType(PaymentType payType) {
		this.type = payType;
	}

	public LocalDateTime getTime() {
		return time;
	}

	public void setTime(LocalDateTime time) {
		this.time = time;
	}

	public LocalDateTime getReceived() {
		return received;
	}

	public void setReceived(LocalDateTime recieved) {
		this.received = recieved;
	}

	public Integer getAsn() {
		return asn;
	}

	public void setAsn(Integer asn) {
		this.asn = asn;
	}
}
