/*
 * Gives a real-time request its inputs: the parsed PDM message as global context and a per-request
 * parameter map, keyed by mnemonic, as local context. Typed getters read the local map. The
 * variants ending in O return an empty Optional when a key is missing or null, and the others
 * throw a parameter exception built by ofValueIsNotAvailable. A value of the wrong type, or one
 * the ObjectMapper cannot convert, also raises a parameter exception. The remaining accessors
 * delegate to the global DTO for the PDM, payment, amount, monetary scale and plate.
 */
package de.melnoto.pcon.core.real_time_request;

import de.melnoto.pcon.core.services.pdm_in.MessageParserHelper;
import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

public class RealTimeRequestExecutionContext {

    private PdmMessageDto globalContext;
    /**
     * A key mapped to null is treated the same as a missing key by every getter.
     */
    private Map<String, Object> localContext;
    private ObjectMapper pdmObjectMapper;

    public RealTimeRequestExecutionContext(
            PdmMessageDto globalContext,
            Map<String, Object> localContext,
            ObjectMapper pdmObjectMapper) {
        this.globalContext = globalContext;
        this.localContext = localContext;
        this.pdmObjectMapper = pdmObjectMapper;
    }

    public PdmMessageDto global() {
        return globalContext;
    }

    /**
     * Unlike getLocalObject(Class), a conversion failure here is not wrapped in a parameter
     * exception.
     */
    public <T> T mapLocalToObject(Class<T> cls) {
        return pdmObjectMapper.convertValue(localContext, cls);
    }

    public Optional<String> getLocalStringO(String mnemonic) {
        var val = localContext.get(mnemonic);
        if (val == null) {
            return Optional.empty();
        } else if (val instanceof String str) {
            return Optional.of(str);
        } else {
            throw new RealTimeRequestParameterException(
                    "Value is expected to be String but was " + val.getClass().getName() + ".");
        }
    }

    public String getLocalString(String mnemonic) {
        return getLocalStringO(mnemonic)
                .orElseThrow(() -> RealTimeRequestParameterException.ofValueIsNotAvailable(mnemonic));
    }

    public Optional<Integer> getLocalIntegerO(String mnemonic) {
        var val = localContext.get(mnemonic);
        if (val == null) {
            return Optional.empty();
        } else if (val instanceof Integer intgr) {
            return Optional.of(intgr);
        } else {
            throw new RealTimeRequestParameterException(
                    "Value is expected to be Integer but was " + val.getClass().getName() + ".");
        }
    }

    public int getLocalInteger(String mnemonic) {
        return getLocalIntegerO(mnemonic)
                .orElseThrow(() -> RealTimeRequestParameterException.ofValueIsNotAvailable(mnemonic));
    }

    /**
     * The object is instantiated by {@link #pdmObjectMapper} from the value in the
     * {@link #localContext}.
     */
    public <T> Optional<T> getLocalObjectO(String mnemonic, Class<T> clazz) {
        var val = localContext.get(mnemonic);
        if (val != null) {
            try {
                // convertValue can build the target type from a map or other structure; an
                // IllegalArgumentException from it is reported against this mnemonic.
                return Optional.of(pdmObjectMapper.convertValue(val, clazz));
            } catch (IllegalArgumentException e) {
                throw RealTimeRequestParameterException
                        .ofClassNotConvertible(mnemonic, val, clazz, e);
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * The object is instantiated by {@link #pdmObjectMapper} from the value in the
     * {@link #localContext}.
     */
    public <T> T getLocalObject(String mnemonic, Class<T> clazz) {
        return getLocalObjectO(mnemonic, clazz)
                .orElseThrow(() -> RealTimeRequestParameterException.ofValueIsNotAvailable(mnemonic));
    }

    /**
     * The object is instantiated by {@link #pdmObjectMapper} from the value in the
     * {@link #localContext}.
     */
    public <T> T getLocalObject(String mnemonic, TypeReference<T> typeReference) {
        var val = localContext.get(mnemonic);
        if (val != null) {
            try {
                return pdmObjectMapper.convertValue(val, typeReference);
            } catch (IllegalArgumentException e) {
                // The error names only the raw class, so a failed TypeReference of List<X> is
                // reported as List.
                throw RealTimeRequestParameterException.ofClassNotConvertible(mnemonic, val,
                        pdmObjectMapper.getTypeFactory().constructType(typeReference).getRawClass(), e);
            }
        } else {
            throw RealTimeRequestParameterException.ofValueIsNotAvailable(mnemonic);
        }
    }

    /**
     * The object is instantiated by {@link #pdmObjectMapper} from the value in the
     * {@link #localContext}.
     */
    public <T> Optional<T> getLocalObjectO(String mnemonic, TypeReference<T> typeReference) {
        var val = localContext.get(mnemonic);
        if (val != null) {
            try {
                return Optional.of(pdmObjectMapper.convertValue(val, typeReference));
            } catch (IllegalArgumentException e) {
                throw RealTimeRequestParameterException.ofClassNotConvertible(mnemonic, val,
                        pdmObjectMapper.getTypeFactory().constructType(typeReference).getRawClass(), e);
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Tries to instantiate object from the whole {@link #localContext} using the
     * {@link #pdmObjectMapper}.
     */
    public <T> T getLocalObject(Class<T> clazz) {
        // Converts the whole parameter map at once, for request types whose fields match the
        // mnemonics.
        try {
            return pdmObjectMapper.convertValue(localContext, clazz);
        } catch (IllegalArgumentException e) {
            // Flattens the map for the message, for example "[A=1],[B=x]"; no single mnemonic
            // applies, so an empty one is passed.
            String localContextStr = localContext.entrySet().stream()
                    .map(entry -> "[" + entry.getKey() + "=" + entry.getValue() + "]")
                    .collect(Collectors.joining(","));

            throw RealTimeRequestParameterException
                    .ofClassNotConvertible("", localContextStr, clazz, e);
        }
    }

    /**
     * Returns the raw value with no type check, or null when the key is absent.
     */
    public Object getLocalObject(String mnemonic) {
        return localContext.get(mnemonic);
    }

    public Pdm findPdmEntity() {
        return globalContext.getPdm();
    }

    public PaymentTransaction findPayment() {
        return globalContext.getPayment();
    }

    public BigDecimal getValue() {
        return globalContext.getBet();
    }

    /**
     * The scale of the monetary value, most of the time specified in cents. This
     * means that in most of the Real Time Requests the {@link BigDecimal} should be
     * converted so that its scale fits this number.
     */
    public int getMonetaryScale() {
        return globalContext.getDpa();
    }

    public String getLicensePlate() {
        // A LCN parameter in the local map takes precedence over the message's lcn; whichever is
        // found is run through parseLcn, and null is returned when neither is set. The cast
        // expects LCN, when present, to be a String.
        return Optional.ofNullable((String) localContext.get("LCN"))
                .or(() -> Optional.ofNullable(globalContext.getLcn()))
                .map(MessageParserHelper::parseLcn)
                .orElse(null);
    }
}
