/*
 * Configuration for one area's OneCard partner: whether it is enabled, the API base URL and the
 * operator credentials. OneCardApiService takes the constants from OneCardConfigService, not from
 * this record.
 */
package de.melnoto.pcon.features.partners.touchnet;

import de.melnoto.pcon.features.partners.PartnerConfiguration;

public record OneCardConfigDto(boolean enabled, String baseUrl, String operatorId,
    String operatorPassword) implements PartnerConfiguration {

  public static final String ORIGIN_ID = "693";

  public static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";

  public static final String TERMINAL_TYPE = "ThirdParty";

  /**
   * Default used by OneCardConfigService.newDefaultConfig: disabled, with empty URL and
   * credentials.
   */
  OneCardConfigDto() {
    this(false, "", "", "");
  }
}
