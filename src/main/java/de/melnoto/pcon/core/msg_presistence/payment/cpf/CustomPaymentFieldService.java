package de.melnoto.pcon.core.msg_presistence.payment.cpf;

import de.melnoto.pcon.config.mvc.PdmObjectMapperWrapper;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.repositories.PaymentTransactionRepository;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Creates or modifies the Custom Payment Fields (CPFs) data.
 * <pre>
 * The CPF message looks like this one:
 *  {
 *     "@meta": {
 *         "op": "put|add|del",
 *         "ts": "ISO date time string (e.g.: 2019-07-06 18:03:40)",
 *         "tic": <ticket number like 55555>,
 *         "del": [ "key name", ... ]
 *     },
 *     "key name": "key value",
 *     ...
 * }
 * </pre>
 * <p>
 * The message contains key-value pairs from which the data of a payment transaction is made up. The data is made up
 * of values accessed by only one level of key names.
 * </p>
 */
@Service
public class CustomPaymentFieldService {
    private static final Logger log = LoggerFactory.getLogger(CustomPaymentFieldService.class);

    @Autowired
    private PdmObjectMapperWrapper pdmObjectMapperW;

    @Autowired
    private ObjectMapper stdObjectMapper;

    @Autowired
    private PaymentTransactionRepository paymentRepo;

    private static final TypeReference<Map<String, Object>> JACKSON_VALUE_MAP_TYPE_REFRENCE = new TypeReference<Map<String, Object>>() {
    };

    /**
     * Adds the data in the given CPF message to the given payment.
     * @param payment the payment to add new data to.
     * @param cpfData the CPF message.
     */
    @Transactional
    public void createCpf(PaymentTransaction payment, ObjectNode cpfData) {
        // A null message leaves the payment untouched. Otherwise the stored data is replaced by
        // the message's custom fields, and "@meta" is ignored.
        parseCpf(cpfData).ifPresent(cpf -> setCpf(payment, cpf.getCpfData()));
    }

    /**
     * Modifies the data of the specified payment according to the given CPF instructions.
     * @param pdm the Pdm (implicitly when retrieving the payment).
     * @param cpfData the CPF message.
     */
    @Transactional
    public void modifyCpf(Pdm pdm, ObjectNode cpfData) {
        parseCpf(cpfData)
                .flatMap(cpf -> {
                    // The message time has no zone, so it is placed in the Pdm's area time zone.
                    // The search window spans one minute from it, e.g. 18:03:40 to 18:04:40.
                    ZonedDateTime from = ZonedDateTime.of(cpf.getHeader().getTimestamp(), ZoneId.of(pdm.getZone().getArea().getTimeZoneName()));
                    ZonedDateTime to = from.plusMinutes(1);
                    Integer ticket = cpf.getHeader().getTicketNumber();
                    // The payment is matched by Pdm, ticket number and time window. If none
                    // matches, a warning is logged and no operation is applied.
                    Optional<PaymentTransaction> payment = paymentRepo.findByIdPdmAndTicketNumberAndIdPdmTimeBetween(pdm, ticket, from.toOffsetDateTime(), to.toOffsetDateTime());
                    if (payment.isEmpty()) {
                        log.warn("Payment for CPF was not found. Pdm #{}, {}", pdm.getId(), cpfData);
                    }
                    return payment.map(p -> Pair.of(p, cpf));
                }).ifPresent(pair -> {
                    PaymentTransaction payment = pair.getLeft();
                    CpfJsonDto cpf = pair.getRight();
                    CpfOperation operation = cpf.getHeader().getOperation();
                    Map<String, Object> data = cpf.getCpfData();
                    // Apply operation.
                    switch (operation) {
                        case PUT:
                            setCpf(payment, data);
                            break;
                        case ADD:
                            updateData(payment, data);
                            break;
                        case DELETE:
                            deleteData(payment, cpf.getHeader().getKeysToDelete());
                            break;
                    }
                });
    }

    /**
     * A null or empty map stores null rather than "{}" (see mapToJsonString).
     */
    private void setCpf(PaymentTransaction payment, Map<String, Object> cpfData) {
        payment.setData(mapToJsonString(cpfData));
    }

    private void updateData(PaymentTransaction payment, Map<String, Object> newCpfData) {
        jsonStringToMap(payment.getData())
                .ifPresentOrElse(dbDataMap -> {
                    // Incoming keys overwrite stored keys with the same name, and other stored
                    // keys stay. If there is no stored data, or it cannot be parsed, the new data
                    // replaces it.
                    dbDataMap.putAll(newCpfData);
                    setCpf(payment, dbDataMap);
                }, () -> setCpf(payment, newCpfData));
    }

    private void deleteData(PaymentTransaction payment, Collection<String> keysToRemove) {
        // Does nothing when there is no stored data or it cannot be parsed. Removing every key
        // leaves the payment data null.
        jsonStringToMap(payment.getData())
                .ifPresent(dbDataMap -> {
                    keysToRemove.forEach(dbDataMap::remove);
                    setCpf(payment, dbDataMap);
                });
    }

    /**
     * The Pdm-specific mapper reads the incoming message. Stored payment data is read and written
     * with the standard mapper.
     */
    private Optional<CpfJsonDto> parseCpf(ObjectNode cpfData) {
        return Optional.ofNullable(cpfData)
                .map(cpf -> pdmObjectMapperW.unwrap().convertValue(cpf, CpfJsonDto.class));
    }

    /**
     * Null or empty stored data and unparseable JSON (which is logged) both yield empty, and
     * callers treat that as "no data".
     */
    private Optional<Map<String, Object>> jsonStringToMap(String cpfData) {
        if (StringUtils.isEmpty(cpfData)) {
            return Optional.empty();
        }

        try {
            return Optional.of(stdObjectMapper.readValue(cpfData, JACKSON_VALUE_MAP_TYPE_REFRENCE));
        } catch (JacksonException e) {
            log.error("Cannot parse payment data.", e);
            return Optional.empty();
        }
    }

    private String mapToJsonString(Map<String, Object> data) {
        // Stores null instead of an empty JSON object.
        if ((data == null) || data.isEmpty()) {
            log.debug("Serialization of empty data was skipped.");
            return null;
        }

        try {
            return stdObjectMapper.writeValueAsString(data);
        } catch (JacksonException e) {
            throw new IllegalStateException(e); // Should not happen!
        }
    }
}
