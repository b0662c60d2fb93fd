/*
 * Translates controller requests into repository queries, deriving every time bound from the
 * current time. Permit lookups, plate proposals and extension listings search back by
 * AppConst.COMMON_SENSE_HISTORY_DEPTH, while active-session listings use the window the caller
 * passes. Lookups and proposals are limited to the enforcement-relevant payment reasons held in a
 * shared constant set. The zone tree is built from the areas SecurityService returns.
 */
package de.melnoto.pcon.api.enforcement.v1;

import de.melnoto.pcon.api.enforcement.v1.dao.EnfAreaWithZonesDao;
import de.melnoto.pcon.api.enforcement.v1.dao.EnfZoneDao;
import de.melnoto.pcon.api.enforcement.v1.dao.LpnAndParkTimeProjection;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.consts.AppConst;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.zone.Zone;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
class EnforcementServiceV1 {

    private EnforcementRepositoryV1 enforcementRepo;
    private SecurityService securityService;

    public EnforcementServiceV1(EnforcementRepositoryV1 enforcementRepo, SecurityService securityService) {
        this.enforcementRepo = enforcementRepo;
        this.securityService = securityService;
    }

    /**
     * Only these reasons count as parking permits for lookups and proposals; PERMIT_EXTENSION
     * transactions are not included and are reached only through listPermitExtensions.
     */
    private static final Set<PaymentReason> ENFORCEMENT_RELEVANT_PAYMENT_REASONS = Set.of(
            PaymentReason.PURCHASE,
            PaymentReason.RTP_LOGON,
            PaymentReason.RTP_LOGOFF,
            PaymentReason.RTP);

    /**
     * Keeps only the allowed areas that contain at least one zone passing the enforcement-enabled
     * predicate, in the order findAreas iterates them; areas without such zones are left out
     * entirely.
     */
    public List<EnfAreaWithZonesDao> zoneTree() {
        Collection<Area> allowedAreas = securityService.findAreas();
        List<EnfAreaWithZonesDao> result = new LinkedList<>();
        for (Area area : allowedAreas) {
            boolean hasEnforcement = area.getZones().stream().anyMatch(EnfZoneDao.enforecmentEnabled);
            if (hasEnforcement) {
                result.add(new EnfAreaWithZonesDao(area));
            }
        }
        return result;
    }

    @Transactional(readOnly = true)
    public Optional<PaymentTransaction> validateLpn(Zone zone, String lpn) {
        OffsetDateTime searchStart = OffsetDateTime.now().minus(AppConst.COMMON_SENSE_HISTORY_DEPTH);
        // The repository compares the plate exactly, so upper-casing here makes the lookup
        // independent of the caller's letter case.
        String lpnUc = StringUtils.upperCase(lpn);
        // Page 0 of size 1 takes just the row with the latest park end, so the result is empty or
        // holds one transaction.
        return enforcementRepo.findPermitsByLpn(zone, ENFORCEMENT_RELEVANT_PAYMENT_REASONS,
                lpnUc, searchStart, PageRequest.of(0, 1)).stream().findFirst();
    }

    @Transactional(readOnly = true)
    public Optional<PaymentTransaction> validatePsn(Zone zone, int psn) {
        OffsetDateTime searchStart = OffsetDateTime.now().minus(AppConst.COMMON_SENSE_HISTORY_DEPTH);
        return enforcementRepo.findPermistByPsn(zone, ENFORCEMENT_RELEVANT_PAYMENT_REASONS,
                psn, searchStart, PageRequest.of(0, 1)).stream().findFirst();
    }

    @Transactional(readOnly = true)
    public List<LpnAndParkTimeProjection> propseLpns(Zone zone, String lpnPart, int maxProposals) {
        OffsetDateTime searchStart = OffsetDateTime.now().minus(AppConst.COMMON_SENSE_HISTORY_DEPTH);
        // Surrounding the fragment with % turns the LIKE into a contains match, so "B12" matches
        // "AB123"; a % or _ typed by the caller also acts as a wildcard.
        return enforcementRepo.recentLicensePlates(zone, ENFORCEMENT_RELEVANT_PAYMENT_REASONS, "%" + lpnPart + "%",
                searchStart, PageRequest.of(0, maxProposals));
    }

    @Transactional(readOnly = true)
    public List<PaymentTransaction> listPermitExtensions(PaymentTransaction basePayment) {
        OffsetDateTime searchStart = OffsetDateTime.now().minus(AppConst.COMMON_SENSE_HISTORY_DEPTH);
        return enforcementRepo.listPermitExtensions(basePayment, searchStart);
    }

    @Transactional(readOnly = true)
    public List<PaymentTransaction> listActiveParkingSessions(Zone zone, Duration historyWindow) {
        OffsetDateTime now = OffsetDateTime.now();
        // The window counts back from the same instant used as "now": with a 7-day window,
        // sessions started in the past 7 days and still running are returned.
        return enforcementRepo.listActive(now, zone, now.minus(historyWindow));
    }

    @Transactional(readOnly = true)
    public List<PaymentTransaction> listActiveParkingSessions(Area area, Duration historyWindow) {
        OffsetDateTime now = OffsetDateTime.now();
        return enforcementRepo.listActive(now, area, now.minus(historyWindow));
    }
}
