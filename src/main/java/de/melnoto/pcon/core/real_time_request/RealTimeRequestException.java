/*
 * Sealed unchecked base for real-time request failures; only the execution and parameter
 * exceptions may extend it. Each constructor passes its arguments straight to RuntimeException.
 */
package de.melnoto.pcon.core.real_time_request;

public sealed class RealTimeRequestException extends RuntimeException
		permits RealTimeRequestExecutionException, RealTimeRequestParameterException {

	public RealTimeRequestException() {
	}

	public RealTimeRequestException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public RealTimeRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	public RealTimeRequestException(String message) {
		super(message);
	}

	public RealTimeRequestException(Throwable cause) {
		super(cause);
	}

}
