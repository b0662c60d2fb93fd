package de.melnoto.pcon.core.fw_download.ui.plan;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.config.security.auth.KeycloakUserResolver;
import de.melnoto.pcon.model.download.DownloadEntry;
import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcon.model.download.DownloadStatus;
import de.melnoto.pcon.ui.controllers.model.UiUser;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import jakarta.persistence.Tuple;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * Update plan with some statistics about its progress for list view.
 */
@Getter
@Setter
class UiUpdatePlanProgress extends UiUpdatePlanEditable {

    private int id;

    private LocalDateTime modifiedAt;

    private UiUser modifiedBy;

    private Map<DownloadStatus, Long> progress;

    /**
     * Get the plans progress information from query result tuples of plan id,
     * status and count of entries, grouped by plan and status.
     */
    public UiUpdatePlanProgress(DownloadPlan dwp, ZoneId timeZone, List<Tuple> progressData,
            KeycloakUserResolver userResolver) {
        super(dwp, timeZone);

        this.id = dwp.getId();
        this.modifiedAt = DateTimeUtils.toLocalDateTime(dwp.getModifiedAt(), timeZone);
        // modifiedBy is null when the plan records no modifier.
        this.modifiedBy = dwp.getModifiedBy() != null ? new UiUser(userResolver.resolve(dwp.getModifiedBy())) : null;

        // Tuple positions are 0 plan id, 1 status, 2 count, and only tuples of this plan are kept.
        // toMap throws on a repeated status, so the query must group by plan and status. Statuses
        // without entries are absent rather than zero.
        Map<DownloadStatus, Long> progressMap = progressData.stream()
                .filter(x -> x.get(0, Integer.class).equals(dwp.getId()))
                .collect(Collectors.toMap(
                        x -> x.get(1, DownloadStatus.class),
                        x -> x.get(2, Long.class)));
        this.progress = progressMap;
    }

    /**
     * Compute the plans progress information by counting its entries per status.
     */
    public UiUpdatePlanProgress(DownloadPlan dwp, ZoneId timeZone, KeycloakUserResolver userResolver) {
        super(dwp, timeZone);

        this.id = dwp.getId();
        this.modifiedAt = DateTimeUtils.toLocalDateTime(dwp.getModifiedAt(), timeZone);
        this.modifiedBy = dwp.getModifiedBy() != null ? new UiUser(userResolver.resolve(dwp.getModifiedBy())) : null;
        // groupingBy throws on a null status. Statuses without entries are absent rather than
        // zero.
        this.progress = dwp.getEntries().stream().collect(
                Collectors.groupingBy(
                        DownloadEntry::getStatus,
                        Collectors.counting()));
    }

    /**
     * Return int keys for progress map.
     *
     * @return map with ordinal value of status as key
     */
    @JsonProperty("progress")
    public Map<Integer, Long> getProgressJson() {
        // Keys are enum ordinals, so reordering DownloadStatus changes the JSON keys.
        return progress.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().ordinal(), Entry::getValue));
    }

}
