package de.melnoto.pcon.repositories.fw_update;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.download.DownloadPlan;
import de.melnoto.pcon.model.download.DownloadStatus;

import jakarta.persistence.Tuple;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Stores download plans.
 */
public interface DownloadPlanRepository extends
        JpaRepository<DownloadPlan, Integer>, JpaSpecificationExecutor<DownloadPlan> {

    /**
     * Queries the progress of the given plans in a single query.
     *
     * @param plans list of plans to be queried
     * @return tuple with columns <code>planId</code>, <code>status</code> with dw status
     *      and the number of items as long.
     */
    @Query("""
        SELECT plan.id as planId, status, count(*)
        FROM DownloadEntry
        WHERE plan IN (?1)
        GROUP BY plan.id, status""")
    List<Tuple> reportProgress(Collection<DownloadPlan> plans);

    /**
     * Only QUEUED entries become ABORTED. Entries in progress or further along keep their status.
     * Bulk update: loaded entries are not refreshed.
     */
    @Modifying
    @Query("""
        UPDATE DownloadEntry
        SET status = :dsAborted
        WHERE plan = :plan AND status= :dsQueued""")
    void abortPlan(@Param("plan") DownloadPlan plan,
                   @Param("dsQueued") DownloadStatus dsQueued,
                   @Param("dsAborted") DownloadStatus dsAborted);

    /**
     * Binds QUEUED as the source and ABORTED as the target status.
     */
    default void abortPlan(DownloadPlan plan) {
        abortPlan(plan, DownloadStatus.QUEUED, DownloadStatus.ABORTED);
    }

    /**
     * Puts transfer-failed, activation-failed and aborted entries back to QUEUED. Entries in other
     * states stay unchanged.
     */
    @Modifying
    @Query("""
        UPDATE DownloadEntry
        SET status = :dsQueued
        WHERE status IN (:dsTransferFailed, :dsActivationFailed, :dsAborted)
        AND plan = :plan""")
    void retryPlan(@Param("plan") DownloadPlan plan,
                   @Param("dsQueued") DownloadStatus dsQueued,
                   @Param("dsTransferFailed") DownloadStatus dsTransferFailed,
                   @Param("dsActivationFailed") DownloadStatus dsActivationFailed,
                   @Param("dsAborted") DownloadStatus dsAborted);

    /**
     * Binds QUEUED as the target and the three failure or abort statuses as sources.
     */
    default void retryPlan(DownloadPlan plan) {
        retryPlan(plan,
                DownloadStatus.QUEUED,
                DownloadStatus.TRANSFER_FAILED,
                DownloadStatus.ACTIVATION_FAILED,
                DownloadStatus.ABORTED);
    }


    /**
     * True when every entry is queued or aborted. The inner join means a plan with no entries
     * counts zero rows, so it can also be deleted.
     */
    @Query("""
        SELECT COUNT(*) = 0
        FROM DownloadPlan p
        JOIN p.entries e
        WHERE p = :plan
        AND e.status NOT IN (:dsQueued, :dsAborted)""")
    boolean canBeDeleted(@Param("plan") DownloadPlan plan,
                         @Param("dsQueued") DownloadStatus dsQueued,
                         @Param("dsAborted") DownloadStatus dsAborted);

    /**
     * Binds QUEUED and ABORTED as the statuses that still allow deletion.
     */
    default boolean canBeDeleted(DownloadPlan plan) {
        return canBeDeleted(plan, DownloadStatus.QUEUED, DownloadStatus.ABORTED);
    }

    /**
     * Locates download plan for given id and area.
     *
     * @param id download plan id
     * @param area area for which the plan is queried
     * @return the first plan matching plan id and access allowed for given area
     */
    Optional<DownloadPlan> findByIdAndArea(int id, Area area);
}
