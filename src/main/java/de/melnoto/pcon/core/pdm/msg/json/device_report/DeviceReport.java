/*
 * Root object of a device report: the report period, parsed from compact text by
 * CompactDateTimeDeserializer, plus nested power, temperature and paper sections that Jackson
 * builds into their own classes. Unknown keys are skipped, so the device may send more data than
 * is mapped here.
 */
package de.melnoto.pcon.core.pdm.msg.json.device_report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.core.pdm.msg.json.conv.CompactDateTimeDeserializer;

import java.time.LocalDateTime;

import tools.jackson.databind.annotation.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceReport {

	/**
	 * An unparseable value leaves period null rather than rejecting the report.
	 */
	@JsonProperty("p")
	@JsonDeserialize(using = CompactDateTimeDeserializer.class)
	private LocalDateTime period;

	@JsonProperty("pow")
	private Power power;

	@JsonProperty("tem")
	private Temperature temperature;

	/**
	 * PrinterService.processPaperUsageReport reads this section and does nothing when it is
	 * absent.
	 */
	@JsonProperty("pap")
	private PaperUsage paper;

	public LocalDateTime getPeriod() {
		return period;
	}

	public void setPeriod(LocalDateTime period) {
		this.period = period;
	}

	public Power getPower() {
		return power;
	}

	public void setPower(Power power) {
		this.power = power;
	}

	public Temperature getTemperature() {
		return temperature;
	}

	public void setTemperature(Temperature temperature) {
		this.temperature = temperature;
	}

	public PaperUsage getPaper() {
		return paper;
	}

	public void setPaper(PaperUsage paper) {
		this.paper = paper;
	}

}
