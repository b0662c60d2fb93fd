package de.melnoto.pcontrol.pdm.fw5parser;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Represents firmware version information: version number, date and type.
 */
public class Fw5VersionInfo {

	/**
	 * Day, month and year are kept as signed bytes, so values above 127 print negative.
	 */
	private float version;
	private byte day;
	private byte month;
	private byte year;
	private String type;

	public Fw5VersionInfo(float version, byte day, byte month, byte year, String type) {
		super();
		this.version = version;
		this.day = day;
		this.month = month;
		this.year = year;
		this.type = type;
	}

	public float getVersion() {
		return version;
	}
	public byte getDay() {
		return day;
	}
	public byte getMonth() {
		return month;
	}
	public byte getYear() {
		return year;
	}
	public String getType() {
		return type;
	}

	/**
	 * Generates version string from version information.
	 * - Version number comes first.
	 * - Type is converted to a digit.
	 * - Year is appended.
	 * - Month and day are added if set.
	 * @return Version string.
	 */
	public String getVersionString() {
		String thisVersionInfo = Float.toString(getVersion());
		switch (getType()) {
		case "SC":
			thisVersionInfo += ".0";
			break;
		case "GK":
			thisVersionInfo += ".1";
			break;
		case "OC":
			thisVersionInfo += ".2";
			break;
		case "E2":
			thisVersionInfo += ".3";
			break;
		case "PR":
			thisVersionInfo += ".4";
			break;
		case "QU":
			thisVersionInfo += ".5";
			break;
		case "MI":
			thisVersionInfo += ".6";
			break;
		case "MO":
			thisVersionInfo += ".7";
			break;
		default:
			thisVersionInfo += "?" + getType() + "?";
			break;
		}
		thisVersionInfo += "." + getYear();
		// Zero or negative month and day count as unset.
		if (getMonth() > 0 || getDay() > 0) {
			thisVersionInfo += "." + getMonth() + "." + getDay();
		}
		return thisVersionInfo;
	}

	@Override
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE);

		tsb.append("Version",  version);
		tsb.append("type", type);
		tsb.append("date", String.format("%d-%d-%d", year, month, day));

		return tsb.toString();
	}
}
