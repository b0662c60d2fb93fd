/*
 * Carries one tariff entry read from JSON, with a name, a visibility flag and an epos flag under
 * the short keys "n", "v" and "e".
 */
package de.melnoto.pcon.core.pdm.msg.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class SmTariffInfo {

	@JsonProperty("n")
	private String name;

	@JsonProperty("v")
	private boolean visible;

	@JsonProperty("e")
	private boolean epos;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isEpos() {
		return epos;
	}

	public void setEpos(boolean epos) {
		this.epos = epos;
	}

	@Override
	public String toString() {
		// The text leaves out the class name and the epos flag, so two entries that differ only in
		// epos print alike, e.g. "[name=A,visible=true]".
		ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE);
		tsb.append("name", name);
		tsb.append("visible", visible);
		return tsb.toString();
	}
}
