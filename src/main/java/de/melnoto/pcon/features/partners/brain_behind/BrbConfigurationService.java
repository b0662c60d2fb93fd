/*
 * Binds the shared per-area configuration storage to the partner type and adds helpers used around
 * partner calls. It builds a crypto service from a password and salt, forms a terminal id from a
 * PDM, and resolves endpoint URIs against a configured or default base.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.features.partners.brain_behind.crypto.BrbCryptoService;
import de.melnoto.pcon.features.partners.brain_behind.crypto.BrbCryptoServiceAESImpl;
import de.melnoto.pcon.model.AreaPartnerType;
import de.melnoto.pcon.model.Pdm;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
class BrbConfigurationService extends PartnersConfigurationServiceBase<BrbRequestConfigDto> {

    /**
     * Default base used when the configured prefix is blank.
     */
    public static final String URL_BASE = "https://loy.brain-behind.com/CU_WebApi.asmx/";
    public static final String URL_BASE_DEV = "https://webapi-dev.brain-behind.com/CU_WebAPI.asmx/";

    public BrbConfigurationService() {
        super(AreaPartnerType.BRAIN_BEHIND);
    }

    @Override
    public BrbRequestConfigDto newDefaultConfig() {
        return new BrbRequestConfigDto();
    }

    /**
     * Creates a new AES-based instance on each call; key setup failures surface as the declared
     * checked exceptions.
     */
    public BrbCryptoService cryptoService(String password, String salt) throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchPaddingException {
        return new BrbCryptoServiceAESImpl(password, salt);
    }

    /**
     * Terminal number, '@', then area id: PDM 17 in area 42 gives "17@42". The PDM's zone and that
     * zone's area must be set.
     */
    public static String makeTerminalId(Pdm pdm) {
        return pdm.getNumber() + "@" + pdm.getZone().getArea().getId();
    }

    /**
     * Create service endpoint URL for given host and service suffix.
     * @param userUrlPrefix Base URL or prefix as configured in the Bonus config.
     * @param suffix Endpoint suffix/path.
     * @return Service endpoint URI, based on {@link #URL_BASE} if no prefix is configured.
     */
    public static URI createServiceUri(@Nullable String userUrlPrefix, String suffix) {
        // Null, empty or whitespace-only prefixes fall back to the default, and the suffix is
        // appended as one further path segment.
        String urlPrefix = StringUtils.isBlank(userUrlPrefix) ? URL_BASE : userUrlPrefix;
        return UriComponentsBuilder.fromUriString(urlPrefix)
                .pathSegment(suffix)
                .build()
                .toUri();
    }

}
