/*
 * Spring application event carrying the id of a deleted area; the id is fixed at construction and
 * listeners read it through getAreaId.
 */
package de.melnoto.pcon.core.events;

import org.springframework.context.ApplicationEvent;

/**
 * Fired when an area is deleted
 */
public class AreaDeletedEvent extends ApplicationEvent {

    private final Integer areaId;

    public AreaDeletedEvent(Object source, Integer areaId) {
        super(source);
        this.areaId = areaId;
    }

    public Integer getAreaId() {
        return areaId;
    }
}
