/*
 * Handles the real-time request reporting that a bonus was used. It stores one usage row for the
 * plate and PDM with the request's timestamp, and the offer request later counts that row against
 * the zone's daily limit. The reply is always an empty map.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.time.OffsetDateTime;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * RTB Bonus Multi Tariff 2: record bonus usage.
 */
@Component
class BonMt2RtrUse implements RealTimeRequest {

    private static final Logger log = LoggerFactory.getLogger(BonMt2RtrUse.class);

    @Autowired
    private BonMt2Service mt2Service;

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.RTB_MULTI_TARIFF_2_USED_LPN;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        Pdm pdm = ctx.findPdmEntity();
        var lcn = ctx.getLicensePlate();
        // The timestamp comes from the request itself, not the server clock, so the usage falls on
        // the day the PDM reported.
        OffsetDateTime timestamp = ctx.global().getDatTim();

        // A PDM without a zone only triggers a warning; the usage row is still stored.
        if(null == pdm.getZone() && log.isWarnEnabled()) {
            log.warn("{} should not record bonus usage, because it does not belong to any zone.",
                StringUtils.capitalize(LoggerUtils.log(pdm)));
        }

        // Saved through the service in its own transaction; each call adds one more row to the
        // daily count.
        mt2Service.recordUsage(lcn, pdm, timestamp);

        if(log.isDebugEnabled()) {
            log.debug("Recoded usage for '{}' by {}.", lcn, LoggerUtils.log(pdm));
        }

        return Map.of();
    }
}
