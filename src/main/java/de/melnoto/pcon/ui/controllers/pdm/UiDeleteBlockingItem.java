package de.melnoto.pcon.ui.controllers.pdm;

import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcon.model.msgfw.MessageForwardingRule;

import java.util.Objects;

/**
 * A forwarding rule or download plan that blocks a delete, by id and name. Equal id and name make
 * equal items, so distinct() lists a plan once.
 */
class UiDeleteBlockingItem {

    private final Integer id;

    private final String name;

    public UiDeleteBlockingItem(MessageForwardingRule rule) {
        this.id = rule.getId();
        this.name = rule.getName();
    }

    public UiDeleteBlockingItem(DownloadPlan plan) {
        this.id = plan.getId();
        this.name = plan.getName();
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof UiDeleteBlockingItem other
                && Objects.equals(id, other.id) && Objects.equals(name, other.name));
    }
}
