/*
 * Spring service that ties the shared partner configuration logic to the Payzee partner type.
 */
package de.melnoto.pcon.features.partners.payzee;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

@Service
class PayzeeConfigService extends PartnersConfigurationServiceBase<PayzeeConfigDto> {
	private @Nullable RestClient restClient;

	PayzeeConfigService() {
		super(AreaPartnerType.PAYZEE);
	}

	@Override
	public PayzeeConfigDto newDefaultConfig() {
		// The base class gets a disabled default: version 0, no zones and the built-in auth
		// values.
		return new PayzeeConfigDto();
	}
}
