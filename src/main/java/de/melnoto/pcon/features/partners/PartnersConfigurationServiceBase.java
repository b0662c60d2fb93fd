package de.melnoto.pcon.features.partners;

import de.melnoto.pcon.boot_app.ApplicationContextHolder;
import de.melnoto.pcon.core.events.PartnerDeletedEvent;
import de.melnoto.pcon.core.events.PartnerUpdatedEvent;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.AreaPartnerType;
import de.melnoto.pcon.repositories.AreaPartnerRepository;

import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Base class for partner configuration services.
 *
 * @param <T> the type of the configuration
 */
@NullMarked
public abstract class PartnersConfigurationServiceBase<T extends PartnerConfiguration> {

    /**
     * The repository comes from the static holder because field injection has not yet happened
     * while the constructor runs. The holder must already hold the context when a subclass is
     * constructed.
     */
    protected final AreaPartnerRepository configRepo;
    protected final AreaPartnerType partnerType;

    @Autowired
    private PartnerConfigurationService partnerConfigService;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Creates a 'PartnersConfigurationServiceBase' instance.
     *
     * @param partnerType the partner type to handle by this service
     */
    protected PartnersConfigurationServiceBase(AreaPartnerType partnerType) {
        this.partnerType = partnerType;
        configRepo = ApplicationContextHolder.getBean(AreaPartnerRepository.class);
    }

    /**
     * @param area the area for which to return the configuration
     * @return the configuration for the given area
     */
    public T fetchConfigController(Area area) {
        // The unchecked cast assumes partnerType.configClass() produces T; a mismatch surfaces as
        // ClassCastException in the caller. All of the area's configurations are read in order to
        // return one.
        @SuppressWarnings("unchecked")
        T cfg = (T) partnerConfigService.fetchConfigs(area).get(partnerType);

        if (cfg != null) {
            return cfg;
        }
        // When no row exists, a default configuration is returned without being persisted.
        return newDefaultConfig();
    }

    /** The configuration of the area, or a default one; the caller checks enabled. */
    public T fetchConfig(Area area) {
        return fetchConfigController(area);
    }

    /**
     *
     * @param area the area of the configuration to return
     * @throws PartnerDisabledException if the configuration is disabled
     * @return the configuration
     */
    public T fetchConfigRtr(Area area) {

        var c = fetchConfigController(area);

        // A default configuration returned for a missing row is also subject to this check.
        if (!c.enabled()) {
            throw new PartnerDisabledException();
        }
        return c;
    }

    /**
     * Updates the configuration of the area a publishes a partner update
     * event.
     *
     * @param area the area of the configuration
     * @param config the configuration to save
     */
    public void updateConfig(final Area area, final T config) {
        // The event is published even when serialization failed, because the service only logs
        // that failure.
        this.partnerConfigService.updateConfig(area, config, partnerType);

        this.applicationEventPublisher.publishEvent(
                PartnerUpdatedEvent.updateOnePartner(this, area.getId(), partnerType));
    }

    /**
     * Deletes the configuration of the area from the DB and publishes a
     * partner delete event.
     *
     * @param area the configuration of the area
     */
    public void deleteConfig(final Area area) {
        this.partnerConfigService.deleteConfig(area, partnerType);

        this.applicationEventPublisher.publishEvent(
                PartnerDeletedEvent.deleteOnePartner(this, area.getId(), partnerType));
    }

    /**
     * @return a new default configuration
     */
    public abstract T newDefaultConfig();
}
