/*
 * Configuration service for Smart Parking, bound to the SMART_PARKING partner type. It supplies
 * the default config that the base class uses.
 */
package de.melnoto.pcon.features.partners.smart_parking;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
class SmpService extends PartnersConfigurationServiceBase<SmpConfigDto> {

	protected SmpService() {
		super(AreaPartnerType.SMART_PARKING);
	}

	@Override
	public SmpConfigDto newDefaultConfig() {
		// Default: disabled, fixed base URL, empty credentials and no zone mappings.
		return new SmpConfigDto(
				false,
				"https://provider-gwhp-test.traffgoroad.com/",
				"",
				"", List.of());
	}

}
