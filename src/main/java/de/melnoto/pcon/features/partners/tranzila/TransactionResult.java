package de.melnoto.pcon.features.partners.tranzila;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Response with transaction part by tranzila pay API.
 *
 * @param amount transaction amount
 * @param endSoftwareVersion tranzila
 * @param isPrepaid tranzila
 * @param rrn tranzila
 * @param cardNumber tranzila
 * @param cardNumberOriginalLength tranzila
 * @param statusCode current tranzila error code
 * @param currency currency code in request
 * @param expDate credit card expiery date
 * @param statusMessage status message for the tranzila error code
 * @param vuid tranzila
 * @param customerReceipt transaction receipt items
 * @param retailerId tranzila
 * @param mutag tranzila
 * @param mutagName tranzila
 * @param solek tranzila
 * @param manpik tranzila
 * @param cardName tranzila
 * @param isClub tranzila
 * @param creditTerms tranzila
 * @param authorizationCommStat tranzila
 * @param ecrNo tranzila
 * @param mutav tranzila
 * @param authCodeManpik tranzila
 * @param issuerAuthNum tranzila
 * @param uid tranzila
 * @param posEntryMode tranzila
 * @param tokenizedCardNumber tranzila
 * @param tranCode tranzila
 * @param tranType tranzila
 * @param appVersion tranzila
 * @param sysTraceNumber tranzila
 */
@SuppressWarnings({"ParameterNumber", "RecordComponentNumber"})
record TransactionResult(
        int amount,
        @JsonProperty("end_software_version") String endSoftwareVersion,
        @JsonProperty("is_prepaid") boolean isPrepaid,
        String rrn,
        String cardNumber,
        String cardNumberOriginalLength,
        int statusCode,
        String currency,
        String expDate,
        String statusMessage,
        String vuid,
        @Nullable List<CustomerReceipt> customerReceipt,
        long retailerId,
        int mutag,
        String mutagName,
        int solek,
        int manpik,
        String cardName,
        boolean isClub,
        int creditTerms,
        String authorizationCommStat,
        String ecrNo,
        int mutav,
        int authCodeManpik,
        String issuerAuthNum,
        String uid,
        int posEntryMode,
        String tokenizedCardNumber,
        int tranCode,
        int tranType,
        String appVersion,
        String sysTraceNumber
) {
}
