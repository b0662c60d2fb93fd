/*
 * Describes a PDM for the map view together with its open status messages and the highest alert
 * level among them. One constructor starts with no messages and alert NONE. The other copies the
 * given messages into a set and passes their highest alert to the parent status. The area id is
 * reached through the PDM's zone, so every PDM passed in needs a zone with an area.
 */
package de.melnoto.pcon.ui.controllers.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmOperationalMode;

import java.util.Collection;
import java.util.HashSet;

/**
 * PDM data object used with the map view to display a list from filtered PDMs list (having open
 * status messages).
 * 
 * <p>This POJO has soft dependencies to classes operating above controlling layer, namely
 * JSON formatters of <em>Jackson</em>.
 */
public class UiPdmWithIssue extends UiPdmStatus {
	@JsonProperty("nr")
	private int number;
	private String name;
	private int area;
	@JsonFormat(shape = JsonFormat.Shape.NUMBER)
	private PdmOperationalMode opMode;
	@JsonProperty("om")
	private Collection<UiStatusMessage> openMessages;
	
	public UiPdmWithIssue(Pdm pdm) {
		super(pdm.getId(), AlertType.NONE);
		this.name = pdm.getName();
		this.number = pdm.getNumber();
		this.area = pdm.getZone().getArea().getId();
		this.opMode = pdm.getOpMode();
		this.openMessages = new HashSet<>();
	}
	
	public UiPdmWithIssue(Pdm pdm, Collection<UiStatusMessage> sts) {
		// Alerts are compared in enum declaration order and the largest wins. For example,
		// messages at two levels yield the one declared later in AlertType, and an empty
		// collection yields NONE.
		super(pdm.getId(), sts.stream().map(UiStatusMessageConfig::getAlert).max((a,b) -> a.compareTo(b)).orElse(AlertType.NONE));
		this.name = pdm.getName();
		this.number = pdm.getNumber();
		this.area = pdm.getZone().getArea().getId();
		this.opMode = pdm.getOpMode();
		this.openMessages = new HashSet<>(sts);
	}
	
	public int getNumber() {
		return number;
	}
	
	public void setNumber(int number) {
		this.number = number;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getArea() {
		return area;
	}
	
	public void setArea(int area) {
		this.area = area;
	}
	
	public Collection<UiStatusMessage> getOpenMessages() {
		return openMessages;
	}
	
	public void setOpenMessages(Collection<UiStatusMessage> stats) {
		this.openMessages = stats;
	}
}
