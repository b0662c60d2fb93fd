/*
 * Generic base for configuration services that each serve one AreaPartnerType. A subclass fixes
 * that type and supplies a default config, while reads, writes and deletes go through the shared
 * PartnerConfigurationService, keyed by area and type. Update and delete publish their event only
 * after the store call returns, so a throwing store call sends no event.
 */
package de.melnoto.pcon.features.partners;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.melnoto.pcon.core.events.PartnerDeletedEvent;
import de.melnoto.pcon.core.events.PartnerUpdatedEvent;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.AreaPartnerType;
import de.melnoto.pcon.repositories.AreaPartnerRepository;

import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

@NullMarked
public abstract class PartnesConfigurationServiceBase<T extends PartnerConfiguration> {
	protected final AreaPartnerRepository configRepo;

	protected final ObjectMapper objectMapper;

	protected final AreaPartnerType partnerType;

	/**
	 * These are field-injected, so they are still null while the constructor runs and must not be
	 * used from subclass constructors.
	 */
	@Autowired
	private PartnerConfigurationService partnerConfigService;

	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	protected PartnesConfigurationServiceBase(AreaPartnerType partnerType, AreaPartnerRepository configRepo,
			ObjectMapper objectMapper) {
		this.partnerType = partnerType;
		this.configRepo = configRepo;
		this.objectMapper = objectMapper;
	}

	@SuppressWarnings("unchecked")
	public T fetchConfig(Area area) {
		// The map is keyed by partner type, and the cast is unchecked, so a stored value of the
		// wrong class fails only where the caller uses it as T.
		T cfg = (T) partnerConfigService.fetchConfigs(area).get(partnerType);
		if (cfg != null) {
			return cfg;
		}
		// The default is built fresh on each miss and is not saved, so a later fetch without an
		// update builds another one.
		return newDefautlConfig();
	}

	public void updateConfig(Area area, T config) {
		partnerConfigService.updateConfig(area, config, partnerType);
		applicationEventPublisher.publishEvent(PartnerUpdatedEvent.updateOnePartner(this, area.getId(), partnerType));
	}

	/**
	 * This parameter hides the partnerType field, so the config removed and the event published
	 * are for the type passed in, which may differ from this service's own type.
	 */
	public void deleteConfig(Area area, AreaPartnerType partnerType) {
		partnerConfigService.deleteConfig(area, partnerType);
		applicationEventPublisher.publishEvent(PartnerDeletedEvent.deleteOnePartner(this, area.getId(), partnerType));
	}

	public abstract T newDefautlConfig();
}
