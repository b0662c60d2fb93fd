/*
 * Builds the outbound PDM form of a present ticket from its stored entity. Timestamps are
 * converted through DateTimeUtils into local date-times for the given zone, and the stored data
 * text is parsed as JSON into a map. The Jackson property names give the short keys used when the
 * record is serialized, and parsing failures surface as PdmMessageProcessingException.
 */
package de.melnoto.pcon.features.bonus.gates;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.core.integration.PdmMessageProcessingException;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

record PresentTicketPdmDto(
        @JsonProperty("tn") String ticketNumber,
        @JsonProperty("arrival") LocalDateTime arrival,
        @JsonProperty("validFrom") LocalDateTime validFrom,
        @JsonProperty("validTo") LocalDateTime validTo,
        @JsonProperty("type") String ticketType,
        @JsonProperty("data") Map<String, Object> data,
        @JsonProperty("fAllowed") List<String> flagsAllowed,
        @JsonProperty("fEnabled") List<String> flagsEnabled) {
    
    public static PresentTicketPdmDto fromEntity(
            PresentTicketEntity entity, 
            ZoneId timeZone,
            ObjectMapper pdmObjectMapper) {
        try {
            final LocalDateTime arrival = DateTimeUtils.toLocalDateTime(entity.getArrival(), timeZone);
            final LocalDateTime validFrom = DateTimeUtils.toLocalDateTime(entity.getValidFrom(), timeZone);
            final LocalDateTime validTo = DateTimeUtils.toLocalDateTime(entity.getValidTo(), timeZone);

            // A missing data value is sent as an empty immutable map instead of null.
            Map<String, Object> data = Map.of();
            if (entity.getData() != null) {
                // The anonymous TypeReference keeps the generic Map<String, Object> type at
                // runtime, so the JSON object is read into string keys with arbitrary values.
                data = pdmObjectMapper.readValue(entity.getData(), new TypeReference<Map<String, Object>>() {});
            }

            return new PresentTicketPdmDto(
                    entity.getTicketNumber(),
                    arrival,
                    validFrom,
                    validTo,
                    entity.getType(),
                    data,
                    entity.getFlagsAllowed(),
                    entity.getFlagsEnabled());
        } catch (JacksonException e) {
            // Jackson parse errors are rethrown as the PDM processing exception, with the original
            // error kept as the cause.
            throw new PdmMessageProcessingException(e);
        }
    }
}
