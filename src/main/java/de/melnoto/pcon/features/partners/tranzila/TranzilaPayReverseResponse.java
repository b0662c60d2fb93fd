package de.melnoto.pcon.features.partners.tranzila;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response model for the Tranzila pay reverse transaction (post refund).
 *
 * @param errorCode code for the current tranzila error
 * @param message describes whether the refund finished successfully or if there was an error
 * @param transactionResult response with transaction part
 * @param originalRequest original request data
 */
record TranzilaPayReverseResponse(
        @JsonProperty("error_code") int errorCode,
        String message,
        @JsonProperty("transaction_result") ReverseTransactionResult transactionResult,
        @JsonProperty("original_request") ReverseOriginalRequest originalRequest
) {

}
