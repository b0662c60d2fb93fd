/*
 * Carries one area's partner settings (enabled flag, base URL, basic-auth credentials), defaulting
 * to disabled with empty strings.
 */
package de.melnoto.pcon.features.partners.hks;

import de.melnoto.pcon.features.partners.PartnerConfiguration;

public record HksConfigDto(
    boolean enabled,
    String baseUrl,
    String user,
    String password
) implements PartnerConfiguration {
    HksConfigDto() {
        this(false, "", "", "");
    }
}
