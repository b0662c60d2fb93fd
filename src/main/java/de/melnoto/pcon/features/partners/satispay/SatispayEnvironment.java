package de.melnoto.pcon.features.partners.satispay;

import java.net.URI;

import de.melnoto.pcon.boot_app.ApplicationContextHolder;

import org.springframework.core.env.Environment;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Defines possible environments used in Satispay.
 */
enum SatispayEnvironment {
    /**
     * Order matters because the environment is serialized by ordinal: PRODUCTION is 0 and STAGE is
     * 1.
     */
    PRODUCTION("https://authservices.satispay.com/"),
    STAGE("https://staging.authservices.satispay.com/");

    private final URI uri;

    SatispayEnvironment(String uriStr) {
        this.uri = UriComponentsBuilder.fromUriString(uriStr).build().toUri();
    }

    /**
     * Returns base endpoint used in the service.
     *
     * @return endpoint base URL
     */
    public URI endpoint() {
        // Setting pcon.partner.satispay.url replaces the host of both environments (stand-in).
        return ApplicationContextHolder.getBean(Environment.class).getProperty("pcon.partner.satispay.url", URI.class, this.uri);
    }
}
