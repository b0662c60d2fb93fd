package de.melnoto.pcon.features.partners.payzee;

import de.melnoto.pcon.features.partners.PartnerConfigZoneId;
import de.melnoto.pcon.features.partners.PartnerConfiguration;
import de.melnoto.pcon.model.Area;

import java.net.URI;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Per-area Payzee settings, stored as that area's partner configuration.
 */
public record PayzeeConfigDto(
	boolean enabled,
	Auth auth,
	String apiBase,
	// Whenever the config is changed (e.g. username or password), the version must
	// be increased. Otherwise, on change a wrong token would be used to send the
	// request.
	Integer version,
	List<PartnerConfigZoneId> zones
) implements PartnerConfiguration {

	/**
	 * Defaults for an area without stored settings: disabled, no zones, version 0.
	 */
	public PayzeeConfigDto() {
		this(false, Auth.defaultValues(), "https://sta.hardware-api.payzee.ch/api/v1/Parking/Paymachine", 0, List.of());
	}

	/**
	 * Rejects an empty base and drops one trailing slash, e.g. "a/b/" becomes "a/b".
	 */
	public URI baseUri() {
		if (StringUtils.isEmpty(apiBase())) {
			throw new IllegalArgumentException("Payzee base URL must be provided");
		}
		var uri = Strings.CI.removeEnd(apiBase(), "/");
		return URI.create(uri);
	}

	/**
	 * Token cache key per area and config version, e.g. area 7 with version 3 gives "payzee/7/3",
	 * so bumping the version stops the old token being reused.
	 */
	public String createTokenId(Area area) {
		return String.format("payzee/%d/%d", area.getId(), this.version());
	}

	public record Auth(
		String clientId,
		String clientSecret,
		String tokenUri
	) {
		public static Auth defaultValues() {
			return new Auth(
				"hw-paymachine-api-client",
				"",
				"https://sta.auth.payzee.ch/realms/Payzee/protocol/openid-connect/token"
			);
		}
	}
}
