package de.melnoto.pcon.core.pdm.msg.json.device_report;

/**
 * There are no annotations, so the JSON keys are "bat" and "sol". Each stays null when absent.
 */
public class PowerCouner {

	/**
	 * Summy watthours from battery
	 */
	private Integer bat;

	/**
	 * Summy watthours from solar
	 */
	private Integer sol;

	public Integer getBat() {
		return bat;
	}

	public void setBat(Integer bat) {
		this.bat = bat;
	}

	public Integer getSol() {
		return sol;
	}

	public void setSol(Integer sol) {
		this.sol = sol;
	}

}
