/*
 * Reports a problem with one real time request parameter, keeping the parameter's mnemonic and,
 * where given, the failing value, alongside the message and cause passed to the parent exception.
 * Two static factories build the standard messages for a value that cannot be converted and for
 * one that is missing.
 */
package de.melnoto.pcon.core.real_time_request;

public final class RealTimeRequestParameterException extends RealTimeRequestException {

	private final String mnemonic;
	/**
	 * Set only by the four-argument constructor, which ofClassNotConvertible uses; it is null
	 * otherwise.
	 */
	private final Object value;

	public RealTimeRequestParameterException(String mnemonic, String message) {
		super(message);
		this.mnemonic = mnemonic;
		this.value = null;
	}

	/**
	 * Leaves both mnemonic and value null, so getMnemonic() returns null for exceptions built this
	 * way.
	 */
	public RealTimeRequestParameterException(String message) {
		super(message);
		this.mnemonic = null;
		this.value = null;
	}

	public RealTimeRequestParameterException(String mnemonic, String message, Throwable cause) {
		super(message, cause);
		this.mnemonic = mnemonic;
		this.value = null;
	}

	public RealTimeRequestParameterException(String name, Object value, String message, Throwable cause) {
		super(message, cause);
		this.mnemonic = name;
		this.value = value;
	}


	/**
	 * clazz must not be null because its name goes into the message, while a null value is written
	 * as 'null'. For mnemonic AMT, value x and Integer, the message reads: Can not convert value
	 * of mnemonic 'AMT' to 'java.lang.Integer'. Value 'x'.
	 */
	public static final RealTimeRequestParameterException ofClassNotConvertible(String mnemonic, final Object value,
			Class<?> clazz,
			Throwable cause
	) {
		// @formatter:off
		return new RealTimeRequestParameterException(
				mnemonic,
				value,
				"Can not convert value of mnemonic '" + mnemonic + "' to '" + clazz.getName() + "'. Value '" + value +
						"'",
				cause
		);
		// @formatter:on
	}

	public static final RealTimeRequestParameterException ofValueIsNotAvailable(String mnemonic) {
		// @formatter:off
		return new RealTimeRequestParameterException(
				mnemonic,
				"Value of mnemonic '" + mnemonic + "' is not available"
		);
		// @formatter:on
	}

	public String getMnemonic() {
		return this.mnemonic;
	}
	public Object getValue() {
		return this.value;
	}
}
