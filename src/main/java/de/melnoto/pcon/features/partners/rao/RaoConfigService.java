/*
 * Spring service that ties the shared partner-configuration base class to the RAO partner type and
 * supplies RAO's default configuration.
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
class RaoConfigService extends PartnersConfigurationServiceBase<RaoConfigDto> {

	public RaoConfigService() {
		super(AreaPartnerType.RAO);
	}

	@Override
	public RaoConfigDto newDefaultConfig() {
		// The default is disabled with an empty zone list, the literal "disabled" as townProperty
		// and all other strings empty.
		return new RaoConfigDto(false, "disabled", "", "", "", List.of());
	}
}
