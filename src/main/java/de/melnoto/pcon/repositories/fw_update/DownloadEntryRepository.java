package de.melnoto.pcon.repositories.fw_update;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.download.DownloadEntry;
import de.melnoto.pcon.model.download.DownloadStatus;
import de.melnoto.pcon.model.download.DownloadTarget;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Provides CRUD for entries and special queries.
 */
public interface DownloadEntryRepository extends JpaRepository<DownloadEntry, Integer> {

    /**
     * Special query to find pdm with planed download for pdm5 models.
     *
     * @return list of pdm ids with planed download.
     */
    @Query(value = """
        SELECT max(pdm.pdm_id) AS pdm_id
        FROM control.download_entry
        JOIN control.download_plan ON download_plan.dwp_id = download_entry.dwe_plan_id
        JOIN control.pdm AS pdm ON pdm.pdm_id = download_entry.dwe_pdm_id
        JOIN control.hw_device ON hw_device.pdm_id = pdm.pdm_id
        WHERE
        dwe_status IN ('QUEUED', 'IN_PROGRESS')
        AND target = 'PDM'
        AND part_model like 'PDM5%'
        AND dwp_upload_date_time < now()
        GROUP BY pdm.pdm_id
        HAVING max(dwe_status) = 'QUEUED'
        ORDER BY pdm_id""",
        nativeQuery = true)
    List<Integer> listPdmIdWdithPlannedUpdate();

    /**
     * Always returns an empty list.
     */
    default List<Pdm> listPdmWithPlannedUpdate() {
        return List.of();
    }

    /**
     * List sorted pdm labels.
     *
     * @param pdmIds limit to those pdms
     * @return list of labels of the pdms.
     */
    @Query("SELECT CONCAT(p.number, '@', a.id) AS pdm_label FROM Pdm p LEFT JOIN p.zone.area a WHERE p.id in :ids ORDER by a.id, p.number")
    List<String> listSortedPdmLabels(@Param("ids") Collection<Integer> pdmIds);


    /**
     * Matches entries in the given status whose plan download time is before the database's
     * current time. Unlike availableDownloads, plan.enabled is not checked.
     */
    @Query("""
      SELECT d
      FROM DownloadEntry d
      WHERE
      d.pdm.id = :pdmId
      AND d.status = :dsQueued
      AND d.plan.downloadTime < offset_datetime()""")
    List<DownloadEntry> findEntriesReadyToBeDownloadedForPdm(@Param("pdmId") int pdm,
                                                             @Param("dsQueued") DownloadStatus dsQueued);

    /**
     * Binds QUEUED as a parameter instead of a literal in the query.
     */
    default List<DownloadEntry> findEntriesReadyToBeDownloadedForPdm(int pdm) {
        return findEntriesReadyToBeDownloadedForPdm(pdm, DownloadStatus.QUEUED);
    }

    /**
     * Bulk update: DownloadEntry instances already loaded keep their old status until refreshed.
     * It needs a transaction.
     */
    @Modifying
    @Query("""
        UPDATE DownloadEntry d
        SET d.status = :status
        WHERE d IN (:entries)""")
    void setEntriesStatus(@Param("entries") Collection<DownloadEntry> entries,
                          @Param("status") DownloadStatus status);

    /**
     * Only queued entries of enabled plans whose download time has passed.
     */
    @Query("""
        FROM DownloadEntry
        WHERE
        plan.enabled = true
        AND status = :dsQueued
        AND pdm = :pdm
        AND plan.downloadTime < offset_datetime()""")
    List<DownloadEntry> availableDownloads(@Param("pdm") Pdm pdm,
                                           @Param("dsQueued") DownloadStatus dsQueued);

    /**
     * Binds QUEUED.
     */
    default List<DownloadEntry> availableDownloads(Pdm pdm) {
        return availableDownloads(pdm, DownloadStatus.QUEUED);
    }

    /**
     * Lists downloads for given target and status.
     *
     * @param pdm pdm entry belongs to
     * @param target indicates for which target to return an entry
     * @param dsQueued status with lower precedence
     * @param dsInProgress status with higher precedence
     * @param pageable limits the amount and paginates returned entries.
     * @return list of matching entries
     */
    @Query("""
        FROM DownloadEntry
        WHERE
        status in (:dsQueued, :dsInProgress)
        AND plan.downloadTarget = :target
        AND pdm = :pdm
        ORDER by status DESC""")
    List<DownloadEntry> availableDownloadsForTarget(@Param("pdm") Pdm pdm,
                                                    @Param("target") DownloadTarget target,
                                                    @Param("dsQueued") DownloadStatus dsQueued,
                                                    @Param("dsInProgress") DownloadStatus dsInProgress,
                                                    Pageable pageable);

