package de.melnoto.pcon.features.partners.easy_park;

import java.math.BigDecimal;

/**
 * countryCode is sent as areaCountryCode and vat as parkingFeeVAT, unchanged, in every import
 * request.
 */
public record EpConfigGeneral (
        /** Base URL of the EasyPark API. */
        String urlBase,

        String countryCode,

        /** Target for technical error e-mails. */
        String errorEmail,

        BigDecimal vat
) {
}
