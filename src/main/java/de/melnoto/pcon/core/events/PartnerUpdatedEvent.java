/*
 * Spring application event announcing partner updates, built only through its two factories since
 * the constructor is private; the scope tells whether one partner type in one area or every
 * partner in every area changed.
 */
package de.melnoto.pcon.core.events;

import de.melnoto.pcon.model.AreaPartnerType;

import org.springframework.context.ApplicationEvent;

/**
 * Fired when one partner or all partners in all areas are updated.
 */
public class PartnerUpdatedEvent extends ApplicationEvent {

    public static final Integer ALL = -1;

    private final Integer areaId;

    private final AreaPartnerType partnerType;

    private final TargetScope scope;

    private PartnerUpdatedEvent(Object source, Integer areaId, AreaPartnerType partnerType, TargetScope targetScope) {
        super(source);
        this.areaId = areaId;
        this.partnerType = partnerType;
        this.scope = targetScope;
    }

    public static PartnerUpdatedEvent updateOnePartner(Object source, Integer areaId, AreaPartnerType partnerType) {
        return new PartnerUpdatedEvent(source, areaId, partnerType, TargetScope.ONE_PARTNER);
    }

    /**
     * Both areaId and partnerType are null in this scope, so listeners check getScope before
     * reading them.
     */
    public static PartnerUpdatedEvent updateAllPartnersInAllAreas(Object source) {
        return new PartnerUpdatedEvent(source, null, null, TargetScope.ALL_PARTNERS_IN_ALL_AREAS);
    }

    public Integer getAreaId() {
        return areaId;
    }

    public AreaPartnerType getPartnerType() {
        return partnerType;
    }

    public TargetScope getScope() {
        return scope;
    }

    /**
     * Only ONE_PARTNER carries an area id and a partner type.
     */
    public enum TargetScope {
        ONE_PARTNER, ALL_PARTNERS_IN_ALL_AREAS
    }

}
