/*
 * Spring application event announcing area changes, either for one area or for every area, as told
 * by its scope.
 */
package de.melnoto.pcon.core.events;

import org.springframework.context.ApplicationEvent;

/**
 * Fired when an area is updated.
 */
public class AreaUpdatedEvent extends ApplicationEvent {

    private final Integer areaId;

    private final TargetScope scope;

    public AreaUpdatedEvent(Object source, TargetScope scope, Integer areaId) {
        super(source);
        this.areaId = areaId;
        this.scope = scope;
    }

    public static AreaUpdatedEvent oneArea(Object source, Integer areaId) {
        return new AreaUpdatedEvent(source, TargetScope.ONE_AREA, areaId);
    }

    /**
     * Scope ALL_AREAS leaves areaId null, so listeners must check getScope before using the id.
     */
    public static AreaUpdatedEvent allAreas(Object source) {
        return new AreaUpdatedEvent(source, TargetScope.ALL_AREAS, null);
    }

    /**
     * ONE_AREA pairs with a set areaId, ALL_AREAS with null.
     */
    public enum TargetScope {
        ONE_AREA, ALL_AREAS
    }

    public Integer getAreaId() {
        return areaId;
    }

    public TargetScope getScope() {
        return scope;
    }
}
