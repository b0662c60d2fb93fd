package de.melnoto.pcon.features.partners.rao2.model;

/**
 * Represents a request to sell an article, containing detailed information about the payment,
 * vehicle, and the article being purchased.
 *
 * This class is used as request parameter object in the REST API.
 *
 * @param paymentType the type of payment (e.g., "Cash", "CreditCard", "Voucher")
 * @param currencyCode the currency code (e.g., "EUR", "USD")
 * @param lpn the License Plate Number (LPN) of the vehicle
 * @param articleId the unique identifier of the article
 * @param articleSeasonId the season ID of the article
 * @param quantity the quantity of the article being purchased
 */
public record Rao2ArticleSellReqPdm(
        String paymentType,
        String currencyCode,
        String lpn,
        String articleId,
        String articleSeasonId,
        Integer quantity) { }
