/*
 * Represents the status response for ResultType Unknown. It adds nothing to the base fields.
 */
package de.melnoto.pcon.features.partners.touchnet;

final class OneCardTransactionStatusUnknownResponse
    extends OneCardTransactionStatusBaseResponse {
}
