package de.melnoto.pcon.core.msg_presistence.payment.cpf;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The operations to be performed on existing CPF data. The DTO only.
 */
enum CpfOperation {
    /**
     * The lowercase names are the "op" values expected in the message.
     */
    @JsonProperty("put")
    PUT, @JsonProperty("add")
    ADD, @JsonProperty("del")
    DELETE;
}
