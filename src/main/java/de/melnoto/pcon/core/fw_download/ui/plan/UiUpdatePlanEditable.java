/*
 * Holds the fields of a DownloadPlan that the list view lets a user change: name, visibility,
 * enabled flag and start time. It is either copied from a plan, with the plan's download time
 * shown in the user's ZoneId, or created empty and filled through setters.
 */
package de.melnoto.pcon.core.fw_download.ui.plan;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;

/** Properties of an update plan the user may change from its list view. */
class UiUpdatePlanEditable {

    private String name;

    private Boolean visible;

    private Boolean enabled;

    private LocalDateTime startsAt;

    /**
     * Leaves every field null until a setter fills it.
     */
    public UiUpdatePlanEditable() {
    }

    @JsonIgnore
    public UiUpdatePlanEditable(DownloadPlan dwp, ZoneId timeZone) {
        this.name = dwp.getName();
        this.visible = dwp.isVisible();
        this.enabled = dwp.isEnabled();
        // startsAt has no offset, so it only has meaning together with the time zone it was
        // converted into.
        this.startsAt = DateTimeUtils.toLocalDateTime(dwp.getDownloadTime(), timeZone);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public LocalDateTime getStartsAt() {
        return startsAt;
    }

    public void setStartsAt(LocalDateTime startsAt) {
        this.startsAt = startsAt;
    }
}
