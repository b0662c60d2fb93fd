/*
 * Data access for PdmRuntimeMonitor rows, including the PostgreSQL queries that drive the alive
 * monitor. A monitor's newest contact is the greatest of its keep-alive, payment, status and
 * clearing times. Its allowance is its keep-alive interval in minutes, or the default passed in;
 * the offline selection multiplies that allowance by the missing count. GREATEST skips nulls, so a
 * row with no contact times at all matches none of these queries.
 */
package de.melnoto.pcon.core.runtime_monitor;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmRuntimeMonitor;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

interface PdmRuntimeMonitorRepository extends CrudRepository<PdmRuntimeMonitor, Integer> {
    /**
     * Rows that are offline or already null are untouched. clearAutomatically drops any loaded
     * monitors afterwards, so they are read fresh.
     */
    @Query("UPDATE #{#entityName} SET online = null WHERE online = true")
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    void resetAliveStatusForOnline();

    /**
     * Resets the time of the last received keep alive of all PDMs to null.
     */
    @Query("UPDATE #{#entityName} SET lastKeepAlive = null")
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    void resetLastKeepAlive();

    /**
     * Sets the same flag on the monitors of all given PDMs in one statement.
     */
    @Query("UPDATE #{#entityName} SET online = ?1 WHERE pdm in (?2)")
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    void setOnlineForPdms(Boolean online, Iterable<Pdm> pdms);

    // ?1 is the 'defaultAliveMinutes' and ?2 'offlineAfterMissingCount'
    @Query(value = "SELECT * FROM control.pdm_runtime WHERE   online = true   AND (GREATEST(kal_time, pay_time, sta_time, clr_time) + make_interval(mins => COALESCE(kal_inerval, ?1) * ?2)) < now ()", nativeQuery = true)
    List<PdmRuntimeMonitor> findTransitingOfflineWithKeepAlive(int defaultAliveMinutes, int offlineAfterMissingCount);

    /**
     * Selects offline rows whose newest contact plus one allowance still lies in the future, that
     * is, rows that reported again after going offline.
     */
    @Query(value = "SELECT * FROM control.pdm_runtime WHERE online = false AND (GREATEST(kal_time, pay_time, sta_time, clr_time) + make_interval(mins => COALESCE(kal_inerval, ?1))) > now ()", nativeQuery = true)
    List<PdmRuntimeMonitor> findTransitingOnlineWithKeepAlive(int defaultAliveMinutes);

    /**
     * Uses a single allowance, like the online query, but only on null-state rows; the returned
     * count is the number of rows switched to online.
     */
    @Query(value = "UPDATE control.pdm_runtime SET online = true WHERE online is null AND (GREATEST(kal_time, pay_time, sta_time, clr_time) + make_interval(mins => COALESCE(kal_inerval, ?1))) > now ()", nativeQuery = true)
    @Modifying
    int markWakingUp(int defaultAliveMinutes);

    Optional<PdmRuntimeMonitor> findByPdm(Pdm pdm);
    
    List<PdmRuntimeMonitor> findByPdmIn(Iterable<Pdm> pdms);
}
