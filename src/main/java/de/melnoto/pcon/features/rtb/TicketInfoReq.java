/*
 * Parameters of a ticket-info request, bound from the JSON fields time, pdm and area.
 */
package de.melnoto.pcon.features.rtb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

/**
 * Unknown JSON fields are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
record TicketInfoReq(
    @JsonProperty("time")
    LocalDateTime timeIssued,
    
    @JsonProperty("pdm")
    Integer pdmNr,
    
    @JsonProperty("area")
    Integer areaNr
){}
