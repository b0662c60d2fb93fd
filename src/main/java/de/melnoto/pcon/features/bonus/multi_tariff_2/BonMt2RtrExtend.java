/*
 * Handles a real-time request that moves the end of a license plate's multi tariff 2 bonus rule to
 * a new time sent with the request. The device must belong to a zone; the plate's rule is found
 * through the bonus service, its validTo is replaced, and the rule view is returned in the result
 * map.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Real time request handler for bonus: LPN multi tariff 2.
 */
@Component
class BonMt2RtrExtend implements RealTimeRequest {

    private static final Logger log = LoggerFactory.getLogger(BonMt2RtrExtend.class);

    @Autowired
    private BonMt2Service mt2Service;

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.RTB_MULTI_TARIFF_2_EXTEND_LPN;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {

        Pdm pdm = ctx.findPdmEntity();
        String lcn = ctx.getLicensePlate();
        HashMap<String, Object> result = new HashMap<>();

        // Without a zone, neither the rule lookup nor the area time zone below can be resolved, so
        // the request stops here with only the ERC entry set.
        if (pdm.getZone() == null) {
            if (log.isWarnEnabled()) {
                log.warn("Extension is not possible because {} does not belong to any zone.", LoggerUtils.log(pdm));
            }
            result.put("ERC", 5);
            return result;
        }

        Optional<BonMt2RuleEntity> ruleO = mt2Service.findRule(lcn, pdm);
        if (ruleO.isEmpty()) {
            if (log.isWarnEnabled()) {
                log.warn("Bonus for '{}' does not exist in {}. Extension is not possible.", lcn,
                        LoggerUtils.log(pdm.getZone()));
            }
            // A missing rule yields an empty map, with no ERC entry and no change.
            return result;
        }

        ZoneId pdmZoneId = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());
        // "to" is a local ISO-8601 date-time without offset, read in the zone area's time zone, so
        // the stored offset follows that zone's daylight-saving rules; a malformed value makes
        // LocalDateTime.parse throw.
        OffsetDateTime newTo = ZonedDateTime.of(LocalDateTime.parse(ctx.getLocalString("to")),
                pdmZoneId).toOffsetDateTime();

        BonMt2RuleEntity rule = ruleO.get();

        rule.setValidTo(newTo);

        if (log.isDebugEnabled()) {
            log.debug("Bonus for '{}' in {} was extended to {}.",
                    lcn, LoggerUtils.log(pdm.getZone()), rule.getValidTo());
        }

        result.put("subscription", new BonMt2RuleDao(rule, pdmZoneId));
        return result;
    }

}
