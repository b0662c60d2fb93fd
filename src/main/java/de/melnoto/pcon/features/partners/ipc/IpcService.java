/*
 * Stores and loads IPC partner configuration per area through the shared partner-configuration
 * base, keyed by AreaPartnerType.IPC.
 */
package de.melnoto.pcon.features.partners.ipc;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
class IpcService extends PartnersConfigurationServiceBase<IpcConfigDto> {

    protected IpcService() {
        super(AreaPartnerType.IPC);
    }

    @Override
    public IpcConfigDto newDefaultConfig() {
        return new IpcConfigDto(
                false,
                "http://api-test.parking-partner.example/",
                "",
                List.of());
    }
}
