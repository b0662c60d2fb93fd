/*
 * Builds a read-only UI view of one download entry and its plan, copying ids, status, target,
 * software model and version, plan name and note in the constructor. Timestamps are shifted into
 * the caller's time zone, and the plan's last modifier is resolved to a UiUser. The three enum
 * fields are written to JSON as their ordinal numbers through dedicated getters.
 */
package de.melnoto.pcon.ui.controllers.pdm;

import com.fasterxml.jackson.annotation.JsonGetter;

import de.melnoto.pcon.config.security.auth.KeycloakUserResolver;
import de.melnoto.pcon.model.download.DeviceType;
import de.melnoto.pcon.model.download.DownloadEntry;
import de.melnoto.pcon.model.download.DownloadStatus;
import de.melnoto.pcon.model.download.DownloadTarget;
import de.melnoto.pcon.ui.controllers.model.UiUser;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Optional;

class UiPdmUpdate {

    private final int id;

    private final int planId;

    private final int areaId;

    private final DownloadStatus status;

    private final DownloadTarget target;

    private final DeviceType device;

    private final String planName;

    private final String note;

    private final String version;

    private final String deviceModel;

    private final LocalDateTime downloaded;

    private final LocalDateTime activated;

    private final LocalDateTime planned;

    private final UiUser owner;


    /**
     * Expects a download entry whose plan has a software description and whose pdm has a zone with
     * an area; a missing link in any of these chains throws NullPointerException.
     */
    public UiPdmUpdate(final DownloadEntry downloadEntry, final ZoneId userTimeZone, final KeycloakUserResolver userResolver) {
        var plan = downloadEntry.getPlan();
        this.id = downloadEntry.getId();
        this.planId = plan.getId();
        this.areaId = downloadEntry.getPdm().getZone().getArea().getId();
        this.status = downloadEntry.getStatus();
        this.target = plan.getDownloadTarget();
        // The device type is derived from the target rather than read separately, so it always
        // matches the target.
        this.device = this.target.deviceType();
        this.deviceModel = plan.getSoftwareDescription().getModel();
        this.planName = plan.getName();
        this.note = plan.getNote();
        this.version = plan.getSoftwareDescription().getVersion();
        // Each timestamp keeps its instant but takes the user's wall-clock time, e.g. 10:00 at
        // offset +00:00 becomes 12:00 for zone +02:00; a missing confirmation stays null.
        this.downloaded = Optional.ofNullable(downloadEntry.getDownloadConfirmation())
                .map(t -> t.toZonedDateTime().withZoneSameInstant(userTimeZone).toLocalDateTime()).orElse(null);
        this.activated = Optional.ofNullable(downloadEntry.getActivationConfirmation())
                .map(t -> t.toZonedDateTime().withZoneSameInstant(userTimeZone).toLocalDateTime()).orElse(null);
        this.planned = Optional.ofNullable(plan.getModifiedAt())
                .map(t -> t.toZonedDateTime().withZoneSameInstant(userTimeZone).toLocalDateTime()).orElse(null);
        // The modifier's Keycloak id is resolved into a user only when the plan records a
        // modifier; otherwise owner is null.
        this.owner = Optional.ofNullable(downloadEntry.getPlan().getModifiedBy())
                .map(u -> new UiUser(userResolver.resolve(u.getKeycloakId()))).orElse(null);
    }

    /**
     * Exposes target as its enum ordinal, so reordering the DownloadTarget constants changes the
     * number clients see; a null target gives null.
     */
    @JsonGetter("target")
    public Integer getTargetJson() {
        return target == null ? null : target.ordinal();
    }

    @JsonGetter("status")
    public Integer getStatusJson() {
        return status == null ? null : status.ordinal();
    }

    @JsonGetter("device")
    public Integer getDeviceJson() {
        return device == null ? null : device.ordinal();
    }

    public int getId() {
        return id;
    }

    public int getPlanId() {
        return planId;
    }

    public int getAreaId() {
        return areaId;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public DownloadTarget getTarget() {
        return target;
    }

    public DeviceType getDevice() {
        return device;
    }

    public String getPlanName() {
        return planName;
    }

    public String getNote() {
        return note;
    }

    public String getVersion() {
        return version;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public LocalDateTime getDownloaded() {
        return downloaded;
    }

    public LocalDateTime getActivated() {
        return activated;
    }

    public LocalDateTime getPlanned() {
        return planned;
    }

    public UiUser getOwner() {
        return owner;
    }
}
