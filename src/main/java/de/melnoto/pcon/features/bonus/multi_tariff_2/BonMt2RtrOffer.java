/*
 * Answers the real-time request asking whether a license plate gets the multi tariff 2 bonus at a
 * PDM. execute looks up the plate's rule in the PDM's zone through BonMt2Service. It then checks
 * the rule's validity window against the current time and the zone's daily usage limit. Only if
 * all checks pass does it set TID to the rule tariff's position in the PDM's tariff list. Uses are
 * stored by the separate use request, so this request changes no stored data.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_2;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * RTB Bonus Offer Multi Tariff 2.
 */
@Component
class BonMt2RtrOffer implements RealTimeRequest {

    private static final Logger log = LoggerFactory.getLogger(BonMt2RtrOffer.class);

    @Autowired
    private BonMt2Service mt2Service;

    @Override
    public RealTimeRequestId req() {
        // Registers this handler under the offer request id; the use request is registered under
        // its own id.
        return RealTimeRequestId.RTB_MULTI_TARIFF_2_OFFER_LPN;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        Pdm pdm = ctx.findPdmEntity();
        String lcn = ctx.getLicensePlate();
        // The result always carries LCN and TID. A TID of 0 means no bonus, and every early return
        // below leaves it at 0.
        HashMap<String, Object> result = new HashMap<>();
        result.put("LCN", lcn);
        result.put("TID", 0);

        Optional<BonMt2RuleEntity> subscriptionO = mt2Service.findRule(lcn, pdm);
        if(subscriptionO.isEmpty()) {
            if(log.isDebugEnabled()) {
                log.debug("Bonus for '{}' and {} in {} was not found.",
                    lcn, LoggerUtils.log(pdm), LoggerUtils.log(pdm.getZone()));
            }
            return result;
        }

        // Day boundaries and the times in the returned rule use the time zone of the PDM zone's
        // area, not the server's.
        var pdmTimeZone = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());

        var subscription = subscriptionO.get();
        // From here on the rule is part of the result even when a later check denies the bonus, so
        // a denied answer still shows the rule's window.
        result.put("subscription", new BonMt2RuleDao(subscriptionO.get(), pdmTimeZone));

        // Only the stored validTo is checked here; the expiry tolerance days play no part in
        // granting.
        if(OffsetDateTime.now().isAfter(subscription.getValidTo())) {
            if(log.isErrorEnabled()) {
                log.debug("Bonus for '{}' requested by {} in {} is expired (valid to {}).",
                    lcn, LoggerUtils.log(pdm), LoggerUtils.log(pdm.getZone()), subscription.getValidTo());
            }
            return result;
        }

        if(OffsetDateTime.now().isBefore(subscription.getValidFrom())) {
            log.atError().setMessage("Bonus for '{}' requested by {} in {} is not yet active (valid from {}).")
                .addArgument(lcn)
                .addArgument(() -> LoggerUtils.log(pdm))
                .addArgument(() -> LoggerUtils.log(pdm.getZone()))
                .addArgument(subscription.getValidFrom())
                .log();
            if(log.isErrorEnabled()) {
                log.debug("Bonus for '{}' requested by {} in {} is not yet active (valid from {}).",
                    lcn, LoggerUtils.log(pdm), LoggerUtils.log(pdm.getZone()), subscription.getValidFrom());
            }
            return result;
        }

        // check per day in PDMs area
        var areaConfig = mt2Service.getZoneConfig(pdm.getZone());
        // Without a zone config, one use per day is allowed. For example, with no config and one
        // recorded use today, 1 >= 1 denies the bonus.
        Integer usagePerDayAllowed = areaConfig.map(BonMt2ConfigEntity::getUsagePerDay).orElse(1);
        var alreadyUsedToday = mt2Service.countUsageTodayInPdmZone(lcn, pdm.getZone(), pdmTimeZone);

        if(alreadyUsedToday >= usagePerDayAllowed) {
            log.atDebug().setMessage("Bonus for '{}' in '{}' was already used maximum number of times ({})")
                .addArgument(lcn)
                .addArgument(() -> LoggerUtils.log(pdm.getZone()))
                .addArgument(usagePerDayAllowed)
                .log();
            return result;
        }

        // grant the bonus
        result.put("TID", findTariffIndex(pdm.getTariffInfos(), subscription.getTariffName()));
        return result;
    }

    /**
     * Find the tariff index for the given PDM and bonus.
     * The result is "1" based.
     * Tariff name comparison is case-sensitive.
     *
     * @param tariffInfos tariff information for the specified PDM
     * @param name tariff name in bonus view
     * @return "1" based tariff index in tariff list if found, otherwise -1
     * @see TariffInfo#getName()
     */
    public static int findTariffIndex(List<TariffInfo> tariffInfos, String name) {
        // Null entries are skipped but still count toward the position. For example, tariffs [A,
        // null, B] and name B give i = 2 and the result 3. An empty list gives -1.
        for(var i=0; i<tariffInfos.size(); i++) {
           var ti = tariffInfos.get(i);
           if(ti != null && name.equals(ti.getName())) {
               return i+1;
           }
        }
        return -1;
    }
}
