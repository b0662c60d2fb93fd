/*
 * Spring application event announcing partner deletions, built only through its two factories
 * since the constructor is private; the scope tells whether one partner type of an area or all
 * partners of the area were removed.
 */
package de.melnoto.pcon.core.events;

import de.melnoto.pcon.model.AreaPartnerType;

import org.springframework.context.ApplicationEvent;

/**
 * Fired when one or all partners of an area are deleted.
 */
public class PartnerDeletedEvent extends ApplicationEvent {

    private final Integer areaId;

    private final AreaPartnerType partnerType;

    private final TargetScope scope;

    private PartnerDeletedEvent(Object source, Integer areaId, AreaPartnerType partnerType,
                                TargetScope scope) {
        super(source);
        this.areaId = areaId;
        this.partnerType = partnerType;
        this.scope = scope;
    }

    public static PartnerDeletedEvent deleteOnePartner(Object source, Integer areaId, AreaPartnerType partnerType) {
        return new PartnerDeletedEvent(source, areaId, partnerType, TargetScope.ONE_PARTNER);
    }

    /**
     * Keeps the area id but sets partnerType null, so listeners check getScope before reading the
     * type.
     */
    public static PartnerDeletedEvent deleteAllPartnersInArea(Object source, Integer areaId) {
        return new PartnerDeletedEvent(source, areaId, null, TargetScope.ALL_PARTNERS_IN_AREA);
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
     * Both scopes carry an area id; only ONE_PARTNER carries a partner type.
     */
    public enum TargetScope {
        ONE_PARTNER, ALL_PARTNERS_IN_AREA
    }
}
