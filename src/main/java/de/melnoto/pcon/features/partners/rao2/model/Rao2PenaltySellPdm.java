package de.melnoto.pcon.features.partners.rao2.model;

/**
 * Represents a request to sell penalties containing payment_type, currency_code and unique identifier (dpkId) and
 * the amount paid.
 *
 * This class is used as request parameter object in the REST API.
 *
 * @param paymentType the type of payment (e.g., "Cash", "CreditCard", "Voucher")
 * @param currencyCode the currency code (e.g., "EUR", "USD")
 * @param dpkId the DPK id
 * @param paidAmount the amount paid in WKZ
 */
public record Rao2PenaltySellPdm(
        String paymentType,
        String currencyCode,
        String dpkId,
        Integer paidAmount) { }
