/*
 * Runtime exception that carries the key/value response for a failed PDM message. Only the
 * four-argument constructor supplies a response map. Otherwise getResponseMap builds one from the
 * most specific cause's message, formatted as a PDM mnemonic under key ERM.
 */
package de.melnoto.pcon.core.integration;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.core.NestedRuntimeException;

public class PdmMessageProcessionException extends NestedRuntimeException  {

    private final Optional<Map<String, String>> responseMap;
    private final Optional<Integer> errorCode;
    private final Optional<String> errorText;

    public PdmMessageProcessionException(String msg) {
        super(msg);
        errorText = Optional.empty();
        errorCode = Optional.empty();
        responseMap = Optional.empty();
    }

    public PdmMessageProcessionException(Throwable cause) {
        super("Wrapped exception", cause);
        errorText = Optional.empty();
        errorCode = Optional.empty();
        responseMap = Optional.empty();
    }

    public PdmMessageProcessionException(String msg, Throwable cause) {
        super(msg, cause);
        errorText = Optional.empty();
        errorCode = Optional.empty();
        responseMap = Optional.empty();
    }

    public PdmMessageProcessionException(String msg, Throwable cause, Map<String, String> responseMap) {
        super(msg, cause);
        errorText = Optional.empty();
        errorCode = Optional.empty();
        this.responseMap = Optional.of(responseMap);
    }

    public Map<String, String> getResponseMap() {
        // The default map is built anew on every call, so edits to a returned default map are not
        // kept.
        return this.responseMap.orElseGet(this::createDefaulResponseMap);
    }

    private Map<String, String> createDefaulResponseMap() {
        HashMap<String, String> respMap = new HashMap<>();
        // With no cause, getMostSpecificCause returns this exception itself, so its own message is
        // used; a null message gives an empty ERM.
        String errorTextForPdm = (String) errorText.or(() -> Optional.ofNullable(getMostSpecificCause().getMessage()))
                .map(MessageFunctions::formatErrorMessageForPdmMnemonic)
                .orElse("");
        respMap.put("ERM", errorTextForPdm);
        // ERC is added only when an error code is present, stored as its decimal text.
        errorCode
                .map(Objects::toString)
                .ifPresent(s -> respMap.put("ERC", s));
        return respMap;
    }
}
