/*
 * Request and response body for the bonus settings screen, holding time and gap in minutes, max
 * park days and the mode. The entity constructor turns durations into whole minutes and maps
 * start-of-permit mode to PAYMENT.
 */
package de.melnoto.pcon.features.bonus.basic_2;

class BonBasic2UiLcnInidvidualProperties {

	public enum BonusMode {
		PAYMENT, END_OF_VALIDITY
	}

	private Boolean enabled;
	private Integer time;
	private Integer gap;
	private Integer maxParkDays;
	private BonusMode mode;

	public BonBasic2UiLcnInidvidualProperties() {
	}

	public BonBasic2UiLcnInidvidualProperties(BonBasic2ConfigEntity bonus) {
		// A null entity gives fixed defaults: disabled, zero minutes, 5 park days and PAYMENT
		// mode.
		if (bonus == null) {
			this.enabled = false;
			this.time = 0;
			this.gap = 0;
			this.maxParkDays = 5;
			this.mode = BonusMode.PAYMENT;
		} else {
			this.enabled = bonus.isEnabled();
			// toMinutes drops seconds, so 90 seconds becomes 1.
			this.time = (int) bonus.getDuration().toMinutes();
			this.gap = (int) bonus.getGap().toMinutes();
			this.maxParkDays = bonus.getMaxParkDays();
			this.mode = bonus.isStartOfPermitMode() ? BonusMode.PAYMENT : BonusMode.END_OF_VALIDITY;
		}
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Integer getTime() {
		return time;
	}

	public void setTime(Integer time) {
		this.time = time;
	}

	public Integer getGap() {
		return gap;
	}

	public void setGap(Integer gap) {
		this.gap = gap;
	}

	public Integer getMaxParkDays() {
		return maxParkDays;
	}

	public void setMaxParkDays(Integer maxParkingTime) {
		this.maxParkDays = maxParkingTime;
	}

	public BonusMode getMode() {
		return mode;
	}

	public void setMode(BonusMode mode) {
		this.mode = mode;
	}
}
