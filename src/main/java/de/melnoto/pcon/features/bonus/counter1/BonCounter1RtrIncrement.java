/*
 * Handles the counting-increment real-time request. It reads a list of name-and-increment entries
 * from the request context and applies each one, through the service, to the zone of the
 * requesting Pdm entity. It answers with the updated counters under the same "counters" key. When
 * that entity has no zone, it answers with an error-code map instead of counters.
 */
package de.melnoto.pcon.features.bonus.counter1;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Pdm;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

@Component
class BonCounter1RtrIncrement implements RealTimeRequest {

    /**
     * Stays empty, so getJacksonTypeReference builds a new anonymous TypeReference capturing the
     * list element type on each call.
     */
    private static final Optional<TypeReference<List<BonCounter1DaoPdmIncrement>>> jacksonTypeReference = Optional.empty();

    private static final String COUNTERS_KEY = "counters";

    private final BonCounter1Service bonusService;

    BonCounter1RtrIncrement(BonCounter1Service bonusService, ObjectMapper objectMapper) {
        this.bonusService = bonusService;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.RTB_COUNTING_INCREMENT;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        // The entry list is read before the zone check, so it is parsed even when the request is
        // then turned down.
        List<BonCounter1DaoPdmIncrement> incRequest = ctx.getLocalObject(COUNTERS_KEY, getJacksonTypeReference());
        Pdm pdm = ctx.findPdmEntity();
        if (pdm.getZone() == null) {
            return Map.of("ERC", 5);
        }
        // Entries are applied in list order, one service call each. An empty list gives an empty
        // counters list, and an unknown name gives an entry whose max and val are -1.
        var newCounterValues = incRequest.stream().map(inc -> {
            var updatedCounter = bonusService.incrementeCounterValue(inc.getName(), inc.getIncrement(), pdm.getZone());
            return new BonCounter1DaoPdmCounter(updatedCounter);
        }).toList();
        return Map.of(COUNTERS_KEY, newCounterValues);
    }

    private TypeReference<List<BonCounter1DaoPdmIncrement>> getJacksonTypeReference() {
        return BonCounter1RtrIncrement.jacksonTypeReference.orElseGet(() -> new TypeReference<>() {});
    }

}
