/*
 * Holds an area's PagoPa credentials and domain id.
 */
package de.melnoto.pcon.features.partners.pagopa;

import de.melnoto.pcon.features.partners.PartnerConfiguration;

import java.net.URI;

public record PagoPaConfigDto(
                boolean enabled,
                String apiUser,
                String apiPassword,
                String pagoPaDomainId) implements PartnerConfiguration {
        /**
         * Fallback used by PagoPaService.urlPrefix when pcon.partner.pagopa.url is unset.
         */
        public static final URI URL_PREFIX = URI
                        .create("https://pay-test.payment-gateway.example/commongateway/v1");

        /**
         * Disabled config with empty credentials, returned by PagoPaService.newDefaultConfig.
         */
        public PagoPaConfigDto() {
                this(false, "", "", "");
        }

}
