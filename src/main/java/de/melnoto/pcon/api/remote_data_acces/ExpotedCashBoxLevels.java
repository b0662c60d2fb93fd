/*
 * Holds one cash box's payment type, last clearing time and list of money entries, shaped for JSON
 * and XML output. The constructor starts with an empty list, and callers fill it through
 * getLevels, which returns that same list.
 */
package de.melnoto.pcon.api.remote_data_acces;

import com.fasterxml.jackson.annotation.JsonProperty;
import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import de.melnoto.pcon.model.PaymentType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;

@Schema(name = "CashBoxLevels", description = "Cash box levels for one PDM.")
class ExpotedCashBoxLevels {

	@Schema(description = "Type of cash box.")
	private PaymentType type;
	@Schema(description = "Time stamp of last cash box clearing.")
	private LocalDateTime lastClearing;
	@Schema(description = "Composition of money in the cash box.")
	@JacksonXmlElementWrapper(localName = "levels")
	@JacksonXmlProperty(localName = "level")
	private List<ExportedMoney> levels;

	protected ExpotedCashBoxLevels(PaymentType paymentType, LocalDateTime lastClearing) {
		this.type = paymentType;
		this.lastClearing = lastClearing;
		levels = new LinkedList<>();
	}

	@JsonProperty("type")
	public String getTypeJson() {
		// Writes the enum constant name, or null when no type was given.
		return type != null ? type.name() : null;
	}

	public PaymentType getType() {
		return type;
	}

	public LocalDateTime getLastClearing() {
		return lastClearing;
	}

	public List<ExportedMoney> getLevels() {
		return levels;
	}

}
