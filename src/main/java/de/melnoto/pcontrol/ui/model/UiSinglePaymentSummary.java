package de.melnoto.pcontrol.ui.model;

/**
 * Helper class representing a small single payment summary.
 *
 */
public class UiSinglePaymentSummary {

	private String value;
	private String paymentType;

	/**
	 * Constructor
	 *
	 * @param value
	 * @param paymentType
	 */
	public UiSinglePaymentSummary(String value, String paymentType) {
		this.value = value;
		this.paymentType = paymentType;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the paymentType
	 */
	public String getPaymentType() {
		return paymentType;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @param paymentType the paymentType to set
	 */
	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}


}
