package de.melnoto.pcon.features.bonus.basic.common;

/**
 * Settings of a basic bonus as the UI reads and writes them: time in minutes, count of bonuses
 * per period and the Quartz reset pattern. The bean getters serve JSON and the audit diff, the
 * record-style accessors the controller.
 */
public class UiBonusProperties {

	private boolean enabled;
	private Integer time;
	private Integer count;
	private String resetPattern;

	public UiBonusProperties() {
	}

	public UiBonusProperties(boolean enabled, Integer time, Integer count, String resetPattern) {
		this.enabled = enabled;
		this.time = time;
		this.count = count;
		this.resetPattern = resetPattern;
	}

	public boolean enabled() {
		return enabled;
	}

	public Integer time() {
		return time;
	}

	public Integer count() {
		return count;
	}

	public String resetPattern() {
		return resetPattern;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Integer getTime() {
		return time;
	}

	public void setTime(Integer time) {
		this.time = time;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public String getResetPattern() {
		return resetPattern;
	}

	public void setResetPattern(String resetPattern) {
		this.resetPattern = resetPattern;
	}
}
