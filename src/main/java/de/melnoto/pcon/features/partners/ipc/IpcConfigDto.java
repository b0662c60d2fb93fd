/*
 * Holds an area's IPC partner settings and the list mapping area zones to partner zone ids.
 */
package de.melnoto.pcon.features.partners.ipc;

import de.melnoto.pcon.features.partners.PartnerConfigZoneId;
import de.melnoto.pcon.features.partners.PartnerConfiguration;

import java.util.List;

public record IpcConfigDto(
        boolean enabled,
        String baseUrl,
        String password,
        List<PartnerConfigZoneId> zones) implements PartnerConfiguration {

    /**
     * Placeholder for an unmapped area zone: the given zone id with an empty partner zone id.
     */
    static PartnerConfigZoneId notConfiguredZone(int rtbId) {
        return new PartnerConfigZoneId(rtbId, "");
    }

}
