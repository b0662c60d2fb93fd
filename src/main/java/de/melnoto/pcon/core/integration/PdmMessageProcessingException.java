/*
 * Unchecked exception for failed PDM message processing. Its message lists the title followed by
 * each cause's message down the chain, and it can carry a map of reply mnemonics for the error
 * response.
 */
package de.melnoto.pcon.core.integration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.core.NestedRuntimeException;

public class PdmMessageProcessingException extends NestedRuntimeException {
	/**
	 * Empty unless the four-argument constructor was used.
	 */
	private final Optional<Map<String, Object>> responseMap;
	private final Optional<Integer> errorCode = Optional.empty(); //FIXME: Never set

	public PdmMessageProcessingException(String msg) {
		super( makeErrorMessageStack(msg, null));
		this.responseMap = Optional.empty();
	}
	
	public PdmMessageProcessingException(Throwable cause) {
		super( makeErrorMessageStack("Wrapped exception", cause));
		this.responseMap = Optional.empty();
	}
	
	public PdmMessageProcessingException(String msg, Throwable cause) {
		super( makeErrorMessageStack(msg, cause), cause);
		this.responseMap = Optional.empty();
	}

	public PdmMessageProcessingException(String msg, Throwable cause, Map<String, Object> responseMap) {
		super( makeErrorMessageStack(msg, cause), cause);
		this.responseMap = Optional.of(responseMap);
	}

	/**
	 * Without a supplied map, returns a new map holding ERM with this exception's full message.
	 */
	public Map<String, Object> getResponseMap() {
		return responseMap.orElseGet(this::createDefaulResponseMap);
	}

	private Map<String, Object> createDefaulResponseMap() {
		var respMap = new HashMap<String, Object>();
		respMap.put(IntegrationConsts.MNEM_ERROR_MESSAGE, getMessage());
		errorCode.map(Objects::toString).ifPresent( s -> respMap.put(IntegrationConsts.MNEM_ERROR_CODE, s) );
		return respMap;
	}

	/**
	 * Title "A" with a cause "B" that wraps "C" yields "A\n → B\n → C\n".
	 */
	private static String makeErrorMessageStack(String title, @Nullable Throwable e) {
		var causeMessages = new LinkedList<String>();
		if (e != null) {
			addCauseToList(causeMessages, e);
		}

		var msg = new StringBuilder();
		msg.append(title + "\n");
		causeMessages.forEach(m -> msg.append(" → " + m + "\n"));
		return msg.toString();
	}

	private static void addCauseToList(List<String> list, Throwable t) {
		// Recurses until a cause is null; a cause with no message adds the word null.
		list.add(t.getMessage());
		if (t.getCause() != null) {
			addCauseToList(list, t.getCause());
		}
	}

}
