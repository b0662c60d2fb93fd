package de.melnoto.pcon.features.partners.tranzila;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response of the Tranzila pay API.
 *
 * @param originalRequest PDM layer request
 * @param transactionResult response with transaction part
 * @param status http status code received from tranzila
 */
record TranzilaPayResponse(
        String index,
        @JsonProperty("original_request") OriginalRequest originalRequest,
        String token,
        @JsonProperty("transaction_result") TransactionResult transactionResult,
        int status,
        Object error
) {

}
