/*
 * Collects the forwardings and plans that block a deletion and reports whether any of them exist.
 */
package de.melnoto.pcon.ui.controllers.pdm;

import java.util.List;

class UiDeleteBlockingIssues {

    /**
     * Both lists start as empty immutable lists, so hasNoIssue returns true before any setter runs
     * rather than failing on null.
     */
    private List<UiDeleteBlockingItem> forwardings = List.of();
    private List<UiDeleteBlockingItem> plans = List.of();

    public UiDeleteBlockingIssues() {
    }

    public boolean hasIssue() {
        return !hasNoIssue();
    }

    public boolean hasNoIssue() {
        return getForwardings().isEmpty() && getPlans().isEmpty();
    }

    public List<UiDeleteBlockingItem> getForwardings() {
        return forwardings;
    }

    public void setForwardings(List<UiDeleteBlockingItem> forwardings) {
        this.forwardings = forwardings;
    }

    public List<UiDeleteBlockingItem> getPlans() {
        return plans;
    }

    public void setPlans(List<UiDeleteBlockingItem> plans) {
        this.plans = plans;
    }
}