    /**
     * Binds QUEUED and IN_PROGRESS. Which one comes first depends on how the status column sorts
     * in descending order.
     */
    default List<DownloadEntry> availableDownloadsForTarget(Pdm pdm,
                                                            DownloadTarget target,
                                                            Pageable pageable) {
        return availableDownloadsForTarget(
                pdm, target, DownloadStatus.QUEUED, DownloadStatus.IN_PROGRESS, pageable);
    }

    default Optional<DownloadEntry> nextAvailableDownloadForTarget(Pdm pdm, DownloadTarget target) {
        // Keeps only the first entry of the sorted result. Empty when the PDM has no queued or
        // in-progress entry for the target.
        return availableDownloadsForTarget(pdm, target, PageRequest.of(0, 1)).stream().findFirst();
    }

    /**
     * Gets download entries which have been activated for given target.
     *
     * @param pdm pdm to check
     * @param target which target is considered
     * @param dsActivated status to match for
     * @param pageable how many results to return
     * @return list of activated entries or empty.
     */
    @Query("""
    FROM DownloadEntry d
    WHERE
     d.status = :dsActivated
     AND d.plan.downloadTarget = :target
     AND d.pdm = :pdm
    ORDER by d.activationConfirmation DESC""")
    List<DownloadEntry> lastActivatedEntries(@Param("pdm") Pdm pdm,
                                             @Param("target") DownloadTarget target,
                                             @Param("dsActivated") DownloadStatus dsActivated,
                                             Pageable pageable);

    default List<DownloadEntry> lastActivatedEntries(Pdm pdm, DownloadTarget target, Pageable pageable) {
        // Binds ACTIVATED.
        return lastActivatedEntries(pdm, target, DownloadStatus.ACTIVATED, pageable);
    }

    default Optional<DownloadEntry> lastActivatedEntry(Pdm pdm, DownloadTarget target) {
        // The entry with the latest activationConfirmation, or empty if no entry was activated for
        // the target.
        return lastActivatedEntries(pdm, target, PageRequest.of(0, 1)).stream().findFirst();
    }

    /**
     * Transferred entries of this PDM for any of the given targets.
     */
    @Query("""
        FROM DownloadEntry d
        WHERE d.pdm=:pdm
          AND d.status = :dsTransferred
          AND d.plan.downloadTarget in(:targets)""")
    List<DownloadEntry> transferedForTargets(@Param("pdm") Pdm pdm,
                                             @Param("targets") Collection<DownloadTarget> targets,
                                             @Param("dsTransferred") DownloadStatus dsTransferred);

    /**
     * Binds TRANSFERRED.
     */
    default List<DownloadEntry> transferedForTargets(Pdm pdm, Collection<DownloadTarget> targets) {
        return transferedForTargets(pdm, targets, DownloadStatus.TRANSFERRED);
    }

    /**
     * Finds matching download entry for pdm, download target and status.
     *
     * @param pdm the pdm that entry belongs to
     * @param target download target of the matching entry
     * @param status in which the entry must be matching
     * @return the first match
     */
    @Query("""
      FROM DownloadEntry
      WHERE status = :status
      AND plan.downloadTarget = :target
      AND pdm = :pdm""")
    Optional<DownloadEntry> findByPdmAndTargetAndStatus(@Param("pdm") Pdm pdm,
                                                        @Param("target") DownloadTarget target,
                                                        @Param("status") DownloadStatus status);

    /**
     * Depends on the stored ordering of DownloadStatus: every status sorting at or below
     * TRANSFERRED counts as planned. Reordering the enum or its column mapping changes the result.
     */
    @Query("""
        FROM #{#entityName}
        WHERE pdm = :pdm
        AND status <= :dsTransferred""")
    List<DownloadEntry> planedForPdm(@Param("pdm") Pdm pdm,
                                     @Param("dsTransferred") DownloadStatus dsTransferred);

    /**
     * Binds TRANSFERRED as the upper bound.
     */
    default List<DownloadEntry> planedForPdm(Pdm pdm) {
        return planedForPdm(pdm, DownloadStatus.TRANSFERRED);
    }

    /**
     * Newest plan first by plan id. The software description is left-joined, so entries whose plan
     * has none are still returned.
     */
    @Query("""
        FROM DownloadEntry de
        JOIN FETCH de.plan p
        LEFT JOIN FETCH p.softwareDescription
        WHERE de.pdm = ?1
        ORDER BY p.id DESC""")
    List<DownloadEntry> historyForPdm(Pdm pdm);

}
