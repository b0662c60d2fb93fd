/*
 * Unchecked exception signalling a duplicated PDM message, carrying a text and optionally a cause.
 */
package de.melnoto.pcon.core.integration;

import org.springframework.core.NestedRuntimeException;

public class PdmMessageDuplicated extends NestedRuntimeException {
	private static final long serialVersionUID = 1764934030964671294L;

	public PdmMessageDuplicated(String message) {
		super(message);
	}

	public PdmMessageDuplicated(String msg, Throwable cause) {
		super(msg, cause);
	}

}
