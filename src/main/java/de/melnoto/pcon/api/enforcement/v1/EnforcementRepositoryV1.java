/*
 * Declares the JPQL queries that EnforcementServiceV1 runs against payment transactions.
 * #{#entityName} is resolved by Spring Data to the managed entity's name. Every query has a lower
 * time bound on pdmTime supplied by the service. The lookup and proposal queries also restrict
 * payment reasons and require the zone to be in the matching enforcement mode. Pageable arguments
 * let the service fetch only the first row or a capped number of proposals.
 */
package de.melnoto.pcon.api.enforcement.v1;

import de.melnoto.pcon.api.enforcement.v1.dao.LpnAndParkTimeProjection;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentTransactionId;
import de.melnoto.pcon.model.zone.Zone;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

/**
 * Extends the bare Repository marker, so only the methods declared here are available to callers.
 */
interface EnforcementRepositoryV1 extends Repository<PaymentTransaction, PaymentTransactionId> {

    /**
     * Groups by plate and takes each plate's latest park end, ordered ascending so plates ending
     * soonest, including already expired ones, come first. Matching is case-insensitive, and the
     * caller must supply the LIKE wildcards itself. Only zones in LPN mode return rows.
     */
    @Query("""
            SELECT pt.lpn as lpn, MAX(pt.parkEndTime) as parkEnd
            FROM #{#entityName} pt
            WHERE
              pt.id.pdm.zone = :zone
              AND pt.id.pdm.zone.enforcementMode = de.melnoto.pcon.model.zone.EnforcementMode.LPN
              AND pt.paymentReason IN (:paymentReasons)
              AND UPPER(pt.lpn) LIKE UPPER(:lpn)
              AND pt.id.pdmTime > :searchStart
            GROUP BY pt.lpn
            ORDER BY MAX(pt.parkEndTime) ASC""")
    List<LpnAndParkTimeProjection> recentLicensePlates(
            @Param("zone") Zone zone,
            @Param("paymentReasons") Collection<PaymentReason> paymentReason,
            @Param("lpn") String lpn,
            @Param("searchStart") OffsetDateTime searchStart,
            Pageable pageable);


    /**
     * Matches the plate exactly and case-sensitively, which is why the service upper-cases it
     * first. Descending park-end order puts the permit that runs longest first, so a page of size
     * 1 yields the most relevant one.
     */
    @Query("""
            FROM #{#entityName} pt
            WHERE
              pt.id.pdm.zone = :zone
              AND pt.id.pdm.zone.enforcementMode = de.melnoto.pcon.model.zone.EnforcementMode.LPN
              AND pt.paymentReason IN (:paymentReasons)
              AND pt.lpn = :lpn
              AND pt.id.pdmTime > :searchStart
            ORDER BY parkEndTime DESC""")
    List<PaymentTransaction> findPermitsByLpn(
            @Param("zone") Zone zone,
            @Param("paymentReasons") Collection<PaymentReason> paymentReason,
            @Param("lpn") String lpn,
            @Param("searchStart") OffsetDateTime searchStart,
            Pageable pageable);

    /**
     * The PSN counterpart of findPermitsByLpn: it only returns rows when the zone is in PSN mode
     * and orders by latest park end first.
     */
    @Query("""
            FROM #{#entityName} pt
            WHERE
              pt.id.pdm.zone = :zone
              AND pt.id.pdm.zone.enforcementMode = de.melnoto.pcon.model.zone.EnforcementMode.PSN
              AND pt.paymentReason IN (:paymentReasons)
              AND pt.psn = :psn
              AND pt.id.pdmTime > :searchStart
            ORDER BY parkEndTime DESC""")
    List<PaymentTransaction> findPermistByPsn(
            @Param("zone") Zone zone,
            @Param("paymentReasons") Collection<PaymentReason> paymentReason,
            @Param("psn") Integer psn,
            @Param("searchStart") OffsetDateTime searchStart,
            Pageable pageable);

    /**
     * Lists the payment transactions of reason {@link PaymentReason#PERMIT_EXTENSION} which refer to the given
     * base permit, ordered by their PDM time.
     *
     * @param basePermit  The base permit whose extensions are searched
     * @param searchStart Only extensions with PDM time after this moment are returned
     * @return List of permit extensions
     */
    @Query("""
            FROM #{#entityName}
            WHERE
              basePermit = :basePermit
              AND paymentReason = de.melnoto.pcon.model.PaymentReason.PERMIT_EXTENSION
              AND id.pdmTime > :searchStart
            ORDER BY id.pdmTime""")
    List<PaymentTransaction> listPermitExtensions(
            @Param("basePermit") PaymentTransaction basePermit,
            @Param("searchStart") OffsetDateTime searchStart);

    /**
     * A transaction counts as active when it started strictly between searchFrom and timeNow and
     * its park end is not before timeNow. No payment reason or enforcement mode filter is applied
     * here.
     */
    @Query("""
            FROM #{#entityName}
            WHERE
              id.pdmTime < :timeNow
              AND id.pdmTime > :searchFrom
              AND parkEndTime >= :timeNow
              AND id.pdm.zone = :zone""")
    List<PaymentTransaction> listActive(
            @Param("timeNow") OffsetDateTime timeNow,
            @Param("zone") Zone zone,
            @Param("searchFrom") OffsetDateTime searchFrom);

    /**
     * Same conditions as the zone variant, but it matches through each transaction's zone to the
     * given area.
     */
    @Query("""
            FROM #{#entityName}
            WHERE
              id.pdmTime < :timeNow
              AND id.pdmTime > :searchFrom
              AND parkEndTime >= :timeNow
              AND id.pdm.zone.area = :area""")
    List<PaymentTransaction> listActive(
            @Param("timeNow") OffsetDateTime timeNow,
            @Param("area") Area area,
            @Param("searchFrom") OffsetDateTime searchFrom);
}
