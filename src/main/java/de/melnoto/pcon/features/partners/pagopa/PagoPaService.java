/*
 * Stores and loads PagoPa configuration per area through the shared partner-configuration base
 * under AreaPartnerType.PAGO_PA. It also gives the real-time request handlers what they share: the
 * outbound RestClient, the service URL prefix, and the conversion of a partner response into the
 * map returned to the terminal.
 */
package de.melnoto.pcon.features.partners.pagopa;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

@Service
class PagoPaService extends PartnersConfigurationServiceBase<PagoPaConfigDto> {

    private final RestClient restClient;

    public PagoPaService(ObjectMapper om,
            @Qualifier("wc3rdPartyApi") RestClient restClient) {
        super(AreaPartnerType.PAGO_PA);
        this.restClient = restClient;
    }

    @Override
    public PagoPaConfigDto newDefaultConfig() {
        return new PagoPaConfigDto();
    }

    /**
     * @return the configured {@link RestClient}.
     */
    RestClient restClient() {
        return restClient;
    }

    /**
     * Field injection sets env only after the constructor has run, so urlPrefix must not be called
     * from the constructor.
     */
    @Autowired
    private Environment env;

    /** Setting pcon.partner.pagopa.url, default {@link PagoPaConfigDto#URL_PREFIX}. */
    URI urlPrefix() {
        // Resolved on every call, converting the property to a URI and falling back to the default
        // when it is missing.
        return env.getProperty("pcon.partner.pagopa.url", URI.class, PagoPaConfigDto.URL_PREFIX);
    }

    Map<String, Object> createResponseForPdm(
            ResponseEntity<ObjectNode> response) {
        // Fails with NullPointerException on an empty body; Map.of builds an immutable map and
        // rejects null values.
        ObjectNode bodyJson = Objects.requireNonNull(response.getBody());
        return Map.of(
                "httpStatus", response.getStatusCode().value(),
                "body", bodyJson);
    }

}
