package de.melnoto.pcon.features.partners.ftt;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;

import java.util.List;

import org.springframework.stereotype.Service;

/** Configuration management for FTT. */
@Service
class FttConfigService extends PartnersConfigurationServiceBase<FttConfigDto> {

  /**
   * Binds the shared configuration storage to the FTT partner type.
   */
  public FttConfigService() {
    super(AreaPartnerType.FTT);
  }

  /**
   * Create an empty config record for when not existing in an area.
   *
   * @return Disabled configuration with empty zone configs and with no configuration values.
   */
  @Override
  public FttConfigDto newDefaultConfig() {
    // Empty strings instead of nulls keep every field non-null, and the zone list is empty and
    // immutable.
    return new FttConfigDto(false, "", "", "", "", List.of());
  }
}
