/*
 * Binds the shared partner configuration service to the ONE_CARD partner type and supplies a
 * disabled default config. Its constants feed the OriginID, TerminalType and DevKey values in
 * OneCardApiService requests.
 */
package de.melnoto.pcon.features.partners.touchnet;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;

import org.springframework.stereotype.Service;

@Service
class OneCardConfigService extends PartnersConfigurationServiceBase<OneCardConfigDto> {

  public static final String ORIGIN_ID = "693";

  public static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";

  public static final String TERMINAL_TYPE = "ThirdParty";

  public OneCardConfigService() {
    super(AreaPartnerType.ONE_CARD);
  }

  @Override
  public OneCardConfigDto newDefaultConfig() {
    return new OneCardConfigDto();
  }
}
