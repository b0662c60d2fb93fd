/*
 * Holds the "@meta" header of a CPF message. CustomPaymentFieldService reads the operation to
 * choose put, add or delete, and uses the timestamp and ticket number to look up the payment.
 */
package de.melnoto.pcon.core.msg_presistence.payment.cpf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Instructions for updating the custom payment field data.
 */
class CpfJsonMetaDto {
    @JsonProperty("op")
    private CpfOperation operation;
    @JsonProperty("ts")
    private LocalDateTime timestamp;
    @JsonProperty("tic")
    private Integer ticketNumber;
    @JsonProperty("del")
    private List<String> keysToDelete = List.of();

    public CpfOperation getOperation() {
        return operation;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public Integer getTicketNumber() {
        return ticketNumber;
    }

    public List<String> getKeysToDelete() {
        return keysToDelete;
    }
}
